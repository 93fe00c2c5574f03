/*
 * Stand-in for the ByteDance CSJ (Pangle CN) rewarded video ad SDK, which no registry serves here:
 * one small class whose calls are this stand-in's own design, made from what the project's
 * CSJHelper needs. It has no ad, unless a test's own call sets one; a set ad is used up by one
 * show, which rewards at once on the calling thread.
 */
package com.bytedance.csj;

import android.app.Activity;
import android.content.Context;

public final class CsjRewardAd {

    public interface RewardListener {
        void onRewarded(String label, int amount);

        void onCancel();
    }

    private static String adLabel;
    private static int adAmount;

    private CsjRewardAd() {
    }

    /**
     * A test's own ad: the next show rewards with this label and amount.
     */
    public static void setAd(String label, int amount) {
        adLabel = label;
        adAmount = amount;
    }

    public static void init(Context context, String appId) {
    }

    public static boolean isReady(String unitId) {
        return adLabel != null;
    }

    public static void show(Activity activity, String unitId, RewardListener listener) {
        if (adLabel == null) {
            listener.onCancel();
            return;
        }
        String label = adLabel;
        adLabel = null;
        listener.onRewarded(label, adAmount);
    }
}
