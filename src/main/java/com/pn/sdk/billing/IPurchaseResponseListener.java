/*
 * Callback that receives the purchases a query returned, as Play Billing Purchase objects.
 */
package com.pn.sdk.billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * 查询购买项的回调，列表可能为null
 */
public interface IPurchaseResponseListener {

    void onPurchaseResponse(List<Purchase> purchases);
}
