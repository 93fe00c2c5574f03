// Stand-in for the Aliyun push SDK, which no registry serves here: init keeps the config; the push
// service registers at once, handing back a device id made on this device (a random UUID kept for
// the process) through onSuccess, and getDeviceId returns it. Log level and icon are ignored.
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

import java.util.UUID;

public class PushServiceFactory {
    public static PushInitConfig config;
    private static final String DEVICE_ID = UUID.randomUUID().toString();

    private static final CloudPushService SERVICE = new CloudPushService() {
        @Override
        public void register(Context context, CommonCallback callback) {
            // Answers on the calling thread before register returns, while the Aliyun service
            // answers later, after its server registers the device.
            callback.onSuccess(DEVICE_ID);
        }

        @Override
        public String getDeviceId() {
            return DEVICE_ID;
        }

        @Override
        public void setLogLevel(int level) {
        }

        @Override
        public void setNotificationSmallIcon(int iconId) {
        }
    };

    public static void init(PushInitConfig pushInitConfig) {
        config = pushInitConfig;
    }

    public static CloudPushService getCloudPushService() {
        return SERVICE;
    }
}
