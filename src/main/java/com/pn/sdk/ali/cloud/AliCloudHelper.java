/*
 * Sets up the Alibaba cloud push client for the SDK's application. initCloudChannel checks that an
 * app key and secret are configured, creates the "ALI" notification channel, initialises the push
 * factory with those credentials, registers the device directly only when PnUtils.isCN() is false,
 * and then hands off to AliThirdPushHelper to register the phone-maker channels. registerPush does
 * the registration itself, saves the device id in PnSP under "oneToken" when the asynchronous
 * callback succeeds, and applies a small notification icon taken from the manifest. Both public
 * methods catch every Throwable, so a missing push library is logged rather than crashing the host
 * app.
 */
package com.pn.sdk.ali.cloud;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.TextUtils;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushInitConfig;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;

/**
 * 阿里云推送所需的帮助类，用来提供初始化等必要操作
 */
public class AliCloudHelper {
    private static final String TAG = "PnSDK AliCloudHelper";

    public static void initCloudChannel(final Context applicationContext) {
        try {
            // Both credentials must be non-empty; otherwise nothing is created or initialised, and
            // the phone-maker channels are not registered either.
            if (!isConfig()) {
                return;
            }
            PnLog.d(TAG, "初始化阿里推送...");
            String AlipushId = PnConfigParameterUtil.getConfig("alipush_id");
            String AlipushSecret = PnConfigParameterUtil.getConfig("alipush_secret");
            // This creates the "ALI" channel that PnAliCloudMessageReceiver posts to; if it
            // throws, every later step is skipped through the catch.
            createNotificationChannel(applicationContext);
            
            PushInitConfig pushInitConfig = new PushInitConfig.Builder()
                    .application(PnApplication.mPnApplication)
                    .appKey(AlipushId)
                    .appSecret(AlipushSecret)
                    .build();
            // registerPush and AliThirdPushHelper.registerAllPushChannels both fetch the service
            // from this factory after this call.
            PushServiceFactory.init(pushInitConfig);

            // Only the non-CN path registers from here; in the CN case this method does not call
            // registerPush at all.
            if(!PnUtils.isCN())
            {
                PnLog.d(TAG, "国际版，注册阿里推送..国际版不应有阿里推送，这里只是为了防止特殊需求，国际版使用阿里推送");
                registerPush();
            }

            AliThirdPushHelper.registerAllPushChannels();
        } catch (Throwable throwable) {
            PnLog.e(TAG, "初始化阿里推送>>失败！检查是否缺少包！");
            throwable.printStackTrace();
        }
    }

    private static boolean isConfig() {
        boolean isConfig = true;
        String AlipushId = PnConfigParameterUtil.getConfig("alipush_id");
        String AlipushSecret = PnConfigParameterUtil.getConfig("alipush_secret");
        // The secret is shown as *** whenever it is non-empty; an empty or null value is printed
        // as it is.
        PnLog.d(TAG, "AlipushId: " + AlipushId + ", AlipushSecret: " + (TextUtils.isEmpty(AlipushSecret) ? AlipushSecret : "***"));
        if (TextUtils.isEmpty(AlipushId) || TextUtils.isEmpty(AlipushSecret)) {
            PnLog.w(TAG, "未配置阿里推送。");
            isConfig = false;
        }
        return isConfig;
    }

    public static void registerPush() {
        try {
            if (!isConfig()) {
                return;
            }
            PnLog.d(TAG, "注册阿里推送...");
            final CloudPushService pushService = PushServiceFactory.getCloudPushService();
            // The result arrives through the callback, so this method goes on to the icon setup
            // before onSuccess or onFailed runs.
            pushService.register(PnApplication.mPnApplication, new CommonCallback() {
                @Override
                public void onSuccess(String response) {
                    PnLog.d(TAG, "注册阿里推送success！");
                    // 获取 deviceId
                    String deviceId = pushService.getDeviceId();
                    // The device id is written only on success; onFailed only logs and writes
                    // nothing to PnSP.
                    PnSP.put("oneToken", deviceId);
                }
                @Override
                public void onFailed(String errorCode, String errorMessage) {
                    PnLog.e(TAG, "注册阿里推送failed! errorcode:" + errorCode + ", errorMessage:" + errorMessage);
                }
            });
            if(PnLog.DEBUG) {
                // 开启日志
                pushService.setLogLevel(2);
            }
            // 阿里推送需要的图标
            int alypush_icon_res = -1;
            try {
                PackageManager pm = PnApplication.mPnApplication.getPackageManager();
                ApplicationInfo appInfo = pm.getApplicationInfo(PnApplication.mPnApplication.getPackageName(), PackageManager.GET_META_DATA);
                if (appInfo != null && appInfo.metaData != null) {
                    // getInt returns the -1 default when the key is absent, so -1 marks "no icon
                    // configured".
                    alypush_icon_res = appInfo.metaData.getInt("com.google.firebase.messaging.default_notification_icon", -1);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Without that meta-data entry no small icon is set by this method.
            if (alypush_icon_res != -1) {
                PnLog.d(TAG, "阿里推送设置icon");
                pushService.setNotificationSmallIcon(alypush_icon_res);
            }
        }
        catch (Throwable throwable) {
            PnLog.e(TAG, "注册阿里推送失败！检查是否缺少包！");
            throwable.printStackTrace();
        }
    }
    private static void createNotificationChannel(Context applicationContext) {
        PnLog.d(TAG, "createNotificationChannel()");
        // The "ALI" id matches the channelId used in PnAliCloudMessageReceiver.sendNotification,
        // which registers a channel with this id again, at default importance, on every post.
        NotificationManager mNotificationManager = (NotificationManager) applicationContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        String id = "ALI";
        CharSequence name = "Notification";
        String description = "";
        int importance = NotificationManager.IMPORTANCE_HIGH; //Set the importance level
        NotificationChannel mChannel = new NotificationChannel(id, name, importance);
        mChannel.setDescription(description);
        mChannel.enableLights(true);
        //Set the color of Notification light
        mChannel.setLightColor(Color.RED);
        mChannel.enableVibration(true);
        //Set the vibration mode of notification, if the vibration mode is set, the phone will vibrate when push message arrives.
        mChannel.setVibrationPattern(new long[]
                {100, 200, 300, 400, 500, 400, 300, 200, 400}
        );
        mNotificationManager.createNotificationChannel(mChannel);
    }
}
