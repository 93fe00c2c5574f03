/*
 * Receives push callbacks and turns each incoming notification into a locally built Android
 * notification. showNotificationNow returns false, and onNotification passes the title and summary
 * to sendNotification; the other callbacks only log. sendNotification builds a one-shot tap intent
 * that relaunches the app's launcher activity, picks a small icon through getIconResource's
 * fallback chain, and posts on the "ALI" channel under the shared static counter nId. App code can
 * reach the same path through the static helpers testNotification and sendNotificationWithImage;
 * the second one first downloads a large icon with getBitmapfromUrl.
 */
package com.pn.sdk.ali.cloud;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.notification.CPushMessage;
import com.pn.sdk.utils.PnLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 阿里云推送消息接收器
 */
public class PnAliCloudMessageReceiver extends MessageReceiver {
    private final String TAG  = "PnSDK PnAliCloudMessageReceiver";
    /**
     * This counter is shared by every instance, including the short-lived receivers made by the
     * static helpers, so ids keep rising across calls within one process and start again at 0 in a
     * new one.
     */
    private static int nId = 0;

    /**
     * 推送通知的回调方法，收到后自行发出通知
     */
    @Override
    protected void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {
        PnLog.d(TAG, "Receive notification, title: " + title + ", summary: " + summary + ", extraMap: " + extraMap);
        // No large icon is passed and extraMap is not forwarded, so only the title and summary
        // reach the notification.
        sendNotification(context, title, summary, null);
    }

    /**
     * 是否立即显示通知。返回false：通知由onNotification自行发出，SDK不再展示，避免重复
     * @param map 通知参数
     */
    @Override
    public boolean showNotificationNow(Context context, Map<String, String> map) {
        PnLog.d(TAG, "showNotificationNow, map: " + map);
        return false;
    }

    /**
     * 推送消息的回调方法
     */
    @Override
    protected void onMessage(Context context, CPushMessage cPushMessage) {
        PnLog.d(TAG, "onMessage, messageId: " + cPushMessage.getMessageId() + ", title: " + cPushMessage.getTitle() + ", content:" + cPushMessage.getContent());
    }

    /**
     * 从通知栏打开通知的回调
     */
    @Override
    protected void onNotificationOpened(Context context, String title, String summary, String extraMap) {
        PnLog.d(TAG, "onNotificationOpened, title: " + title + ", summary: " + summary + ", extraMap:" + extraMap);
    }

