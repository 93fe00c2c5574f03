/*
 * Stand-in for the Huawei HMS IAP SDK (ProductInfo), which no registry serves here: one product
 * as the stand-in client reports it, with only the getters the project calls.
 */
package com.huawei.hms.iap.entity;

public class ProductInfo {

    private final String productId;
    private final int priceType;
    private final String currency;
    private final long microsPrice;

    public ProductInfo(String productId, int priceType, String currency, long microsPrice) {
        this.productId = productId;
        this.priceType = priceType;
        this.currency = currency;
        this.microsPrice = microsPrice;
    }

    public String getProductId() {
        return productId;
    }

    /**
     * 0 = consumable, 1 = non-consumable, 2 = subscription
     */
    public int getPriceType() {
        return priceType;
    }

    public String getCurrency() {
        return currency;
    }

    public long getMicrosPrice() {
        return microsPrice;
    }
}
