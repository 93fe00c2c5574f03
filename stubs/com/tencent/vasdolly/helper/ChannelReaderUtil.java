// Stand-in for the VasDolly channel reader, which no registry serves here: the package carries no
// channel, so getChannel returns null.
package com.tencent.vasdolly.helper;

import android.content.Context;

public class ChannelReaderUtil {
    public static String getChannel(Context context) {
        return null;
    }
}
