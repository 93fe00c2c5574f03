/*
 * Callback that receives the single purchase a lookup matched.
 */
package com.pn.sdk.billing;

import com.android.billingclient.api.Purchase;

/**
 * 查询指定购买项的回调，未查到时为null
 */
public interface ISpeificPurchaseListener {

    void onPurchaseResponse(Purchase purchase);
}
