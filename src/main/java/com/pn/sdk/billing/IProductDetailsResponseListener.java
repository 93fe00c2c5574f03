/*
 * Callback that receives the product details a query found, as this SDK's ProductDetails objects.
 */
package com.pn.sdk.billing;

import java.util.List;

/**
 * 查询商品项的回调，列表可能为null
 */
public interface IProductDetailsResponseListener {

    void onPnProductDetailsResponse(List<ProductDetails> productDetailsList);
}
