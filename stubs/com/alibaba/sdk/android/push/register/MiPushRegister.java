// Stand-in for the Aliyun push SDK (Xiaomi channel), which no registry serves here: register does nothing.
package com.alibaba.sdk.android.push.register;

import android.content.Context;

public class MiPushRegister {
    public static void register(Context context, String appId, String appKey) {
    }
}
