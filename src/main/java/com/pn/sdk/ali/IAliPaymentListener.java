/*
 * Callback pair for an Alipay payment: one method for success and one for every other outcome.
 */
package com.pn.sdk.ali;

/**
 * 支付宝支付结果回调
 */
public interface IAliPaymentListener {

    void onPaymentSuccess();

    /**
     * 支付未成功（包括用户取消）
     */
    void onCancel();
}
