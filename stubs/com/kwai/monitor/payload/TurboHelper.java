// Stand-in for the Kwai (Kuaishou) channel reader, which no registry serves here: the package carries
// no channel, so getChannel returns null.
package com.kwai.monitor.payload;

import android.content.Context;

public class TurboHelper {
    public static String getChannel(Context context) {
        return null;
    }
}
