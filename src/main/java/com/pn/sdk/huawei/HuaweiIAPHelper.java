/*
 * Wraps HmsClient billing calls in a process-wide singleton and converts their results into the
 * SDK's own types. Product queries go through queryAllTypes, which asks for consumable and then
 * subscription items in sequence and merges them. The merged items are then turned into SkuDetails
 * or ProductDetails through the shared toJson mapping. Purchase lookups go through
 * obtainOwnedPurchases, where the price type selects subscriptions or unconsumed consumables.
 * gotoPay reports the launch and the purchase outcome through two separate listeners. Most query
 * failures become empty lists rather than errors.
 */
package com.pn.sdk.huawei;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.SkuDetails;
import com.huawei.hms.HmsClient;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.pn.sdk.billing.IProductDetailsResponseListener;
import com.pn.sdk.billing.ISkuDetailsResponseListener;
import com.pn.sdk.billing.ProductDetails;
import com.pn.sdk.billing.ProductDetailsHelper;
import com.pn.sdk.utils.PnLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 华为应用内支付（鸿蒙系统使用）
 */
public class HuaweiIAPHelper {
    private static final String TAG = "PnSDK HuaweiIAPHelper";

    // 华为商品类型：0 消耗型，2 订阅型
    private static final int PRICE_TYPE_CONSUMABLE = 0;
    private static final int PRICE_TYPE_SUBSCRIPTION = 2;

    private static HuaweiIAPHelper instance;

    /**
     * Synchronized, so concurrent first calls share one instance.
     */
    public static synchronized HuaweiIAPHelper getInstance() {
        if (instance == null) {
            instance = new HuaweiIAPHelper();
        }
        return instance;
    }

    private HuaweiIAPHelper() {
    }

    public interface InAppPurchaseDataListener {
        void onResultListener(List<InAppPurchaseDataMy> list);
    }

    public interface IProductInfoListListener {
        /**
         * @param productInfoList 查询到的商品项，没有查询到时为null
         */
        void onSuccessListener(List<ProductInfo> productInfoList);

        void onFailureListener(int code);
    }

    public interface IAPListener {
        /**
         * 已拉起华为收银台
         */
        void onSuccessListener();

        void onFailureListener(int code);
    }

    public interface OnActivityResultCallBack {
        void onPurchaseResultCallBack(PurchaseResultInfo purchaseResultInfo);
    }

    /**
     * 查询消耗型和订阅型商品项，返回SkuDetails列表，没有时为空列表
     */
    public void queryWithProductsByIds(Activity activity, List<String> productIds, final ISkuDetailsResponseListener listener) {
        queryAllTypes(activity, productIds, new HmsClient.Callback<List<ProductInfo>>() {
            @Override
            public void onResult(int code, List<ProductInfo> productInfoList) {
                // code is not checked because queryAllTypes always reports RESULT_OK with a
                // non-null list that may be empty.
                List<SkuDetails> skuDetailsList = new ArrayList<>();
                for (ProductInfo info : productInfoList) {
                    // A product whose JSON cannot be built or parsed is logged and skipped, so the
                    // list can be shorter than the products found.
                    try {
                        JSONObject json = toJson(info);
                        // SkuDetails 的 price 为格式化后的价格
                        json.put("price", json.getString("displayPrice"));
                        skuDetailsList.add(new SkuDetails(json.toString()));
                    } catch (JSONException e) {
                        PnLog.e(TAG, "convert to SkuDetails failed: " + info.getProductId());
                        e.printStackTrace();
                    }
                }
                PnLog.d(TAG, "查询华为商品项(SkuDetails)结束，size: " + skuDetailsList.size());
                listener.onSkuDetailsResponse(skuDetailsList);
            }
        });
    }

