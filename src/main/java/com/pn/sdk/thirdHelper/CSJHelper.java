/*
 * Wraps CsjRewardAd rewarded video. The first getInstance reads the app id and unit id from config
 * and initialises the ad library; showAd then plays an ad for that unit. Every outcome is
 * announced as a PnSDKAdRewardsNotification broadcast limited to the host package, with status
 * reward or cancel.
 */
package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.bytedance.csj.CsjRewardAd;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnMessage;

/**
 * 穿山甲激励视频广告（国内包），结果与AppLovinHelper一样通过 PnSDKAdRewardsNotification 广播
 */
public class CSJHelper {
    private static final String TAG = "PnSDK CSJHelper";

    private static CSJHelper instance;

    private final String mUnitId;

    public static synchronized CSJHelper getInstance(Context context) {
        if (instance == null) {
            // Only the first context is used, so initialisation runs once per process.
            instance = new CSJHelper(context);
        }
        return instance;
    }

    private CSJHelper(Context context) {
        String appId = PnConfigParameterUtil.getConfig(PnConfigParameterUtil.CONFIG_CSJ_APPID);
        mUnitId = PnConfigParameterUtil.getConfig(PnConfigParameterUtil.CONFIG_CSJ_UNITID);
        PnLog.d(TAG, "初始化穿山甲, 广告单元ID: " + mUnitId);
        CsjRewardAd.init(context.getApplicationContext(), appId);
    }

    public void showAd(Activity activity) {
        // When no ad is loaded, the player sees a message and receivers still get a cancel
        // broadcast, so they are never left waiting for an answer.
        if (!CsjRewardAd.isReady(mUnitId)) {
            PnMessage.showMessage("No ads");
            PnLog.d(TAG, "广告没有准备好，取消");
            sendBroadcast("cancel", null, 0);
            return;
        }
        PnLog.d(TAG, "显示广告...");
        CsjRewardAd.show(activity, mUnitId, new CsjRewardAd.RewardListener() {
            @Override
            public void onRewarded(String label, int amount) {
                PnLog.d(TAG, "发放奖励: " + amount + " " + label);
                // Label and amount pass straight through, e.g. label coins and amount 10 become
                // extras status=reward, label=coins, amount=10.
                sendBroadcast("reward", label, amount);
            }

            @Override
            public void onCancel() {
                PnLog.d(TAG, "广告未完成，取消");
                sendBroadcast("cancel", null, 0);
            }
        });
    }

    private void sendBroadcast(String status, String label, int amount) {
        Intent intent = new Intent("PnSDKAdRewardsNotification");
        intent.putExtra("status", status);
        // Label and amount are attached only for reward, so receivers should not read them on
        // cancel.
        if ("reward".equals(status)) {
            intent.putExtra("label", label);
            intent.putExtra("amount", amount);
        }
        // Setting the package keeps the broadcast inside the host app.
        intent.setPackage(PnApplication.mPnApplication.getPackageName());
        PnApplication.mPnApplication.sendBroadcast(intent);
    }
}
