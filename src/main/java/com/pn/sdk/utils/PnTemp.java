/*
 * Removes entries from the in-memory cache PnApplication.tempCache and logs each key removed.
 */
package com.pn.sdk.utils;

import com.pn.sdk.application.PnApplication;

/**
 * 内存缓存（PnApplication.tempCache）操作，进程结束即失效
 */
public class PnTemp {

    private static final String TAG = "PnSDK PnTemp";

    public static void remove(String key) {
        PnLog.d(TAG, "缓存中移除: " + key);
        PnApplication.tempCache.remove(key);
    }
}
