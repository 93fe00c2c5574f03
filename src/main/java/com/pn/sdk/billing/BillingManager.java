/*
 * Wraps a Google Play BillingClient for one activity. It queries product details and owned
 * purchases, launches purchase flows, and consumes and acknowledges purchases. Results go to an
 * IBillingUpdatesListener or to per-call listeners. Most client tasks are built as Runnables and
 * passed to executeServiceRequest, which runs a task at once if the client is ready, or else
 * connects first and runs the task only if setup succeeds. Product-detail queries all go through
 * queryProductDetailsCompat, which reaches queryProductDetailsAsync by reflection and a dynamic
 * proxy, so the library's callback can carry either a List or a result object. The static fields
 * isPurchasing and mPurchasingOrderId link initiatePurchaseFlow, onPurchasesUpdated and
 * consumeAsync, and isPurchasing decides whether failure messages are shown to the user.
 */
package com.pn.sdk.billing;

import android.app.Activity;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnMessage;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.JsUtils;
import com.pn.sdk.wrappWebview.PnWebView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles all the interactions with Play Store (via Billing library), maintains connection to it through BillingClient and caches temporary states/data if needed
 */
@SuppressWarnings("deprecation")
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "PnSDK BillingManager";
    /**
     * A reference to BillingClient
     **/
    @SuppressWarnings("FieldCanBeLocal")
    private BillingClient mBillingClient;
    /**
     * Used to build the client, to launch the billing flow, and to post the simulated
     * consume-failure message onto the UI thread.
     */
    private final Activity mActivity;
    /**
     * 是否正在执行购买流
     */
    public static boolean isPurchasing = false;
    /**
     * Set only through setIsPendingTransaction and read only in onBillingSetupFinished. If setup
     * times out or hits a network error while it is true, isBillingVailable is turned off. Both
     * that case and any successful setup clear it again.
     */
    private boolean isPendingTransaction;

    /**
     * May be null. Every use in this class checks for null first, so a null listener just means
     * events are logged and dropped.
     */
    private final IBillingUpdatesListener mBillingUpdatesListener;
    /**
     * Static, so it is shared by every instance. onPurchasesUpdated sets it to the order id of a
     * PURCHASED purchase. Every consume response resets it, whether or not the consume succeeded.
     */
    public static String mPurchasingOrderId = "";  // 正在购买的订单ID
    /**
     * Turned off by a setup timeout during a pending-transaction check, or through
     * setBillingVailable. queryProductDetailsAsync reads it once and turns it back on, so it
     * short-circuits at most one query.
     */
    private boolean isBillingVailable = true;  //是否可用

    public static List<String> repayOrderIdList = new ArrayList<>();

    /**
     * @param activity - activity which is used to create an instance of BillingClient & to consume a response from it
     */
    public BillingManager(Activity activity, IBillingUpdatesListener updatesListener) {
        PnLog.v(TAG, "初始化BillingManager 创建BillingClient");
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;

        // The client is only built here, not connected. The first executeServiceRequest call opens
        // the connection.
        mBillingClient = createBillingClient(activity);
    }

    /**
     * 设置是否正在执行掉单查询
     **/
    public void setIsPendingTransaction(boolean isPendingTransaction) {
        // Must be set before the request whose setup failure should mark billing unavailable,
        // because the flag is read only when that setup finishes.
        this.isPendingTransaction = isPendingTransaction;
    }


    /**
     * Builds a client that accepts pending one-time purchases and sends every purchase result to
     * this object's onPurchasesUpdated. startServiceConnection also calls it to rebuild the client
     * after it has been nulled.
     */
    private BillingClient createBillingClient(Activity activity) {
        BillingClient.Builder builder = BillingClient.newBuilder(activity)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .setListener(this);

        // 支付库v7版本没有这个方法,以此判断是否使用的v8版本
        boolean isBillingV8 = false;
        try {
            // Looked up by name so the code also runs against a library whose builder lacks this
            // method. Any failure in the lookup or the call is swallowed, and the builder is used
            // unchanged.
            Method enableAutoReconnection = builder.getClass().getMethod("enableAutoServiceReconnection");
            enableAutoReconnection.invoke(builder);
            // The flag only picks which of the two log lines below is written.
            isBillingV8 = true;
        } catch (Throwable t) {
        }

        if (isBillingV8) {
            PnLog.d(TAG, "创建BillingClient: enableAutoServiceReconnection方法可用，判断为v8版本");
        } else {
            PnLog.d(TAG, "创建BillingClient: enableAutoServiceReconnection方法不可用，判断为v7版本");
        }

        return builder.build();
    }

    /**
     * Tells the callback shapes apart by whether the QueryProductDetailsResult class can be
     * loaded. It is only used in a log line after the reflective query.
     */
    private boolean isBillingV8Runtime() {
        try {
            Class.forName("com.android.billingclient.api.QueryProductDetailsResult");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    // 该回调用于v7/v8的适配型代码，v8/v7返回的回调并不同，以兼容Billing的编译版本
    @FunctionalInterface
    public interface IProductDetailsQueryListener{
        /**
         * Notification of the query result of the Product details information.
         *
         * @param billingResult Billing Result {@link BillingResult}.
         * @param productDetailsList List of the queried Product details.
         */
        void onProductDetailsResponse(BillingResult billingResult,
                                      List<com.android.billingclient.api.ProductDetails> productDetailsList);
    }

    /**
     * Loads the library's ProductDetailsResponseListener interface at run time, builds a proxy for
     * it, and calls queryProductDetailsAsync(params, proxy) by reflection. The same source
     * therefore compiles and runs whether the callback's second argument is a List or a result
     * object. On success the caller's listener is called from the proxy. If any reflective step
     * throws, it is called at once with ERROR and an empty list instead.
     */
    private void queryProductDetailsCompat(final QueryProductDetailsParams params,
                                           final IProductDetailsQueryListener listener) {
        try {
            Object[] firstMethodArgs = new Object[2];
            firstMethodArgs[0] = params;

            // If the interface is absent, this throws, and the catch below reports ERROR.
            Class<?> listenerClz = Class.forName("com.android.billingclient.api.ProductDetailsResponseListener");
            // 通过动态代理创建监听器实例
            InvocationHandler handler = new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    // Only onProductDetailsResponse calls with at least two arguments are
                    // forwarded. Any other call on the proxy is logged and returns null.
                    if ("onProductDetailsResponse".equals(method.getName())
                            && args!=null && args.length >= 2) {
                        BillingResult result = (BillingResult) args[0];
                        // Starts empty, so the listener gets an empty list rather than null when
                        // the second argument is null or its list cannot be extracted.
                        List<com.android.billingclient.api.ProductDetails> list = new ArrayList<>();
                        Object second = args[1];
                        // A List means the library passed product details directly. Any other
                        // non-null object is treated as a result wrapper and unpacked by
                        // reflection below.
                        if (second instanceof List) {
                            // v7
                            list = (List<com.android.billingclient.api.ProductDetails>) second;
                            PnLog.d(TAG, "queryProductDetailsCompat，支付库使用的版本是v7");
                        } else if (second != null) {
                            // v8: QueryProductDetailsResult
                            try {
                                // 反射调用 getProductDetailsList()，避免直接编译依赖 v8 特有类型
                                PnLog.d(TAG, "queryProductDetailsCompat，支付库使用的版本是v8");
                                // Called by reflection so no compile-time reference to the wrapper
                                // type is needed. If it fails, the empty list is kept and the
                                // response code is still forwarded.
                                Method getList = second.getClass().getMethod("getProductDetailsList");
                                Object maybeList = getList.invoke(second);
                                if (maybeList instanceof List) {
                                    list = (List<com.android.billingclient.api.ProductDetails>) maybeList;
                                }
                            } catch (Throwable t) {
                                PnLog.e(TAG, "queryProductDetailsCompat，支付库使用v8版本发生异常: parse query result failed");
                                t.printStackTrace();
                            }
                        }
                        listener.onProductDetailsResponse(result, list);
                    } else {
                        PnLog.e(TAG, "反射发生错误!影响查询结果,发给SDK处理!");
                    }
                    return null;
                }
            };
            // The proxy uses the listener interface's own class loader, so the library accepts it
            // as an instance of that interface.
            Object listenerInstance = java.lang.reflect.Proxy.newProxyInstance(
                    listenerClz.getClassLoader(),
                    new Class[] { listenerClz },
                    handler
            );

            firstMethodArgs[1] = listenerInstance;
            // Looked up with the exact parameter types. If the client has no such overload,
            // NoSuchMethodException goes to the fallback below.
            Method m = mBillingClient.getClass().getMethod("queryProductDetailsAsync",
                    QueryProductDetailsParams.class,
                    listenerClz);
            // An exception thrown inside the library during this call arrives wrapped in
            // InvocationTargetException and is also handled by the catch.
            m.invoke(mBillingClient, firstMethodArgs);
            PnLog.d(TAG, "queryProductDetailsCompat: invoke success, runtime is v8=" + isBillingV8Runtime());
        } catch (Throwable t) {
            PnLog.e(TAG, "queryProductDetailsCompat: invoke failed");
            t.printStackTrace();
            // 兜底：返回空结果
            BillingResult result = BillingResult.newBuilder()
                    .setResponseCode(com.android.billingclient.api.BillingClient.BillingResponseCode.ERROR)
                    .setDebugMessage("queryProductDetailsCompat invoke failed")
                    .build();
            // Collections.emptyList is immutable, so callers must copy it before adding entries.
            listener.onProductDetailsResponse(result, Collections.<com.android.billingclient.api.ProductDetails>emptyList());
        }
    }

    /**
     * 处理购买项更新的回调
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // The client calls this for each purchase-flow outcome, because createBillingClient
        // registered this object as its listener. With OK and purchases, only the first purchase
        // is acted on, and only when it is PURCHASED. With OK and no purchases, the listener gets
        // null. Any other code shows a message, which only appears while isPurchasing is true, and
        // then goes through invokeCancle.
        PnLog.d(TAG, "*** " + "购买项更新,处理返回数据" + " ***" + "   "+ this);
        BillingUtils.OutputBillingResponseCodeLog(billingResult.getResponseCode());

        String logHead = "购买项状态>> ";

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (purchases == null || purchases.size() == 0) {
                PnLog.d(TAG, logHead + "任务执行成功，但是未获得购买项");
                // Null tells the listener that the flow succeeded but returned no purchase.
                handlePurchase(logHead, null);
                // Returns before the end of the method, so isPurchasing is not cleared on this
                // path.
                return;
            } else {
                // This loop only logs whether each purchase is acknowledged. It does not change
                // any purchase.
                for (Purchase purchaseTemp : purchases) {
                    PnLog.d(TAG, logHead + "购买项信息：" + purchaseTemp.toString());

                    if (!purchaseTemp.isAcknowledged()) {
                        PnLog.d(TAG, logHead + "购买项未确认：" + purchaseTemp.getProducts().toString());
                    } else {
                        PnLog.d(TAG, logHead + "购买项已确认。");
                    }

                }
                // Only the first purchase is used. For example, with [A, B], A's state decides
                // what happens, and B is only logged above.
                Purchase purchase = purchases.get(0);  // 只处理第一条购买项

                int state = purchase.getPurchaseState();  //obtain the state of the purchase

                String orderId = purchase.getOrderId();  //GPA 订单号唯一id

                PnLog.d(TAG, logHead + "处理购买项：" + purchase.getProducts().toString()
                        + " 状态：" + state + "，是否确认：" + purchase.isAcknowledged()
                        + " 订单号：" + orderId
                        + " 是否执行购买：" + isPurchasing + "  有效负载：" + purchase.getDeveloperPayload());


                // Only PURCHASED reaches the listener. PENDING and UNSPECIFIED_STATE are logged
                // below and nothing else.
                if (state == Purchase.PurchaseState.PURCHASED ) {
                    PnLog.d(TAG, logHead + "已付费。开始处理数据。");

                    // Cached so the later consume response can clear it. The cache holds one id at
                    // a time, so a newer PURCHASED callback replaces it.
                    mPurchasingOrderId = orderId;    // 存储到临时缓存中
                    PnLog.d(TAG, logHead + "存储临时订单号:" + mPurchasingOrderId);


                    handlePurchase(logHead, purchase);
                }

                // A pending purchase is not forwarded here. Once it becomes PURCHASED it can be
                // picked up by queryUnacknowlegePurchase, which keeps PURCHASED entries.
                if (state == Purchase.PurchaseState.PENDING) {  //订单处理中
                    PnLog.w(TAG, logHead + "待处理的购买（应用外）");
                }
                if (state == Purchase.PurchaseState.UNSPECIFIED_STATE) {  //订单状态未指定
                    PnLog.w(TAG, logHead + "未指明状态");
                }
            }
        } else {
            // Each response code maps to a message code. showFailResetGame is used for this code
            // and for unlisted codes, and showFail for the rest. Both show nothing unless a
            // purchase is in progress.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {      // 与 Google Play 之间的连接已断开
                showFailResetGame("05");
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {                // 出现一般错误。
                showFail("13");
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {      //应用使用的是无效参数
                showFail("06");
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {      //超时不可用
                showFail("07");
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.NETWORK_ERROR) {   //- 执行 API 操作时发生网络错误
                showFail("10");
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {      //商品不存在
                showFail("04");
            } else {
                // A user cancel falls into this generic branch. It is logged, then shows the same
                // message as an unknown code if a purchase is in progress.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {   // 用户取消了付款流程
                    PnLog.d(TAG, logHead + "用户取消");
                }
                PnLog.d(TAG, logHead + "未知的错误码: " + billingResult.getResponseCode() + " msg:"+ billingResult.getDebugMessage());
                showFailResetGame("15");
            }
            // Runs after the message so isPurchasing is still true when the message is checked. It
            // ends a ready connection and reports the code through onBillingFailedStates.
            invokeCancle(billingResult);
        }

        // This second check on the failure path only logs the error once for each returned
        // purchase.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    if (purchase != null) {
                        // android.test.purchased 为测试购买项，不输出错误
                        if (!purchase.getProducts().contains("android.test.purchased")) {
                            // Purchases of the test product id are skipped here, so they produce
                            // no error log.
                            PnLog.e(TAG, logHead + "错误码：" + billingResult.getResponseCode() + "错误信息:" + billingResult.getDebugMessage());
                        }
                    }
                }
            }
        }
        // Clears the purchase flag on every path through this method except the early return for
        // an empty OK result.
        isPurchasing = false;  // 结束购买
        PnLog.d(TAG, logHead + "购买项处理完成。");
        PnLog.d(TAG, "----------------------------------");
    }


    /**
     * 将购买项回调给监听器，purchase可能为null
     */
    private void handlePurchase(String logHead, Purchase purchase) {

        // A null purchase is allowed and is passed through to the listener unchanged.
        if (purchase != null) {
            PnLog.d(TAG, logHead + "订单ID: " + purchase.getOrderId());
        }

        if (mBillingUpdatesListener != null) {
            PnLog.d(TAG, logHead + "监听器回调...");
            mBillingUpdatesListener.onPurchaseUpdate(purchase);
        } else {
            PnLog.d(TAG, logHead + "监听器为空，不回调...");
        }
    }

    /**
     * 启动指定商品的购买流
     *
     * @param productDetails ProductDetails
     */
    public void initiatePurchaseFlow(com.android.billingclient.api.ProductDetails productDetails) {
        // productDetails must not be null, because toString is called on it here before any other
        // step.
        PnLog.d(TAG, "开始执行购买流>> 商品信息:" + productDetails.toString());

        // The flow is wrapped in a Runnable so executeServiceRequest can defer it until the client
        // is connected.
        Runnable purchaseFlowRequest = new Runnable() {
            @Override
            public void run() {

                // A missing sign-in is only logged. The purchase still goes ahead.
                if (!Api.isSigned()) {
                    PnLog.e(TAG, "开始执行购买流>> 用户未登录，不应该看到此日志！");
                }

                PnLog.w(TAG, "开始执行购买流>> 执行Google购买弹框...");

                BillingFlowParams.ProductDetailsParams productDetailsParams;

                // For a subscription, the first offer's token is used. With offers [tokenA,
                // tokenB], tokenA is chosen. With no offers, or a null or empty token, the params
                // are built without an offer token.
                if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
                    PnLog.d(TAG, "开始执行购买流>> 订阅项");
                    // 使用第一个优惠的offerToken
                    String offerTereken = "";
                    List<com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails>
                            subscriptionOfferDetailsList = productDetails.getSubscriptionOfferDetails();
                    if (subscriptionOfferDetailsList != null && subscriptionOfferDetailsList.size() > 0) {
                        offerTereken = subscriptionOfferDetailsList.get(0).getOfferToken();
                    }
                    if (!TextUtils.isEmpty(offerTereken)) {
                        productDetailsParams =
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .setOfferToken(offerTereken)
                                        .build();
                    } else {
                        productDetailsParams =
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .build();
                    }
                } else {
                    PnLog.d(TAG, "开始执行购买流>> 消费项");
                    productDetailsParams =
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                                    .build();
                }

                // The flow always carries exactly one product.
                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                productDetailsParamsList.add(productDetailsParams);
                BillingFlowParams bfParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();

                // Set before the launch so that failure codes arriving in onPurchasesUpdated show
                // their messages. onPurchasesUpdated clears it again.
                isPurchasing = true;  // 设置开始购买的标志

                // The BillingResult this call returns is not examined. The outcome is taken only
                // from the onPurchasesUpdated callback.
                mBillingClient.launchBillingFlow(mActivity, bfParams);
                // The listener is told about the launch right after the call returns, before any
                // purchase result arrives.
                if(mBillingUpdatesListener!=null){
                    mBillingUpdatesListener.launchBillingFlow();
                }
            }
        };

        executeServiceRequest(purchaseFlowRequest);
    }

    /**
     * 释放BillingClient资源
     */
    public void billingClientEndConnection() {
        // Only a ready client is ended and nulled. A client that is not ready is kept, and
        // startServiceConnection reuses it instead of building a new one.
        PnLog.d(TAG, "*** " + "释放billingClient资源" + " ***");
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * 设置Billing可用状态
     * @param isVailable isVailable
     */
    public void setBillingVailable(boolean isVailable) {
        // Setting it to false makes the next queryProductDetailsAsync report SERVICE_TIMEOUT
        // instead of querying, as long as an updates listener exists.
        isBillingVailable = isVailable;
    }

    /**
     * 供外部调用，进行商品详情查询
     */
    public void queryProductDetailsAsync(@BillingClient.ProductType final String itemType, final String productid,final IProductDetailsQueryListener listener) {
        // Queries one product of the given type through the compat path and forwards the result
        // unchanged.
        PnLog.d(TAG, "*** " + "查询商品项详细信息" + " ***");
        // When billing is marked unavailable and an updates listener exists, only that listener
        // hears SERVICE_TIMEOUT. The caller's listener is never called for this request.
        if (!isBillingVailable) {
            PnLog.w(TAG, "当前超时，状态不可用");
            if (mBillingUpdatesListener!=null){
                PnLog.w(TAG, "当前超时，状态不可用，返回-3");
                mBillingUpdatesListener.onBillingFailedStates(BillingClient.BillingResponseCode.SERVICE_TIMEOUT);

                //查询返回后，重置为初始状态
                isBillingVailable = true;

                // The flag was reset just above, so only this one query is short-circuited.
                // Without an updates listener, control falls through and the query runs while the
                // flag stays off.
                return;
            }

        }

        Runnable queryRequest = new Runnable() {
            @Override
            public void run() {

                // One product, with the id and type the caller passed in.
                QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productid)
                        .setProductType(itemType)
                        .build();
                List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                productList.add(product);
                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(productList)
                                .build();

                queryProductDetailsCompat(queryProductDetailsParams, new IProductDetailsQueryListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<com.android.billingclient.api.ProductDetails> productDetailsList) {
                        PnLog.d(TAG, "查询商品项详细信息>> 查询结束，返回结果。");
                        // The list here is never null, because queryProductDetailsCompat
                        // substitutes an empty list.
                        listener.onProductDetailsResponse(billingResult, productDetailsList);
                    }
                });
            }
        };

        executeServiceRequest(queryRequest);
    }

    /**
     * 查询SKU（指商品项）信息，未查到时回退到内置Web页面查询
     *
     * @param skuList SKU列表 （商品项ID列表）
     */
    @Deprecated
    public void queryWithProductIds(final List<String> skuList, final ISkuDetailsResponseListener listener) {
        // A null or empty id list gives the listener null. Otherwise the ProductDetails query
        // below runs and its result is converted to SkuDetails. If nothing is found, the result is
        // fetched from the bundled web page instead.
        PnLog.w(TAG, "该函数已经过期，请尽快替换！");

        if (skuList == null || skuList.size() == 0) {
            PnLog.e(TAG, "查询充值项>>传入的skuList为null或者没有子项，监听器返回null。");
            listener.onSkuDetailsResponse(null);
            return;
        }
        PnLog.d(TAG, "查询充值项>>充值项ID列表:" + skuList.toString());
        // The listener type selects the public ProductDetails overload of queryWithProductIds.
        queryWithProductIds(skuList, new IProductDetailsResponseListener() {
            @Override
            public void onPnProductDetailsResponse(List<ProductDetails> productDetails) {
                if (hasResponse(productDetails)) {
                    listener.onSkuDetailsResponse(convertToSkuDetailsList(productDetails));
                } else {
                    PnLog.w(TAG, "查询充值项>>ProductDetails方式未查询到结果，回退页面查询");
                    // The fallback here is this class's own SkuDetails web-page query, not the
                    // BillingUtils one used by the other overload.
                    openProductsHtml(skuList, listener);
                }
            }
        });
    }

    /**
     * 查询指定的商品项，返回订阅项 （过期）
     * @deprecated use queryWithProductIds instead
     */
    @Deprecated
    private void querySubsWithProductIds(final List<String> skuList, final ISkuDetailsResponseListener listener) {
        // Runs the full query and keeps only products whose type is SUBS. It gives null when
        // nothing comes back at all, and an empty list when results exist but none are
        // subscriptions.
        PnLog.w(TAG, "该函数已经过期，请尽快替换！");
        queryWithProductIds(skuList, new IProductDetailsResponseListener() {
            @Override
            public void onPnProductDetailsResponse(List<ProductDetails> productDetails) {
                if (!hasResponse(productDetails)) {
                    listener.onSkuDetailsResponse(null);
                } else {
                    List<ProductDetails> outputList = new ArrayList<>();
                    for (ProductDetails pd: productDetails) {
                        // Null entries and non-subscription products are dropped.
                        if (pd != null && BillingClient.ProductType.SUBS.equals(pd.getProductType())) {
                            outputList.add(pd);
                        }
                    }
                    listener.onSkuDetailsResponse(convertToSkuDetailsList(outputList));
                }
            }
        });
    }

    /**
     * 根据商品项列表查询商品项信息
     *
     * @param productIdList 商品项ID列表
     * @param listener 回调侦听
     */
    public void queryWithProductIds(final List<String> productIdList,
                                    final IProductDetailsResponseListener listener) {

        // Queries every id as an in-app product first, then as a subscription, and merges the two
        // results with in-app products first. For example, with ids [coin100, vip_month], coin100
        // found as in-app and vip_month as a subscription give [coin100, vip_month]. When neither
        // query finds anything, BillingUtils.openProductsHtml takes over the listener.
        if (productIdList == null || productIdList.size() == 0) {
            PnLog.e(TAG, "查询充值项ProductDetails>>传入的skuList为null或者没有子项，监听器返回null。");
            listener.onPnProductDetailsResponse(null);
            return;
        }
        PnLog.d(TAG, "查询充值项ProductDetails>>充值项ID列表:" + productIdList.toString());

        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                // Guard for a missing client. The listener still gets null, so the caller is not
                // left waiting.
                if (mBillingClient == null) {
                    PnLog.e(TAG, "查询充值项ProductDetails>>billingClient为null，监听器返回null,并提示重新游戏。");
                    showFailResetGame("11");
                    listener.onPnProductDetailsResponse(null);
                } else {
                    PnLog.d(TAG, "查询充值项ProductDetails>>开始查询消费项...");
                    // Every id is queried as INAPP here, including ids that are really
                    // subscriptions. Those are picked up by the subscription query afterwards.
                    List<QueryProductDetailsParams.Product> products = new ArrayList<>();
                    for (String id : productIdList) {
                        PnLog.d(TAG, "查询充值项ProductDetails>>productId:" + id);
                        QueryProductDetailsParams.Product product =
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(id)
                                        .setProductType(BillingClient.ProductType.INAPP)
                                        .build();
                        products.add(product);
                    }
                    QueryProductDetailsParams querySkuDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(products)
                                    .build();
                    queryProductDetailsCompat(querySkuDetailsParams, new IProductDetailsQueryListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult,
                                                             List<com.android.billingclient.api.ProductDetails> list) {
                            // If the in-app query fails, only subscriptions can be returned, or
                            // else the web-page fallback runs.
                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                PnLog.w(TAG, "查询充值项ProductDetails>>消费项查询失败，开始查询订阅项");
                                querySubsWithProductIds(productIdList, new IProductDetailsResponseListener() {
                                    @Override
                                    public void onPnProductDetailsResponse(List<ProductDetails> productDetails) {
                                        if (hasResponse(productDetails)) {
                                            PnLog.w(TAG, "查询充值项ProductDetails>>消费项查询失败，只查询到订阅项。返回订阅项列表。");
                                            listener.onPnProductDetailsResponse(productDetails);
                                        } else {
                                            PnLog.w(TAG, "查询充值项ProductDetails>>消费项查询失败，也未获得订阅项。执行页面查询...");
                                            // Neither the in-app query nor the subscription query
                                            // gave anything usable, so the web page is asked
                                            // instead.
                                            BillingUtils.openProductsHtml(productIdList, listener);
                                        }
                                    }
                                });
                            } else {
                                PnLog.d(TAG, "消费项查询结束，开始查询订阅项...");
                                // The subscription query also runs after a successful in-app
                                // query, so a mixed id list returns both kinds.
                                querySubsWithProductIds(productIdList, new IProductDetailsResponseListener() {
                                    @Override
                                    public void onPnProductDetailsResponse(List<ProductDetails> productDetails) {
                                        // Checks the library's in-app list from the outer
                                        // callback. The subscription result arrives as
                                        // productDetails.
                                        if (hasResponse(list)) {
                                            // Converts the library's product details into this
                                            // package's ProductDetails type, and subscriptions are
                                            // then appended to this converted list.
                                            List<ProductDetails> productDetailsList = ProductDetailsHelper.convertToPnProductDetailsList(list);
                                            PnLog.d(TAG, "查询到消费项，消费项列表：" + productDetailsList.toString());

                                            if (hasResponse(productDetails)) {
                                                PnLog.d(TAG, "查询到订阅项，订阅项列表：" + productDetails.toString());
                                                productDetailsList.addAll(productDetails);
                                            }
                                            PnLog.d(TAG, "返回列表: " + productDetailsList.toString());
                                            listener.onPnProductDetailsResponse(productDetailsList);
                                        } else if (hasResponse(productDetails)) {
                                            PnLog.d(TAG, "未查到消费项，只返回订阅项列表。");
                                            listener.onPnProductDetailsResponse(productDetails);
                                        } else {
                                            PnLog.w(TAG, "ProductDetails 未查到消费项和订阅项。执行页面查询...");
                                            // Reached when both lists are null or empty.
                                            BillingUtils.openProductsHtml(productIdList, listener);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        };

        executeServiceRequest(queryToExecute);
    }

    /**
     * 查询传入充值项列表中的订阅项
     */
    private void querySubsWithProductIds(final List<String> productIdList,
                                         final IProductDetailsResponseListener listener) {

        // Queries every id as SUBS. The listener gets null when the query fails, and otherwise the
        // converted list, even when it is empty. It is called from inside the in-app query
        // callback, where the client has just answered, so executeServiceRequest normally runs it
        // at once.
        PnLog.d(TAG, "**** 查询传入充值项列表是否包含订阅项 ****");
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                // Same guard as in the in-app query: show the reset message and reply with null.
                if (mBillingClient == null) {
                    PnLog.e(TAG, "查询订阅项>> billingClient was null  -quitting ! showFail(11) ");
                    showFailResetGame("11");
                    listener.onPnProductDetailsResponse(null);
                } else {
                    List<QueryProductDetailsParams.Product> products = new ArrayList<>();
                    for (String id : productIdList) {
                        PnLog.d(TAG, "查询订阅项>> productId:" + id);
                        QueryProductDetailsParams.Product queryProductDetailsParamsProduct =
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(id)
                                        .setProductType(BillingClient.ProductType.SUBS)
                                        .build();
                        products.add(queryProductDetailsParamsProduct);
                    }
                    QueryProductDetailsParams queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(products)
                                    .build();
                    queryProductDetailsCompat(queryProductDetailsParams, new IProductDetailsQueryListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult,
                                                             List<com.android.billingclient.api.ProductDetails> list) {
                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                PnLog.e(TAG, "查询订阅项>> 查询失败。");
                                listener.onPnProductDetailsResponse(null);
                            } else {
                                List<ProductDetails> productDetailsList = ProductDetailsHelper.convertToPnProductDetailsList(list);
                                // An empty result is only logged. Callers run it through
                                // hasResponse, so null and empty lead to the same branch.
                                if (productDetailsList == null || productDetailsList.isEmpty()) {
                                    PnLog.w(TAG, "查询订阅项>> 未查询到订阅项。");
                                }
                                listener.onPnProductDetailsResponse(productDetailsList);
                            }
                        }
                    });
                }
            }
        };

        executeServiceRequest(queryToExecute);
    }

    /**
     * True only for a non-null, non-empty list, so callers treat null and empty the same way.
     */
    private boolean hasResponse(List<?> listResponse) {
        return listResponse != null && !listResponse.isEmpty();
    }

    /**
     * 通过内置Web页面进行SKU（指商品项）信息查询
     * @deprecated use queryWithProductIds instead
     * @param skuList       - SKU列表
     * @param listener - 处理查询结果的侦听器
     */
    @Deprecated
    private void openProductsHtml(final List<String> skuList, final ISkuDetailsResponseListener listener) {
        // Builds a PnWebView on the main thread and loads the bundled products page into it. When
        // the page asks for data, the ids are handed over as JSON. The SkuDetails list the page
        // sends back is passed to the listener.
        PnLog.d(TAG, "openProductsHtml() 已经过期");
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                // Built on the application object rather than the activity, so the view does not
                // depend on the activity.
                PnWebView productsWebView = new PnWebView(PnApplication.mPnApplication) {

                    @Override
                    public void onPageData() {
                        // Stays empty if building the JSON throws.
                        String jsonStr = "";

                        // {"productIdentifiers":["id1","id2"]}
                        JSONArray jsonArray = new JSONArray();
                        // For example, ids ["a","b"] produce {"productIdentifiers":["a","b"]}. A
                        // null or empty list still sends {"productIdentifiers":[]}.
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
                            jsonStr = jsonObject.toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        PnLog.d(TAG, "jsonStr to js: " + jsonStr);

                        // Hands the JSON to the page in response to its data request.
                        setPageData(jsonStr);

                    }

                    @Override
                    public void onSkuDetailsList(List<SkuDetails> skuDetailsList) {
                        // The base class handles the list first, and then the caller's listener
                        // gets the same list.
                        super.onSkuDetailsList(skuDetailsList);
                        PnLog.d(TAG, "onSkuDetailsList: " + skuDetailsList);
                        if (listener != null) {
                            PnLog.d(TAG, "onSkuDetailsList: listener not null");
                            listener.onSkuDetailsResponse(skuDetailsList);
                        } else {
                            PnLog.d(TAG, "onSkuDetailsList: listener is null");
                        }
                    }
                };
                // Exposes a JsApi bridge to the page under the name PnSDKNative, which is how the
                // page calls back into the SDK.
                productsWebView.addJavascriptInterface(new JsApi(productsWebView, null), "PnSDKNative");
                // The page is loaded from the app's bundled assets, not from the network.
                productsWebView.loadUrl("file:///android_asset/pnsdk/ui/assets/html/pages/products.html");
            }
        });
    }

    /**
     * 执行消费
     *
     * @param purchasetoken 需要消费的购买信息的token
     * @param transactionid 需要消费的购买信息的订单ID
     */
    public void consumeAsync(final String purchasetoken, final String transactionid) {

        // Consumes a purchase through executeServiceRequest. The response clears the cached order
        // id, removes the transaction mark on success, and then reports the token and code to the
        // updates listener.
        PnLog.v(TAG, "*** 执行消费 *** ");
        PnLog.d(TAG, "执行消费>>purchaseToken: " + purchasetoken + " transactionid：" + transactionid);

        // 在消费后触发此监听
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                PnLog.d(TAG, "执行消费>>消费结果：" + billingResult.getResponseCode() + " purchaseToken: " + purchaseToken);

                PnLog.d(TAG, "消费执行结束>>清空缓存的正在购买的订单id: " + mPurchasingOrderId);
                // Cleared for every result, failed consumes included, so the cache never outlives
                // the consume attempt.
                mPurchasingOrderId = "";
                // The processed-transaction mark is removed only for OK, so a failed consume keeps
                // the mark.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    PnLog.d(TAG, "执行消费>>消费成功,移除已处理的订单ID: " + transactionid);
                    removeProcessedTransactionIdMark(transactionid);
                }
                // 通知监听器消费结束
                if (mBillingUpdatesListener != null) {
                    // Reports the token from the library callback together with the numeric result
                    // code.
                    mBillingUpdatesListener.onConsumeFinished(purchaseToken, billingResult.getResponseCode());
                }
            }
        };

        Runnable consumeRequest = new Runnable() {
            @Override
            public void run() {
                // A debug-only switch. When logging is in debug mode and the simulatedConsumeFail
                // preference is true, the listener is called at once with ERROR, a notice is
                // posted to the UI thread, and no real consume is sent.
                if (PnLog.DEBUG && (Boolean) PnSP.get("simulatedConsumeFail", false)) {
                    PnLog.d(TAG, "执行消费>>模拟消费失败");
                    final BillingResult billingResult = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR).setDebugMessage("测试模拟消费失败").build();
                    onConsumeListener.onConsumeResponse(billingResult, purchasetoken);
                    if (mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                PnMessage.showMessage("消费失败(模拟)");
                            }
                        });
                    }
                    return;
                }
                PnLog.d(TAG, "执行消费>>开始执行消费...");
                ConsumeParams.Builder consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchasetoken);
                // Only the token goes to the library. transactionid is used only in the response
                // callback.
                mBillingClient.consumeAsync(consumeParams.build(), onConsumeListener);
            }
        };

        executeServiceRequest(consumeRequest);
    }


    //acknowledge (确认)
    public interface IAcknowledgePurchaseListener {


        /**
         * Called for every acknowledge response. The result code is not passed on.
         */
        void onAcknowledged();
    }

    //acknowledge (确认)
    public void acknowledgePurchase(final String purchasetoken, final IAcknowledgePurchaseListener listener) {
        PnLog.d(TAG, "**** 确认购买项 ****");
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchasetoken)
                        .build();
        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        PnLog.d(TAG, "确认购买>>结果: " + billingResult.getResponseCode());
                        // The result code is only logged above. Success and failure both end here.
                        listener.onAcknowledged();
                    }
                });
    }


    /**
     * 启动 BillingClient 服务到Google Play.
     *  连接成功时执行传入的任务
     *
     * @param excuteOnSuccess 成功的回调
     */
    private void startServiceConnection(final Runnable excuteOnSuccess) {
        // Rebuilds the client if invokeCancle or billingClientEndConnection nulled it, then starts
        // a connection. The task runs only if setup returns OK.
        PnLog.d(TAG, "**** 启动BillingClient ****");
        // The client is null after a ready client was ended. A client that is not ready is reused
        // as it is.
        if (mBillingClient==null){
            PnLog.d(TAG, "启动BillingClient>>  billingClient为null，重新实例化。");
            mBillingClient = createBillingClient(mActivity);
        }

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // On OK the task runs and the method returns before invokeCancle. Every other code
                // skips the task.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    PnLog.w(TAG, "启动BillingClient>>  billing设置成功,执行任务...");

                    // A successful setup clears the pending-transaction mode, so a later timeout
                    // will not mark billing unavailable.
                    if (isPendingTransaction) {
                        isPendingTransaction = false;
                    }
                    excuteOnSuccess.run();
                    return;

                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                    // Shows a retry message with its own code, which appears only during a
                    // purchase.
                    PnLog.e(TAG, "启动BillingClient>>  Client is already in the process of connecting to billing service , 稍后再试!");
                    showFail("08");
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                    PnLog.e(TAG, "启动BillingClient>>  billingClient已经关闭 ,稍后再试！");
                    try {
                        // Ends the connection here. invokeCancle below calls
                        // billingClientEndConnection again, which only acts on a ready client.
                        billingClientEndConnection();
                        PnLog.w(TAG, "启动BillingClient>>  已经销毁billingClient,重新执行购买时会重新实例billingClient。");
                        showFail("09");
                    } catch (Exception e) {
                        PnLog.e(TAG, "启动BillingClient>>  发生严重错误，需要重启游戏才能继续充值");
                        e.printStackTrace();
                        showFailResetGame("11");
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
                        || billingResult.getResponseCode() == BillingClient.BillingResponseCode.NETWORK_ERROR) {
                    PnLog.e(TAG, "启动BillingClient>>  超时不可用，检查网络，稍后再试。");
                    // A timeout marks billing unavailable only during a pending-transaction check.
                    // The next queryProductDetailsAsync then reports SERVICE_TIMEOUT.
                    if (isPendingTransaction) {
                        PnLog.d(TAG, "执行掉单查询时，发现超时不可用");
                        isBillingVailable = false;  // 标志为超时不可用状态
                        isPendingTransaction = false;
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                    PnLog.e(TAG, "启动BillingClient>>  请检查Play商店应用是否需要更新、检查Google play 服务、是否设置Google账户、国家地区、企业用户是否已禁止用户进行购买、Google Play 无法通过用户的付款方式收费...");
                    showFail("03-BILLING_UNAVAILABLE");
                } else {
                    PnLog.e(TAG, "启动BillingClient>>  未知错误，稍后再试！code:" + billingResult.getResponseCode());
                }

                // Every setup result other than OK reaches here. It ends a ready connection and
                // reports the code through onBillingFailedStates, and the queued task is dropped
                // without running.
                invokeCancle(billingResult);
            }


            @Override
            public void onBillingServiceDisconnected() {
                // Runs when an established connection is lost. The listener is told setup is
                // false, and nothing reconnects here. The next executeServiceRequest reconnects if
                // the client then reports it is not ready.
                PnLog.e(TAG, "启动BillingClient>>  onBillingServiceDisconnected()");

                if (mBillingUpdatesListener != null) {
                    mBillingUpdatesListener.onBillingClientSetupFinished(false);
                }
            }
        });
    }

    /**
     * 执行一次 BillingClient 任务。如果客户端已经准备就绪，则立即执行该操作。否则，先建立连接再执行.
     */
    private void executeServiceRequest(Runnable runnable) {
        // Nothing is queued. Each call made while the client is not ready starts its own
        // connection attempt for its own task.
        if (mBillingClient != null && mBillingClient.isReady()) {

            PnLog.d(TAG, "执行任务>>  billingClient立即执行!");

            runnable.run();
        } else {
            PnLog.w(TAG, "执行任务>>  billingClient开始连接并执行任务...");
            startServiceConnection(runnable);

        }
    }

    /**
     * 根据code 显示失败提示文本
     * @param code - 错误码
     */
    private void showFail(String code) {
        // Shows a message only while a purchase flow is active, so failed background queries stay
        // silent for the user.
        if (isPurchasing) {
            PnLog.e(TAG, "*** 提示重新点击充值 *** " + code);
            PnMessage.showMessageTranslate("ERROR_INFO_RETRY", code);
        }
    }

    /**
     * 根据code 显示失败提示文本（重启游戏后充值）
     * @param code - 错误码
     */
    private void showFailResetGame(String code) {
        // Same gate as showFail, but it uses the message key that asks the user to restart before
        // recharging.
        if (isPurchasing) {
            PnLog.e(TAG, "*** 提示重启游戏后充值 *** " + code);
            PnMessage.showMessageTranslate("ERROR_INFO", code);
        }
    }

    /**
     * 结束连接，并在监听器存在时通知Billing任务失败
     *
     * @param billingResult - 失败的结果
     */
    private void invokeCancle(BillingResult billingResult) {
        // Ends the connection before telling the listener. If the client was ready it is nulled,
        // so any request the listener starts will rebuild it in startServiceConnection.
        if (billingResult == null) {
            PnLog.e(TAG,"billingResult为null，不应该看到此日志！");
            return;
        }

        billingClientEndConnection();
        if (mBillingUpdatesListener!=null){
            int code = billingResult.getResponseCode();
            PnLog.e(TAG, "Billing任务失败,监听回调...code:" + code);
            mBillingUpdatesListener.onBillingFailedStates(code);
        }
    }

    /**
     * 查询指定的商品项（一般为订阅项）
     *
     * @param skuId 指定的skuId
     * @param listener 查询结束后的回调
     */
    public void querySubscription(final String skuId, final ISpeificPurchaseListener listener) {
        // Looks through owned subscriptions for an acknowledged one whose products include skuId,
        // and gives the listener that purchase or null. A null listener is allowed.
        PnLog.d(TAG, "**** 查询指定的订阅项是否存在并有效 **** ");
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                if (mBillingClient == null) {
                    PnLog.e(TAG, "查询指定的订阅项>>billingClient was null  -quitting ! showFail(11) ");
                    showFailResetGame("11");
                    if (listener != null) {
                        listener.onPurchaseResponse(null);
                    }
                } else {
                    PnLog.d(TAG, "查询指定的订阅项>>开始查询指定的订阅项...");
                    QueryPurchasesParams queryPurchasesParams =
                            QueryPurchasesParams.newBuilder()
                                    .setProductType(BillingClient.ProductType.SUBS)
                                    .build();
                    // Returns the subscriptions the user currently owns. Subscriptions whose
                    // products do not include skuId are ignored.
                    mBillingClient.queryPurchasesAsync(queryPurchasesParams,
                            new PurchasesResponseListener() {
                                @Override
                                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                        PnLog.w(TAG, "查询指定的订阅项>>查询失败，code：" + billingResult.getResponseCode());
                                        if (listener != null) {
                                            listener.onPurchaseResponse(null);
                                        }
                                        return;
                                    }
                                    Purchase validPurchase = null;
                                    // On an OK result the list is iterated without a null check on
                                    // the list itself, while null entries are skipped.
                                    for (Purchase purchase : list) {
                                        if (purchase == null) {
                                            PnLog.d(TAG, "查询指定的订阅项>>purchase is null, continue");
                                            continue;
                                        }
                                        if (purchase.getProducts().contains(skuId)) {
                                            PnLog.d(TAG, "查询指定的订阅项>>查询到指定的订阅项：" + purchase.getProducts().toString() + "  是否确认：" + purchase.isAcknowledged());
                                            // Only acknowledged matches count. If several qualify,
                                            // the last one wins: two acknowledged matches A then B
                                            // give B.
                                            if (purchase.isAcknowledged()) {
                                                validPurchase = purchase;
                                            }
                                        }
                                    }
                                    // 如果查询结果为null，则说明指定的订阅不存在或者未确认
                                    if (listener != null) {
                                        if (validPurchase != null) {
                                            PnLog.d(TAG, "查询指定的订阅项>>返回指定的有效订阅项: " + validPurchase.getOriginalJson());
                                        } else {
                                            PnLog.d(TAG, "查询指定的订阅项>>没有查询到指定的有效订阅项");
                                        }
                                        // Null means no matching subscription, or only
                                        // unacknowledged ones.
                                        listener.onPurchaseResponse(validPurchase);
                                    }
                                }
                            });
                }
            }
        };
        executeServiceRequest(queryToExecute);
    }


    /**
     * 查询所有已确认的订阅项
     */
    public void querySubscriptions(final IPurchaseResponseListener listener) {
        // Returns every acknowledged subscription the user owns, of any product. The listener gets
        // null when the query fails or finds nothing, and an empty list when every subscription is
        // unacknowledged.
        PnLog.d(TAG, "**** 查询所有有效的订阅项 ****");
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                if (mBillingClient == null) {
                    PnLog.e(TAG, "查询有效订阅项>> billingClient was null  -quitting ! showFail(11) ");
                    showFailResetGame("11");
                    if (listener != null) {
                        listener.onPurchaseResponse(null);
                    }
                } else {
                    PnLog.d(TAG, "查询有效订阅项>> 开始查询有效的订阅项...");
                    QueryPurchasesParams queryPurchasesParams =
                            QueryPurchasesParams.newBuilder()
                                    .setProductType(BillingClient.ProductType.SUBS)
                                    .build();
                    mBillingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                PnLog.d(TAG, "查询有效订阅项>> 查询订阅项失败，result code：" + billingResult.getResponseCode());
                                if (listener != null) {
                                    listener.onPurchaseResponse(null);
                                }
                                return;
                            }

                            // An empty OK result gives null, not an empty list.
                            if (list.size() == 0) {
                                PnLog.d(TAG, "查询有效订阅项>> 未查到有效订阅项。");
                                if (listener != null) {
                                    listener.onPurchaseResponse(null);
                                }
                                return;
                            }

                            List<Purchase> validPurchaseList = new ArrayList<>();
                            for (Purchase purchase : list) {
                                if (purchase == null) {
                                    PnLog.d(TAG, "查询有效订阅项>> purchase is null, continue");
                                    continue;
                                }
                                // For example, [ackA, unackB] returns [ackA], and [unackB] alone
                                // returns an empty list.
                                if (purchase.isAcknowledged()) {
                                    PnLog.d(TAG, "查询有效订阅项>> 有效订阅：" + purchase.getProducts().toString());
                                    validPurchaseList.add(purchase);
                                } else {
                                    PnLog.w(TAG, "查询有效订阅项>> 未确认的订阅(掉单)：" + purchase.getProducts().toString());
                                }
                            }

                            if (listener != null) {
                                PnLog.d(TAG, "查询有效订阅项>> 返回有效的订阅项。数量: " + validPurchaseList.size());
                                listener.onPurchaseResponse(validPurchaseList);
                            }
                        }
                    });
                }

            }
        };

        executeServiceRequest(queryToExecute);
    }

    /**
     * 获取未消费的已支付消费项和未确认的已支付订阅项
     */
    public void queryUnacknowlegePurchase(final IPurchaseResponseListener listener) {

        // Collects two kinds of purchases in order: paid in-app purchases the query still returns,
        // then paid subscriptions that are not acknowledged. The listener must be non-null and
        // gets the combined list, or null when both are empty. If the client is null, only the
        // reset message is shown and the listener is never called.
        PnLog.d(TAG, "**** 查询未确认的购买项 ****");
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                if (mBillingClient == null) {
                    PnLog.e(TAG, "查询未确认的购买项>> billingClient was null  -quitting ! showFail(11) ");
                    showFailResetGame("11");
                } else {

                    PnLog.d(TAG, "查询未确认的购买项>> 开始查询未消费的消费项...");

                    // The in-app query runs first, and the subscription query is started from its
                    // callback.
                    final QueryPurchasesParams queryPurchasesParams =
                            QueryPurchasesParams.newBuilder()
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build();
                    mBillingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                            PnLog.d(TAG, "查询未确认的购买项>> 返回消费项结果，code：" + billingResult.getResponseCode());
                            List<Purchase> consumes = new ArrayList<>();
                            // A failed or empty in-app query only leaves consumes empty. The
                            // subscription query still runs.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                    && list.size() > 0) {
                                PnLog.d(TAG, "查询未确认的购买项>> 未消费的消费项。size:" + list.size());
                                for (Purchase purchase : list) {
                                    int purchaseState = purchase.getPurchaseState();
                                    // Only PURCHASED in-app entries are kept. Pending ones are
                                    // logged and skipped.
                                    if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                                        consumes.add(purchase);
                                        PnLog.d(TAG, "查询未确认的购买项>> 未消费的已支付消费项：" + purchase.getProducts().toString() + " 状态：" + purchaseState);
                                    } else {
                                        PnLog.w(TAG, "查询未确认的购买项>> 过滤未支付消费项：" + purchase.getProducts().toString() + " 状态：" + purchaseState);
                                    }
                                }
                            }

                            // 查询未确认的订阅项
                            PnLog.d(TAG, "查询未确认的购买项>> 开始查询未确认的订阅项...");
                            final QueryPurchasesParams queryPurchasesParams =
                                    QueryPurchasesParams.newBuilder()
                                            .setProductType(BillingClient.ProductType.SUBS)
                                            .build();
                            // Started only after the in-app result has arrived, so consumes is
                            // complete before subscriptions are added to it.
                            mBillingClient.queryPurchasesAsync(queryPurchasesParams,
                                    new PurchasesResponseListener() {
                                        @Override
                                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                                            PnLog.d(TAG, "查询未确认的购买项>> 返回订阅项结果，code：" + billingResult.getResponseCode());
                                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list.size() > 0) {
                                                List<Purchase> unack = new ArrayList<>();
                                                for (Purchase purchase : list) {
                                                    int purchaseState = purchase.getPurchaseState();
                                                    // Keeps subscriptions that are paid but not
                                                    // acknowledged. Unacknowledged ones in other states
                                                    // are logged, and acknowledged ones are skipped
                                                    // without a log.
                                                    if (!purchase.isAcknowledged() && purchaseState == Purchase.PurchaseState.PURCHASED) {
                                                        unack.add(purchase);
                                                        PnLog.w(TAG, "查询未确认的购买项>> 未确认的已支付订阅项：" + purchase.getProducts().toString() + " 状态：" + purchaseState);
                                                    } else if (!purchase.isAcknowledged()) {
                                                        PnLog.w(TAG, "查询未确认的购买项>> 过滤未支付订阅项：" + purchase.getProducts().toString() + " 状态：" + purchaseState);
                                                    }
                                                }
                                                if (unack.size()>0) {
                                                    PnLog.w(TAG, "查询未确认的购买项>> 未确认的订阅项,size:" + unack.size());
                                                    consumes.addAll(unack);
                                                }
                                            }

                                            // For example, in-app [coin PURCHASED, gem PENDING]
                                            // with subscriptions [vip unacknowledged PURCHASED,
                                            // vip2 acknowledged] gives [coin, vip].
                                            if (consumes.size() > 0) {

                                                PnLog.d(TAG, "查询未确认的购买项>> 返回未确认的购买项。数量: " + consumes.size());
                                                listener.onPurchaseResponse(consumes);
                                            } else {
                                                PnLog.d(TAG, "查询未确认的购买项>> 没有查到未消费的消费项和未确认的订阅项");
                                                listener.onPurchaseResponse(null);
                                            }
                                        }
                                    });
                        }
                    });
                }
            }
        };

        executeServiceRequest(queryToExecute);
    }



    /**
     * 移除已处理的交易id标记
     *
     * @param transactionid 需要移除标记的transactionid
     */
    private void removeProcessedTransactionIdMark(String transactionid) {
        // A null or empty id is skipped, so nothing is removed.
        if (TextUtils.isEmpty(transactionid)) {
            PnLog.d(TAG, "removeProcessedTransactionIdMark: transactionId is empty, no need to clean.");
            return;
        }
        // Exceptions are caught, so a failure here cannot stop consumeAsync from going on to
        // notify its listener.
        try {
            PnLog.d(TAG, "processedTransactionIds清理前：" + JsApi.getProcessedTransactionIdsLog());
            JsApi.removeProcessedTransactionId(transactionid);
            PnLog.d(TAG, "processedTransactionIds清理后：" + JsApi.getProcessedTransactionIdsLog());
        } catch (Exception e) {
            PnLog.e(TAG, "清理transactionid时发生异常");
            e.printStackTrace();
        }
    }



    /**
     * Rebuilds each SDK ProductDetails as the JSON that SkuDetails parses, then constructs a
     * SkuDetails from it. Null input, empty input, and null entries give no entries, and an entry
     * whose JSON or SkuDetails constructor throws is logged and dropped.
     */
    @Deprecated
    private List<SkuDetails> convertToSkuDetailsList(List<ProductDetails> productDetailsList) {
        List<SkuDetails> skuList = new ArrayList<>();
        // Returns a new, empty and mutable list rather than null.
        if (!hasResponse(productDetailsList)) {
            return skuList;
        }
        for (ProductDetails pd : productDetailsList) {
            if (pd == null) {
                continue;
            }
            try {
                // 按 SkuDetails 的 JSON 结构构造
                JSONObject json = new JSONObject();
                // Values are copied unchanged. For example, a price amount of 990000 micros is
                // stored as 990000. skuDetailsToken and subscriptionPeriod are written as empty
                // strings.
                json.put("type", pd.getProductType());
                json.put("title", pd.getTitle());
                json.put("description", pd.getDescription());
                json.put("price", pd.getDisplayPrice());
                json.put("price_currency_code", pd.getPriceCurrencyCode());
                json.put("price_amount_micros", pd.getPriceAmountMicros());
                // skuDetailsToken 置空
                json.put("skuDetailsToken", "");
                json.put("productId", pd.getProductId());
                // 订阅周期置空
                json.put("subscriptionPeriod", "");
                // The SkuDetails constructor parses this JSON. If it throws, only this product is
                // skipped.
                skuList.add(new SkuDetails(json.toString()));
            } catch (Exception e) {
                PnLog.e(TAG, "convertToSkuDetailsList failed: " + pd.getProductId());
                e.printStackTrace();
            }
        }
        return skuList;
    }
}
