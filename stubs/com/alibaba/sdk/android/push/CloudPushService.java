// Stand-in for the Aliyun push SDK, which no registry serves here: the push service type
// (PushServiceFactory hands out the one instance).
package com.alibaba.sdk.android.push;

import android.content.Context;

public interface CloudPushService {
    void register(Context context, CommonCallback callback);

    String getDeviceId();

    void setLogLevel(int level);

    void setNotificationSmallIcon(int iconId);
}
