/*
 * Waits for the "PnSDKTermNotification" broadcast that reports the user's answer to the terms,
 * then either sets up third-party services and the SDK or exits. A single lazily created instance
 * holds one receiver, which registBroadcast registers on the application context. On a matching
 * broadcast the receiver reads the answer from PnUtils.termAgreed and picks
 * DataHelper.initThirdForCN or initThird by PnUtils.isCN. When that call completes, Api init is
 * posted to the activity's UI thread. After agreement the receiver unregisters itself; after
 * refusal it calls PnUtils.exit.
 */
package com.pn.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;

/**
 * 条款广播接收器
 */
class TermBroadcastReceiver {
    private static final String TAG = "PnSDK TermBroadcastReceiver";

    /**
     * The instance is created on the first call only; its receiver keeps that first activity, and
     * later calls return the same instance with their activity argument ignored.
     */
    public static TermBroadcastReceiver getInstance(Activity activity) {
        if (mMyBroadcastReceiver == null) {
            mMyBroadcastReceiver = new TermBroadcastReceiver(activity);
        }
        return mMyBroadcastReceiver;
    }

    private static TermBroadcastReceiver mMyBroadcastReceiver;
    /**
     * Kept as a field so that registering and the later unregister refer to the same receiver
     * object.
     */
    private BroadcastReceiver mBroadcastReceiver;

    private TermBroadcastReceiver(Activity activity) {
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (TextUtils.equals(intent.getAction(), "PnSDKTermNotification")) {
                    PnLog.d(TAG, "接收到PnSDKTermNotification广播");
                    // The answer is read from PnUtils.termAgreed rather than from the intent's
                    // extras.
                    if (PnUtils.termAgreed()) {
                        if (PnUtils.isCN()) {
                            PnLog.d(TAG, "用户同意条款,执行initThirdForCN(...)");
                            DataHelper.initThirdForCN(activity, new DataHelper.IThirdInitListener() {
                                @Override
                                public void onComplete() {
                                    PnLog.d(TAG, "initThirdForCN完成，执行执行init(...)");
                                    excuteInit(activity);
                                }
                            });
                        } else {
                            PnLog.d(TAG, "用户同意条款,执行initThird(...)");
                            DataHelper.initThird(activity, new DataHelper.IThirdInitListener() {
                                @Override
                                public void onComplete() {
                                    PnLog.d(TAG, "initThird完成，执行init()...");
                                    excuteInit(activity);
                                }
                            });
                        }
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
        // Api init is posted to the activity's UI thread whichever thread the third-party listener
        // calls back on.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Api.getInstance().init(activity);
            }
        });
    }

    /**
     * 注册广播
     */
    public void registBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("PnSDKTermNotification");
        PnLog.d(TAG, "注册PnSDKTermNotification接收器");
        // On Android 13 (TIRAMISU) and later a registration flag is passed, and
        // RECEIVER_NOT_EXPORTED stops broadcasts from other apps reaching this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PnApplication.mPnApplication.registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            PnApplication.mPnApplication.registerReceiver(mBroadcastReceiver, intentFilter);
        }
    }

}
