// Stand-in for the TapTap SDK v4 (core), which no registry serves here: init only keeps the options
// it was given, so a test can see that it ran.
package com.taptap.sdk.core;

import android.app.Activity;

public class TapTapSdk {
    public static TapTapSdkOptions options;

    public static void init(Activity activity, TapTapSdkOptions sdkOptions) {
        options = sdkOptions;
    }
}
