/*
 * Holds one lazily built QuickLoginClient, created from the ntauth_key config value, and passes
 * its token callbacks on to an ILoginListener. getInstance must return non-null before
 * prefetchMobileNumber or login can be called. Calling prefetch first is meant to shorten the
 * later login. Each callback the client fires becomes exactly one onLoginResult call.
 */
package com.pn.sdk.netease;

import android.content.Context;
import android.text.TextUtils;

import com.netease.quicklogin.QuickLoginClient;
import com.pn.sdk.thirdHelper.ILoginListener;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;

/**
 * 网易一键登录
 */
public class NeteaseQuicklogin {
    private static final String TAG = "PnSDK NeteaseQuicklogin";

    private static NeteaseQuicklogin instance;

    private final QuickLoginClient mClient;

    /**
     * 没有配置 ntauth_key 时返回null
     */
    public static synchronized NeteaseQuicklogin getInstance(Context context) {
        // A null return caches nothing, so a later call reads the config again. Once the instance
        // is built, its key never changes and any context passed later is ignored.
        if (instance == null) {
            String ntauthKey = PnConfigParameterUtil.getConfig(PnConfigParameterUtil.CONFIG_KEY_NTAUTH_KEY);
            if (TextUtils.isEmpty(ntauthKey)) {
                PnLog.e(TAG, "网易一键登录>> 缺少ntauth_key配置!");
                return null;
            }
            // Only the application context is stored, so the singleton does not keep the Activity
            // that was passed in.
            instance = new NeteaseQuicklogin(context.getApplicationContext(), ntauthKey);
        }
        return instance;
    }

    private NeteaseQuicklogin(Context context, String ntauthKey) {
        mClient = new QuickLoginClient(context, ntauthKey);
    }

    /**
     * 预取号，登录前调用可加快一键登录
     */
    public void prefetchMobileNumber() {
        PnLog.d(TAG, "网易一键登录>> 预取号");
        mClient.prefetchMobileNumber();
    }

    /**
     * 一键登录，成功时openId为获取到的token
     */
    public void login(final ILoginListener listener) {
        PnLog.d(TAG, "网易一键登录>> login");
        mClient.login(new QuickLoginClient.TokenCallback() {
            @Override
            public void onSuccess(String token) {
                PnLog.d(TAG, "网易一键登录>> 获取token成功");
                // The token goes in the openId slot. idToken, email and msg are empty strings,
                // never null.
                listener.onLoginResult(true, token, "", "", "");
            }

            @Override
            public void onFailed(String msg) {
                PnLog.e(TAG, "网易一键登录>> 获取token失败: " + msg);
                listener.onLoginResult(false, "", "", "", msg);
            }

            @Override
            public void onCancel() {
                PnLog.w(TAG, "网易一键登录>> 用户取消");
                // Cancel and failure both report false. Cancel can be told apart only by its empty
                // msg.
                listener.onLoginResult(false, "", "", "", "");
            }
        });
    }
}
