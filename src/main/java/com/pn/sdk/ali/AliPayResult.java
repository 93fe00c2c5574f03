/*
 * Copies the resultStatus, result and memo keys of the raw Alipay result map into fields; a null
 * map leaves all three null.
 */
package com.pn.sdk.ali;

import java.util.Map;

/**
 * 支付宝 payV2 返回结果，resultStatus 为 "9000" 表示支付成功
 */
public class AliPayResult {
    private String resultStatus;
    private String result;
    private String memo;

    public AliPayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    @Override
    public String toString() {
        // memo is exposed only here, because it has no getter.
        return "resultStatus=" + resultStatus + ", memo=" + memo + ", result=" + result;
    }
}
