/*
 * Reports whether the device uses gesture navigation by reading the system integer resource
 * config_navBarInteractionMode through the application context, on Android 10 and later only.
 */
package com.pn.sdk.utils;

import android.content.Context;
import android.os.Build;

import com.pn.sdk.application.PnApplication;

/**
 * 获取当前底部导航栏方式
 */
public class NavigationUtils {
    private static final String TAG = "PnSDK NavigationUtils";

    private static int NAV_STYLE_THREE_KEYBROAD = 0;  //三键
    private static int NAV_STYLE_TWO_KEYBROAD = 1;    //两键
    private static int NAV_STYLE_GESTURE = 2;         //手势

    /**
     * Maps 0, 1 and 2 to the three-key, two-key and gesture styles. Any other value falls back to
     * gesture, including the -1 left behind when the lookup throws.
     */
    private static int getNavigationStyle(Context context) {
        int navigationMode = -1;
        try {
            //获取底部导航条模式
            int rid = context.getResources().getIdentifier("config_navBarInteractionMode", "integer", "android");
            navigationMode = context.getResources().getInteger(rid);
        } catch (Exception e) {
            PnLog.e(TAG, "获取导航栏方式失败");
            e.printStackTrace();
        }

        int mode = NAV_STYLE_GESTURE;
        if (navigationMode == 0) {
            PnLog.d(TAG, "导航栏方式:三键导航");
            mode = NAV_STYLE_THREE_KEYBROAD;
        } else if (navigationMode == 1) {
            PnLog.d(TAG, "导航栏方式:二键导航");
            mode = NAV_STYLE_TWO_KEYBROAD;
        } else if (navigationMode == 2) {
            PnLog.d(TAG, "导航栏方式:手势导航");
            mode = NAV_STYLE_GESTURE;
        }
        return mode;
    }

    public static boolean isGestureNavigation() {
        boolean bGesture = false;
        // Before Android 10 the answer is false, and the resource is never read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (getNavigationStyle(PnApplication.mPnApplication) == NAV_STYLE_GESTURE) {
                bGesture = true;
            }
        } else {
            //Android10以下不支持手势导航
            PnLog.d(TAG, "当前版本低于Android10，默认不支持手势导航");
            return false;
        }
        return bGesture;
    }
}
