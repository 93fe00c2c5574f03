// Stand-in for the Aliyun push SDK (Meizu channel), which no registry serves here: register does nothing.
package com.alibaba.sdk.android.push.register;

import android.content.Context;

public class MeizuRegister {
    public static void register(Context context, String appId, String appKey) {
    }
}
