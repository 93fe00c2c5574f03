/*
 * Opens the system app-details settings screen for the host app's own package. It launches the
 * screen for a result through an ActivitySource, so the caller can recheck permissions when the
 * user comes back.
 */
package com.pn.sdk.permissions.baselibrary.overlay.setting;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.pn.sdk.permissions.baselibrary.source.ActivitySource;
import com.pn.sdk.utils.PnLog;

/**
 * 跳转本应用的设置页面（在其中管理权限）
 */
public class LSettingPage {
    private static final String TAG = "PnSDK LSettingPage";

    private final ActivitySource mSource;

    public LSettingPage(ActivitySource source) {
        this.mSource = source;
    }

    public void start(int requestCode) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package-scheme URI naming this app's package picks its own details page rather than a
        // list of apps.
        intent.setData(Uri.fromParts("package", mSource.getContext().getPackageName(), null));
        PnLog.d(TAG, "打开应用设置页面, requestCode: " + requestCode);
        mSource.startActivityForResult(intent, requestCode);
    }
}
