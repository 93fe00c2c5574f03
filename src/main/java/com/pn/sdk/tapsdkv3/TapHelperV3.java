/*
 * Wraps the TapTap v3 SDK behind static calls for initialization, login, logout, an in-game update
 * prompt and a version string. initTapTapV3 builds the SDK configuration and boots it, while the
 * other calls go straight to TapLoginHelper or TapUpdate. Login results travel from the SDK
 * callback built in registerLoginResult into the caller's ILoginListener. Each entry point catches
 * SDK exceptions and logs or reports them instead of letting them reach the game.
 */
package com.pn.sdk.tapsdkv3;

import android.app.Activity;
import android.text.TextUtils;

import com.pn.sdk.thirdHelper.ILoginListener;
import com.pn.sdk.thirdHelper.TapHelper;
import com.pn.sdk.utils.PnLog;
import com.tapsdk.bootstrap.TapBootstrap;
import com.taptap.sdk.AccessToken;
import com.taptap.sdk.AccountGlobalError;
import com.taptap.sdk.TapLoginHelper;
import com.taptap.services.update.TapUpdate;
import com.taptap.services.update.TapUpdateCallback;
import com.tds.common.entities.TapConfig;
import com.tds.common.entities.TapDBConfig;

public class TapHelperV3 {
    private static final String TAG = "PnSDK TapHelper";

    /**
     * Returns true unconditionally, so the guard at the top of each method below always lets
     * execution continue.
     */
    public static boolean canInitTapV3SDK() {
        return true;
    }


    public static void initTapTapV3(Activity activity, final String clientId, final String clientToken, String serverUrl, String region, String channel) {
        if (!canInitTapV3SDK()) {
            return;
        }
        PnLog.d(TAG, "initTapTapV3");
        try {
            // Region defaults to 1 and only an exact "cn" gives 0; TextUtils.equals is null-safe,
            // so a null or "CN" region also yields 1.
            int regionType = 1;
            if (TextUtils.equals(region, "cn")) {
                regionType = 0;
            }
            // The channel string goes into the analytics config, which is attached to the
            // bootstrap config built next.
            TapDBConfig tapDBConfig = new TapDBConfig();
            tapDBConfig.setChannel(channel);
            TapConfig tdsConfig = new TapConfig.Builder()
                    .withAppContext(activity)
                    .withClientId(clientId)
                    .withClientToken(clientToken)
                    .withServerUrl(serverUrl)
                    .withRegionType(regionType)
                    .withTapDBConfig(tapDBConfig)
                    .build();
            TapBootstrap.init(activity, tdsConfig);
        } catch (Throwable throwable) {
            PnLog.e(TAG, "初始化Tap发生异常，请将异常发给sdk开发人员");
            throwable.printStackTrace();
        }
    }

    public static void loginV3(final Activity thisActivity, final ILoginListener listener) {
        if (!canInitTapV3SDK()) {
            return;
        }
        PnLog.d(TAG, "Tap登录V3...");
        // Registration and login start run together on the UI thread, with the callback registered
        // first so the outcome of this login reaches the given listener.
        thisActivity.runOnUiThread(new Runnable() {
            public void run() {
                registerLoginResult(listener);
                try {
                    TapLoginHelper.startTapLogin(thisActivity, new String[]{"public_profile"});
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    // A failure to start login is reported through the same listener as a failed
                    // result carrying the exception text.
                    listener.onLoginResult(false, throwable.toString(), "", "", "");
                }
            }
        });
    }

    private static void registerLoginResult(final ILoginListener listener) {
        if (!canInitTapV3SDK()) {
            return;
        }
        PnLog.d(TAG, "Tap注册登录监听(登录成功后会回调)");
        try {
            // Each outcome maps onto onLoginResult: success passes the token as JSON, cancel
            // passes an empty message, and error passes the error as JSON; the last three
            // arguments are always empty strings.
            TapLoginHelper.TapLoginResultCallback loginResultCallback = new TapLoginHelper.TapLoginResultCallback() {
                @Override
                public void onLoginSuccess(AccessToken accessToken) {
                    PnLog.d(TAG, "Tap登录成功: " + accessToken.toJsonString());
                    listener.onLoginResult(true, accessToken.toJsonString(), "", "", "");
                }

                @Override
                public void onLoginCancel() {
                    PnLog.d(TAG, "Tap登录取消");
                    listener.onLoginResult(false, "", "", "", "");
                }

                @Override
                public void onLoginError(AccountGlobalError accountGlobalError) {
                    PnLog.e(TAG, "Tap登录失败: " + accountGlobalError.toJsonString());
                    listener.onLoginResult(false, accountGlobalError.toJsonString(), "", "", "");
                }
            };

            // If registration throws, the failure is only printed and loginV3 still goes on to
            // start the login.
            TapLoginHelper.registerLoginCallback(loginResultCallback);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public static void logoutV3() {
        if (!canInitTapV3SDK()) {
            return;
        }
        PnLog.d(TAG, "Tap登出V3...");
        try {
            TapLoginHelper.logout();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }


    /**
     * 更新游戏
     */
    public static void updateGameV3(Activity thisActivity, final TapHelper.PnTapUpdateCallback callback) {
        if (!canInitTapV3SDK()) {
            PnLog.e(TAG, "updateGameV3, 未配置TapID或TapClientToken,retrun"); //不报错，直接退出更新，游戏正常运行
            return;
        }

        PnLog.d(TAG, "updateGameV3唤起更新。");
        try {
            // Only cancellation is forwarded to the caller; callback may be null, in which case
            // the cancel is ignored.
            TapUpdate.updateGame(thisActivity, new TapUpdateCallback() {
                @Override
                public void onCancel() {
                    if (callback != null) {
                        callback.onCancel();
                    }
                }
            });
        } catch (Throwable t) {
            PnLog.e(TAG, "执行TapUpdate.updateGame发生异常，请将异常发给sdk开发人员");
            t.printStackTrace();
        }
    }

    public static String getTapVerV3() {
        if (!canInitTapV3SDK()) {
            PnLog.w(TAG, "getTapVerV3(),未配置tap_clientid,return");
            return "";
        }
        // A fixed string, not read from the SDK at runtime.
        return "3.29.0";
    }
}
