/*
 * Looks up resource ids by name in the host app's package at run time, and logs a warning when one
 * is not found.
 */
package com.pn.sdk.utils;

import com.pn.sdk.application.PnApplication;

/**
 * 资源工具
 */
public class PnHelper {

    private static final String TAG = "PnSDK PnHelper";

    /**
     * 按名称获取应用包名下的资源id，不存在时返回0
     *
     * @param name 资源名称，如 pn_applovin_sdk_key
     * @param type 资源类型，如 string、mipmap
     */
    public static int getIdentifier(String name, String type) {
        int id = PnApplication.mPnApplication.getResources().getIdentifier(name, type, PnApplication.mPnApplication.getPackageName());
        // 0 is never a valid resource id, so it signals not found.
        if (id == 0) {
            PnLog.w(TAG, "资源不存在: " + type + "/" + name);
        }
        return id;
    }
}
