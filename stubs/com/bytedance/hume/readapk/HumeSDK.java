// Stand-in for the ByteDance Hume channel reader, which no registry serves here: the package carries
// no channel, so getChannel returns null and getVersion "".
package com.bytedance.hume.readapk;

import android.content.Context;

public class HumeSDK {
    public static String getChannel(Context context) {
        return null;
    }

    public static String getVersion() {
        return "";
    }
}
