/*
 * Callback that receives the list of Play Billing SkuDetails a product query returned.
 */
package com.pn.sdk.billing;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * 查询商品项的回调（过期的SkuDetails方式），列表可能为null
 */
public interface ISkuDetailsResponseListener {

    void onSkuDetailsResponse(List<SkuDetails> skuDetailsList);
}
