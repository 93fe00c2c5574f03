/*
 * Stand-in for the Huawei HMS account and IAP SDKs, which no registry serves here: one small
 * client with the few calls the project's Huawei wrappers make (sign-in, product query, owned
 * purchases, payment, consume). Its calls are this stand-in's own design. It answers plainly:
 * sign-in cancelled, no products, nothing owned, payment cancelled (60000), consume failed,
 * unless a test's own call sets a result. Every answer comes at once, on the calling thread.
 */
package com.huawei.hms;

import android.app.Activity;

import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.PurchaseResultInfo;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HmsClient {

    public static final int RESULT_OK = 0;
    public static final int RESULT_FAILED = -1;
    public static final int RESULT_CANCELED = 60000;

    /**
     * One answer: code is RESULT_OK, RESULT_CANCELED or another failure code; result may be null
     * when code is not RESULT_OK.
     */
    public interface Callback<T> {
        void onResult(int code, T result);
    }

    private static int signInCode = RESULT_CANCELED;
    private static String[] signInAccount;
    private static final List<ProductInfo> products = new ArrayList<>();
    private static final Map<Integer, List<String[]>> ownedPurchases = new HashMap<>();
    private static PurchaseResultInfo payResult;

    private HmsClient() {
    }

    // ---- results a test may set ----

    /**
     * The next sign-ins succeed with this account.
     */
    public static void setSignInAccount(String openId, String idToken, String email) {
        signInCode = RESULT_OK;
        signInAccount = new String[]{openId, idToken, email};
    }

    public static void addProduct(ProductInfo productInfo) {
        products.add(productInfo);
    }

    /**
     * An owned (paid, not yet consumed, or subscribed) purchase of the given price type.
     */
    public static void addOwnedPurchase(int priceType, String inAppPurchaseData, String inAppDataSignature) {
        List<String[]> list = ownedPurchases.get(priceType);
        if (list == null) {
            list = new ArrayList<>();
            ownedPurchases.put(priceType, list);
        }
        list.add(new String[]{inAppPurchaseData, inAppDataSignature});
    }

    public static void setPayResult(PurchaseResultInfo purchaseResultInfo) {
        payResult = purchaseResultInfo;
    }

    /**
     * Back to the plain answers.
     */
    public static void reset() {
        signInCode = RESULT_CANCELED;
        signInAccount = null;
        products.clear();
        ownedPurchases.clear();
        payResult = null;
    }

    // ---- calls the wrappers make ----

    /**
     * Answers {openId, idToken, email}.
     */
    public static void signIn(Activity activity, Callback<String[]> callback) {
        callback.onResult(signInCode, signInCode == RESULT_OK ? signInAccount : null);
    }

    public static void signOut() {
    }

    /**
     * Answers the known products among productIds with this price type (an empty list if none).
     */
    public static void obtainProductInfo(Activity activity, List<String> productIds, int priceType,
                                         Callback<List<ProductInfo>> callback) {
        List<ProductInfo> result = new ArrayList<>();
        for (ProductInfo info : products) {
            if (info.getPriceType() == priceType && productIds.contains(info.getProductId())) {
                result.add(info);
            }
        }
        callback.onResult(RESULT_OK, result);
    }

    /**
     * Answers the owned purchases of this price type, each {inAppPurchaseData, inAppDataSignature}.
     */
    public static void obtainOwnedPurchases(Activity activity, int priceType, Callback<List<String[]>> callback) {
        List<String[]> list = ownedPurchases.get(priceType);
        callback.onResult(RESULT_OK, list == null ? new ArrayList<String[]>() : new ArrayList<>(list));
    }

    /**
     * Opens the cashier and answers what the user did there (a paid purchase is then owned).
     */
    public static void pay(Activity activity, String productId, int priceType, Callback<PurchaseResultInfo> callback) {
        PurchaseResultInfo result = payResult != null ? payResult : new PurchaseResultInfo(RESULT_CANCELED, "", "");
        if (result.getReturnCode() == RESULT_OK) {
            // paid: owned until consumed
            addOwnedPurchase(priceType, result.getInAppPurchaseData(), result.getInAppDataSignature());
        }
        callback.onResult(RESULT_OK, result);
    }

    /**
     * Consumes an owned purchase: RESULT_OK when one with this token was owned, else RESULT_FAILED.
     */
    public static void consumeOwnedPurchase(Activity activity, String purchaseToken, Callback<Void> callback) {
        for (List<String[]> list : ownedPurchases.values()) {
            for (int i = 0; i < list.size(); i++) {
                try {
                    if (new InAppPurchaseData(list.get(i)[0]).getPurchaseToken().equals(purchaseToken)) {
                        list.remove(i);
                        callback.onResult(RESULT_OK, null);
                        return;
                    }
                } catch (JSONException e) {
                    // not a purchase JSON: not this one
                }
            }
        }
        callback.onResult(RESULT_FAILED, null);
    }
}
