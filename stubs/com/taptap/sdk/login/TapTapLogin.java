// Stand-in for the TapTap SDK v4 (login), which no registry serves here: sign-in answers onCancel
// unless a test sets loginAccount (onSuccess, then signed in) or loginError (onFail) first.
// getCurrentTapAccount is null while not signed in; logout signs out.
package com.taptap.sdk.login;

import android.app.Activity;

import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;

public class TapTapLogin {
    public static TapTapAccount loginAccount;
    public static TapTapException loginError;
    private static TapTapAccount current;

    public static void loginWithScopes(Activity activity, String[] scopes, TapTapCallback<TapTapAccount> callback) {
        if (loginAccount != null) {
            current = loginAccount;
            callback.onSuccess(loginAccount);
        } else if (loginError != null) {
            callback.onFail(loginError);
        } else {
            callback.onCancel();
        }
    }

    public static TapTapAccount getCurrentTapAccount() {
        return current;
    }

    public static void logout() {
        current = null;
    }
}