    /**
     * 无动作通知点击回调
     */
    @Override
    protected void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap) {
        PnLog.d(TAG, "onNotificationClickedWithNoAction, title: " + title + ", summary: " + summary + ", extraMap:" + extraMap);
    }

    /**
     * 通知删除回调
     */
    @Override
    protected void onNotificationRemoved(Context context, String messageId) {
        PnLog.e(TAG, "onNotificationRemoved");
    }

    /**
     * 应用处于前台时通知到达回调
     */
    @Override
    protected void onNotificationReceivedInApp(Context context, String title, String summary, Map<String, String> extraMap, int openType, String openActivity, String openUrl) {
        PnLog.e(TAG, "onNotificationReceivedInApp, title: " + title + ", summary: " + summary + ", extraMap:" + extraMap + ", openType:" + openType + ", openActivity:" + openActivity + ", openUrl:" + openUrl);
    }

    /**
     * 发送通知
     * @param context 上下文
     * @param title 通知标题
     * @param messageBody 通知内容
     * @param icon 大图标，可为null
     */
    private void sendNotification(Context context, String title, String messageBody, Bitmap icon) {
        try {
            Intent intent;
            PackageManager packageManager = context.getPackageManager();
            // 根据包名启动默认Launcher Activity
            intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
            if (intent != null) {
                // 当Activity已存在时，将其放至栈顶并传入最新的intent
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            // FLAG_IMMUTABLE is combined with ONE_SHOT. The request code is the notification's id,
            // so each notification gets its own one-shot intent, even with the same launch intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, nId, /* Request code */ intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            // 渠道ID需要与Application中创建的保持一致
            String channelId = "ALI";
            
            // The icon is looked up again for each notification, not cached.
            int notifyIcon = getIconResource(context, packageManager, intent);
            
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(context, channelId)
                            .setSmallIcon(notifyIcon)
                            .setContentTitle(title)
                            .setContentText(messageBody)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setContentIntent(pendingIntent);
            // Only the image helper supplies a bitmap, and a failed download also yields null, so
            // the notification is then posted without a large icon.
            if(icon != null)
            {
                notificationBuilder.setLargeIcon(icon);
            }
            
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    
            // Android 8.0 (API 26) 及以上需要创建通知渠道
            NotificationChannel channel = new NotificationChannel(channelId, "PnSDK Notification Channel", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("PnSDK推送通知渠道");
            notificationManager.createNotificationChannel(channel);

            // Example: the first post uses notification id 0 and request code 0, then nId becomes
            // 1 and the log prints 0; the next post uses 1 and does not replace the first.
            notificationManager.notify(nId /* ID of notification */, notificationBuilder.build());
            nId++;
            PnLog.d(TAG, "Notification sent successfully, id: " + (nId - 1));
        } catch (Exception e) {
            // Any exception is logged and the notification is dropped; when it is thrown before
            // the post, nId is not advanced.
            PnLog.e(TAG, "Failed to send notification: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 获取通知图标资源ID
     * @param context 上下文
     * @param packageManager 包管理器
     * @param intent 启动Intent
     * @return 图标资源ID
     */
    private int getIconResource(Context context, PackageManager packageManager, Intent intent) {
        // -1 is only a starting value; each step checks its own not-found value, 0 for the
        // resource lookups and -1 for the meta-data default.
        int notifyIcon = -1;
        
        // 1. 首先尝试使用notify_icon图标 (通过资源ID获取)
        try {
            notifyIcon = context.getResources().getIdentifier(
                    "notify_icon", "mipmap", context.getPackageName());
            // getIdentifier returns 0 when the app package has no mipmap named notify_icon.
            if (notifyIcon != 0) {
                PnLog.d(TAG, "使用notify_icon作为通知图标");
                return notifyIcon;
            }
        } catch (Exception e) {
            PnLog.e(TAG, "获取notify_icon失败: " + e.getMessage());
        }
        
        // 2. 如果notify_icon获取失败，尝试从AndroidManifest meta-data获取
        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                // The -1 default tells a missing key apart from an entry that is present.
                notifyIcon = appInfo.metaData.getInt(
                        "com.alibaba.sdk.android.push.default_notification_icon", -1);
                if (notifyIcon != -1) {
                    PnLog.d(TAG, "从AndroidManifest meta-data获取通知图标");
                    return notifyIcon;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            PnLog.e(TAG, "PackageManager.NameNotFoundException: " + e.getMessage());
        }

        // 3. 如果都失败了，使用应用的图标
        if (intent != null) {
            ResolveInfo resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo != null) {
                // A result of 0 means no icon resource was found, and the method falls through to
                // the system icon.
                notifyIcon = resolveInfo.getIconResource();
                if (notifyIcon != 0) {
                    PnLog.d(TAG, "使用应用图标作为通知图标");
                    return notifyIcon;
                }
            }
        }
        
        // 4. 最后使用系统默认图标
        notifyIcon = android.R.drawable.ic_dialog_info;
        PnLog.d(TAG, "使用系统默认图标");
        
        return notifyIcon;
    }

    /**
     * Downloads and decodes an image on the calling thread, waiting up to 10 s to connect and 10 s
     * per read. It returns null on any exception, and BitmapFactory also gives null when the bytes
     * cannot be decoded as an image.
     */
    public Bitmap getBitmapfromUrl(String link) {
        try {
            URL url = new URL(link);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return bitmap;
        } catch (Exception e) {
            PnLog.e(TAG, "Failed to get bitmap from URL: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 测试进行通知，可以在App中调用此方法直接触发通知
     * @param context 上下文
     * @param title 通知标题
     * @param content 通知内容
     */
    public static void testNotification(Context context, String title, String content) {
        if (context == null) {
            PnLog.e("PnAliCloudMessageReceiver", "Context is null, cannot send notification");
            return;
        }
        // sendNotification is a private instance method, so a new receiver is made just to call
        // it; the id still comes from the static nId.
        PnAliCloudMessageReceiver receiver = new PnAliCloudMessageReceiver();
        receiver.sendNotification(context, title, content, null);
    }

    /**
     * 发送带图片的通知，可以在App中调用此方法直接触发通知
     * @param context 上下文
     * @param title 通知标题
     * @param content 通知内容
     * @param imageUrl 图片地址
     */
    public static void sendNotificationWithImage(Context context, String title, String content, String imageUrl) {
        if (context == null) {
            PnLog.e("PnAliCloudMessageReceiver", "Context is null, cannot send notification");
            return;
        }
        PnAliCloudMessageReceiver receiver = new PnAliCloudMessageReceiver();
        // The download happens before posting, so the caller waits for it; a null result still
        // produces a notification, just without the large icon.
        Bitmap icon = receiver.getBitmapfromUrl(imageUrl);
        receiver.sendNotification(context, title, content, icon);
    }
}
