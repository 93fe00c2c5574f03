/*
 * Records one-off event names as true flags in the private SharedPreferences file
 * pn_tracked_events. Each name is reported once until the app data is cleared.
 */
package com.pn.sdk.thirdHelper;

import android.content.Context;
import android.content.SharedPreferences;

import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnLog;

/**
 * 一次性事件的上报记录，保存在本地，卸载前不会重复上报
 */
public class PnEventHelper {
    private static final String TAG = "PnSDK PnEventHelper";
    private static final String FILE_NAME = "pn_tracked_events";

    private static PnEventHelper instance;

    public static synchronized PnEventHelper getInstance() {
        if (instance == null) {
            instance = new PnEventHelper();
        }
        return instance;
    }

    private PnEventHelper() {
    }

    /**
     * 判断事件是否已经上报过
     *
     * @return true 已经上报过；false 未上报过，此时记录为已上报
     */
    public synchronized boolean trackedEvent(String eventName) {
        SharedPreferences sp = PnApplication.mPnApplication.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // The method is synchronized and checks before it writes, so of two simultaneous calls
        // with one name only one returns false.
        if (sp.getBoolean(eventName, false)) {
            PnLog.d(TAG, "事件已经上报过：" + eventName);
            return true;
        }
        PnLog.d(TAG, "记录一次性事件：" + eventName);
        // commit writes synchronously, so the flag is stored before the caller reports the event.
        sp.edit().putBoolean(eventName, true).commit();
        return false;
    }
}
