// Stand-in for the Aliyun push SDK, which no registry serves here: a BroadcastReceiver that hands a
// push intent to the callback its "type" extra names. Intent extras (all optional strings unless said):
//   type: "notification" (also when absent), "message", "opened", "clicked", "removed", "inapp"
//   title, summary; extraMap: a JSON object text of string values (passed as a Map, or as the text
//   itself to onNotificationOpened/onNotificationClickedWithNoAction)
//   messageId, content (for "message"; messageId also for "removed")
//   openType (int), openActivity, openUrl (for "inapp")
// "notification": when showNotificationNow answers true (it does here), the SDK shows the notification
// itself (tag "aliyun", channel "default"); either way it then calls onNotification.
// An extraMap that is not a JSON object drops the intent.
package com.alibaba.sdk.android.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MessageReceiver extends BroadcastReceiver {

    private static int shownId = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra("type");
        String title = intent.getStringExtra("title");
        String summary = intent.getStringExtra("summary");
        String extra = intent.getStringExtra("extraMap");
        Map<String, String> extraMap;
        try {
            extraMap = toMap(extra);
        } catch (JSONException e) {
            return;
        }
        if ("message".equals(type)) {
            onMessage(context, new CPushMessage(intent.getStringExtra("messageId"), title, intent.getStringExtra("content")));
        } else if ("opened".equals(type)) {
            onNotificationOpened(context, title, summary, extra);
        } else if ("clicked".equals(type)) {
            onNotificationClickedWithNoAction(context, title, summary, extra);
        } else if ("removed".equals(type)) {
            onNotificationRemoved(context, intent.getStringExtra("messageId"));
        } else if ("inapp".equals(type)) {
            onNotificationReceivedInApp(context, title, summary, extraMap, intent.getIntExtra("openType", 0),
                    intent.getStringExtra("openActivity"), intent.getStringExtra("openUrl"));
        } else {
            if (showNotificationNow(context, extraMap)) {
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify("aliyun", shownId++,
                        new Notification.Builder(context, "default").setSmallIcon(android.R.drawable.ic_dialog_info)
                                .setContentTitle(title).setContentText(summary).build());
            }
            onNotification(context, title, summary, extraMap);
        }
    }

    // A null text gives an empty map.
    static Map<String, String> toMap(String json) throws JSONException {
        Map<String, String> map = new HashMap<>();
        if (json != null) {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, object.getString(key));
            }
        }
        return map;
    }

    public boolean showNotificationNow(Context context, Map<String, String> map) {
        return true;
    }

    protected abstract void onNotification(Context context, String title, String summary, Map<String, String> extraMap);

    protected abstract void onMessage(Context context, CPushMessage message);

    protected abstract void onNotificationOpened(Context context, String title, String summary, String extraMap);

    protected abstract void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap);

    protected abstract void onNotificationRemoved(Context context, String messageId);

    protected abstract void onNotificationReceivedInApp(Context context, String title, String summary,
            Map<String, String> extraMap, int openType, String openActivity, String openUrl);
}