    /**
     * 查询消耗型和订阅型商品项，返回本SDK的ProductDetails列表，没有时为空列表
     */
    public void queryWithProductsByIds(Activity activity, List<String> productIds, final IProductDetailsResponseListener listener) {
        queryAllTypes(activity, productIds, new HmsClient.Callback<List<ProductInfo>>() {
            @Override
            public void onResult(int code, List<ProductInfo> productInfoList) {
                List<ProductDetails> productDetailsList = new ArrayList<>();
                for (ProductInfo info : productInfoList) {
                    try {
                        // This uses the toJson keys directly, without the extra price key added
                        // for SkuDetails.
                        productDetailsList.add(new ProductDetails(toJson(info).toString()));
                    } catch (JSONException e) {
                        PnLog.e(TAG, "convert to ProductDetails failed: " + info.getProductId());
                        e.printStackTrace();
                    }
                }
                PnLog.d(TAG, "查询华为商品项(ProductDetails)结束，size: " + productDetailsList.size());
                listener.onPnProductDetailsResponse(productDetailsList);
            }
        });
    }

    /**
     * 查询已购买的订阅项
     */
    public void obtainOwnedSubscriptionPurchases(Activity activity, InAppPurchaseDataListener listener) {
        PnLog.d(TAG, "查询华为已购买的订阅项");
        obtainOwnedPurchases(activity, PRICE_TYPE_SUBSCRIPTION, listener);
    }

    /**
     * 查询已支付未消耗的消耗型购买项（补单）
     */
    public void getPendingTransaction(Activity activity, InAppPurchaseDataListener listener) {
        PnLog.d(TAG, "查询华为未消耗的购买项");
        // Price type 0 returns consumables that are paid but not yet consumed, which
        // consumeOwnedPurchase later clears.
        obtainOwnedPurchases(activity, PRICE_TYPE_CONSUMABLE, listener);
    }

    /**
     * 查询单个商品项，查询失败回调onFailureListener，没有查询到时onSuccessListener(null)
     */
    public void queryProductDetailsAsync(Activity activity, String productId, int priceType, final IProductInfoListListener listener) {
        PnLog.d(TAG, "查询华为商品项: " + productId + " priceType: " + priceType);
        HmsClient.obtainProductInfo(activity, Collections.singletonList(productId), priceType,
                new HmsClient.Callback<List<ProductInfo>>() {
                    @Override
                    public void onResult(int code, List<ProductInfo> productInfoList) {
                        // There are three outcomes: an error code goes to onFailureListener, a
                        // null or empty list goes to onSuccessListener(null), and otherwise the
                        // list is passed on as returned.
                        if (code != HmsClient.RESULT_OK) {
                            PnLog.e(TAG, "查询华为商品项失败，code: " + code);
                            listener.onFailureListener(code);
                        } else if (productInfoList == null || productInfoList.size() == 0) {
                            PnLog.w(TAG, "没有查询到华为商品项: " + productId);
                            listener.onSuccessListener(null);
                        } else {
                            listener.onSuccessListener(productInfoList);
                        }
                    }
                });
    }

    /**
     * 拉起华为收银台购买，拉起结果回调 IAPListener，支付结果回调 OnActivityResultCallBack
     */
    public void gotoPay(Activity activity, String productId, int priceType, final IAPListener listener,
                        final OnActivityResultCallBack callBack) {
        PnLog.d(TAG, "华为购买: " + productId + " priceType: " + priceType);
        HmsClient.pay(activity, productId, priceType, new HmsClient.Callback<PurchaseResultInfo>() {
            @Override
            public void onResult(int code, PurchaseResultInfo purchaseResultInfo) {
                // On failure the purchase callback is never called, so callers must also handle
                // onFailureListener.
                if (code != HmsClient.RESULT_OK) {
                    PnLog.e(TAG, "拉起华为收银台失败，code: " + code);
                    listener.onFailureListener(code);
                    return;
                }
                // Launch success and the purchase result are reported from the same callback, in
                // that order.
                listener.onSuccessListener();
                PnLog.d(TAG, "华为支付结果，returnCode: " + purchaseResultInfo.getReturnCode());
                callBack.onPurchaseResultCallBack(purchaseResultInfo);
            }
        });
    }

