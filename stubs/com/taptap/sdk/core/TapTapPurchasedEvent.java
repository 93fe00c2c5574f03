// Stand-in for the TapTap SDK v4 (core), which no registry serves here: a purchase event value.
package com.taptap.sdk.core;

import org.json.JSONObject;

public class TapTapPurchasedEvent {
    private final String text;

    public TapTapPurchasedEvent(String orderId, String productName, double price, String currency,
                                String paymentMethod, JSONObject properties) {
        text = orderId + ", " + productName + ", " + price + ", " + currency + ", " + paymentMethod + ", " + properties;
    }

    @Override
    public String toString() {
        return text;
    }
}
