/*
 * Wraps the gateway auth SDK for one-tap sign-in by phone number. getInstance keeps a single
 * helper but replaces its context, auth helper, listener and key on every call, so the latest
 * caller's listener receives the token result. getLoginToken then asks for a token with a fixed
 * timeout, and getErrorMsg pulls the message out of a failure JSON.
 */
package com.pn.sdk.ali;

import android.content.Context;
import android.text.TextUtils;

import com.mobile.auth.gatewayauth.GatewayAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.pn.sdk.utils.PnLog;

import org.json.JSONObject;

/**
 * 阿里一键登录（号码认证）
 */
public class AliMobileLoginHelper {
    private static final String TAG = "PnSDK AliMobileLoginHelper";

    // 获取登录token的超时时间
    private static final int LOGIN_TOKEN_TIMEOUT = 5000;

    /**
     * Shared by all callers; getInstance is synchronized, so only one instance is ever created.
     */
    private static AliMobileLoginHelper instance;

    private Context mContext;
    private GatewayAuthHelper mAuthHelper;

    /**
     * 每次调用都更新结果监听和密钥
     *
     * @param sdkInfo 阿里号码认证的密钥（config atauth_key）
     */
    public static synchronized AliMobileLoginHelper getInstance(Context context, TokenResultListener listener, String sdkInfo) {
        if (instance == null) {
            instance = new AliMobileLoginHelper();
        }
        instance.mContext = context;
        // Fetched again on every call, so the listener passed now is the one that gets used.
        instance.mAuthHelper = GatewayAuthHelper.getInstance(context, listener);
        instance.mAuthHelper.setAuthSDKInfo(sdkInfo);
        return instance;
    }

    private AliMobileLoginHelper() {
    }

    /**
     * 拉起一键登录页面获取token，结果通过 TokenResultListener 回调
     *
     * @param orientation 屏幕方向，0为横屏
     */
    public void getLoginToken(int orientation, String param1, String param2) {
        PnLog.d(TAG, "阿里一键登录>> getLoginToken, orientation: " + orientation);
        mAuthHelper.getLoginToken(mContext, LOGIN_TOKEN_TIMEOUT);
    }

    /**
     * 从失败结果（JSON）中取出提示信息，取不到时返回空字符串
     */
    public static String getErrorMsg(String tokenRet) {
        if (TextUtils.isEmpty(tokenRet)) {
            return "";
        }
        try {
            // optString gives an empty string when msg is absent, and input that is not JSON falls
            // through to the catch.
            return new JSONObject(tokenRet).optString("msg");
        } catch (Exception e) {
            PnLog.e(TAG, "getErrorMsg 解析失败: " + tokenRet);
            return "";
        }
    }
}
