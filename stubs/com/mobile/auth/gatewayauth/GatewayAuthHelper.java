/*
 * Stand-in for the Aliyun mobile number auth SDK (gatewayauth), which no registry serves here:
 * one small helper whose calls are this stand-in's own design, made from what the project's
 * AliMobileLoginHelper needs. It answers plainly: onTokenFailed with
 * {"code":"cancel","msg":"用户取消登录"}, unless a test's own call sets a token. Every answer
 * comes at once, on the calling thread.
 */
package com.mobile.auth.gatewayauth;

import android.content.Context;

public final class GatewayAuthHelper {

    private static GatewayAuthHelper instance;
    private static String testToken;

    private TokenResultListener listener;

    public static synchronized GatewayAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) {
            instance = new GatewayAuthHelper();
        }
        instance.listener = listener;
        return instance;
    }

    /**
     * The next logins succeed with this token (null: back to cancelled).
     */
    public static void setToken(String token) {
        testToken = token;
    }

    public void setAuthSDKInfo(String sdkInfo) {
    }

    /**
     * Shows the one-click login page and answers through the listener.
     */
    public void getLoginToken(Context context, int timeoutMillis) {
        if (testToken != null) {
            listener.onTokenSuccess(testToken);
        } else {
            listener.onTokenFailed("{\"code\":\"cancel\",\"msg\":\"用户取消登录\"}");
        }
    }
}
