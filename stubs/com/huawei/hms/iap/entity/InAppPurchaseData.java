/*
 * Stand-in for the Huawei HMS IAP SDK (InAppPurchaseData), which no registry serves here: holds
 * the fields of one purchase read from its JSON text, with only the getters the project calls.
 * JSON keys (this stand-in's own choice): productId, orderId, purchaseToken, developerPayload,
 * purchaseState (0 = paid), consumptionState (0 = not consumed), subIsvalid.
 */
package com.huawei.hms.iap.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseData {

    private final String productId;
    private final String orderId;
    private final String purchaseToken;
    private final String developerPayload;
    private final int purchaseState;
    private final int consumptionState;
    private final boolean subIsvalid;

    public InAppPurchaseData(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        productId = object.optString("productId");
        orderId = object.optString("orderId");
        purchaseToken = object.optString("purchaseToken");
        developerPayload = object.optString("developerPayload");
        purchaseState = object.optInt("purchaseState", -1);
        consumptionState = object.optInt("consumptionState", -1);
        subIsvalid = object.optBoolean("subIsvalid", false);
    }

    public String getProductId() {
        return productId;
    }

    public String getOrderID() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public int getConsumptionState() {
        return consumptionState;
    }

    public boolean isSubValid() {
        return subIsvalid;
    }
}
