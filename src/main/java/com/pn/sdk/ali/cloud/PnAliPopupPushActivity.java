/*
 * Activity the push SDK opens for popup-routed notifications; it handles each outcome the base
 * class reports by logging it and then finishing.
 */
package com.pn.sdk.ali.cloud;

import android.content.Intent;
import android.os.Bundle;

import com.alibaba.sdk.android.push.AndroidPopupActivity;
import com.pn.sdk.utils.PnLog;

import java.util.Map;

/**
 * 阿里推送弹出式通知Activity
 * 需要在AndroidManifest.xml中注册此Activity
 */
public class PnAliPopupPushActivity extends AndroidPopupActivity {
    private static final String TAG = "PnSDK PnAliPopupPushActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PnLog.d(TAG, "onCreate: " + savedInstanceState);
    }

    @Override
    protected void onSysNoticeOpened(String title, String summary, Map<String, String> extMap) {
        PnLog.d(TAG, "onSysNoticeOpened: title=" + title + ", summary=" + summary + ", extMap=" + extMap);
        // 处理通知点击事件
        finish();
    }

    @Override
    public void onNotPushData(Intent intent) {
        // Both failure callbacks call super before closing the activity.
        super.onNotPushData(intent);
        PnLog.d(TAG, "onNotPushData");
        finish();
    }

    @Override
    public void onParseFailed(Intent intent) {
        super.onParseFailed(intent);
        PnLog.d(TAG, "onParseFailed");
        finish();
    }
}
