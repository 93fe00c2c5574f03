package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnMessage;
import com.pn.sdk.utils.PnUtils;

/**
 * 应用内评分/应用内评论
 * */
public class StoreReviewHelper {
    private static final String TAG = "PnSDK StoreReviewHelper";

    /**
     * 打开应用内评分
     */
    public static void openStoreReview(final Activity activity) {
        // The China check runs before the null check, so a null activity in a China build returns
        // without the error log.
        if (PnUtils.isCN()) {
            PnLog.d(TAG, "国内包不需要评分");
            return;
        }
        else if(activity == null){
            PnLog.e(TAG, "openStoreReview activity is null");
            return;
        }
        PnLog.d(TAG, "打开Google应用内评分");
        // Get Manager
        final ReviewManager manager = ReviewManagerFactory.create(PnApplication.mPnApplication);
        // Request
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                // When the request fails, the result is only logged and the user sees nothing.
                if (task.isSuccessful()) {
                    // Get ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    // LaunchReview

                    Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            // The flow has finished. The API does not indicate whether the user
                            // reviewed or not, or even whether the review dialog was shown. Thus, no
                            // matter the result, we continue our app flow.
                            if(task.isSuccessful()){
                                PnLog.d(TAG, "评分结束。");
                                // On success a translated message with key STOREVIEW_ALERT is
                                // shown; on failure the exception's message is shown over the
                                // activity, but only when an exception is present.
                                PnMessage.showMessageTranslate("STOREVIEW_ALERT");
                            }
                            else {
                                PnLog.e(TAG, "评分异常。");
                                if (task.getException() != null) {
                                    PnLog.e(TAG, "异常：" + task.getException().toString());
                                    PnMessage.showMessage(activity,task.getException().getMessage());
                                }
                            }
                        }
                    });
                } else {
                    // There was some problem, log or handle the error code.
                    if (task.getException() != null) {
                        PnLog.w(TAG, "评分失败：" + task.getException().toString());
                    }
                    else{
                        PnLog.w(TAG, "评分失败。");
                    }

                }
            }
        });
    }

    /**
     * 打开应用内评论
     * */
    private static void goStoreReview(Activity activity){
        PnLog.d(TAG, "goStoreReview");

        try {
            // Facebook事件上报
            FacebookHelper.getInstance().appEventNameRated();
            // 如果安装并运行的设备中没有应用程序市场，且包名为com.android.vending，则抛出ActivityNotFoundException
            Uri uri = Uri.parse("market://details?id=" + PnApplication.mPnApplication.getPackageName());
            Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);
            // Limiting the intent to com.android.vending raises ActivityNotFoundException when
            // that package is not installed, which leads to the fallback below.
            goMarket.setPackage("com.android.vending");
            activity.startActivity(goMarket);
        } catch (ActivityNotFoundException e) {
            Uri uri = Uri.parse("market://details?id=" + PnApplication.mPnApplication.getPackageName());
            Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);
            goMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(goMarket);
        }
    }
}
