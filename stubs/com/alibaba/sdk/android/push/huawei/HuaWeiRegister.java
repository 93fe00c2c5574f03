// Stand-in for the Aliyun push SDK (Huawei channel), which no registry serves here: register does nothing.
package com.alibaba.sdk.android.push.huawei;

import android.app.Application;

public class HuaWeiRegister {
    public static void register(Application application) {
    }
}
