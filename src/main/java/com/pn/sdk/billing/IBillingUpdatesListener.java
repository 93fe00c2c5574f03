package com.pn.sdk.billing;

import com.android.billingclient.api.Purchase;

/**
 * Google Billing 购买流程的回调监听
 */
public interface IBillingUpdatesListener {

    /**
     * BillingClient 连接结束
     */
    void onBillingClientSetupFinished(boolean isSuccess);

    /**
     * 消费结束
     *
     * @param token 购买项的purchaseToken
     * @param code  BillingResponseCode，0为成功
     */
    void onConsumeFinished(String token, int code);

    /**
     * 购买项更新
     */
    void onPurchaseUpdate(Purchase purchase);

    /**
     * 支付过程中发生异常
     */
    void onBillingFailedStates(int code);

    /**
     * 已拉起购买弹框
     */
    void launchBillingFlow();
}
