// Stand-in for the Aliyun push SDK, which no registry serves here: an Activity opened from a push
// notification. onCreate reads the extras "title", "summary" and "extraMap" (a JSON object text of
// string values, as for MessageReceiver) and calls onSysNoticeOpened; with neither title nor summary
// it calls onNotPushData(intent), and with an extraMap that is not a JSON object onParseFailed(intent).
package com.alibaba.sdk.android.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

import org.json.JSONException;

public abstract class AndroidPopupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        String summary = intent.getStringExtra("summary");
        if (title == null && summary == null) {
            onNotPushData(intent);
            return;
        }
        try {
            onSysNoticeOpened(title, summary, MessageReceiver.toMap(intent.getStringExtra("extraMap")));
        } catch (JSONException e) {
            onParseFailed(intent);
        }
    }

    protected abstract void onSysNoticeOpened(String title, String summary, Map<String, String> extMap);

    public void onNotPushData(Intent intent) {
    }

    public void onParseFailed(Intent intent) {
    }
}
