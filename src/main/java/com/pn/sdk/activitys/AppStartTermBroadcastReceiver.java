/*
 * Gates the game's launch on the terms answer carried by the "PnSDKTermNotification" broadcast. A
 * single lazily created instance holds one receiver that registBroadcast registers on the
 * application context. On agreement the receiver opens the game activity and unregisters itself.
 * It finds that activity by reading the "launch_activity" meta-data of the activity passed to
 * getInstance, loading the class by name and starting it with an explicit intent, then finishing
 * the gate. On refusal it calls PnUtils.exit.
 */
package com.pn.sdk.activitys;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;

/**
 * 条款广播接收器
 */
class AppStartTermBroadcastReceiver {
    private static final String TAG = "PnSDK TermBroadcastReceiver";

    /**
     * Creates the instance on the first call only; the receiver keeps that first activity, and
     * later calls return the same instance with their activity argument ignored.
     */
    public static AppStartTermBroadcastReceiver getInstance(Activity activity) {
        if (mMyBroadcastReceiver == null) {
            mMyBroadcastReceiver = new AppStartTermBroadcastReceiver(activity);
        }
        return mMyBroadcastReceiver;
    }

    private static AppStartTermBroadcastReceiver mMyBroadcastReceiver;
    private BroadcastReceiver mBroadcastReceiver;

    private AppStartTermBroadcastReceiver(Activity activity) {
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (TextUtils.equals(intent.getAction(), "PnSDKTermNotification")) {
                    PnLog.d(TAG, "接收到PnSDKTermNotification广播");
                    // The answer is read from PnUtils.termAgreed, not from the intent, so the
                    // broadcast acts only as a signal.
                    if (PnUtils.termAgreed()) {
                        startGameActivity(activity);
                        // 取消注册
                        PnApplication.mPnApplication.unregisterReceiver(this);
                    } else {
                        PnLog.e(TAG, "用户拒绝条款,退出游戏");
                        PnUtils.exit();
                    }
                }
            }
        };
    }

    /**
     * 执行初始化
     */
    private void excuteInit(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Api.getInstance().init(activity);
            }
        });
    }

    /**
     * 启动游戏的Activity
     */
    private void startGameActivity(Activity activity) {
        PnLog.d(TAG, "startGameActivity");

        // The launch gate finishes once the game starts. If the class cannot be found, the stack
        // trace is printed and no activity starts, so the user stays on the current screen.
        try {
            // An empty name makes Class.forName throw ClassNotFoundException, which the catch
            // below swallows.
            Class<?> clTargetActivity = Class.forName(readGameActivityName(activity));
            Intent intent = new Intent(activity, clTargetActivity);
            activity.startActivity(intent);
            activity.finish();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取游戏Activity的名称
     */
    private String readGameActivityName(Activity activity) {
        // Stays empty when the activity has no meta-data bundle or the package lookup throws.
        String gameActivity = "";
        try {
            // Meta-data is read from the passed activity's own manifest entry, and GET_META_DATA
            // is required or info.metaData is not filled in.
            ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
            Bundle bundle = info.metaData;
            if (bundle != null) {
                gameActivity = bundle.getString("launch_activity");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        PnLog.d(TAG, "gameActivity:" + gameActivity);
        return gameActivity;
    }

    /**
     * 注册广播
     */
    public void registBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("PnSDKTermNotification");
        PnLog.d(TAG, "注册PnSDKTermNotification接收器");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from
            // reaching the receiver.
            PnApplication.mPnApplication.registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            PnApplication.mPnApplication.registerReceiver(mBroadcastReceiver, intentFilter);
        }
    }

}
