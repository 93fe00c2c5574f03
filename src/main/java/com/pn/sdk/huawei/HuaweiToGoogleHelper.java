/*
 * Turns a Huawei in-app purchase item into a Google Play Billing Purchase. It passes the raw
 * purchase JSON and signature kept by InAppPurchaseDataMy into the Purchase constructor. Any other
 * input, or a constructor failure, yields null, so callers must check for null.
 */
package com.pn.sdk.huawei;

import com.android.billingclient.api.Purchase;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.pn.sdk.utils.PnLog;

/**
 * 华为购买项转换为Google的Purchase
 */
public class HuaweiToGoogleHelper {
    private static final String TAG = "PnSDK HuaweiToGoogleHelper";

    /**
     * 由华为购买项的原始JSON和签名构造Purchase（productId、orderId、purchaseToken、purchaseState、
     * developerPayload 键名相同），失败时返回null
     */
    public static Purchase convertInAppPurchaseDataToPurchase(InAppPurchaseData inAppPurchaseData) {
        // Only the subclass keeps the raw JSON and signature, so a plain InAppPurchaseData cannot
        // be converted; null also fails instanceof and ends here.
        if (!(inAppPurchaseData instanceof InAppPurchaseDataMy)) {
            PnLog.e(TAG, "convertInAppPurchaseDataToPurchase: 缺少原始购买数据，return null");
            return null;
        }
        InAppPurchaseDataMy dataMy = (InAppPurchaseDataMy) inAppPurchaseData;
        try {
            return new Purchase(dataMy.getInAppPurchaseData(), dataMy.getInAppSignature());
        } catch (Exception e) {
            PnLog.e(TAG, "convertInAppPurchaseDataToPurchase 发生异常：" + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
}
