/*
 * Detects the Harmony OS brand through reflection and caches the answer in a static field, so the
 * lookup normally runs once per process.
 */
package com.pn.sdk.huawei;

import com.pn.sdk.utils.PnLog;

import java.lang.reflect.Method;

/**
 * 华为相关的判断
 */
public class HuaweiHelper {
    private static final String TAG = "PnSDK HuaweiHelper";

    private static Boolean isHarmony;

    /**
     * 当前系统是否为鸿蒙系统（com.huawei.system.BuildEx.getOsBrand() 为 "harmony"），
     * 非华为系统或获取失败时为false。结果只获取一次。
     */
    public static boolean isHarmonyOS() {
        if (isHarmony == null) {
            boolean result = false;
            try {
                Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
                Method getOsBrand = buildExClass.getMethod("getOsBrand");
                // getOsBrand is called as a static method; reflection ignores the target argument
                // for static methods.
                Object osBrand = getOsBrand.invoke(buildExClass);
                result = "harmony".equalsIgnoreCase(String.valueOf(osBrand));
            } catch (Throwable e) {
                PnLog.d(TAG, "非鸿蒙系统: " + e);
            }
            PnLog.d(TAG, "isHarmonyOS: " + result);
            isHarmony = result;
        }
        return isHarmony;
    }
}
