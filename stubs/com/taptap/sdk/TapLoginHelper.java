// Stand-in for the TapTap SDK v3 (login), which no registry serves here: startTapLogin answers the
// registered callback with onLoginCancel, unless a test sets loginToken (onLoginSuccess) or
// loginError (onLoginError) first. logout does nothing.
package com.taptap.sdk;

import android.app.Activity;

public class TapLoginHelper {
    public static AccessToken loginToken;
    public static AccountGlobalError loginError;
    private static TapLoginResultCallback callback;

    public interface TapLoginResultCallback {
        void onLoginSuccess(AccessToken accessToken);

        void onLoginCancel();

        void onLoginError(AccountGlobalError accountGlobalError);
    }

    public static void registerLoginCallback(TapLoginResultCallback resultCallback) {
        callback = resultCallback;
    }

    public static void startTapLogin(Activity activity, String[] permissions) {
        if (callback == null) {
            return;
        }
        if (loginToken != null) {
            callback.onLoginSuccess(loginToken);
        } else if (loginError != null) {
            callback.onLoginError(loginError);
        } else {
            callback.onLoginCancel();
        }
    }

    public static void logout() {
    }
}
