/*
 * Posts a local notification on the app's own `pnPush` channel that reopens the launch activity
 * when tapped. It uses `PnApplication`'s context and gives up, logging only, when there is no
 * launch intent, no usable small icon or no `NotificationManager`. Otherwise it creates the
 * channel and then calls `notify`. Notification ids start at 1000 and rise by one per post, so
 * each post stays separate instead of replacing the last. The static counter changes only inside
 * the synchronized `sendNotification` and restarts at 1000 with the process.
 */
package com.pn.sdk.workManagerPush;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnLog;

public class NotificationHelper {

    private static final String TAG = "PnSDK NotificationHelper";

    private static final String CHANNEL_ID = "pnPush";
    private static final String CHANNEL_NAME = "Notification";

    private static final int INITIAL_NOTIFICATION_ID = 1000;
    /**
     * Next id to post, shared across calls.
     */
    private static int nextNotificationId = INITIAL_NOTIFICATION_ID;

    /**
     * 发送通知
     *
     * @param title 标题
     * @param body  通知内容
     * @param icon  图标
     */
    public static synchronized void sendNotification(String title, String body, Bitmap icon) {
        PnLog.d(TAG, "发送通知。标题: " + title + " 内容: " + body);

        // `PnApplication.mPnApplication` must already be set; if null, `getPackageName` throws.
        Context context = PnApplication.mPnApplication;

        String packageName = context.getPackageName();

        PackageManager packageManager = context.getPackageManager();
        Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
        if (launchIntent == null) {
            PnLog.e(TAG, "未找到应用启动页面，取消发送本地通知");
            return;
        }

        // Set up an intent so that tapping the notifications returns to this app:
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and the same launch intent are used for every post, so all notifications
        // share one `PendingIntent`. A mutability flag such as `FLAG_IMMUTABLE` is required when
        // targeting Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);

        // 应用图标(AppIcon)
        int iconId = getIconResource(packageManager, launchIntent, packageName);
        // A value of 0 or below means neither the manifest meta-data nor the launch activity
        // supplied an icon. Android rejects a notification without a valid small icon.
        if (iconId <= 0) {
            PnLog.e(TAG, "未找到有效的通知图标，取消发送本地通知");
            return;
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(iconId)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        if (icon != null) {
            notificationBuilder.setLargeIcon(icon);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            PnLog.e(TAG, "无法获取通知服务，取消发送本地通知");
            return;
        }

        // Runs on every post; creating a channel with an existing id does not add a second
        // channel.
        createNotificationChannel(notificationManager);

        notificationManager.notify(nextNotificationId, notificationBuilder.build());
        // Incremented after `notify`, so the posts get ids 1000, 1001, 1002 and so on.
        nextNotificationId++;
    }

    private static void createNotificationChannel(NotificationManager notificationManager) {
        // Since android 8.0, do not post a notification without creating a notification channel first
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Prefers the Firebase messaging default notification icon from manifest meta-data. If that is
     * absent, not positive or the package lookup fails, it falls back to the icon of the activity
     * resolved from the launch intent. It returns a value of 0 or below when neither yields one.
     */
    private static int getIconResource(PackageManager packageManager, Intent launchIntent, String packageName) {
        int iconId = -1;
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (applicationInfo != null && applicationInfo.metaData != null) {
                iconId = applicationInfo.metaData.getInt(
                        "com.google.firebase.messaging.default_notification_icon", -1);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (iconId <= 0) {
            PnLog.d(TAG, "获得icon失败");
            ResolveInfo resolveInfo = packageManager.resolveActivity(launchIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo != null) {
                iconId = resolveInfo.getIconResource();
            }
            PnLog.d(TAG, "AndroidManifest中没有配置meta data，,使用AppIcon");
        }
        return iconId;
    }
}
