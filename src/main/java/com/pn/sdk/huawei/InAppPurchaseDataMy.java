/*
 * Extends the Huawei purchase item so the exact JSON string and signature it was parsed from stay
 * available, both for receipt checks and for conversion in HuaweiToGoogleHelper.
 */
package com.pn.sdk.huawei;

import com.huawei.hms.iap.entity.InAppPurchaseData;

import org.json.JSONException;

/**
 * 华为购买项，同时保留原始的购买数据和签名（票据验证用）
 */
public class InAppPurchaseDataMy extends InAppPurchaseData {

    private final String inAppPurchaseData;
    private final String inAppSignature;

    public InAppPurchaseDataMy(String inAppPurchaseData, String inAppSignature) throws JSONException {
        // The parent parses the JSON and may throw JSONException, in which case no object is
        // created and neither field is set.
        super(inAppPurchaseData);
        this.inAppPurchaseData = inAppPurchaseData;
        this.inAppSignature = inAppSignature;
    }

    public String getInAppPurchaseData() {
        return inAppPurchaseData;
    }

    public String getInAppSignature() {
        return inAppSignature;
    }

    @Override
    public String toString() {
        return "InAppPurchaseDataMy: " + inAppPurchaseData;
    }
}
