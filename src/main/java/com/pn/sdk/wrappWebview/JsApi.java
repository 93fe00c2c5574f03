/*
 * Bridges a WebView page to native SDK features: the page calls Method with a JSON string naming
 * an action plus an optional promiseId, Method dispatches on that name, and answers go back
 * asynchronously as a PnSDK.resolvePromise script run in the same WebView. Store purchases use a
 * lazily created BillingManager or HuaweiIAPHelper, chosen by HuaweiHelper.isHarmonyOS(), and
 * billing callbacks answer mBillingPromiseId, the id stored by the latest billing request. A
 * static set of processed transaction ids is filled when the page finishes a transaction and
 * pruned on pending queries, so reported purchases are not returned again. Navigation, the wait
 * overlay and closing run through the SingleFragmentManager.
 */
package com.pn.sdk.wrappWebview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.alipay.sdk.app.EnvUtils;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.gson.Gson;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.pn.sdk.PnSDK;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.ali.AliPayHelper;
import com.pn.sdk.ali.IAliPaymentListener;
import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.bean.PnProduct;
import com.pn.sdk.billing.BillingManager;
import com.pn.sdk.billing.IBillingUpdatesListener;
import com.pn.sdk.billing.IPurchaseResponseListener;
import com.pn.sdk.billing.ProductDetails;
import com.pn.sdk.billing.ProductDetailsHelper;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.fragment.PnWaitFragment;
import com.pn.sdk.fragment.SingleFragmentManager;
import com.pn.sdk.huawei.HuaweiHelper;
import com.pn.sdk.huawei.HuaweiIAPHelper;
import com.pn.sdk.huawei.InAppPurchaseDataMy;
import com.pn.sdk.permissions.baselibrary.overlay.setting.LSettingPage;
import com.pn.sdk.permissions.baselibrary.source.ActivitySource;
import com.pn.sdk.pnfloatwindow.PnFloatWindow;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.thirdHelper.FacebookHelper;
import com.pn.sdk.thirdHelper.ILoginListener;
import com.pn.sdk.thirdHelper.StoreReviewHelper;
import com.pn.sdk.thirdHelper.TapHelper;
import com.pn.sdk.utils.ClipboardUtil;
import com.pn.sdk.utils.Parameter;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnMessage;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wechat.IWechatPaymentListener;
import com.pn.sdk.wechat.WechatHelper;
import com.pn.sdk.workManagerPush.WorkManagerHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one WebView. The WebView and fragment manager are fixed when the instance is
 * built, while mActivity, mBillingManager and mBillingPromiseId are filled or replaced later as
 * calls come in.
 */
public class JsApi {

    public static final String PNSDK_NATIVE = "PnSDKNative";
    private static final String TAG = "PnSDK JsApi";
    public static final String HTML_BASE_PATH = "file:///android_asset/pnsdk/ui/assets/html/pages/";

    /**
     * Every callJs variant posts its script to this WebView, so results always go back to the page
     * this bridge was built for.
     */
    private final PnWebView mWebView;
    /**
     * May start null with the WebView-only constructor; ensureActivityIfNeeded fills it from
     * PnApplication.currentActivity but never replaces a non-null value.
     */
    private Activity mActivity;
    /**
     * Stays null when built with the WebView-only constructor; hideClose and close test for that
     * before using it.
     */
    private BaseFragment mBaseFragment;
    private final SingleFragmentManager singleFragmentManager;

    /**
     * Created lazily by ensureBillingManager and set back to null by releaseBillingManager after
     * each consume, so a later billing call builds a new one.
     */
    private BillingManager mBillingManager;
    /**
     * Promise id that the shared billing listener resolves; pay, getPendingTransaction and the
     * Google branch of getProduct overwrite it, so an asynchronous store callback always answers
     * whichever of those requests stored its id last.
     */
    private String mBillingPromiseId;
    /**
     * True only with the three-argument constructor given true; while false, ensureBillingManager
     * refuses to create a manager and every Google billing action logs and stops.
     */
    private boolean mEnableBilling;

    //销毁WebView
    private Runnable destroyWebView = new Runnable() {
        @Override
        public void run() {
            // Tears the WebView down in a fixed order: hide it, drop history and cache, load
            // about:blank so the current page stops, free memory and pause timers, and destroy it
            // last because nothing may be called on a WebView after destroy(). pauseTimers() acts
            // on all WebViews in the process, not only this one.
            if (mWebView != null) {
                mWebView.setVisibility(View.GONE);
                mWebView.clearHistory();
                mWebView.clearCache(true);
                mWebView.loadUrl("about:blank");
                mWebView.freeMemory();
                mWebView.pauseTimers();
                mWebView.destroy();
            }
        }
    };

    //已处理的transactionid集合，使用线程安全的Set过滤重复上传
    private static final Set<String> processedTransactionIds = Collections.synchronizedSet(new LinkedHashSet<>());

    //JsApi的主构造方法
    public JsApi(Activity activity, BaseFragment baseFragment) {
        // Takes the WebView and the fragment manager from the fragment, so this constructor needs
        // a non-null baseFragment; billing stays disabled.
        this.mActivity = activity;
        this.mBaseFragment = baseFragment;
        this.mWebView = baseFragment.getPnWebview();
        this.singleFragmentManager = baseFragment.getSingleFragmentManager();
        mEnableBilling = false;
    }

    /**
     * Same as the two-argument constructor, but with payment true it enables billing and builds
     * the BillingManager at once instead of on the first billing call.
     */
    public JsApi(Activity activity, BaseFragment baseFragment, boolean payment) {
        this(activity, baseFragment);

        this.mEnableBilling = payment;
        if (payment) {
            ensureBillingManager("JsApi(Activity, BaseFragment, boolean)");
        }
    }
    
    /**
     * 没有绑定activity和baseFragment时使用，尝试使用PnApplication.currentActivity作为mActivity。
     */
    public JsApi(PnWebView pnWebView, SingleFragmentManager singleFragmentManager) {
        // Leaves mActivity and mBaseFragment null; the activity is then borrowed from
        // PnApplication.currentActivity if one is set, and billing is never enabled for this
        // instance.
        this.mWebView = pnWebView;
        this.singleFragmentManager = singleFragmentManager;
        this.mEnableBilling = false;

        ensureActivityIfNeeded("JsApi(PnWebView, SingleFragmentManager)");
    }

    /**
     * Fills mActivity lazily from PnApplication.currentActivity only while it is still null;
     * funName serves only the log line. Billing paths call it again before use because the
     * WebView-only constructor may run before any activity is current.
     */
    private void ensureActivityIfNeeded(String funName) {
        if (mActivity == null && PnApplication.currentActivity != null) {
            mActivity = PnApplication.currentActivity;
            PnLog.d(TAG, funName + " mActivity赋值为 PnApplication.currentActivity: " + mActivity);
        }
    }

    /**
     * Synchronized so concurrent callers share one manager. Returns null in three cases: billing
     * disabled, no activity even after the fallback, or construction failing with
     * NoClassDefFoundError when the billing library classes are absent at runtime, so callers must
     * check for null. Otherwise it returns the existing manager or creates one wired to
     * getBillingUpdatesListener().
     */
    private synchronized BillingManager ensureBillingManager(String functionName) {
        if (!mEnableBilling) {
            PnLog.w(TAG, functionName +
                    " 当前JsApi未开启billing能力，跳过初始化BillingManager");
            return null;
        }

        this.ensureActivityIfNeeded(functionName);

        if (mActivity == null) {
            PnLog.e(TAG, functionName + " mActivity is null, can not init BillingManager");
            return null;
        }

        if (mBillingManager != null) {
            return mBillingManager;
        }

        try {
            PnLog.d(TAG, functionName + " 初始化BillingManager");
            // The listener built here routes every purchase event of this manager back to the page
            // through mBillingPromiseId.
            mBillingManager = new BillingManager(mActivity, getBillingUpdatesListener());
        } catch (NoClassDefFoundError exception) {
            PnLog.e(TAG, functionName + " BillingManager初始化错误：");
            exception.printStackTrace();
        }

        return mBillingManager;
    }

    /**
     * Ends the billing connection and drops the manager; the finally block clears the field even
     * when ending the connection throws, so the next ensureBillingManager call always starts a
     * fresh manager.
     */
    private synchronized void releaseBillingManager(String functionName) {
        if (mBillingManager == null) {
            PnLog.d(TAG, functionName + " mBillingManager already null");
            return;
        }
        try {
            PnLog.d(TAG, functionName + " 释放BillingManager");
            mBillingManager.billingClientEndConnection();
        } catch (Exception e) {
            PnLog.e(TAG, functionName + " 释放BillingManager异常");
            e.printStackTrace();
        } finally {
            mBillingManager = null;
        }
    }

    /**
     * 从过滤集合中移除已处理的transactionid
     */
    public static void removeProcessedTransactionId(String transactionid) {
        // processedTransactionIds is static, so its contents are shared by every JsApi instance in
        // the process. Ids are stored trimmed, so removal trims too, e.g. " T1 " removes the entry
        // "T1". Null or empty input is ignored.
        if (TextUtils.isEmpty(transactionid)) {
            return;
        }
        // The set is already a synchronized wrapper; the explicit block on the same monitor keeps
        // these calls consistent with the multi-step check-then-add in markTransactionProcessed
        // and the iteration in cleanupUnusedTransactionIds.
        synchronized (processedTransactionIds) {
            processedTransactionIds.remove(transactionid.trim());
        }
    }

    /**
     * 检查transactionid是否已处理
     */
    public static boolean isProcessedTransactionId(String transactionid) {
        // Null or empty ids count as not processed, so purchases without an order id are never
        // filtered out by this check.
        if (TextUtils.isEmpty(transactionid)) {
            return false;
        }

        synchronized (processedTransactionIds) {
            return processedTransactionIds.contains(transactionid.trim());
        }
    }

    /**
     * 清空所有已处理的transactionid
     */
    public static void clearProcessedTransactionIds() {
        // Called when the store reports no unacknowledged purchases at all, since no stored id can
        // then match a purchase that could be returned again.
        synchronized (processedTransactionIds) {
            processedTransactionIds.clear();
        }
    }

    /**
     * 获取当前已处理的transactionid列表（用于调试）
     */
    public static String getProcessedTransactionIdsLog() {
        // Joining iterates the set, and iterating a synchronized wrapper must hold its lock, which
        // this block does; entries come out in insertion order because the backing set is a
        // LinkedHashSet.
        synchronized (processedTransactionIds) {
            return TextUtils.join(",", processedTransactionIds);
        }
    }

