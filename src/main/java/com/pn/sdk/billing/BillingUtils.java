/*
 * Builds a PnWebView on the thread chosen by JsUtils.executeMain and loads a bundled products page
 * into it. When the page asks for data, it sends a JSON object listing the requested product IDs,
 * and it passes the product list the page sends back to a caller-supplied listener. The class also
 * turns a Play Billing response code into an explanatory message and writes it to the warning log.
 */
package com.pn.sdk.billing;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.JsUtils;
import com.pn.sdk.wrappWebview.PnWebView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 谷歌内贷相关工具类
 */
public class BillingUtils {
    private static final String TAG = "PnSDK BillingUtils";
    /**
     * The method returns without calling the listener. The view is built inside a Runnable handed
     * to JsUtils.executeMain, and the listener runs only later, from onPnProductList, once the
     * page delivers products.
     */
    public static void openProductsHtml(final List<String> skuList, final IProductDetailsResponseListener listener){
        PnLog.d(TAG, "openProductsHtml()");
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                // The view is created on the static application instance, so
                // PnApplication.mPnApplication must already be set when the Runnable runs. The
                // anonymous subclass overrides two hooks: one answers the page's data request and
                // the other receives the page's product list.
                PnWebView productsWebView = new PnWebView(PnApplication.mPnApplication) {
                    @Override
                    public void onPageData() {
                        // The payload is {"productIdentifiers":[...]}. For example, skuList
                        // ["gold_1","gold_2"] becomes {"productIdentifiers":["gold_1","gold_2"]}.
                        // A null or empty list still sends an empty array. If the put throws,
                        // params stays empty and that empty text is what setPageData receives.
                        String params = "";
                        JSONArray jsonArray = new JSONArray();
                        if (skuList != null && !skuList.isEmpty()) {
                            PnLog.d(TAG, "skuList: " + skuList.toString());
                            for (int i = 0; i < skuList.size(); i++) {
                                jsonArray.put(skuList.get(i));
                            }
                        } else {
                            PnLog.d(TAG, "skuList isEmpty");
                        }
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("productIdentifiers", jsonArray);
                            params = jsonObject.toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        PnLog.d(TAG, "jsonStr to js: " + params);
                        setPageData(params);
                    }

                    @Override
                    public void onPnProductList(List<ProductDetails> pnProductDetailsList) {
                        PnLog.d(TAG, "onPnProductList: " + pnProductDetailsList);
                        // The base PnWebView handling runs first, and only then is the caller
                        // notified. The list is forwarded as received and is not checked for null
                        // or emptiness.
                        super.onPnProductList(pnProductDetailsList);
                        if (listener != null) {
                            PnLog.d(TAG, "onPnProductList: listener not null");
                            listener.onPnProductDetailsResponse(pnProductDetailsList);
                        }else {
                            PnLog.d(TAG, "onPnProductList: listener is null");
                        }
                    }
                };
                // The bridge is registered under "PnSDKNative" before loadUrl. WebView exposes
                // added interfaces only to pages loaded after the call, so doing this after
                // loadUrl would leave the products page without the bridge.
                productsWebView.addJavascriptInterface(new JsApi(productsWebView, null), "PnSDKNative");
                productsWebView.loadUrl("file:///android_asset/pnsdk/ui/assets/html/pages/products.html");
            }
        });
    }

    /**
     * The method always logs at warning level, including for OK. A code that is not in the switch
     * leaves codeResult empty, so the log line shows only the header and the numeric code.
     */
    public static void OutputBillingResponseCodeLog(int code){
        String logHead = "Billing任务执行结果>> ";
        String codeResult = "";
        switch (code) {
            case BillingResponseCode.DEVELOPER_ERROR:
                /* 请检查传入的SkuDetail是否正确，是否正确签名，是否正确设置，是否缺少权限。 */
                codeResult = "请检查传入的SkuDetail是否正确，是否正确签名，是否正确设置，是否缺少权限。";
                break;
            case BillingResponseCode.ERROR:
                /* API操作期间发生致命错误，这是Google Play内部错误，可能是暂时性的，请稍后再试。 */
                codeResult = "API操作期间发生致命错误，这是Google Play内部错误，可能是暂时性的，请稍后再试。";
                break;
            case BillingResponseCode.FEATURE_NOT_SUPPORTED:
                /* 当前设备上的Play商店不支持请求的功能。 */
                codeResult = "当前设备上的Play商店不支持请求的功能。";
                break;
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                /* 存在已经购买的商品，需要消费掉。如果仍有问题，可以尝试清除Goole play缓存。 */
                codeResult = "存在已经购买的商品，需要消费掉。如果仍有问题，可以尝试清除Goole play缓存。";
                break;
            case BillingResponseCode.ITEM_NOT_OWNED:
                /* 由于物品未拥有而无法消费。 */
                codeResult = "由于物品未拥有而无法消费。";
                break;
            case BillingResponseCode.ITEM_UNAVAILABLE:
                /* 无法购买请求的产品。确保产品在用户所在国家、地区可用。如果您最近更改了国家、地区可用性并且仍然收到此错误，则可能是因为传播延迟。 */
                codeResult = "无法购买请求的产品。确保产品在用户所在国家、地区可用。如果您最近更改了国家、地区可用性并且仍然收到此错误，则可能是因为传播延迟。";
                break;
            case BillingResponseCode.OK:
                /* 成功。 */
                codeResult = "成功。";
                break;
            case BillingResponseCode.BILLING_UNAVAILABLE:
                /* 请求的类型不支持结算API版本。 */
                codeResult = "请求的类型不支持结算API版本。";
                break;
            case BillingResponseCode.SERVICE_UNAVAILABLE:
                /* 网络连接已关闭。 */
                codeResult = "网络连接已关闭。";
                break;
            case BillingResponseCode.SERVICE_DISCONNECTED:
                /* 请检查账号配置，请稍后再试。 */
                codeResult = "Play Store服务没有连接，检查账号配置，请稍后再试。";
                break;
            case BillingResponseCode.USER_CANCELED:
                /* 用户取消。 */
                codeResult = "用户取消。";
                break;
            case BillingResponseCode.NETWORK_ERROR:
                /* 网络错误，请稍后重试。 */
                codeResult = "网络错误，请稍后重试。";
                break;
        }
        PnLog.w(TAG, logHead + codeResult + " code:" + code);
    }
}
