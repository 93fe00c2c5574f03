/*
 * Sends all SDK logging through print, which writes to logcat and copies each line to
 * LogOverlayManager. Error lines also go to the overlay's error feed. The gated methods check
 * DEBUG and isOutLog on every call, so either public flag can turn logging on at run time.
 */
package com.pn.sdk.utils;

import android.util.Log;

/**
 * SDK日志
 * d/i/w/e/v：SDK内部日志，DEBUG 或 isOutLog 打开时输出
 * *_out：给接入方看的日志，始终输出
 */
public class PnLog {

    // 调试模式，同时控制日志浮层
    public static boolean DEBUG = false;

    // 剪贴板口令 debug.pnlog.output 打开的日志输出
    public static boolean isOutLog = false;

    private static final String TAG_THIRD_DATA = "PnSDK ThirdData";

    /**
     * Evaluated on each call, so changing either flag takes effect immediately.
     */
    private static boolean canLog() {
        return DEBUG || isOutLog;
    }

    public static void d(String tag, String msg) {
        if (canLog()) {
            print(Log.DEBUG, tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (canLog()) {
            print(Log.INFO, tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (canLog()) {
            print(Log.WARN, tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (canLog()) {
            print(Log.ERROR, tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (canLog()) {
            print(Log.VERBOSE, tag, msg);
        }
    }

    /**
     * 含用户信息的日志，只在开启日志时输出
     */
    public static void i_permission(String tag, String msg) {
        // Gated exactly like i, so user data is logged only while logging is on.
        if (canLog()) {
            print(Log.INFO, tag, msg);
        }
    }

    public static void d_out(String tag, String msg) {
        print(Log.DEBUG, tag, msg);
    }

    public static void i_out(String tag, String msg) {
        print(Log.INFO, tag, msg);
    }

    public static void w_out(String tag, String msg) {
        print(Log.WARN, tag, msg);
    }

    public static void e_out(String tag, String msg) {
        print(Log.ERROR, tag, msg);
    }

    /**
     * 第三方SDK的配置、初始化结果，给接入方核对
     */
    public static void d_out_thirddata(String msg) {
        print(Log.DEBUG, TAG_THIRD_DATA, msg);
    }

    private static void print(int priority, String tag, String msg) {
        // String.valueOf turns a null message into the text null, so Log.println never receives
        // null.
        String text = String.valueOf(msg);
        Log.println(priority, tag, text);
        // Overlay lines look like E/Tag: text, using the one-letter code from levelName.
        String line = levelName(priority) + "/" + tag + ": " + text;
        LogOverlayManager.log(line);
        // Error lines reach the overlay twice: once in the general log and once in the error log.
        if (priority == Log.ERROR) {
            LogOverlayManager.log_error(line);
        }
    }

    private static String levelName(int priority) {
        switch (priority) {
            case Log.VERBOSE:
                return "V";
            case Log.INFO:
                return "I";
            case Log.WARN:
                return "W";
            case Log.ERROR:
                return "E";
            // DEBUG and any unknown priority map to D.
            default:
                return "D";
        }
    }
}
