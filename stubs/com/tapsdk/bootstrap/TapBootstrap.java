// Stand-in for the TapTap SDK v3 (bootstrap), which no registry serves here: init only keeps the
// config it was given, so a test can see that it ran.
package com.tapsdk.bootstrap;

import android.app.Activity;

import com.tds.common.entities.TapConfig;

public class TapBootstrap {
    public static TapConfig config;

    public static void init(Activity activity, TapConfig tapConfig) {
        config = tapConfig;
    }
}
