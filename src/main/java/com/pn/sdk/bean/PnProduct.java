/*
 * Order data for a domestic payment. The WeChat constructor sets an amount and the WeChat
 * listener, leaving mAliListener null. The Alipay constructor sets neither, leaving mAmount 0 and
 * mWeixinListener null. Each constructor therefore sets exactly one listener field.
 */
package com.pn.sdk.bean;

import com.pn.sdk.ali.IAliPaymentListener;
import com.pn.sdk.wechat.IWechatPaymentListener;

/**
 * 国内支付（微信、支付宝）的商品订单信息
 */
public class PnProduct {

    public String mProductID;
    public String mOrderId;
    public String mNonce;
    public int mAmount;
    public IAliPaymentListener mAliListener;
    public IWechatPaymentListener mWeixinListener;

    /**
     * 微信支付
     */
    public PnProduct(String productId, String orderId, int amount, String nonce, IWechatPaymentListener listener) {
        this.mProductID = productId;
        this.mOrderId = orderId;
        this.mAmount = amount;
        this.mNonce = nonce;
        this.mWeixinListener = listener;
    }

    /**
     * 支付宝支付
     */
    public PnProduct(String productId, String orderId, String nonce, IAliPaymentListener listener) {
        this.mProductID = productId;
        this.mOrderId = orderId;
        this.mNonce = nonce;
        this.mAliListener = listener;
    }
}
