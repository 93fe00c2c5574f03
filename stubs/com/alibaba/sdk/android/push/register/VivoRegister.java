// Stand-in for the Aliyun push SDK (vivo channel), which no registry serves here: register does nothing.
package com.alibaba.sdk.android.push.register;

import android.content.Context;

public class VivoRegister {
    public static void register(Context context) {
    }
}