    /**
     * 消耗购买项
     */
    public void consumeOwnedPurchase(Activity activity, String purchaseToken) {
        PnLog.d(TAG, "消耗华为购买项");
        // The outcome is only logged, so callers get no notice of whether consumption succeeded.
        HmsClient.consumeOwnedPurchase(activity, purchaseToken, new HmsClient.Callback<Void>() {
            @Override
            public void onResult(int code, Void result) {
                if (code == HmsClient.RESULT_OK) {
                    PnLog.d(TAG, "消耗华为购买项成功");
                } else {
                    PnLog.e(TAG, "消耗华为购买项失败，code: " + code);
                }
            }
        });
    }

    /**
     * 支付结果由 HmsClient 直接回调，这里只记录
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        PnLog.d(TAG, "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);
    }

    private void obtainOwnedPurchases(Activity activity, int priceType, final InAppPurchaseDataListener listener) {
        HmsClient.obtainOwnedPurchases(activity, priceType, new HmsClient.Callback<List<String[]>>() {
            @Override
            public void onResult(int code, List<String[]> purchases) {
                List<InAppPurchaseDataMy> list = new ArrayList<>();
                // A failed or null response yields an empty list rather than an error, so
                // listeners see the same result as having no purchases.
                if (code != HmsClient.RESULT_OK || purchases == null) {
                    PnLog.e(TAG, "查询华为购买项失败，code: " + code);
                    listener.onResultListener(list);
                    return;
                }
                for (String[] purchase : purchases) {
                    try {
                        // Each entry's first two elements are passed to InAppPurchaseDataMy in
                        // order, and an entry that fails to parse is skipped.
                        list.add(new InAppPurchaseDataMy(purchase[0], purchase[1]));
                    } catch (JSONException e) {
                        PnLog.e(TAG, "解析华为购买项失败");
                        e.printStackTrace();
                    }
                }
                PnLog.d(TAG, "查询到华为购买项，size: " + list.size());
                listener.onResultListener(list);
            }
        });
    }

    /**
     * 先查询消耗型，再查询订阅型，合并结果；查询失败的类型按空列表处理
     */
    private void queryAllTypes(final Activity activity, final List<String> productIds,
                               final HmsClient.Callback<List<ProductInfo>> callback) {
        // Both nested callbacks share this list. The second query starts only after the first
        // answers, so the list is complete when callback runs.
        final List<ProductInfo> result = new ArrayList<>();
        HmsClient.obtainProductInfo(activity, productIds, PRICE_TYPE_CONSUMABLE, new HmsClient.Callback<List<ProductInfo>>() {
            @Override
            public void onResult(int code, List<ProductInfo> consumables) {
                if (code == HmsClient.RESULT_OK && consumables != null) {
                    result.addAll(consumables);
                }
                // This runs even when the consumable query failed, so one failing type still
                // returns the other type's items.
                HmsClient.obtainProductInfo(activity, productIds, PRICE_TYPE_SUBSCRIPTION, new HmsClient.Callback<List<ProductInfo>>() {
                    @Override
                    public void onResult(int code, List<ProductInfo> subscriptions) {
                        if (code == HmsClient.RESULT_OK && subscriptions != null) {
                            result.addAll(subscriptions);
                        }
                        // This always reports RESULT_OK; e.g. if both queries fail, the caller
                        // gets RESULT_OK with an empty list.
                        callback.onResult(HmsClient.RESULT_OK, result);
                    }
                });
            }
        });
    }

    /**
     * ProductDetails 使用的JSON键，标题和描述置空
     */
    private JSONObject toJson(ProductInfo info) throws JSONException {
        // The price is kept in micros, millionths of the currency unit, alongside the formatted
        // display text.
        long micros = info.getMicrosPrice();
        String currency = info.getCurrency();
        JSONObject json = new JSONObject();
        json.put("productId", info.getProductId());
        // Any price type other than subscription is labelled inapp.
        json.put("type", info.getPriceType() == PRICE_TYPE_SUBSCRIPTION ? "subs" : "inapp");
        json.put("displayPrice", ProductDetailsHelper.formatPrice(micros, currency));
        json.put("price_amount_micros", micros);
        json.put("price_currency_code", currency);
        json.put("title", "");
        json.put("description", "");
        return json;
    }
}
