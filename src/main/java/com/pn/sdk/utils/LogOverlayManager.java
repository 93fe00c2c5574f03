/*
 * Keeps two bounded, process-wide message lists, one for debug logs and one for errors, with one
 * overlay for each, all held in static fields. log and log_error append to a list, dropping the
 * oldest entry at MaxLogSize, and ask the matching overlay to redraw. Nothing is recorded unless
 * PnLog.DEBUG is on, and errors also need isShowError. openLogOverlay creates each overlay on
 * first use and attaches it to the given activity.
 */
package com.pn.sdk.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Log覆盖层管理
 */
public class LogOverlayManager {
    private static final String TAG = "PnSDK LogOverlayManager";
    private static DebugLogOverlay debugLogOverlay;
    private static DebugLogOverlay errorLogOverlay;
    private static List<String> logMessages = Collections.synchronizedList(new ArrayList<String>());
    private static List<String> errorLogMessages = Collections.synchronizedList(new ArrayList<String>());
    public static int MaxLogSize = 100;

    private static boolean isShowError = false;


    public static void openLogOverlay(Activity activity){
        openDebugLogOverlay(activity);
        openErrorLogOverlay(activity);
    }

    public static void log(String log_info){
        if(!PnLog.DEBUG){
            return;
        }
        // With MaxLogSize 100, the 101st message first removes index 0, so the list keeps the
        // latest 100.
        if(logMessages.size() >= MaxLogSize){
            logMessages.remove(0);
        }
        logMessages.add(log_info);
        if (debugLogOverlay != null) {
            debugLogOverlay.log(log_info);
        }

    }

    public static void log_error(String error_info){
        if(!PnLog.DEBUG || !isShowError){
            return;
        }

        if(errorLogMessages.size() >= MaxLogSize){
            errorLogMessages.remove(0);
        }
        errorLogMessages.add(error_info);
        if (errorLogOverlay != null) {
            errorLogOverlay.log(error_info);
        }

    }

    private static void openDebugLogOverlay(Activity activity) {
        PnLog.d(TAG, "openDebugLogOverlay() called with: activity = [" + activity + "]");
        if (!PnLog.DEBUG) {
            return;
        }
        // One overlay is kept for the whole process; later calls only move it to the new activity
        // and show it.
        if (debugLogOverlay == null) {
            debugLogOverlay = new DebugLogOverlay(activity, logMessages, false);
        }
        debugLogOverlay.onActivityChanged(activity);
        debugLogOverlay.show();
    }

    private static void openErrorLogOverlay(Activity activity) {
        PnLog.d(TAG, "openErrorLogOverlay() called with: activity = [" + activity + "]");
        if (!PnLog.DEBUG || !isShowError) {
            return;
        }
        if (errorLogOverlay == null) {
            errorLogOverlay = new DebugLogOverlay(activity, errorLogMessages, true);
        }
        errorLogOverlay.onActivityChanged(activity);
        errorLogOverlay.show();
    }

    public static void closeDebugLogOverlay() {
        if (!PnLog.DEBUG) {
            return;
        }

        if (debugLogOverlay != null) {
            debugLogOverlay.hide();
        }
    }
}
