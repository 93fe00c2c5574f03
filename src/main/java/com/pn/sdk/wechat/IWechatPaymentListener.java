/*
 * Receives a WeChat payment's outcome: success with product id, error, cancel, or install status.
 */
package com.pn.sdk.wechat;

/**
 * 微信支付结果回调
 */
public interface IWechatPaymentListener {

    void onPaymentSuccess(String productId);

    void onError();

    void onCancel();

    /**
     * 微信是否已安装，未安装时不发起支付
     */
    void onInstalled(boolean isInstalled);
}
