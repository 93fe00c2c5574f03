/*
 * Read-only view over one product JSON. The constructor parses the string once and throws
 * JSONException if it is not an object. Each getter then reads its key with optString or optLong,
 * so a missing key gives an empty string or 0 instead of an error.
 */
package com.pn.sdk.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本SDK的商品项信息，由JSON构造（见ProductDetailsHelper和JsApi的页面查询）
 */
public class ProductDetails {

    /**
     * Kept unparsed, so toString shows exactly the JSON that was passed in.
     */
    private final String mOriginalJson;
    private final JSONObject mParsedJson;

    public ProductDetails(String json) throws JSONException {
        mOriginalJson = json;
        mParsedJson = new JSONObject(json);
    }

    public String getProductId() {
        return mParsedJson.optString("productId");
    }

    public String getProductType() {
        return mParsedJson.optString("type");
    }

    public String getTitle() {
        return mParsedJson.optString("title");
    }

    public String getDescription() {
        return mParsedJson.optString("description");
    }

    /**
     * 格式化后的价格，包含货币符号，可直接用于显示
     */
    public String getDisplayPrice() {
        return mParsedJson.optString("displayPrice");
    }

    public String getPriceCurrencyCode() {
        return mParsedJson.optString("price_currency_code");
    }

    /**
     * 微单位价格，1.99 为 1990000
     */
    public long getPriceAmountMicros() {
        return mParsedJson.optLong("price_amount_micros");
    }

    @Override
    public String toString() {
        return "ProductDetails: " + mOriginalJson;
    }
}