    /**
     * Single entry point the page calls. The annotation exposes it to JavaScript, and WebView runs
     * such calls on its own background thread, so UI work below is handed to JsUtils.executeMain
     * or runOnUiThread. Input is a JSON string with a required "method" and an optional
     * "promiseId"; most cases read more fields from the same object and answer through the promise
     * id, while some only act and never resolve it.
     */
    @JavascriptInterface
    public void Method(String jsonString) {

        PnLog.d(TAG, "———>> " + jsonString + "  " + JsApi.this);

        JSONObject json = null;
        String method = "";
        String promiseId = "";
        // Filled only by the payment-notification branch, from the nested data object, before it
        // is passed on in the payment-end broadcast.
        String transactionid = "";

        // Invalid JSON leaves json null and stops below; valid JSON without "method" throws at
        // getString after json is already set, leaving method empty, which stops at the next
        // check. A missing promiseId stays empty and results are still sent with it.
        try {
            json = new JSONObject(jsonString);
            method = json.getString("method");
            if (json.has("promiseId")) {
                promiseId = json.getString("promiseId");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (json == null) {
            PnLog.e(TAG, "调SDK接口时，参数JSONObject化失败");
            return;
        }

        if (method.isEmpty()) {
            PnLog.e(TAG, "调SDK接口时，获得接口名称失败");
            return;
        }

        switch (method) {

            case "login": {

                // Throttles login to one attempt per three seconds using the shared
                // PnUtils.lastClick in whole seconds: last click at 100 and now 102 gives 2 < 3,
                // so the call is dropped without resolving its promise. The payment-end
                // notification resets lastClick to 0, which lets the next login through at once.
                long currentTime = System.currentTimeMillis() / 1000;
                if ((currentTime - PnUtils.lastClick) < 3) {
                    PnLog.d_out(TAG, "signIn: 调用间隔小于3秒，已忽略");
                    return;
                }

                PnUtils.lastClick = currentTime;

                // provider and extra are optional; a missing one throws, is caught, and stays an
                // empty string, so an empty provider still reaches Api.signIn.
                String provider = "";
                try {
                    provider = json.getString("provider");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String extra = "";
                try {
                    extra = json.getString("extra");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Copies captured by the asynchronous listener so the callback sees the values of
                // this call.
                final String finalPromiseId = promiseId;
                final String finalProvider = provider;
                final String finalExtra = extra;

                PnLog.d_out(TAG, "signIn: 用户选择登录方式, provider=" + provider);

                //记录发起登录的activity
                PnUtils.addSignActivity(mActivity);

                //调用第三方SDK登录获取openid
                Api.getInstance().signIn(mActivity, provider, extra, new ILoginListener() {
                    @Override
                    public void onLoginResult(boolean isSuccess, String openId, String idToken, String email, String msg) {

                        if (isSuccess) {
                            PnLog.d_out(TAG, "signIn: 第三方授权成功, provider=" + finalProvider);

                            //正常登录之后再记录登录方式
                            PnSP.put("loginType", finalProvider);

                            // Built on every success but only sent for providers outside the list
                            // below; idtoken and email are added only when non-empty.
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("openid", openId);
                                if (!TextUtils.isEmpty(idToken)) {
                                    jsonObject.put("idtoken", idToken);
                                }
                                if (!TextUtils.isEmpty(email)) {
                                    jsonObject.put("email", email);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // For these providers the openid goes to Api.requestLogin for a
                            // server-side login instead of back to the page, and this promise is
                            // not resolved here on success.
                            if (TextUtils.equals(finalProvider, "wechat")
                                    || TextUtils.equals(finalProvider, "atauth")
                                    || TextUtils.equals(finalProvider, "ntauth")
                                    || TextUtils.equals(finalProvider, "taptap")
                                    || TextUtils.equals(finalProvider, "qq")) {

                                if (!finalExtra.equals("bind")) {
                                    //绑定时不关闭sign页面
                                    PnUtils.finshSignActivity();
                                }

                                Api.getInstance().requestLogin(mActivity, finalProvider, openId, finalExtra);
                            } else {
                                //其他登录方式，直接返回登录结果
                                PnLog.d_out(TAG, "signIn: 直接返回登录结果");
                                callJs(finalPromiseId, jsonObject, "");
                            }

                        } else {
                            // Both branches below resolve the same way: with a null result and a
                            // null error, callJsForStr leaves out both keys, so the page receives
                            // only its promise id.
                            PnLog.w_out(TAG, "signIn: 第三方授权失败, provider=" + finalProvider);
                            //出错，返回调用前的promiseId
                            if (TextUtils.equals(finalProvider, "wechat")
                                    || TextUtils.equals(finalProvider, "atauth")
                                    || TextUtils.equals(finalProvider, "ntauth")
                                    || TextUtils.equals(finalProvider, "taptap")
                                    || TextUtils.equals(finalProvider, "qq")) {

                                callJsForStr(finalPromiseId, null, null);
                            } else {
                                callJsForStr(finalPromiseId, null, null);
                            }
                        }

                        // Runs for success and failure alike, so any message from the provider is
                        // shown as a toast even after a successful authorization.
                        if (!TextUtils.isEmpty(msg)) {
                            PnLog.w_out(TAG, "signIn: 登录失败原因, msg=" + msg);
                            PnMessage.showMessage(mActivity, msg);
                        }
                    }
                });

                break;
            }
            case "logout": {

                PnSDK.signOut(mActivity);

                break;
            }
            case "close": {
                close();
                break;
            }
            case "exit": {
                PnUtils.exit();
                break;
            }
            case "homepage": {
                homePgae();
                break;
            }
            case "toast": {

                String msg = null;
                try {
                    msg = json.getString("msg");

                    // An empty string and "{}" both count as no message; this variant shows the
                    // text through the translating toast without an activity, unlike androidToast.
                    if (!TextUtils.isEmpty(msg) && !TextUtils.equals(msg, "{}")) {

                        PnLog.v("PnSDK JsApi", "API_TOAST: " + msg);
                        PnMessage.showMessageTranslate(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
            case "androidToast": {
                try {
                    String msg = json.getString("msg");

                    if (!TextUtils.isEmpty(msg) && !TextUtils.equals(msg, "{}")) {
                        PnLog.d(TAG, "androidToast: " + msg);
                        PnMessage.showMessage(mActivity, msg);
                    } else {
                        PnLog.i(TAG, "提示信息为empty，不显示Toast");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
            case "storereview": {
                StoreReviewHelper.openStoreReview(mActivity);
                break;
            }
            case "params": {

                PnLog.d(TAG, "-----------获取参数-----------");
                // params() collects app, device and SDK values plus everything in
                // PnApplication.tempCache, so values stored through the non-persistent save action
                // also reach the page here.
                callJs(promiseId, params(), "");

                PnLog.d(TAG, "-----------获取参数 结束-----------");
                break;
            }
            case "save": {

                try {
                    // key and persistence are required: a missing one throws and nothing is
                    // stored. A JSON null value becomes Java null, which for the temporary cache
                    // means removing the key; non-null values are cached as their string form,
                    // e.g. 5 is cached as "5".
                    String key = json.getString("key");

                    Object value = null;
                    if (json.isNull("value")) {
                        PnLog.d(TAG, "object.isNull(value) == true, set value to null");
                    } else {
                        value = json.get("value");
                    }

                    boolean isSP = (Boolean) json.get("persistence");//是否持久化

                    PnLog.d(TAG, (isSP ? "持久化存储" : (value == null ? "缓存中移除" : "缓存中存储")) + key);

                    if (!isSP) {
                        if (value != null) {
                            PnApplication.tempCache.put(key, value.toString());
                        } else {
                            PnApplication.tempCache.remove(key);
                        }

                    } else {
                        // Persistent values keep their JSON type and go to PnSP as they are.
                        PnSP.put(key, value);
                    }

                    //设置退出标记
                    if (TextUtils.equals(key, "privateEXITFlag")
                            && mActivity != null
                            && (mActivity instanceof PnMainActivity)
                            && (value instanceof Boolean)
                    ) {
                        // Besides being stored, these two keys are mirrored into PnMainActivity,
                        // but only when the host is that activity and the value is a real JSON
                        // boolean; a string "true" is stored but not applied.
                        PnLog.w(TAG, "设置退出标记: " + value);
                        //activity退出标记
                        ((PnMainActivity) mActivity).setPrivateExitFlag((Boolean) value);
                    }

                    //设置杀进程标记
                    if (TextUtils.equals(key, "privateEXITFlag2")
                            && mActivity != null
                            && (mActivity instanceof PnMainActivity)
                            && (value instanceof Boolean)
                    ) {
                        PnLog.w(TAG, "设置杀进程标记: " + value);
                        ((PnMainActivity) mActivity).setPrivateExitFlag2((Boolean) value);
                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                }

                break;
            }
            case "get": {

                try {
                    // persistence is optional here and defaults to false, unlike save. From the
                    // temporary cache a missing key gives null; from PnSP the default value is
                    // passed along and the result stringified, so a null from PnSP becomes the
                    // text "null", which callJsForStr treats like no result.
                    String key = json.getString("key");

                    Object defaultvalue = null;
                    if (json.isNull("defaultvalue")) {
                        defaultvalue = null;
                    } else {
                        defaultvalue = json.get("defaultvalue");
                    }

                    boolean isSP = false;
                    if (json.has("persistence")) {
                        isSP = (Boolean) json.get("persistence");//是否持久化
                    }

                    String value = null;
                    //从哪里取
                    if (!isSP) {
                        value = PnApplication.tempCache.get(key);
                    } else {
                        value = String.valueOf(PnSP.getUniversal(key, defaultvalue));
                    }

                    PnLog.d(TAG, (isSP ? "SP中读取" : "缓存中读取") + key + ":" + value);

                    callJsForStr(promiseId, value, "");

                } catch (JSONException e) {
                    // On a parse failure the page gets this error text instead of a result.
                    callJs(promiseId, null, "获取参数异常");
                    e.printStackTrace();
                }

                break;
            }
            case "open": {

                try {
                    // url and target are both required; a missing one throws and nothing is
                    // opened. open() acts on "301", "302" and "303" and ignores other targets.
                    String url = json.getString("url");
                    String target = json.getString("target");

                    open(url, target);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            }
            case "notify": {

                try {
                    // Each known notice becomes an in-app broadcast; setPackage restricts delivery
                    // to receivers in this app's own package. An unknown notice string is
                    // broadcast under its own text as the action, with no extras.
                    String notice = "";
                    if (json.has("notice")) {
                        notice = json.getString("notice");
                    }

                    String data = "";

                    PnLog.d(TAG, "notify: " + notice);

                    if (TextUtils.equals(notice, "PnSDKTermNotification")) {

                        // data is a JSON string inside the JSON and is parsed a second time; agree
                        // is saved to PnSP before the broadcast so receivers can read it. A data
                        // string that is not a JSON object throws, skips the broadcast, and lands
                        // in the outer catch.
                        if (json.has("data")) {
                            data = json.getString("data");

                            JSONObject dataJson = new JSONObject(data);
                            if (dataJson.has("agree")) {
                                boolean agree = dataJson.getBoolean("agree");

                                PnSP.put("termsAgree", agree);

                                PnLog.d(TAG, "条款是否同意: " + agree);
                            }
                        }

                        Intent intent = new Intent("PnSDKTermNotification");
                        intent.setPackage(PnApplication.mPnApplication.getPackageName());
                        PnApplication.mPnApplication.sendBroadcast(intent);

                    } else if (TextUtils.equals(notice, "PnSDKPassportNotification")) {

                        // tempCache.remove both reads and deletes authorizeIntent, so a stored
                        // link is reopened at most once; with nothing stored, parseAction receives
                        // null.
                        PnLog.i_out(TAG, "signIn: 登录完成，发送登录成功广播");
                        Intent intent = new Intent("PnSDKPassportNotification");
                        intent.setPackage(PnApplication.mPnApplication.getPackageName());
                        PnApplication.mPnApplication.sendBroadcast(intent);
                        // 未登录时记录的 authorizeIntent 链接，登录完成后重新打开一次（附带 jwt 跳转）
                        PnMainActivity.parseAction(PnApplication.tempCache.remove("authorizeIntent"));

                    } else if (TextUtils.equals(notice, "PnSDKRequestPaymentNotification")) {

                        PnLog.d(TAG, "广播通知: 发起充值(PnSDKRequestPaymentNotification)");

                        // The product id is the raw data string; without data the extra is an
                        // empty string.
                        if (json.has("data")) {
                            data = json.getString("data");

                            PnLog.d(TAG, "充值项ID: " + data);
                        }
                        Intent intent = new Intent("PnSDKRequestPaymentNotification");
                        intent.putExtra("productid", data);
                        intent.setPackage(PnApplication.mPnApplication.getPackageName());
                        PnApplication.mPnApplication.sendBroadcast(intent);

                    } else if (TextUtils.equals(notice, "PnSDKPaymentNotification")) {

                        PnLog.d(TAG, "广播通知：充值结束(PnSDKPaymentNotification)");
                        // Resetting lastClick lets the login throttle pass immediately after a
                        // payment ends. An absent or empty data means the payment failed: a
                        // failure broadcast goes out and Method returns.
                        PnUtils.lastClick = 0;

                        if (json.has("data")) {
                            data = json.getString("data");
                        }
                        if (TextUtils.isEmpty(data)) {
                            PnLog.e(TAG, "充值失败，发送广播！");
                            Api.getInstance().sendPaymentFailedBroadcast();
                            return;
                        }
                        PnLog.d(TAG, "data: " + data);

                        String productid = "";
                        String nonce = "";
                        String orderid = "";
                        // Each field is optional and defaults to empty, e.g.
                        // {"productid":"p1","orderid":"o1"} broadcasts p1, an empty nonce, o1 and
                        // an empty transactionid.
                        JSONObject dataJson = new JSONObject(data);
                        if (dataJson.has("productid")) productid = dataJson.getString("productid");
                        if (dataJson.has("nonce")) nonce = dataJson.getString("nonce");
                        if (dataJson.has("orderid")) orderid = dataJson.getString("orderid");
                        if (dataJson.has("transactionid"))
                            transactionid = dataJson.getString("transactionid");

                        Api.getInstance().sendPaymentEndBroadcast(productid, nonce, orderid, transactionid);
                    } else {

                        Intent intent = new Intent(notice);
                        intent.setPackage(PnApplication.mPnApplication.getPackageName());
                        PnApplication.mPnApplication.sendBroadcast(intent);
                    }

                } catch (JSONException e) {
                    PnLog.e(TAG, "API_NOTIFY Has Excetion!");
                    e.printStackTrace();
                }

                break;
            }
            case "fcm": {
                try {
                    // Only enable true does anything; false neither revokes nor disables
                    // notifications here. A missing enable throws and the call is ignored.
                    boolean enable = json.getBoolean("enable");
                    PnLog.d(TAG, "API_FCM: " + enable);
                    if (enable) {
                        PnUtils.requestPostNotificationsPermission(mActivity);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
            case "event": {
                try {
                    // event is required; values is optional, and a missing or malformed one only
                    // leaves the map empty, so the event is still tracked without parameters.
                    // Values keep their JSON types, so nested objects stay JSONObject instances.
                    String event = json.getString("event");

                    //埋点参数
                    Map<String, Object> values = new HashMap<>();

                    try {
                        JSONObject jsonObject = json.getJSONObject("values");

                        Iterator<String> iterator = jsonObject.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            Object value = jsonObject.get(key);
                            values.put(key, value);
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                    PnLog.d(TAG, "API_EVENT: " + event + " values: " + values);
                    DataHelper.evtTrack(mActivity, event, true, values);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
            case "wait": {
                try {
                    String msg = json.getString("msg");
                    // seconds 0 removes the wait overlay; any other value, negative included,
                    // shows it with msg and seconds handed to wait.html. Both msg and seconds are
                    // required.
                    int seconds = json.getInt("seconds");
                    if (seconds == 0) {
                        PnLog.d(TAG, "API_WAIT,msg:" + msg + ", seconds:" + seconds);
                        closeWait();
                    } else {
                        PnLog.d(TAG, "API_WAIT,msg:" + msg + ", seconds:" + seconds);
                        JsUtils.executeMain(new WaitThread(msg, seconds));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case "getPendingTransaction": {
                //获取未确认的购买项
                getPendingTransaction(promiseId, true, json.optString("productid"));// 返回单个结果
                break;
            }
            case "getPendingTransactions": {
                //获取未确认的购买项
                getPendingTransaction(promiseId, false, "");// 返回数组
                break;
            }
            case "getProduct": {

                try {
                    // getProduct starts with an empty type, which queries one-time products first
                    // and falls back to subscriptions.
                    String productid = json.getString("productid");
                    //SDK获取要购买的商品项
                    getProduct("", promiseId, productid);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
            case "pay": {

                // productid and data are optional; data is itself a JSON string that pay() parses
                // for provider, order and price details. An empty productid still goes on to
                // pay().
                String productid = "";
                try {
                    if (json.has("productid")) {
                        productid = json.getString("productid");
                    }

                    String data = "";
                    if (json.has("data")) {
                        data = json.getString("data");
                    }

                    PnLog.d(TAG, "API_PAY,productid:" + productid + ", data: " + data);

                    //SDK执行支付。
                    pay(mActivity, promiseId, productid, data);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            }
            case "finishTransaction": {

                // price defaults to "0" and the other fields to empty, and each missing field is
                // only logged, so the steps below run even with partial input. price is parsed as
                // a float for tracking, e.g. "4.99" becomes 4.99f.
                String productid = "";
                String purchasetoken = "";
                String finishTransactionId = "";
                String price = "0";
                String currency = "";

                try {

                    if (json.has("productid")) {
                        productid = json.getString("productid");
                    }

                    if (json.has("purchasetoken")) {
                        purchasetoken = json.getString("purchasetoken");
                    } else {
                        PnLog.e(TAG, "API_FINISH_TRANSACTION,缺少purchasetoken！");
                    }


                    if (json.has("transactionid")) {
                        finishTransactionId = json.getString("transactionid");
                    } else {
                        PnLog.e(TAG, "API_FINISH_TRANSACTION,缺少transactionid！");
                    }

                    if (json.has("price")) {
                        price = json.getString("price");
                    } else {
                        PnLog.e(TAG, "API_FINISH_TRANSACTION,缺少price！");
                    }

                    if (json.has("currency")) {
                        currency = json.getString("currency");
                    } else {
                        PnLog.e(TAG, "API_FINISH_TRANSACTION,缺少currency！");
                    }

                    // sum is passed to payment tracking unchanged. From here the acknowledgement
                    // is only started asynchronously, while the id is marked processed at once so
                    // later pending queries and purchase updates filter it out, and tracking names
                    // the store as "huawei" or "google" from HuaweiHelper.isHarmonyOS().
                    String sum = "";
                    if (json.has("sum")) {
                        sum = json.getString("sum");
                    } else {
                        PnLog.e(TAG, "API_FINISH_TRANSACTION,缺少sum！");
                    }

                    //确认交易
                    finishTransaction(purchasetoken, finishTransactionId);

                    //将处理过的transactionid进行保存，防止重复上报
                    markTransactionProcessed(finishTransactionId);

                    // 调用支付成功打点方法
                    DataHelper.paymentSuccess(mActivity, productid, Float.parseFloat(price), finishTransactionId,
                            currency, HuaweiHelper.isHarmonyOS() ? "huawei" : "google", sum);

                } catch (JSONException e) {
                    PnLog.e(TAG, "API_FINISH_TRANSACTION has exception!");
                    e.printStackTrace();
                }
                break;
            }
            case "hideClose": {

                try {
                    // hidden is required; without a fragment, as with the WebView-only
                    // constructor, the call is ignored.
                    boolean hidden = json.getBoolean("hidden");

                    PnLog.d(TAG, "API_HIDE_CLOSE: " + hidden);

                    if (mBaseFragment != null) {
                        mBaseFragment.setHiddenClose(hidden);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
            case "translate": {

                try {
                    // Stores the raw json string under translateContent even when absent, in which
                    // case an empty string overwrites the previous content; the
                    // permissionMsgUpdate broadcast then goes only to this package.
                    String translate = "";
                    if (json.has("json")) {
                        translate = json.getString("json");
                    }

                    PnLog.d(TAG, "多语言更新完成，发送广播。translate: " + translate);
                    PnSP.put("translateContent", translate);

                    //发送权限广播
                    Intent intent = new Intent("permissionMsgUpdate");
                    intent.setPackage(PnApplication.mPnApplication.getPackageName());
                    PnApplication.mPnApplication.sendBroadcast(intent);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            }
            case "clipboard": {

                // Empty or absent data means read, otherwise write. Reading resolves with the
                // clipboard text, and reading exactly "debug.pnlog.output" also switches
                // PnLog.isOutLog on. Writing resolves with no result.
                String data = "";
                try {

                    if (json.has("data")) {
                        data = json.getString("data");
                    }

                    PnLog.d(TAG, "clipboard data: " + data);

                    final String finalPromiseId = promiseId;

                    if (TextUtils.isEmpty(data)) {
                        PnLog.d(TAG, "取剪贴板内容");
                        ClipboardUtil.getClipboardText(mActivity, new ClipboardUtil.ClipboardCallback() {
                            @Override
                            public void invoke(String clipboardData) {
                                PnLog.d(TAG, "clipboardData: " + clipboardData);
                                if (!TextUtils.isEmpty(clipboardData)
                                        && TextUtils.equals(clipboardData, "debug.pnlog.output")
                                ) {
                                    PnLog.isOutLog = true;
                                }
                                callJsForStr(finalPromiseId, clipboardData, "");
                            }
                        });
                    } else {
                        PnLog.d(TAG, "data有值，写入剪贴板");
                        ClipboardUtil.setClipboardText(mActivity, data);
                        callJsForStr(finalPromiseId, null, "");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            }
            case "setNotification": {

                // All fields are optional and default to empty; even when parsing stops early the
                // work is still enqueued with whatever was read, and null is passed as its last
                // argument.
                String notification_id = "";
                String datetime = "";
                String title = "";
                String body = "";
                try {

                    if (json.has("notification_id")) {
                        notification_id = json.getString("notification_id");
                    }

                    if (json.has("datetime")) {
                        datetime = json.getString("datetime");
                    }

                    if (json.has("title")) {
                        title = json.getString("title");
                    }

                    if (json.has("body")) {
                        body = json.getString("body");
                    }

                    if (json.has("extra")) {
                        json.getString("extra");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                PnLog.d(TAG, "notification_id: " + notification_id + " datetime: " + datetime + " title: " + title + " body: " + body);
                WorkManagerHelper.workEnqueue(notification_id, datetime, title, body, null);

                break;
            }

            case "deleteNotifications": {

                // An absent or empty notification_ids removes every local notification through
                // null. Otherwise the value must be a JSON string array such as ["a","b"]; if Gson
                // cannot parse it, the list stays empty and an empty list is passed, which is not
                // the same call as null.
                String notification_ids = "";
                try {
                    if (json.has("notification_ids")) {
                        notification_ids = json.getString("notification_ids");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (TextUtils.isEmpty(notification_ids)) {
                    PnLog.d(TAG, "移除所有本地推送");
                    PnSDK.deleteNotifications(null);
                } else {
                    if (!TextUtils.isEmpty(notification_ids)) {
                        List<String> idList = new ArrayList<>();

                        Gson gson = new Gson();
                        try {
                            String[] array = gson.fromJson(notification_ids, String[].class);
                            Collections.addAll(idList, array);

                            PnLog.d(TAG, "idList=" + idList);
                        } catch (Exception e) {
                            PnLog.e(TAG, "deleteNotifications has exception: ");
                            e.printStackTrace();
                        }

                        PnSDK.deleteNotifications(idList);
                    }
                }

                break;
            }

            case "scanQRCode": {
                //主APP自行解析二维码，然后回传扫码结果
                final String qrcodePromiseId = promiseId;//回调前，不能被JS传的promiseId覆盖
                PnSDK.scanQRCode(mActivity, new PnSDK.PnScanQRListener() {

                    @Override
                    public void onScanComplete(String scanResult) {

                        PnLog.d(TAG, "扫码结果：" + scanResult);
                        callJsForStr(qrcodePromiseId, scanResult, "");
                    }
                }, null);

                break;
            }
            case "permission": {

                try {
                    // action and permission are required. While the app is in the background a
                    // PERMIT request is not made: the action is parked on the fragment with
                    // setTempAction and the promise stays unresolved here. Other actions go ahead
                    // even in the background, and the result code comes back as a string.
                    String action = json.getString("action");
                    String permission = json.getString("permission");

                    final String permissionPromiseId = promiseId; //回调前，不能被JS传的promiseId覆盖

                    PnLog.d(TAG, "API_PERMISSION，action: " + action + " permission: " + permission);

                    //后台，暂不请求
                    if (!PnApplication.isForground
                            && TextUtils.equals(action, "PERMIT")
                    ) {
                        PnLog.w(TAG, "API_PERMISSION，stop permission,app not forground");
                        mBaseFragment.setTempAction(action);

                        return;
                    }

                    Api.getInstance().permission(mActivity, action, permission, new Api.IRequestPermissionResult() {
                        @Override
                        public void onResponseResult(int resultCode) {

                            PnLog.d(TAG, "Api.getInstance().permission() , responseCode: " + resultCode);
                            callJsForStr(permissionPromiseId, String.valueOf(resultCode), "");

                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            }
            case "pageData": {

                //返回给JS，当前WebView页面的某些数据
                String pageData = mWebView.getPageData();

                PnLog.d(TAG, "pageData: " + pageData);
                callJsForStr(promiseId, pageData, "");

                break;
            }
            case "errorPage": {
                //错误页
                String refer = "";
                try {
                    if (json.has("refer")) {
                        refer = json.getString("refer");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PnLog.d(TAG, "refer: " + refer);

                break;
            }
            case "showAd": {
                //展示广告
                try {
                    // Only the debug entry of extra is forwarded; the break inside the try leaves
                    // the switch, so the null-extra call below is skipped. No extra, no debug key
                    // or a parse error all show the ad with null extras.
                    if (json.has("extra")) {
                        String extraMapJson = json.getString("extra");
                        JSONObject extraJsonObject = new JSONObject(extraMapJson);
                        if (extraJsonObject.has("debug")) {
                            Map extraMap = new HashMap<>();
                            extraMap.put("debug", extraJsonObject.get("debug"));

                            PnSDK.showAdWithExtra(mActivity, extraMap);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PnSDK.showAdWithExtra(mActivity, null);
                break;
            }

            case "products": {
                //SDK批量解析商品项，回传给WebView

                //locale参数，用于格式化price
                String locale = "";

                // products must be a JSON array string; anything else leaves jsonArray null, both
                // parsers return empty lists, and those empty lists are still delivered to the
                // WebView. locale is a value such as "en_US" and decides currency code and symbol.
                JSONArray jsonArray = null;
                if (json.has("products")) {
                    try {
                        String prductsArrayStr = json.getString("products");
                        if (PnUtils.isJSONArray(prductsArrayStr)) {
                            jsonArray = new JSONArray(prductsArrayStr);
                            PnLog.d(TAG, "jsonArray: " + jsonArray);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (json.has("locale")) {
                    try {
                        locale = json.getString("locale");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                //过期的SkuDetails接口，类不存在时会抛NoClassDefFoundError
                try {
                    PnLog.d(TAG, "skuDetailsList: 开始解析");
                    List<SkuDetails> skuDetailsList = parseSkuDetails(locale, jsonArray);

                    mWebView.onSkuDetailsList(skuDetailsList);
                    PnLog.d(TAG, "skuDetailsList: " + skuDetailsList);
                } catch (NoClassDefFoundError exception) {
                    PnLog.w(TAG, "skuDetailsList 过期接口解析异常！下面日志国服必现，忽略。");
                    exception.printStackTrace();
                }

                // This list is built even when the legacy one fails, because the
                // NoClassDefFoundError is caught above.
                PnLog.d(TAG, "pnProductDetailsList: 开始解析 ");
                List<ProductDetails> pnProductDetailsList = parsePnProductDetails(locale, jsonArray);
                PnLog.d(TAG, "pnProductDetailsList: " + pnProductDetailsList);
                mWebView.onPnProductList(pnProductDetailsList);

                break;
            }
            case "readFile": {

                String path = "";
                String ext = "";

                try {
                    // path and ext stay empty when missing. The asset content comes back through
                    // the promise, and callJsForStr sends JSON object text as an object rather
                    // than as a string.
                    path = json.getString("path");
                    ext = json.getString("ext");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                PnLog.d(TAG, "path: " + path + " ext: " + ext);

                final String finalPromiseId = promiseId;
                PnUtils.readAssetWholeFileContent(mActivity, path, ext, new PnUtils.IReadFileContent() {
                    @Override
                    public void onReadFileContent(String content) {

                        callJsForStr(finalPromiseId, content, "");
                    }
                });
                break;
            }

            case "openService": {

                String name = "";
                String extraService = "";

                try {
                    // extra is read after name, so a missing extra keeps the name; a missing name
                    // leaves both empty and falls through to the generic PnSDK.openService call.
                    name = json.getString("name");
                    extraService = json.getString("extra");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                PnLog.d(TAG, "API_OPEN_SERVICE，name: " + name + " extraService: " + extraService);

                // widgetForVN shows or hides the floating window from extra, settings opens
                // LSettingPage on the activity, and any other name goes to PnSDK.openService.
                if (TextUtils.equals(name, "widgetForVN")) {

                    PnLog.d(TAG, "openService接口，显示悬浮窗!");

                    if (mActivity != null) {
                        showFloatWindow(mActivity, extraService);
                    } else {
                        /**
                         * 没有传mActivity，尝试使用当前活跃的Activity
                         */
                        showFloatWindow(PnApplication.currentActivity, extraService);
                    }

                } else if (TextUtils.equals(name, "settings")) {

                    PnLog.d(TAG, "openService接口，跳转设置页面!");

                    if (mActivity == null) {
                        PnLog.w(TAG, "跳转设置页面失败，mActivity == null, return");
                        return;
                    }

                    LSettingPage lSettingPage = new LSettingPage(new ActivitySource(mActivity));
                    lSettingPage.start(5);

                } else {

                    // An empty extra, or any name other than survey, passes null extras; for
                    // survey, fields missing from extra are sent as empty strings.
                    Map extraMap = null;

                    if (TextUtils.equals(name, "survey")) {
                        if (!TextUtils.isEmpty(extraService)) {

                            String roleid = "";
                            String nickname = "";
                            try {
                                JSONObject jsonObject = new JSONObject(extraService);
                                if (jsonObject.has("roleid")) {
                                    roleid = jsonObject.getString("roleid");
                                }

                                if (jsonObject.has("nickname")) {
                                    nickname = jsonObject.getString("nickname");
                                }

                            } catch (JSONException e) {
                                PnLog.e(TAG, "extraService json error: ");
                                e.printStackTrace();
                            }

                            PnLog.d(TAG, "API_OPEN_SERVICE,roleid: " + roleid + " nickname: " + nickname);

                            extraMap = new HashMap<>();
                            extraMap.put("roleid", roleid);
                            extraMap.put("nickname", nickname);
                        }
                    }

                    PnSDK.openService(mActivity, name, extraMap);
                }

                break;
            }

            case "payWithProductID": {

                String productid = "";
                String srvid = "";
                String nonce = "";
                Map<String, String> extra = null;
                try {
                    // Fields are read in order and the first missing one stops parsing, keeping
                    // earlier values: without srvid, productid is set but nonce stays empty and
                    // extra null. The purchase call is made either way.
                    productid = json.getString("productid");
                    srvid = json.getString("srvid");
                    nonce = json.getString("nonce");
                    String extraMapJson = json.getString("extra");
                    extra = jsonToMap(new JSONObject(extraMapJson));
                } catch (JSONException e) {
                    PnLog.e(TAG, "解析payWithProductID参数异常: ");
                    e.printStackTrace();
                }
                PnSDK.payWithProductID(mActivity, productid, srvid, nonce, extra);
                break;
            }

            case "backNavigation": {

                // Without an activity nothing happens; hosts other than PnMainActivity also ignore
                // the call.
                if (mActivity == null) {
                    PnLog.e(TAG, "backNavigation mActivity == null , return");
                    return;
                }

                if (mActivity instanceof PnMainActivity) {
                    PnLog.d(TAG, "JS处理完返回按钮事件，开始调原生处理返回键...");

                    PnMainActivity pnMainActivity = (PnMainActivity) mActivity;
                    pnMainActivity.backNavigation();
                }

                break;
            }

            case "openPage": {

                //展示的html相对路径（不含后缀名）
                String html = "";
                //打开页面方式：301(原webView中打开)、302(新开Fragment)
                String target = "";
                //展示页面时，用到的url参数
                String url_parameter = "";
                Map<String, String> params = null;

                try {
                    // file, target and params are all required keys; an empty params string gives
                    // null params. Any parse error stops before openPage is called.
                    html = json.getString("file");
                    target = json.getString("target");
                    url_parameter = json.getString("params");

                    if (!TextUtils.isEmpty(url_parameter)) {
                        params = jsonToMap(new JSONObject(url_parameter));
                    }
                    openPage(html, target, params);

                } catch (JSONException e) {
                    PnLog.e(TAG, "openPage json error: ");
                    e.printStackTrace();
                }

                break;
            }

            case "trackSignIn": {

                //web注册登录成功后，传给SDK token上报注册和登录
                try {
                    // An empty jwt is ignored, so only a real token triggers sign-in tracking.
                    String jwt = json.getString("jwt");
                    if (!TextUtils.isEmpty(jwt)) {
                        DataHelper.didSignIn(mActivity, jwt);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Builds an asset URL from the page name, e.g. "main" becomes HTML_BASE_PATH + "main.html".
     * "301" loads it in this WebView, "302" opens it in a new fragment through OpenUrlThread, and
     * any other target does nothing.
     */
    private void openPage(String html, String target, Map params) {
        PnLog.d_out(TAG, String.format(Locale.CHINA, "openPage(%s,%s,%s)", html, target, params));

        String url = HTML_BASE_PATH + html + ".html";
        if (TextUtils.isEmpty(url)) return;

        PnLog.d(TAG, "Open URL: " + url + " target: " + target);

        if (TextUtils.equals("301", target)) {
            JsUtils.executeMain(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl(url);
                }
            });
        } else if (TextUtils.equals("302", target)) {

            JsUtils.executeMain(new OpenUrlThread(url));
        }
    }

    /**
     * Flattens one level of a JSON object into strings: getString turns numbers and booleans into
     * text, e.g. {"n":1,"b":true} gives n="1" and b="true", and nested objects become their JSON
     * text.
     */
    private Map<String, String> jsonToMap(JSONObject json) throws JSONException {
        Map<String, String> map = new HashMap<>();

        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = json.getString(key);
            map.put(key, value);
        }

        return map;
    }

    /**
     * @param productid 返回单个结果时，不为空则只返回（并记为补单中）该商品的购买项，其它购买项留给补单流程
     */
    private void getPendingTransaction(String promiseid, boolean returnSinglePurchase, String productid) {

        // Unlike the other billing actions, a missing activity here throws NullPointerException to
        // the caller instead of logging and returning. The promise id is kept in mBillingPromiseId
        // because the query callbacks resolve against that field.
        PnLog.d(TAG, "获取未确认的购买项>> getPendingTransaction, 是否返回数组：" + !returnSinglePurchase);

        this.ensureActivityIfNeeded("getPendingTransaction()");

        if (mActivity == null) {
            PnLog.e(TAG, "获取未确认的购买项>> getPendingTransaction activity is null, canot inistance billingManager!");
            throw new NullPointerException("getPendingTransaction activity is null, canot inistance billingManager!");
        }

        mBillingPromiseId = promiseid;

        //检查未确认的订单
        if (HuaweiHelper.isHarmonyOS()) {

            getHuaweiPendingTransaction(returnSinglePurchase, productid);
        } else {

            // setIsPendingTransaction(true) marks the manager as serving a pending query; pay sets
            // it back to false before a new purchase.
            BillingManager billingManager = ensureBillingManager("getPendingTransaction()");
            if (billingManager == null) {
                PnLog.e(TAG, "getPendingTransaction BillingManager初始化失败 , return!");
                return;
            }
            PnLog.i(TAG, "获取未确认的购买项>> Google查询。");
            billingManager.setIsPendingTransaction(true);
            billingManager.queryUnacknowlegePurchase(new IPurchaseResponseListener() {
                @Override
                public void onPurchaseResponse(List<Purchase> purchases) {

                    // Pruning runs before parsing: processed ids that are no longer among the
                    // store's unacknowledged orders are dropped, so the set only keeps ids that
                    // could come back again. E.g. processed {A,B,C} with pending orders {B,D}
                    // leaves {B}.
                    if (purchases != null && purchases.size() != 0) {
                        PnLog.d(TAG, "获取未确认的购买项>> 未确认的购买项size: " + purchases.size());

                        //清理已完成的transactionid
                        try {
                            Set<String> oldTransactionIds = new HashSet<>();
                            for (Purchase purchase : purchases) {
                                String oldTransactionId = purchase.getOrderId();
                                if (!TextUtils.isEmpty(oldTransactionId)) {
                                    oldTransactionIds.add(oldTransactionId);
                                }
                            }

                            cleanupUnusedTransactionIds(oldTransactionIds);
                        } catch (Exception exception) {
                            PnLog.e(TAG, "获取未确认的购买项>> 清理已完成的transactionid异常: ");
                            exception.printStackTrace();
                        }

                        if (returnSinglePurchase) {

                            //只返回符合条件的一个未确认的购买订单。符合条件：非未完成的购买订单、可解析
                            JSONObject purchaseItem = null;
                            // Walks the purchases in store order and takes the first that is not
                            // the order being bought right now, matches productid when one is
                            // given, and survives parsePurchase (purchased state, readable product
                            // id, not yet processed). Only that order is added to
                            // repayOrderIdList.
                            for (Purchase purchase : purchases) {
                                PnLog.d(TAG, "获取未确认的购买项>> 未确认的购买项信息：" + purchase.toString());

                                String orderId = purchase.getOrderId();
                                if (!TextUtils.isEmpty(BillingManager.mPurchasingOrderId) &&
                                        TextUtils.equals(orderId, BillingManager.mPurchasingOrderId)) {
                                    //跳过未结束的购买订单
                                    PnLog.w(TAG, "获取未确认的购买项>> 购买任务未结束，跳过当前购买项: " + orderId);
                                    continue;
                                }
                                if (!TextUtils.isEmpty(productid) && !purchase.getProducts().contains(productid)) {
                                    continue;
                                }

                                purchaseItem = parsePurchase(purchase);
                                if (purchaseItem != null) {
                                    BillingManager.repayOrderIdList.add(orderId);
                                    break;
                                }
                            }

                            // Nothing usable: repayOrderIdList is emptied so no stale order stays
                            // listed, and the page gets no result.
                            if (purchaseItem == null) {
                                PnLog.d(TAG, "获取未确认的购买项>> 未确认的购买项信息为null，回调JS。");
                                BillingManager.repayOrderIdList.clear();
                                callJs(mBillingPromiseId, null, null);
                            } else {
                                //返回单条结果
                                PnLog.d(TAG, "获取未确认的购买项>> 未确认购买项信息，回调JS：" + purchaseItem);
                                callJs(mBillingPromiseId, purchaseItem, null);
                            }
                        } else {
                            //返回购买项信息数组
                            JSONArray purchaseArray = new JSONArray();
                            // Same filters as the single case but without a product filter; every
                            // returned order is added to repayOrderIdList, the list is cleared
                            // when none qualify, and an empty JSONArray is still sent as the
                            // result.
                            for (Purchase purchase : purchases) {
                                PnLog.d(TAG, "获取未确认的购买项>> 未确认的购买项: " + purchase.toString());

                                String orderId = purchase.getOrderId();
                                if (!TextUtils.isEmpty(BillingManager.mPurchasingOrderId) &&
                                        TextUtils.equals(orderId, BillingManager.mPurchasingOrderId)) {
                                    //跳过未结束的购买订单
                                    PnLog.w(TAG, "获取未确认的购买项>> 购买任务未结束，跳过当前购买项: " + orderId);
                                    continue;
                                }

                                JSONObject item = parsePurchase(purchase);
                                if (item == null) {
                                    PnLog.d(TAG, "获取未确认的购买项>> 未确认的购买项信息为null，跳过。");
                                    continue;
                                }

                                BillingManager.repayOrderIdList.add(orderId);
                                purchaseArray.put(item);
                            }
                            if (purchaseArray.length() == 0) {
                                PnLog.d(TAG, "获取未确认的购买项>> 未确认的购买项信息为null，清空repayOrderIdList。");
                                BillingManager.repayOrderIdList.clear();
                            }

                            PnLog.d(TAG, "获取未确认的购买项>> 回调JS：" + purchaseArray.length());
                            callJs(mBillingPromiseId, purchaseArray);
                        }
                    } else {
                        // The two-argument callJs is the array form; a null array leaves out the
                        // result key, so the page receives only its promise id.
                        PnLog.d(TAG, "获取未确认的购买项>> 未确认的购买项为null，回调JS。");
                        BillingManager.repayOrderIdList.clear();
                        callJs(mBillingPromiseId, null);

                        //没有未确认的购买项，清空已处理的transactionid
                        JsApi.clearProcessedTransactionIds();
                    }
                }
            });
        }
    }

    /**
     * Turns a store purchase into the object the page expects: productid from the purchase's
     * original JSON, transactionid as the order id, purchasetoken, and receipt as a JSON string
     * holding INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE. Returns null when the purchase is
     * null, not in PURCHASED state, has no productId in its JSON, or its order id is already
     * processed; pending queries and onPurchaseUpdate rely on that null.
     */
    private JSONObject parsePurchase(Purchase purchase) {
        final String log = "解析未确认的购买项>>";

        if (purchase == null) {
            PnLog.e(TAG, log + "purchase is null , return null!");
            return null;
        }

        //购买项状态
        int purchaseState = purchase.getPurchaseState();
        PnLog.d(TAG, log + "购买项状态: " + purchaseState);
        if (purchaseState != Purchase.PurchaseState.PURCHASED) {
            //非支付成功的订单，忽略
            PnLog.d(TAG, log + "购买项状态为非支付，return null！" + purchaseState);
            return null;
        }

        //购买请求原始响应
        String originalJsonStr = purchase.getOriginalJson();
        PnLog.d(TAG, log + "购买项原始数据: " + originalJsonStr);

        //商品ID
        String productid = "";
        try {
            JSONObject originalJson = new JSONObject(originalJsonStr);
            productid = originalJson.getString("productId");
            PnLog.d(TAG, log + "商品ID：" + productid);
        } catch (JSONException e) {
            PnLog.e(TAG, log + "解析productid失败，捕获异常!");
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(productid)) {
            PnLog.e(TAG, log + "获取商品ID失败。");
            return null;
        }

        //交易标识
        String transactionid = purchase.getOrderId();

        //判断transactionid是否已完成
        if (isTransactionProcessed(transactionid)) {
            PnLog.d(TAG, log + "transactionid已处理，过滤掉: " + transactionid);
            return null;
        } else {
            PnLog.d(TAG, log + "transactionid未处理，继续处理: " + transactionid);
        }

        //用于票据验证
        String purchasetoken = purchase.getPurchaseToken();
        // The receipt bundles the signed purchase data and its signature, both as strings; a JSON
        // failure leaves it empty while the other three fields are still returned.
        String receipt = "";
        JSONObject obj = new JSONObject();
        try {
            obj.put("INAPP_PURCHASE_DATA", purchase.getOriginalJson());
            obj.put("INAPP_DATA_SIGNATURE", purchase.getSignature());

            receipt = obj.toString();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        //包装参数
        Parameter parameterMap = new Parameter();
        parameterMap.add("productid", productid);
        parameterMap.add("transactionid", transactionid);
        parameterMap.add("receipt", receipt);
        parameterMap.add("purchasetoken", purchasetoken);
        return new JSONObject(parameterMap);
    }

    /**
     * Same contract as the Google branch of getPendingTransaction, answering through
     * mBillingPromiseId. Differences in this path: no pruning of the processed-id set, no skipping
     * of an order in progress, and an empty store result is sent as a null object even when an
     * array was asked for.
     */
    private void getHuaweiPendingTransaction(boolean returnSinglePurchase, String productid) {

        PnLog.i(TAG, "huawei获取未确认的购买项>> huawei查询～");
        HuaweiIAPHelper.getInstance().getPendingTransaction(mActivity,
                new HuaweiIAPHelper.InAppPurchaseDataListener() {
                    @Override
                    public void onResultListener(List<InAppPurchaseDataMy> inAppPurchaseDataListTemp) {
                        if (inAppPurchaseDataListTemp == null || inAppPurchaseDataListTemp.size() == 0) {

                            PnLog.d(TAG, "huawei获取未确认的购买项>> 未确认的购买项信息为null，跳过");
                            callJs(mBillingPromiseId, null, null);
                            return;
                        }

                        if (returnSinglePurchase) {

                            //只返回符合条件的一个未确认的购买订单
                            JSONObject purchaseItem = null;
                            for (InAppPurchaseDataMy purchase : inAppPurchaseDataListTemp) {
                                PnLog.d(TAG, "huawei获取未确认的购买项>> 未确认的购买项信息：" + purchase.toString());
                                // productid filters only in single mode, by exact match with the
                                // purchase's product id.
                                if (!TextUtils.isEmpty(productid) && !TextUtils.equals(productid, purchase.getProductId())) {
                                    continue;
                                }
                                purchaseItem = parseHuaweiPurchase(purchase);
                                if (purchaseItem != null) {
                                    BillingManager.repayOrderIdList.add(purchase.getOrderID());
                                    break;
                                }
                            }

                            if (purchaseItem == null) {
                                PnLog.d(TAG, "huawei获取未确认的购买项>> 未确认的购买项信息为null，回调JS。");
                                BillingManager.repayOrderIdList.clear();
                                callJs(mBillingPromiseId, null, null);
                            } else {
                                //返回单条结果
                                PnLog.d(TAG, "huawei获取未确认的购买项>> 未确认购买项信息，回调JS：" + purchaseItem);
                                callJs(mBillingPromiseId, purchaseItem, null);
                            }

                        } else {
                            //返回购买项信息数组
                            JSONArray purchaseArray = new JSONArray();
                            for (InAppPurchaseDataMy inAppPurchaseDataMy : inAppPurchaseDataListTemp) {

                                PnLog.d(TAG, "huawei获取未确认的购买项>> 未确认的购买项: " + inAppPurchaseDataMy.toString());
                                JSONObject item = parseHuaweiPurchase(inAppPurchaseDataMy);
                                if (item == null) {
                                    PnLog.d(TAG, "huawei获取未确认的购买项>> 未确认的购买项信息为null，跳过。");
                                    continue;
                                }

                                BillingManager.repayOrderIdList.add(inAppPurchaseDataMy.getOrderID());
                                purchaseArray.put(item);
                            }
                            if (purchaseArray.length() == 0) {
                                PnLog.d(TAG, "huawei获取未确认的购买项>> 未确认的购买项信息为null，清空repayOrderIdList。");
                                BillingManager.repayOrderIdList.clear();
                            }

                            PnLog.d(TAG, "huawei获取未确认的购买项>> 回调JS：" + purchaseArray.length());
                            callJs(mBillingPromiseId, purchaseArray);
                        }
                    }
                });
    }

    /**
     * Builds the same four-field object as parsePurchase from the IAP data. Only purchase state 0
     * passes, and unlike parsePurchase there is no processed-id check and no check for an empty
     * product id.
     */
    private JSONObject parseHuaweiPurchase(InAppPurchaseDataMy inAppPurchaseDataMy) {
        String log = "huawei解析未确认的购买项>>";

        if (inAppPurchaseDataMy == null) {
            PnLog.e(TAG, log + "purchaseDataMy is null , return null!");
            return null;
        }

        //购买项状态
        int purchaseState = inAppPurchaseDataMy.getPurchaseState();
        if (purchaseState != 0) {
            //非支付成功的订单，忽略
            PnLog.d(TAG, log + "购买项状态为非支付，return null！" + purchaseState);
            return null;
        }

        //获取商品Id
        String productid = inAppPurchaseDataMy.getProductId();
        //交易标识
        String transactionid = inAppPurchaseDataMy.getOrderID();
        //用于票据验证
        String purchasetoken = inAppPurchaseDataMy.getPurchaseToken();
        //票据
        String receipt = "";
        JSONObject obj = new JSONObject();
        try {
            obj.put("INAPP_PURCHASE_DATA", inAppPurchaseDataMy.getInAppPurchaseData());
            obj.put("INAPP_DATA_SIGNATURE", inAppPurchaseDataMy.getInAppSignature());

            receipt = obj.toString();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        //包装参数
        Parameter parameterMap = new Parameter();
        parameterMap.add("productid", productid);
        parameterMap.add("transactionid", transactionid);
        parameterMap.add("receipt", receipt);
        parameterMap.add("purchasetoken", purchasetoken);
        return new JSONObject(parameterMap);
    }

    /**
     * An empty type marks the first pass; the Google branch queries "inapp" and, if the product is
     * missing, calls itself once with "subs", whose miss resolves with no result. Results are
     * {productid, currency, price}, with price as micros divided by 1,000,000 in float, e.g.
     * 1990000 gives 1.99. The Huawei branch ignores type and answers through promiseid directly.
     */
    private void getProduct(String type, String promiseid, String productid) {
        PnLog.d(TAG, "**** 获取商品项 ****：" + productid + " itemType:" + type);

        if (HuaweiHelper.isHarmonyOS()) {
            HuaweiIAPHelper.getInstance().queryProductDetailsAsync(mActivity, productid,
                    0, new HuaweiIAPHelper.IProductInfoListListener() {
                        @Override
                        public void onSuccessListener(List<ProductInfo> productInfoList) {
                            // A null list, a list without the exact product id and a failed query
                            // all resolve with no result.
                            if (productInfoList == null) {
                                PnLog.w(TAG, "没有查询到华为产品项");
                                callJs(promiseid, null, null);
                                return;
                            }

                            boolean isExist = false;
                            for (ProductInfo productInfo : productInfoList) {

                                if (!productInfo.getProductId().equals(productid)) continue;

                                PnLog.d(TAG, "huawei getProduct(),存在商品：" + productid);
                                isExist = true;

                                // This local shadows the parameter but holds the same value, since
                                // only an exact match gets here.
                                String productid = productInfo.getProductId();
                                String currency = productInfo.getCurrency();
                                float price = 0;
                                try {
                                    long priceLong = productInfo.getMicrosPrice();
                                    price = Float.valueOf(priceLong) / 1000000;
                                } catch (Exception exception) {
                                    PnLog.e(TAG, "解析价格发生异常！");
                                    exception.printStackTrace();
                                }

                                //包装参数
                                Map<String, Object> parameterMap = new HashMap<>();
                                parameterMap.put("productid", productid);
                                parameterMap.put("currency", currency);
                                parameterMap.put("price", price);
                                JSONObject resultObj = new JSONObject(parameterMap);

                                PnLog.d(TAG, "huawei返回商品信息: " + resultObj);
                                callJs(promiseid, resultObj, "");
                                break;
                            }

                            if (!isExist) {
                                PnLog.w(TAG, "查询到华为产品项不包含要购买的，不应该出现这个日志。");
                                callJs(promiseid, null, null);
                            }
                        }

                        @Override
                        public void onFailureListener(int code) {
                            PnLog.e(TAG, "查询华为产品项失败,code:" + code);
                            callJs(promiseid, null, null);
                        }
                    });
        } else {
            BillingManager billingManager = ensureBillingManager("getProduct()");
            if (billingManager == null) {
                PnLog.e(TAG, "getProduct BillingManager初始化失败 , return!");
                return;
            }

            mBillingPromiseId = promiseid;

            PnLog.i(TAG, "getProduct(), type: " + type);

            billingManager.queryProductDetailsAsync(TextUtils.isEmpty(type) ? "inapp" : type, productid, new BillingManager.IProductDetailsQueryListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, List<com.android.billingclient.api.ProductDetails> productDetailsList) {

                    PnLog.d(TAG, "获取商品项>>获得结果：" + billingResult.getResponseCode());
                    // Service disconnect and developer error reach the page as the error codes
                    // "12" and "10"; other non-OK codes fall through to the product loop.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                        PnLog.e(TAG, "获取商品项>>服务中断。");
                        callJs(promiseid, null, "12"); //服务中断12
                        return;
                    }
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                        PnLog.e(TAG, "获取商品项>>请检查传入的SkuDetail是否正确，不能为空值。");
                        callJs(promiseid, null, "10"); //开发者错误，10
                        return;
                    }

                    boolean isExist = false;
                    for (com.android.billingclient.api.ProductDetails product : productDetailsList) {
                        if (!product.getProductId().equals(productid)) continue;

                        isExist = true;

                        String productid = product.getProductId();
                        String currency = "";
                        float price = 0;
                        try {
                            // One-time products take the single offer's price; subscriptions take
                            // the first offer's first pricing phase. Any failure while reading
                            // leaves currency empty and price 0, and the result is still sent.
                            String productType = product.getProductType();
                            if (TextUtils.equals(productType, "inapp")) {
                                com.android.billingclient.api.ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = product.getOneTimePurchaseOfferDetails();

                                if (oneTimePurchaseOfferDetails != null) {
                                    currency = oneTimePurchaseOfferDetails.getPriceCurrencyCode();
                                    long pricelong = oneTimePurchaseOfferDetails.getPriceAmountMicros();
                                    price = Float.valueOf(pricelong) / 1000000;
                                    PnLog.d(TAG, "获取商品项>>返回商品price: " + price);
                                }

                            } else {
                                if (product.getSubscriptionOfferDetails() != null) {
                                    //订阅商品 返回第一阶段价格
                                    currency = product.getSubscriptionOfferDetails().get(0)
                                            .getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode();
                                    long pricelong = product.getSubscriptionOfferDetails().get(0)
                                            .getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros();
                                    price = Float.valueOf(pricelong) / 1000000;
                                    PnLog.d(TAG, "获取商品项>>返回订阅商品price: " + price);
                                }
                            }
                        } catch (Exception exception) {
                            PnLog.e(TAG, "SDK检查代码！");
                            exception.printStackTrace();
                        }

                        //包装参数
                        Map<String, Object> parameterMap = new HashMap<>();
                        parameterMap.put("productid", productid);
                        parameterMap.put("currency", currency);
                        parameterMap.put("price", price);
                        JSONObject resultObj = new JSONObject(parameterMap);

                        PnLog.d(TAG, "获取商品项>>返回商品信息: " + resultObj);
                        callJs(promiseid, resultObj, "");
                        break;
                    }

                    if (!isExist) {
                        if (TextUtils.isEmpty(type)) {
                            //未查询到消耗型商品；查询订阅商品
                            PnLog.w(TAG, "获取商品项>>未查询到消费型商品，开始查询订阅");
                            getProduct("subs", promiseid, productid);
                        } else {
                            PnLog.w(TAG, "获取商品项>>查询的商品项不存在");
                            callJs(promiseid, null, null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Chooses the payment path from data's provider: "weixin" and "alipay" pay through their SDKs
     * with the order info prepared by the page, and anything else, including no data at all, buys
     * productid through the device store. Missing data fields keep their defaults, e.g. price
     * stays -1.
     */
    private void pay(Activity activity, String promiseid, String productid, String data) {

        PnLog.d(TAG, "pay: " + productid);

        String pay_provider = "";
        int price = -1;
        String orderid = "";
        String nonce = "";
        String info = "";

        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject _json = new JSONObject(data);
                if (_json.has("provider")) {
                    pay_provider = _json.getString("provider");
                }
                if (_json.has("orderid")) {
                    orderid = _json.getString("orderid");
                }
                if (_json.has("info")) {
                    info = _json.getString("info");
                }
                if (_json.has("price")) {
                    price = _json.getInt("price");
                }

                // Sandbox mode is applied only for alipay; it is set through a static call and not
                // reset anywhere in this class.
                if (_json.has("mode")) {
                    String mode = _json.getString("mode");

                    if (TextUtils.equals(pay_provider, "alipay")
                            && TextUtils.equals(mode, "sandbox")
                    ) {
                        PnLog.d(TAG, "阿里支付打开沙盒模式");
                        EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
                    }
                }

                if (_json.has("nonce")) {
                    nonce = _json.getString("nonce");

                    PnLog.d(TAG, "nonce: " + nonce);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // WeChat must be installed or the page gets "REQUEST_NATIVE" as the error. The hosting
        // activity is finished before the order info is checked, so an empty info ends both the
        // page and the call with no reply. Outcomes are only toasted by the listener; this path
        // never resolves the promise.
        if (TextUtils.equals(pay_provider, "weixin")) {

            if (!WechatHelper.isWXAppInstalled()) {
                PnLog.e(TAG, "微信未安装，查原因！(检查<queries>标签下是否配置微信包名)");
                callJs(promiseid, null, "REQUEST_NATIVE");
                return;
            }

            if (activity != null) {
                activity.finish();
            } else {
                PnLog.e(TAG, "weixin pay activity is null,检查代码");
            }

            if (TextUtils.isEmpty(info)) {
                PnLog.e(TAG, "weixin failed! orderInfo is empty!");
                return;
            }

            PnLog.d(TAG, "执行微信支付");

            PnProduct pnProduct = new PnProduct(productid, orderid, price, nonce, new IWechatPaymentListener() {

                @Override
                public void onPaymentSuccess(String productid) {
                    PnLog.i(TAG, "微信支付成功。onPaymentSuccess");
                    PnMessage.showMessage(activity, "微信支付成功");
                }

                @Override
                public void onError() {
                    PnLog.e(TAG, "微信支付失败。onError");
                    PnMessage.showMessage(activity, "微信支付未成功");
                }

                @Override
                public void onCancel() {
                    PnLog.e(TAG, "微信支付取消。onCancel");
                    PnMessage.showMessage(activity, "微信支付取消");
                }

                @Override
                public void onInstalled(boolean isInstalled) {
                    if (!isInstalled) {
                        PnLog.e(TAG, "微信未安装");
                        PnMessage.showMessage(activity, "微信未安装");
                    } else {
                        PnLog.d(TAG, "微信已安装");
                    }
                }
            });

            WechatHelper.sendPayReq(info, pnProduct);

        } else if (TextUtils.equals(pay_provider, "alipay")) {

            // Same pattern as WeChat: the activity is finished first, an empty info returns
            // silently, and results are shown as toasts rather than sent to the page.
            if (activity != null) {
                activity.finish();
            } else {
                PnLog.e(TAG, "alipay pay activity is null,检查代码");
            }

            PnLog.d(TAG, "执行alipay支付");

            if (TextUtils.isEmpty(info)) {

                PnLog.e(TAG, "alipay failed! orderInfo is empty!");
                return;
            }

            PnProduct product = new PnProduct(productid, orderid, nonce, new IAliPaymentListener() {

                @Override
                public void onPaymentSuccess() {
                    PnLog.i(TAG, "支付宝支付成功。onPaymentSuccess");
                    PnMessage.showMessage(activity, "支付宝支付成功");
                }

                @Override
                public void onCancel() {
                    PnLog.e(TAG, "支付宝支付失败。");
                    PnMessage.showMessage(activity, "支付宝支付未成功");
                }
            });

            // When this instance has no activity of its own, the current app activity hosts the
            // payment UI instead.
            if (mActivity == null && PnApplication.currentActivity != null) {
                PnLog.e(TAG, "alipay mActivity is null , use PnApplication.currentActivity!检查代码");
                AliPayHelper.aliPay(PnApplication.currentActivity, info, product);
            } else {
                AliPayHelper.aliPay(mActivity, info, product);
            }

        } else {

            // On HarmonyOS the Huawei flow gets the promise id directly; otherwise Google billing
            // needs a manager, and the purchase result later arrives through the billing listener,
            // which resolves mBillingPromiseId.
            if (HuaweiHelper.isHarmonyOS()) {
                startHuaweiPurchaseFlow(productid, promiseid);
            } else {

                BillingManager billingManager = ensureBillingManager("pay()");
                if (billingManager == null) {
                    PnLog.e(TAG, "pay BillingManager初始化失败 , return!");
                    return;
                }

                billingManager.setBillingVailable(true);
                billingManager.setIsPendingTransaction(false);

                PnLog.d(TAG, "执行Google支付");

                mBillingPromiseId = promiseid;
                startPurchaseFlow(billingManager, "", productid, promiseid);
            }
        }
    }

    /**
     * Looks the product up first and buys the first entry of the returned list with its price
     * type. Once checkout launches, the wait overlay is closed; the final purchase result comes
     * through the activity-result callback and resolves the promise.
     */
    private void startHuaweiPurchaseFlow(String productId, String promiseid) {

        PnLog.d(TAG, String.format(Locale.CHINA, "startHuaweiPurchaseFlow(%s,%s)", productId, promiseid));
        HuaweiIAPHelper.getInstance().queryProductDetailsAsync(mActivity, productId,
                0, new HuaweiIAPHelper.IProductInfoListListener() {
                    @Override
                    public void onSuccessListener(List<ProductInfo> productInfoList) {

                        if (productInfoList != null) {
                            ProductInfo productInfo = productInfoList.get(0);
                            String productid = productInfo.getProductId();
                            int priceType = productInfo.getPriceType();

                            PnLog.d(TAG, "startHuaweiPurchaseFlow,存在商品：" + productid + " 执行购买...");

                            HuaweiIAPHelper.getInstance().gotoPay(mActivity, productid,
                                    priceType, new HuaweiIAPHelper.IAPListener() {
                                        @Override
                                        public void onSuccessListener() {
                                            PnLog.d(TAG, "启动华为IAP收银台");
                                            closeWait();
                                        }

                                        @Override
                                        public void onFailureListener(int code) {
                                            PnLog.d(TAG, "华为执行购买发生异常,code: " + code);
                                            callJs(promiseid, null, "" + code);
                                        }
                                    }, new HuaweiIAPHelper.OnActivityResultCallBack() {
                                        @Override
                                        public void onPurchaseResultCallBack(PurchaseResultInfo purchaseResultInfo) {
                                            // Return code 0 resolves with the four-field purchase
                                            // object; every other code resolves with no result and
                                            // the code as error text, e.g. 60000 gives the error
                                            // "60000".
                                            switch (purchaseResultInfo.getReturnCode()) {

                                                case 60000:
                                                    //用户取消
                                                    callJs(promiseid, null, "" + purchaseResultInfo.getReturnCode());
                                                    PnLog.w(TAG, "用户取消付款");
                                                    break;
                                                case 0:
                                                    //支付成功，返回购买项信息
                                                    String inAppPurchaseData = purchaseResultInfo.getInAppPurchaseData();
                                                    String inAppDataSignature = purchaseResultInfo.getInAppDataSignature();
                                                    String productid = "";
                                                    String transactionid = "";
                                                    String purchasetoken = "";
                                                    String receipt = "";
                                                    try {
                                                        // Parse failures leave product id, transaction id
                                                        // and token empty, but the receipt still carries the
                                                        // raw data and its signature.
                                                        InAppPurchaseData inAppPurchaseDataBean = new InAppPurchaseData(inAppPurchaseData);
                                                        productid = inAppPurchaseDataBean.getProductId();
                                                        transactionid = inAppPurchaseDataBean.getOrderID();
                                                        purchasetoken = inAppPurchaseDataBean.getPurchaseToken();
                                                        inAppPurchaseDataBean.getDeveloperPayload();

                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                    JSONObject obj = new JSONObject();
                                                    try {
                                                        obj.put("INAPP_PURCHASE_DATA", inAppPurchaseData);
                                                        obj.put("INAPP_DATA_SIGNATURE", inAppDataSignature);

                                                        receipt = obj.toString();
                                                    } catch (JSONException e1) {
                                                        e1.printStackTrace();
                                                    }

                                                    //包装参数
                                                    Parameter parameterMap = new Parameter();
                                                    parameterMap.add("productid", productid);
                                                    parameterMap.add("transactionid", transactionid);
                                                    parameterMap.add("receipt", receipt);
                                                    parameterMap.add("purchasetoken", purchasetoken);
                                                    JSONObject productJson = new JSONObject(parameterMap);

                                                    PnLog.d(TAG, "华为支付成功: " + productJson);
                                                    callJs(promiseid, productJson, null);
                                                    break;
                                                case -1:
                                                case 1:
                                                case 60051:
                                                    callJs(promiseid, null, "" + purchaseResultInfo.getReturnCode());
                                                    PnLog.w(TAG, "您已经拥有该产品：" + purchaseResultInfo.getReturnCode());
                                                    break;
                                                default:
                                                    //其他错误码
                                                    callJs(promiseid, null, "" + purchaseResultInfo.getReturnCode());
                                                    PnLog.w(TAG, "支付失败" + purchaseResultInfo.getReturnCode());
                                                    break;
                                            }
                                        }
                                    });
                        } else {
                            PnLog.e(TAG, "执行华为购买时，要购买的商品不存在");
                            callJs(promiseid, null, null);
                        }
                    }

                    @Override
                    public void onFailureListener(int returnCode) {

                        PnLog.e(TAG, "查询充值项信息发生异常，code: " + returnCode);
                        callJs(promiseid, null, String.valueOf(returnCode));
                    }
                });
    }

    /**
     * Mirrors getProduct: query "inapp" first, retry once with "subs", and resolve with no result
     * when both miss. A match starts the store purchase, whose outcome comes through the billing
     * listener rather than this callback. Developer error is reported here as "08", while
     * getProduct reports "10".
     */
    private void startPurchaseFlow(BillingManager billingManager, String type, String productid, String promiseid) {

        //根据查询商品项获取ProductDetails，再发起购买

        PnLog.d(TAG, "**** 执行支付 ****" + productid + " itemType:" + type);

        billingManager.queryProductDetailsAsync(TextUtils.isEmpty(type) ? "inapp" : type
                , productid, new BillingManager.IProductDetailsQueryListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<com.android.billingclient.api.ProductDetails> productDetailsList) {

                        PnLog.d(TAG, "执行支付>>获取要购买的商品项，结果：" + billingResult.getResponseCode());
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                            PnLog.e(TAG, "执行支付>>服务中断。");
                            callJs(promiseid, null, "12"); //服务中断12
                            return;
                        }
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                            PnLog.e(TAG, "执行支付>>请检查传入的SkuDetail是否正确，不能为空值。");
                            callJs(promiseid, null, "08");//开发者错误，08
                            return;
                        }

                        boolean isExist = false;
                        for (com.android.billingclient.api.ProductDetails productDetails : productDetailsList) {
                            if (productDetails.getProductId().equals(productid)) {
                                PnLog.d(TAG, "执行支付>>存在商品：" + productDetails.getProductId() + "，开始执行购买...");

                                isExist = true;
                                billingManager.initiatePurchaseFlow(productDetails);
                                break;
                            }
                        }

                        if (!isExist) {
                            if (TextUtils.isEmpty(type)) {
                                //未查到消费型商品，开始查询订阅
                                PnLog.w(TAG, "执行支付>>未查到消费型商品，开始查询订阅");
                                startPurchaseFlow(billingManager, "subs", productid, promiseid);
                            } else {
                                PnLog.e(TAG, "执行支付>>不存在要购买的商品项，productid:" + productid + " itemType:" + type);

                                callJs(promiseid, null, null);
                            }
                        }
                    }
                });
    }

    /**
     * 标记transactionid为已处理
     * @param transactionid 交易标识
     */
    private void markTransactionProcessed(String transactionid) {
        // Stores each trimmed id once; empty ids are skipped, so a purchase without an order id
        // can be returned to the page again. The contains check and the add run under one lock.
        if (TextUtils.isEmpty(transactionid)) {
            PnLog.w(TAG, "markTransactionProcessed: transactionid为空，跳过保存");
            return;
        }

        String trimedTransactionId = transactionid.trim();

        synchronized (processedTransactionIds) {
            if (processedTransactionIds.contains(trimedTransactionId)) {
                PnLog.d(TAG, "markTransactionProcessed: transactionid已存在，跳过保存: " + trimedTransactionId);
                return;
            }

            processedTransactionIds.add(trimedTransactionId);
        }

        PnLog.d(TAG, "markTransactionProcessed: 保存transactionid: " + trimedTransactionId);
    }

    /**
     * 清理已完成的transactionid，移除不再需要保留的ID
     * 根据谷歌返回的transactionids，只保留这些id在本地集合中
     *
     * @param currentPendingTransactionIds 当前谷歌返回的未确认的交易标识集合（需要保留的id）
     */
    private void cleanupUnusedTransactionIds(Set<String> currentPendingTransactionIds) {
        // Keeps only processed ids that the store still lists as unacknowledged, because an id
        // missing from that list can no longer be returned and needs no filtering. A null set
        // leaves everything untouched, while an empty set removes every id.
        if (currentPendingTransactionIds == null) {
            return;
        }

        int removedCount = 0;

        //线程安全移除
        try {
            synchronized (processedTransactionIds) {
                // Removal goes through the iterator while holding the set's lock, which the
                // synchronized wrapper requires for any iteration.
                Iterator<String> iterator = processedTransactionIds.iterator();
                while (iterator.hasNext()) {
                    String purchasedId = iterator.next();

                    //如果本地的transactionid不在谷歌当前返回的列表中，则移除
                    if (!currentPendingTransactionIds.contains(purchasedId)) {
                        PnLog.d(TAG, "cleanupUnusedTransactionIds: 移除不再需要的transactionid: " + purchasedId);
                        iterator.remove();
                        removedCount++;
                    }
                }

                PnLog.d(TAG, "cleanupUnusedTransactionIds: 清理完成，移除了" + removedCount + "个ID，剩余" + processedTransactionIds.size() + "个ID");

            }

        } catch (Exception exception) {
            PnLog.e(TAG, "cleanupUnusedTransactionIds: 清理transactionid时发生异常");
            exception.printStackTrace();
        }
    }

    /**
     * 检查transactionid是否已处理
     * @param transactionid 交易标识
     * @return 是否已处理
     */
    private boolean isTransactionProcessed(String transactionid) {

        // Wraps the public static check with logging and a catch, so any failure counts as not
        // processed and the purchase is returned rather than hidden.
        if (TextUtils.isEmpty(transactionid)) {

            return false;
        }

        String trimedTransactionId = transactionid.trim();

        try {

            if (isProcessedTransactionId(trimedTransactionId)) {

                PnLog.d(TAG, "isTransactionProcessed: 发现已处理的transactionid: " + trimedTransactionId);

                return true;
            }
        } catch (Exception e) {
            PnLog.e(TAG, "isTransactionProcessed: 检查transactionid是否已完成时发生异常");
            e.printStackTrace();
        }

        return false;
    }

    /**
     * On HarmonyOS the Huawei purchase is consumed directly by token. On Google the purchase is
     * acknowledged first and consumed only from the acknowledge callback; consumption then
     * triggers onConsumeFinished, which releases the manager. If no manager can be created,
     * nothing is finished and no reply is sent.
     */
    private void finishTransaction(String purchasetoken, String transactionid) {

        if (HuaweiHelper.isHarmonyOS()) {
            HuaweiIAPHelper.getInstance().consumeOwnedPurchase(mActivity, purchasetoken);
        } else {

            //先确认购买项，确认后再执行消费
            final BillingManager billingManager = ensureBillingManager("finishTransaction()");
            if (billingManager != null) {
                PnLog.d(TAG, "finishTransaction(), acknowledgePurchase");
                billingManager.acknowledgePurchase(purchasetoken, new BillingManager.IAcknowledgePurchaseListener() {

                    @Override
                    public void onAcknowledged() {
                        PnLog.d(TAG, "finishTransaction(),购买项已经确认，执行消费！");
                        billingManager.consumeAsync(purchasetoken, transactionid);
                    }

                });
            } else {
                PnLog.e(TAG, "finishTransaction fialed,mBillingManager is null!");
            }
        }
    }

    /**
     * 处理商品购买
     */
    private IBillingUpdatesListener getBillingUpdatesListener() {

        // Shared by every purchase started through this instance's manager; each callback answers
        // mBillingPromiseId, so a callback that arrives after a newer request has replaced the id
        // resolves the newer request.
        return new IBillingUpdatesListener() {

            @Override
            public void onBillingClientSetupFinished(boolean isSuccess) {
                PnLog.d(TAG, "Billing回调监听>>onBillingClientSetupFinished(): " + isSuccess);

                if (!isSuccess) {

                    callJs(mBillingPromiseId, null, "Billing Service Disconnected!");
                }
            }

            /**
             * 消耗结束后的回调
             */
            @Override
            public void onConsumeFinished(String token, int result) {

                PnLog.d(TAG, "Billing回调监听>>onConsumeFinished()");

                if (result == BillingClient.BillingResponseCode.OK) {
                    PnLog.d(TAG, "Billing回调监听>>消费成功。");
                } else {
                    PnLog.d(TAG, "Billing回调监听>>消费失败。(如果购买的是订阅项，请忽略这条日志)");
                }
                // The manager is released whether consumption succeeded or not, so the next
                // billing call connects with a fresh one.
                releaseBillingManager("Billing回调监听>>消费结束");
            }

            /**
             * 购买项更新的回调
             */
            @Override
            public void onPurchaseUpdate(Purchase purchase) {

                PnLog.d(TAG, "Billing回调监听>>onPurchaseUpdate()");
                // An update for an already-processed order parses to null and reaches the page as
                // an empty result.
                JSONObject purchaseItem = parsePurchase(purchase);
                if (purchaseItem == null) {
                    PnLog.e(TAG, "Billing回调监听>>解析购买项失败，回调JS。");
                    callJs(mBillingPromiseId, null, null);
                } else {
                    PnLog.d(TAG, "Billing回调监听>>获取到商品项信息，回调JS：" + purchaseItem);
                    callJs(mBillingPromiseId, purchaseItem, null);
                }
            }

            /**
             * 该支付过程中出现错误
             *
             * @param resultCode 异常错误码
             */
            @Override
            public void onBillingFailedStates(int resultCode) {

                // Any non-OK code resolves with an empty error string and no result; the code
                // itself is only logged.
                if (resultCode != BillingClient.BillingResponseCode.OK) {
                    PnLog.e(TAG, "Billing回调监听>>支付过程发生异常,回调JS。" + resultCode);
                    callJs(mBillingPromiseId, null, "");
                } else {
                    PnLog.e(TAG, "Billing回调监听>>不应该显示该日志，sdk检查代码！");
                }
            }

            /**
             * 拉起购买弹框
             */
            @Override
            public void launchBillingFlow() {

                PnLog.d(TAG, "Billing回调监听>>拉起Google购买弹框，关闭wait页面");
                //发起内购后，关闭wait弹框
                closeWait();
            }
        };
    }

    /**
     * Removes the wait overlay fragment by class name and, if that leaves no fragments, finishes
     * the host activity, so an overlay on an otherwise empty stack closes the whole screen. Does
     * nothing without a fragment manager.
     */
    private void closeWait() {
        PnLog.d(TAG, "closeWait()");
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                PnLog.d(TAG, "closeWait begin");
                if (singleFragmentManager != null) {

                    PnLog.v(TAG, "before, fragments num:" + singleFragmentManager.getFragmentNum());

                    singleFragmentManager.removeFragmentByName(PnWaitFragment.class.getName());

                    PnLog.v(TAG, "after, fragments num:" + singleFragmentManager.getFragmentNum());

                    //没有剩余的fragment，关闭页面
                    if (singleFragmentManager.getFragmentNum() == 0) {

                        PnLog.d(TAG, "closeWait 关闭页面");

                        singleFragmentManager.finishActivity();
                    }
                }
            }
        });
    }

    /**
     * In the background the close is deferred by flagging the fragment with setClose(true); in the
     * foreground this fragment is removed and the activity finished once no fragments remain.
     */
    private void close() {

        if (!PnApplication.isForground) {
            PnLog.d(TAG, "stop close,app not forground");
            if (mBaseFragment != null) {
                mBaseFragment.setClose(true);
            }
            return;
        }

        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {

                if (singleFragmentManager != null) {
                    PnLog.v(TAG, "关闭 Fragment: " + mBaseFragment + "before, fragments num:" + singleFragmentManager.getFragmentNum());

                    singleFragmentManager.removeFragment(mBaseFragment);

                    PnLog.v(TAG, "after, fragments num:" + singleFragmentManager.getFragmentNum());

                    //无fragment窗口，说明当前是最后一个页面，整个SDk界面即将关闭
                    if (singleFragmentManager.getFragmentNum() == 0) {
                        PnLog.d(TAG, "close 关闭页面");

                        singleFragmentManager.finishActivity();
                    }
                }
            }
        });
    }

    /**
     * "301" loads in this WebView after updating anti-addiction and close-button state for the
     * URL, "302" opens a new fragment, and "303" hands the URL to the system with ACTION_VIEW when
     * an activity exists; other targets and empty URLs are ignored.
     */
    private void open(String url, String target) {

        if (TextUtils.isEmpty(url)) return;

        PnLog.d(TAG, "Open URL: " + url + " target: " + target);

        if (TextUtils.equals("301", target)) {
            //原webView中打开
            JsUtils.executeMain(new Runnable() {
                @Override
                public void run() {
                    if (PnApplication.checkAntiAddiction(url)) {
                        PnLog.d(TAG, "暂停防沉迷检查，301");
                        mBaseFragment.disableAntiAddiction = true;
                    }
                    PnUtils.checkCloseBtnStatus(mBaseFragment, url);
                    mWebView.loadUrl(url);
                }
            });
        } else if (TextUtils.equals("302", target)) {
            //新开Fragment
            JsUtils.executeMain(new OpenUrlThread(url));
        } else if (TextUtils.equals("303", target)) {
            //交给系统处理
            if (mActivity == null) return;

            Uri content_url = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, content_url);
            mActivity.startActivity(intent);
        }
    }

    /**
     * Although it extends Thread, the shown code only hands it to JsUtils.executeMain. It packs
     * msg and seconds into the JSON string passed as result to wait.html, e.g.
     * {"msg":"Loading","seconds":30}, and shows PnWaitFragment through the fragment manager.
     */
    private class WaitThread extends Thread {

        String msg;
        int seconds;

        public WaitThread(String msg, int seconds) {
            this.msg = msg;
            this.seconds = seconds;
        }

        @Override
        public void run() {

            PnLog.d(TAG, "WaitThread,msg:" + msg + " seconds: " + seconds);

            String params = "";
            JSONObject _json = new JSONObject();
            try {
                _json.put("msg", msg);
                _json.put("seconds", seconds);

                params = _json.toString();
                PnLog.v(TAG, "params: " + params);

            } catch (JSONException e) {

                e.printStackTrace();
            }

            Bundle bundle = new Bundle();
            bundle.putString("result", params);
            bundle.putString("url", HTML_BASE_PATH + "wait.html");
            bundle.putString("type", "wait");
            bundle.putBoolean("openBilling", false);

            if (singleFragmentManager != null) {
                singleFragmentManager.show(PnWaitFragment.class, bundle, true);
            }
        }
    }

    /**
     * Opens url as a new BaseFragment when a fragment manager exists; otherwise starts
     * PnMainActivity with type "openUrl" and the bundle as extras. FLAG_ACTIVITY_NEW_TASK is
     * required because the activity is started from the application context rather than from an
     * activity.
     */
    private class OpenUrlThread extends Thread {

        String url;

        public OpenUrlThread(String url) {
            this.url = url;
        }

        @Override
        public void run() {

            PnLog.d(TAG, "OpenUrlThread,url:" + url);

            Bundle bundle = new Bundle();
            bundle.putString("url", url);

            if (singleFragmentManager != null) {
                PnLog.d(TAG, "OpenUrlThread, singleFragmentManager.show()");
                singleFragmentManager.show(BaseFragment.class, bundle, false);
            } else {
                PnLog.d(TAG, "OpenUrlThread, singleFragmentManager is null , start new Activity");

                Intent intent = new Intent(PnApplication.mPnApplication, PnMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("type", "openUrl");
                intent.putExtra("bundle", bundle);

                PnApplication.mPnApplication.startActivity(intent);
            }
        }
    }

    /**
     * 回调JS：PnSDK.resolvePromise(obj)
     *
     * @param promiseId    JS传入的promiseId
     * @param resultObject 结果
     * @param error        错误信息
     */
    private void callJs(String promiseId, JSONObject resultObject, String error) {

        // Builds {promiseId, result, error} and runs PnSDK.resolvePromise with it in the WebView.
        // org.json's put removes a key when given null, so a null result or error is simply
        // absent: callJs("7", null, null) sends {"promiseId":"7"}. The full script is logged only
        // when PnUtils.isPrivateTrackLog() allows it.
        String params = "";

        JSONObject _json = new JSONObject();
        try {

            _json.put("promiseId", promiseId);
            _json.put("result", resultObject);
            _json.put("error", error);

            params = _json.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String js = "javascript:PnSDK.resolvePromise(" + params + ")";

        if (PnUtils.isPrivateTrackLog()) {
            PnLog.w(TAG, "callJs>> " + js);
        } else {
            PnLog.w(TAG, "callJs>> " + promiseId + "，输出更多日志需要开启权限");
        }

        JsUtils.executeMain(new CallJsThread(mWebView, js));
    }

    /**
     * 回调JS，结果为JSONArray：PnSDK.resolvePromise(obj)
     *
     * @param promiseId   JS传入的promiseId
     * @param resultArray 结果数组
     */
    private void callJs(String promiseId, JSONArray resultArray) {

        // Array form used by the pending-transaction queries; the error key is always absent, and
        // unlike the object form the whole script is always logged.
        String params = "";

        JSONObject _json = new JSONObject();
        try {

            _json.put("promiseId", promiseId);
            _json.put("result", resultArray);
            _json.put("error", null);

            params = _json.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String js = "javascript:PnSDK.resolvePromise(" + params + ")";

        PnLog.w(TAG, "callJs>> " + js);

        JsUtils.executeMain(new CallJsThread(mWebView, js));
    }

    /**
     * 回调JS，结果为字符串：PnSDK.resolvePromise(obj)
     *
     * @param promiseId JS传入的promiseId
     * @param result    结果，为JSON对象字符串时按JSONObject返回
     * @param error     错误信息
     */
    private void callJsForStr(String promiseId, String result, String error) {

        // A result that is JSON object text, other than "{}", is parsed and sent as an object
        // through callJs; everything else is sent as a string. Empty results and the literal
        // "null" leave the result key out, so "{}" arrives as the string "{}" while "null" arrives
        // as no result.
        String logHead = "callJsForStr()>> ";

        String params = "";

        // Text that passes isJSONObject but still fails to parse falls through and is sent as a
        // plain string.
        if (PnUtils.isJSONObject(result) && !TextUtils.equals(result, "{}")) {

            try {
                callJs(promiseId, new JSONObject(result), error);
                return;
            } catch (JSONException e) {
                PnLog.v(TAG, logHead + "发生异常：");
                e.printStackTrace();
            }
        }

        JSONObject _json = new JSONObject();
        try {

            _json.put("promiseId", promiseId);

            if (!TextUtils.isEmpty(result) && !TextUtils.equals(result, "null")) {
                _json.put("result", result);
            }

            _json.put("error", error);

            params = _json.toString();

        } catch (JSONException e) {
            PnLog.v(TAG, logHead + "发生异常1：");
            e.printStackTrace();
        }

        String js = "javascript:PnSDK.resolvePromise(" + params + ")";

        PnLog.w(TAG, logHead + js);

        JsUtils.executeMain(new CallJsThread(mWebView, js));
    }

    /**
     * Returns this WebView to main.html, hides the close button, and removes the "type" extra from
     * the activity intent so later reads of that intent see no type.
     */
    private void homePgae() {
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {

                mWebView.loadUrl(HTML_BASE_PATH + "main.html");
                //设置隐藏关闭按钮
                mBaseFragment.setHiddenClose(true);

                //clear type
                if (mActivity != null && mActivity.getIntent() != null) {
                    String type = mActivity.getIntent().getStringExtra("type");

                    if (type != null) {
                        PnLog.d(TAG, "homePgae,清除type: " + type);
                        mActivity.getIntent().removeExtra("type");
                    } else {
                        PnLog.d(TAG, "homePgae,type is null");
                    }
                }
            }
        });
    }

    /**
     * Reads visible, autoCollect and allowStretch from extraService, defaulting to false, false
     * and true. Auto-collapse is on only when allowStretch and autoCollect are both true, e.g.
     * {"visible":true,"autoCollect":true,"allowStretch":false} shows the window without it. An
     * empty extra returns without touching the window, while unparsable extra leaves visible false
     * and hides it.
     */
    private void showFloatWindow(Activity activity, String extraService) {

        PnLog.d(TAG, String.format(Locale.CHINA, "showFloatWindow(activity, %s)", extraService));
        if (activity == null) {
            PnLog.e(TAG, "showFloatWindow>> activity is null, return! 检查代码！");
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (TextUtils.isEmpty(extraService)) {
                    PnLog.e(TAG, "showFloatWindow>> extraService is empty, return!");
                    return;
                }

                boolean visible = false;
                boolean autoCollect = false;
                boolean allowStretch = true;

                try {
                    JSONObject jsonObject = new JSONObject(extraService);
                    if (jsonObject.has("visible")) {
                        visible = jsonObject.getBoolean("visible");
                    }
                    if (jsonObject.has("autoCollect")) {
                        autoCollect = jsonObject.getBoolean("autoCollect");
                    }
                    if (jsonObject.has("allowStretch")) {
                        allowStretch = jsonObject.getBoolean("allowStretch");
                    }

                } catch (JSONException e) {
                    PnLog.e(TAG, "extraService json error: ");
                    e.printStackTrace();
                }

                try {
                    if (visible) {
                        //需要允许收起，才能自动收起
                        if (allowStretch && autoCollect) {
                            PnLog.d(TAG, "showFloatWindow>> allowStretch is true, autoCollect is true, 3秒后自动收起");
                            PnFloatWindow.instance().builder().setAutoCollect(true);
                        } else {
                            PnLog.d(TAG, "showFloatWindow>> allowStretch is false, autoCollect is false, 不自动收起");
                            PnFloatWindow.instance().builder().setAutoCollect(false);
                        }

                        PnFloatWindow.instance().getInstance().show(activity);
                    } else {
                        PnFloatWindow.instance().getInstance().hide();
                    }
                } catch (Throwable e) {
                    PnLog.e(TAG, "showFloatWindow>> 发生异常: ");
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Collects app, device, SDK and third-party values into one object for the page. Dynamic
     * entries from PnApplication.tempCache are added after the fixed keys, and fcmenabled is put
     * on the finished JSONObject so it keeps its boolean type.
     */
    private JSONObject params() {

        //SDK相关
        Parameter parameterMap = new Parameter();
        parameterMap.add("appid", PnUtils.getAppId());// 应用ID
        parameterMap.add("appkey", PnUtils.getAppKey());// 应用key
        parameterMap.add("l", PnUtils.getLanguage());// 语言
        parameterMap.add("channel", PnUtils.getChannel()); // 渠道
        parameterMap.add("guid", PnUtils.getGuid());
        parameterMap.add("tapdbid", PnUtils.getTapdbid()); // TapDB id
        //设备相关
        parameterMap.add("machine", Build.MANUFACTURER + "-" + Build.MODEL); // 机型
        parameterMap.add("bundleid", PnUtils.getPackageName());// 包名
        parameterMap.add("displayname", PnUtils.getAppName()); // 显示名称
        parameterMap.add("vname", PnUtils.getVersion());// 版本名字
        parameterMap.add("vcode", PnUtils.getVersionCode() + ""); // 版本号
        parameterMap.add("os", PnUtils.getOSVersion());// 操作系统版本
        parameterMap.add("dev", PnUtils.getDeviceInfo()); // 设备信息
        parameterMap.add("deviceid", PnUtils.getDeviceId());// 设备ID
        parameterMap.add("oaid", PnUtils.getOAID()); // 设备OAID
        parameterMap.add("fbl", PnUtils.getFbl());
        parameterMap.add("syslang", PnUtils.getSyslang());
        parameterMap.add("privatekey", "YOUR_PRIVATE_KEY");// 加密的key
        parameterMap.add("fcmToken", PnUtils.getFirebaseToken()); // firebasetoken
        parameterMap.add("hashkey", PnUtils.getHashKey()); //hashkey
        //SDK信息
        parameterMap.add("sdkver", Api.SDK_VER); // sdk版本号
        //FB
        parameterMap.add("facebook_appid", FacebookHelper.getFacebookAppId());
        parameterMap.add("supportATAuth", PnUtils.hasSimCard() ? "yes" : "no"); // 是否支持AT
        parameterMap.add("supportIAP", PnUtils.supportIAP() ? "yes" : "no"); // 是否支持谷歌支付
        parameterMap.add("supportWeChat", PnUtils.supportWeChat() == true ? "yes" : "no"); // 是否支持微信
        parameterMap.add("ms", getMobileService()); // 移动服务厂商
        parameterMap.add("oneToken", PnUtils.getOneToken());
        parameterMap.add("afid", DataHelper.getAppsFlyerUID()); // AppsFlyer UID
        //安全、私密
        parameterMap.add("privateafver", DataHelper.getAppsflyerVer());           // AppsFlyer版本号
        parameterMap.add("privatefirver", DataHelper.getFirebaseCommonVer());     // Firebase Common版本号
        parameterMap.add("privatefirmsgver", DataHelper.getFirebaseMessageVer()); // Firebase Message
        parameterMap.add("privatefbver", FacebookHelper.getInstance().getVersion());            // Facebook版本号

        parameterMap.add("privatetapver", TapHelper.getTapVer());                 //Tap版本号
        //其它
        parameterMap.add("net", PnUtils.getNetworkType(PnApplication.mPnApplication));// 网络
        parameterMap.add("carrier", PnUtils.getOperatorName(PnApplication.mPnApplication));// 运营商

        // new comes from PnSP with 0 as the default and is sent as text, e.g. "0" when it was
        // never stored.
        int sp_new = 0;
        Object spNewVal = PnSP.get("new", sp_new);
        String newValue = String.valueOf(spNewVal);
        parameterMap.add("new", newValue);// 是否是新用户
        parameterMap.add("core", "2");
        parameterMap.add("android_id", PnUtils.getAndroidId()); // AndroidID
        //动态添加参数
        if (PnApplication.tempCache != null && PnApplication.tempCache.size() > 0) {
            for (Map.Entry<String, String> entry : PnApplication.tempCache.entrySet()) {
                parameterMap.add(entry.getKey(), entry.getValue());
            }
        }

        JSONObject obj = new JSONObject(parameterMap);

        try {
            obj.put("fcmenabled", PnUtils.fcmEnabled());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }

    /**
     * HarmonyOS takes precedence over store support: "HMS" on HarmonyOS, else "GMS" when IAP is
     * supported, else an empty string.
     */
    private String getMobileService() {

        if (HuaweiHelper.isHarmonyOS()) {
            return "HMS";
        } else if (PnUtils.supportIAP()) {
            return "GMS";
        }

        return "";
    }

    /**
     * 过期接口的解析，SkuDetails类不存在时会触发java.lang.NoClassDefFoundError
     */
    @Deprecated
    public List<SkuDetails> parseSkuDetails(String locale, JSONArray jsonArray) {

        // Builds legacy SkuDetails from entries shaped like {"productid":...,"amount":...},
        // skipping items crateSkuDetails cannot build. A JSONException while reading an entry ends
        // the loop, and the list keeps the items added before it; a null array gives an empty
        // list.
        PnLog.v(TAG, String.format(Locale.CHINA, "parseSkuDetails(%s , %s)", locale, String.valueOf(jsonArray)));

        List<SkuDetails> list = new ArrayList<>();

        if (jsonArray != null) {

            try {

                int count = jsonArray.length();
                PnLog.d(TAG, "parseSkuDetails(), jsonArray.length(): " + count);
                for (int i = 0; i < count; i++) {

                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject != null) {

                        String productid = "";
                        String amount = "";

                        if (jsonObject.has("productid")) {
                            productid = jsonObject.getString("productid");
                        }

                        if (jsonObject.has("amount")) {
                            amount = jsonObject.getString("amount");
                        }

                        SkuDetails skuDetails = crateSkuDetails(productid, amount, locale);
                        if (skuDetails != null) {
                            list.add(skuDetails);
                            PnLog.d(TAG, "parseSkuDetails(), skuDetailsList: " + list);
                        }
                    }
                }

            } catch (JSONException e) {
                PnLog.e(TAG, "parseSkuDetails(),发生异常：");
                e.printStackTrace();
            }
        }

        return list;
    }

    @Deprecated
    private SkuDetails crateSkuDetails(String productid, String amount, String localStr) {

        // Builds the JSON that a SkuDetails is made from: price is the locale's currency symbol
        // joined to the amount text, e.g. "en_US" and "4.99" give "$4.99" with code USD, and
        // price_amount_micros is the amount times 1,000,000 as a float. An empty amount throws
        // NumberFormatException, which is an IllegalArgumentException, so the item is skipped.
        PnLog.d(TAG, String.format(Locale.CHINA, "crateSkuDetails(%s , %s , %s)", productid, amount, localStr));

        JSONObject jsonObjectSkuDetails = new JSONObject();

        try {
            jsonObjectSkuDetails.put("type", "inapp");
            jsonObjectSkuDetails.put("title", productid);
            jsonObjectSkuDetails.put("description", productid);

            // Only the first two underscore parts count: "zh_CN" gives language zh and country CN,
            // while a bare "en" keeps a locale without a country.
            Locale locale = new Locale(localStr);
            if (!localStr.isEmpty() && localStr.contains("_")) {
                String[] loc = localStr.split("_");
                String language = loc[0];
                String country = loc[1];
                locale = new Locale(language, country);
            }
            String symbol = Currency.getInstance(locale).getSymbol(locale);
            PnLog.v(TAG, "crateSkuDetails(), symbol: " + symbol);
            jsonObjectSkuDetails.put("price", symbol + amount);
            jsonObjectSkuDetails.put("price_currency_code", Currency.getInstance(locale).getCurrencyCode());
            jsonObjectSkuDetails.put("price_amount_micros", Float.parseFloat(amount) * 1000000);
            jsonObjectSkuDetails.put("skuDetailsToken", "");
            jsonObjectSkuDetails.put("productId", productid);
            jsonObjectSkuDetails.put("subscriptionPeriod", "");

            String jsonSkuDetails = jsonObjectSkuDetails.toString();

            PnLog.v(TAG, "crateSkuDetails(), jsonSkuDetails: " + jsonSkuDetails);

            return new SkuDetails(jsonSkuDetails);

        } catch (JSONException | IllegalArgumentException e) {
            // IllegalArgumentException: no currency for a locale without a country, or an amount
            // that is no number. Only this item is left out.
            e.printStackTrace();
            return null;
        }
    }

    public List<ProductDetails> parsePnProductDetails(String locale, JSONArray jsonArray) {

        // Same walk as parseSkuDetails, but each entry becomes a ProductDetails through
        // cratePnProductDetails; items it cannot build are skipped and a JSONException ends the
        // loop with the items read so far.
        PnLog.v(TAG, String.format(Locale.CHINA, "parsePnProductDetails(%s , %s)", locale, String.valueOf(jsonArray)));

        List<ProductDetails> list = new ArrayList<>();

        if (jsonArray != null) {

            try {

                int count = jsonArray.length();
                PnLog.d(TAG, "parsePnProductDetails(), jsonArray.length(): " + count);
                for (int i = 0; i < count; i++) {

                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject != null) {

                        String productid = "";
                        String amount = "";

                        if (jsonObject.has("productid")) {
                            productid = jsonObject.getString("productid");
                        }

                        if (jsonObject.has("amount")) {
                            amount = jsonObject.getString("amount");
                        }

                        ProductDetails productDetails = cratePnProductDetails(productid, amount, locale);
                        if (productDetails != null) {
                            list.add(productDetails);
                            PnLog.d(TAG, "parsePnProductDetails(), pnProductDetailsList add:" + productDetails.getProductId());
                        }
                    }
                }

            } catch (JSONException e) {
                PnLog.e(TAG, "parsePnProductDetails(),发生异常：");
                e.printStackTrace();
            }
        }

        return list;
    }

    private ProductDetails cratePnProductDetails(String productid, String amount, String localStr) {

        // Like crateSkuDetails, except an empty amount becomes 0 and micros are computed in double
        // and truncated to long, e.g. "4.99" gives 4990000. price, displayPrice and price_symbol
        // are then derived from those micros and the locale's currency code.
        PnLog.d(TAG, String.format(Locale.CHINA, "cratePnProductDetails(%s , %s , %s)", productid, amount, localStr));

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("type", "inapp");
            jsonObject.put("productId", productid);

            //get price
            long price_micro = 0;
            if (TextUtils.isEmpty(amount)) {
                PnLog.d(TAG, "cratePnProductDetails(), amount is empty, set amount = 0");
                amount = "0";
            }

            double amoutDouble = Double.valueOf(amount);
            price_micro = (long) (1_000_000l * amoutDouble);
            jsonObject.put("price_amount_micros", price_micro);
            //get currency code
            Locale locale = new Locale(localStr);
            if (!localStr.isEmpty() && localStr.contains("_")) {
                String[] loc = localStr.split("_");
                String language = loc[0];
                String country = loc[1];
                locale = new Locale(language, country);
            }
            String price_currency_code = Currency.getInstance(locale).getCurrencyCode();
            jsonObject.put("price_currency_code", price_currency_code);

            String symbol = Currency.getInstance(locale).getSymbol(locale);
            jsonObject.put("price", ProductDetailsHelper.getPriceDouble(price_micro));
            jsonObject.put("price_symbol", symbol);
            jsonObject.put("displayPrice", ProductDetailsHelper.formatPrice(price_micro, price_currency_code));

            jsonObject.put("title", "");
            jsonObject.put("description", "");

            ProductDetails productDetails = new ProductDetails(jsonObject.toString());

            PnLog.d(TAG, productDetails.toString());
            return productDetails;

        } catch (JSONException | IllegalArgumentException e) {
            // IllegalArgumentException: no currency for a locale without a country, or an amount
            // that is no number. Only this item is left out.
            e.printStackTrace();
            return null;
        }
    }
}
