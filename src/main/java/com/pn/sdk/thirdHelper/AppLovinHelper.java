/*
 * Serves rewarded video ads through AppLovin MAX and reports their outcome to the app by
 * broadcast. getInstance builds a singleton whose constructor initializes the SDK with a key from
 * string resources; once initialization finishes, createRewardedAd loads an ad from the configured
 * unit and registers this object as its listener. The static rewardedAd is shared state: while it
 * is null, getInstance discards the singleton and starts over. Listener callbacks keep an ad
 * loaded and retry failed loads with growing delays, while showAd and onUserRewarded send a
 * PnSDKAdRewardsNotification broadcast whose status is cancel or reward.
 */
package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnHelper;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnMessage;
import com.tds.tapdb.sdk.TapDB;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AppLovinHelper implements MaxRewardedAdListener {
    private static final String TAG = "PnSDK AppLovinHelper";

    private static AppLovinHelper instance = null;
    /**
     * Stays null until SDK initialization completes and a unit ID is configured; getInstance
     * treats null as setup not done.
     */
    private static MaxRewardedAd rewardedAd;
    /**
     * Count of consecutive load failures, used as the backoff exponent; reset to 0 on each
     * successful load.
     */
    private int retryAttempt;
    /**
     * Reused for every ad broadcast; each send sets its status extra and the target package before
     * sending.
     */
    private Intent intent = new Intent("PnSDKAdRewardsNotification");

    public static AppLovinHelper getInstance(Activity thisActivity) {
        // A null ad means initialization is pending, failed, or lacked a key or unit ID, so the
        // old instance is dropped and each such call builds a fresh helper that runs setup again.
        if (rewardedAd == null) {
            instance = null;
        }
        if (instance != null)
            return instance;
        instance = new AppLovinHelper(thisActivity);
        return instance;
    }

    private AppLovinHelper(Activity thisActivity) {
        initializeSdk(thisActivity);
    }

    private void initializeSdk(final Activity activity) {
        // The key comes from the pn_applovin_sdk_key string resource looked up by name; an empty
        // value skips initialization and leaves rewardedAd null.
        String appLovinKey = PnApplication.mPnApplication.getString(PnHelper.getIdentifier("pn_applovin_sdk_key","string"));
        if(TextUtils.isEmpty(appLovinKey)){
            PnLog.d(TAG, "AppLovinKey is empty,不初始化AppLovinSdk.");
            return;
        }
        PnLog.d(TAG, "初始化AppLovinSdk");
        try {
            AppLovinSdkInitializationConfiguration initConfig = AppLovinSdkInitializationConfiguration.builder( appLovinKey, activity)
                    .setMediationProvider( "max" )
                    .build();

            // createRewardedAd runs only from this callback, so no ad is requested before
            // initialization completes.
            AppLovinSdk.getInstance(activity).initialize( initConfig, new AppLovinSdk.SdkInitializationListener() {
                @Override
                public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                    PnLog.d(TAG, "Applovin SDK初始化完成，开始加载广告");
                    // AppLovin SDK is initialized, start loading ads
                    createRewardedAd(activity);
                }
            });
        } catch (Exception e) {
            PnLog.e(TAG, "检查是否缺少AppLovin相关的库");
            e.printStackTrace();
        }
    }

    private void createRewardedAd(Activity thisActivity) {
        // Without applovin_unit_id no ad object is created, so showAd will broadcast cancel and
        // getInstance will rebuild the helper.
        String unitId = PnConfigParameterUtil.getConfig("applovin_unit_id");
        if(TextUtils.isEmpty(unitId)){
            PnLog.e(TAG, "广告单元ID(applovin_unit_id)没有配置。");
            return;
        }
        PnLog.v(TAG, "广告单元ID: " + unitId);
        rewardedAd = MaxRewardedAd.getInstance(unitId, thisActivity);
        // The listener is set before loadAd so load callbacks reach this helper.
        rewardedAd.setListener(this);
        rewardedAd.loadAd();
    }

    public void showAd() {
        try {
            // When no ad is ready, the user sees a "No ads" message and the app gets a cancel
            // broadcast limited to its own package.
            if (rewardedAd != null && rewardedAd.isReady()) {
                PnLog.d(TAG, "显示广告...");
                rewardedAd.showAd();
            } else {
                PnMessage.showMessage("No ads");
                PnLog.d(TAG, "广告没有准备好，取消");
                intent.putExtra("status", "cancel");
                intent.setPackage(PnApplication.mPnApplication.getPackageName());
                PnApplication.mPnApplication.sendBroadcast(intent);
            }
        }catch (Exception e){
            PnLog.e(TAG, "显示广告发生错误,检查是否缺少AppLovin相关的库");
            e.printStackTrace();
        }
    }

    public void showDebugAd(Activity thisActivity) {
        AppLovinSdk.getInstance(thisActivity).showMediationDebugger();
    }

    //-------------------------------------MaxAdListener--------------------------------------------

    @Override
    public void onUserRewarded(final MaxAd ad, final MaxReward reward) {
        PnLog.d(TAG, "发放奖励.");
        // Revenue tracking runs unless applovin_tapdb is exactly "false"; a missing value counts
        // as enabled.
        if(!TextUtils.equals(PnConfigParameterUtil.getConfig("applovin_tapdb"),"false")){
            SimpleDateFormat formater = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            Date curDate = new Date(System.currentTimeMillis());
            String timeStr = formater.format(curDate);
            PnLog.d(TAG,"timeStr:"+timeStr);
            // Math.random() in [0,1), times 9, plus 1, times 100000 gives 100000 to 999999, so the
            // order ID is the 17-digit timestamp followed by six random digits, 23 characters in
            // all.
            int randomNum = (int) ((Math.random() * 9 + 1) * 100000);
            PnLog.d(TAG,"randomNum:"+randomNum);
            String orderid = timeStr + randomNum;

            // TapDB is preferred; the TapHelper path is used only when TapDB cannot be
            // initialized, and neither is called if both checks fail.
            if(DataHelper.canInitTapDB()){
                PnLog.d(TAG, String.format(Locale.CHINA,"TapDB.onCharge(%s, iap_applovin_reward, 2, USD, applovin)",orderid));
                TapDB.onCharge(orderid, "iap_applovin_reward", 2, "USD", "applovin");
            }else if(TapHelper.canInitTapSDK()){
                PnLog.d(TAG, String.format(Locale.CHINA,"TapHelper.logPurchasedEvent(%s, iap_applovin_reward, 2, USD, applovin)",orderid));
                TapHelper.logPurchasedEvent(orderid, "iap_applovin_reward", 2, "USD", "applovin");
            }
        }
        PnLog.d(TAG, "Rewarded user: " + reward.getAmount() + " " + reward.getLabel());
        // The reward broadcast carries the label and amount reported with the reward.
        intent.putExtra("status", "reward");
        intent.putExtra("label", reward.getLabel());
        intent.putExtra("amount", reward.getAmount());
        intent.setPackage(PnApplication.mPnApplication.getPackageName());
        PnApplication.mPnApplication.sendBroadcast(intent);
    }

    @Override
    public void onAdLoaded(final MaxAd ad) {
        PnLog.d(TAG, "onAdLoaded.");
        // Reset retry attempt
        retryAttempt = 0;
    }

    @Override
    public void onAdDisplayed(final MaxAd ad) {
        PnLog.d(TAG, "onAdDisplayed.");
    }

    @Override
    public void onAdHidden(final MaxAd ad) {
        PnLog.d(TAG, "onAdHidden.");
        // Loads the next ad as soon as one is closed, so a later showAd can find it ready.
        rewardedAd.loadAd();
    }

    @Override
    public void onAdClicked(final MaxAd ad) {
        PnLog.d(TAG, "onAdClicked.");
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error) {
        PnLog.d(TAG, "onAdLoadFailed.send cancle");
        if (error != null) {
            PnLog.d(TAG, "maxError.getMessage(): " + error.getMessage());
            PnLog.d(TAG, "maxError.getMediatedNetworkErrorMessage(): " + error.getMediatedNetworkErrorMessage());
            PnLog.d(TAG, "maxError.getCode(): " + error.getCode());
        }

        // Rewarded ad failed to load
        // Retry with exponentially higher delays up to a maximum delay (in this case 64 seconds)

        retryAttempt++;
        // The delay is 2 to the power of min(6, attempts) seconds: the first failure waits 2 s,
        // the second 4 s, and the sixth and later failures 64 s.
        long delayMillis = TimeUnit.SECONDS.toMillis( (long) Math.pow( 2, Math.min( 6, retryAttempt ) ) );

        // The no-argument Handler binds to the calling thread's Looper, so this callback must
        // arrive on a thread that has one.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                rewardedAd.loadAd();
            }
        }, delayMillis );
    }

    @Override
    public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
        PnLog.d(TAG, "onAdDisplayFailed.");
        // A failed display also starts a fresh load so a later show can be attempted.
        rewardedAd.loadAd();
    }
}
