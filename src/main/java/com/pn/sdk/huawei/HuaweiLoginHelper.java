/*
 * Wraps HmsClient account sign-in and sign-out in a process-wide singleton and forwards the
 * sign-in outcome to an ILoginListener as flat strings.
 */
package com.pn.sdk.huawei;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hms.HmsClient;
import com.pn.sdk.thirdHelper.ILoginListener;
import com.pn.sdk.utils.PnLog;

/**
 * 华为账号登录
 */
public class HuaweiLoginHelper {
    private static final String TAG = "PnSDK HuaweiLoginHelper";

    private static HuaweiLoginHelper instance;

    /**
     * Lazy creation is synchronized, so every caller shares one instance whatever activity it
     * passes.
     */
    public static synchronized HuaweiLoginHelper getInstance(Activity activity) {
        if (instance == null) {
            instance = new HuaweiLoginHelper();
        }
        return instance;
    }

    private HuaweiLoginHelper() {
    }

    /**
     * 华为账号登录，获取 openId 和 idToken
     */
    public void SignInIdToken(Activity activity, final ILoginListener listener) {
        PnLog.d(TAG, "华为登录>> SignInIdToken");
        HmsClient.signIn(activity, new HmsClient.Callback<String[]>() {
            @Override
            public void onResult(int code, String[] account) {
                // Success needs both RESULT_OK and a non-null array. The first three elements are
                // passed on in order, and the last argument is always empty.
                if (code == HmsClient.RESULT_OK && account != null) {
                    PnLog.d(TAG, "华为登录>> 登录成功");
                    listener.onLoginResult(true, account[0], account[1], account[2], "");
                } else {
                    PnLog.w(TAG, "华为登录>> 登录失败或取消，code: " + code);
                    // Failure and cancellation are not told apart; the listener gets false with
                    // empty strings rather than nulls.
                    listener.onLoginResult(false, "", "", "", "");
                }
            }
        });
    }

    public void signOut() {
        PnLog.d(TAG, "华为登录>> signOut");
        // No callback is taken, so completion of sign-out is not reported.
        HmsClient.signOut();
    }

    /**
     * 登录结果由 HmsClient 直接回调，这里只记录
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PnLog.d(TAG, "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);
    }
}
