/*
 * URL-decodes strings as UTF-8 and never throws.
 */
package com.pn.sdk.utils;

import java.net.URLDecoder;

/**
 * 编码工具
 */
public class CometUtility {

    private static final String TAG = "PnSDK CometUtility";

    /**
     * URL解码（UTF-8），解码失败时返回原字符串
     */
    public static String urldecode(String str) {
        // A null input or a malformed escape such as %zz lands in the catch, which returns the
        // input unchanged.
        try {
            return URLDecoder.decode(str, "UTF-8");
        } catch (Exception e) {
            PnLog.e(TAG, "urldecode 发生异常: " + e.getMessage());
            return str;
        }
    }
}
