// Stand-in for the QQ (Tencent Open) SDK, which no registry serves here: login answers the listener
// at once with onCancel, unless a test sets loginResponse first (then onComplete(loginResponse));
// onActivityResultData answers the same way. logout does nothing.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

public class Tencent {
    public static Object loginResponse;

    public static void setIsPermissionGranted(boolean granted, String model) {
    }

    public static Tencent createInstance(String appId, Context context, String authorities) {
        return new Tencent();
    }

    public void login(Activity activity, IUiListener listener, HashMap<String, Object> params) {
        answer(listener);
    }

    public void logout(Context context) {
    }

    public static void onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        answer(listener);
    }

    private static void answer(IUiListener listener) {
        if (loginResponse != null) {
            listener.onComplete(loginResponse);
        } else {
            listener.onCancel();
        }
    }
}
