/*
 * Gathers the SDK's public entry points behind a lazily created singleton: start-up, login and
 * logout across several providers, payment and other screens, repair of unfinished purchases, and
 * a runtime permission flow. Most screens are reached by starting PnMainActivity with a "type"
 * extra plus a Bundle or plain extras. Init, muteSignIn and logout instead load bundled HTML pages
 * into PnWebView instances that get a JsApi bridge named "PnSDKNative". Results reach the game as
 * broadcasts limited to the app's own package, and login state is read through
 * PnApplication.tempCache, PnTemp and PnSP. The permission methods share waitingGrantlist, one
 * stored listener and a self-unregistering receiver, so a request started by requestPermissions is
 * completed when onRequestPermissionsResult sends the success broadcast.
 */
package com.pn.sdk.api;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.pn.sdk.PnSDK;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.ali.AliMobileLoginHelper;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.billing.BillingManager;
import com.pn.sdk.billing.IPurchaseResponseListener;
import com.pn.sdk.fragment.PnFragmentParamsHelper;
import com.pn.sdk.huawei.HuaweiHelper;
import com.pn.sdk.huawei.HuaweiIAPHelper;
import com.pn.sdk.huawei.HuaweiLoginHelper;
import com.pn.sdk.huawei.InAppPurchaseDataMy;
import com.pn.sdk.netease.NeteaseQuicklogin;
import com.pn.sdk.permissions.IRequestPermissionsListener;
import com.pn.sdk.permissions.baselibrary.overlay.setting.LSettingPage;
import com.pn.sdk.permissions.baselibrary.source.ActivitySource;
import com.pn.sdk.thirdHelper.AppLovinHelper;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.thirdHelper.FacebookHelper;
import com.pn.sdk.thirdHelper.GoogleHelper;
import com.pn.sdk.thirdHelper.IFeedListener;
import com.pn.sdk.thirdHelper.ILoginListener;
import com.pn.sdk.thirdHelper.TapHelper;
import com.pn.sdk.thirdHelper.TencentHelper;
import com.pn.sdk.utils.IDeviceIdListener;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnHelper;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnMessage;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnTemp;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wechat.WechatHelper;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.JsUtils;
import com.pn.sdk.wrappWebview.PnWebView;
import com.tds.tapdb.sdk.TapDB;
import com.tiktok.TikTokBusinessSdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Api {
    private static final String TAG = "PnSDK Api";

    /**
     * Passed to ActivityCompat.requestPermissions by permission("PERMIT"), so the host activity
     * can tell these results apart from its own requests.
     */
    public static final int REQUEST_PERMISSION_CODE = 50001;
    /**
     * Used both as the receiver filter in requestPermissions and as the action of the success
     * broadcast in onRequestPermissionsResult; the "responseCode" extra carries the outcome.
     */
    public static final String REQUEST_PERMISSION_ACTION = "requestPermissions";
    private static Api instance;
    /**
     * Static so the callback given to permission() is still there when onRequestPermissionsResult
     * forwards the system result; each permission() call replaces it.
     */
    static IRequestPermissionResult mIRequestPermissionResult;

    /**
     * Shared by init and muteSignIn; each of them builds a new WebView and overwrites this
     * reference.
     */
    private static PnWebView pnWebView;

    /**
     * The second null check, made under the class lock, stops two threads that both saw null from
     * each building an instance.
     */
    public static Api getInstance() {
        if (instance == null) {
            synchronized (Api.class) {
                if (instance == null) {
                    instance = new Api();
                }
            }
        }
        return instance;
    }

    public static String SDK_VER = "2022-12-08 17:00:00";

    /**
     * Builds the init WebView and registers WeChat. It then loads init.html either at once or
     * after a device id is produced. Finally it requests a Firebase push token and sets up QQ and
     * AppLovin when they are configured. Firebase and AppLovin are wrapped in Throwable catches
     * and QQ is gated by hasTencent, so their absence only skips that step.
     */
    public void init(Activity activity) {
        PnLog.d(TAG, String.format(Locale.CHINA, "init(activity)"));
        pnWebView = new PnWebView(activity);
        PnWebView initWebView = pnWebView;
        // A non-empty stored TapDB id lets init.html load right away; when it is empty, loading
        // waits until PnUtils.initDeviceId reports back.
        String tapdbDeviceId = String.valueOf(PnSP.get("tapdbDeviceId", ""));
        initWechat();
        if (TextUtils.isEmpty(tapdbDeviceId)) {
            PnUtils.initDeviceId(activity, new IDeviceIdListener() {
                @Override
                public void onDeviceId(String id) {
                    PnLog.d(TAG, "init()>> onDeviceId() id:" + id);
                    // An empty id is only logged; init.html still loads, so start-up does not stop
                    // on a missing device id.
                    if (TextUtils.isEmpty(id)) {
                        PnLog.e(TAG, "没有获得到deviceId");
                    }
                    // The WebView is touched through executeMain because the device id callback is
                    // not tied to a known thread. init.html goes into the WebView made above, even
                    // if muteSignIn has since replaced pnWebView.
                    JsUtils.executeMain(new Runnable() {
                        @Override
                        public void run() {
                            PnLog.d(TAG, "执行初始化init.html");
                            initWebView.addJavascriptInterface(new JsApi(initWebView, null), "PnSDKNative");
                            initWebView.loadUrl("file:///android_asset/pnsdk/ui/assets/html/pages/init.html");
                        }
                    });
                }
            });
        } else {
            PnLog.d(TAG, "执行初始化init.html,tapdbDeviceId: " + tapdbDeviceId);
            pnWebView.addJavascriptInterface(new JsApi(pnWebView, null), "PnSDKNative");
            pnWebView.loadUrl("file:///android_asset/pnsdk/ui/assets/html/pages/init.html");
        }
        // Asynchronous; the token is written to preferences later and does not hold up the rest of
        // init.
        checkNewestFirebaseToken();

        if (TencentHelper.hasTencent()) {
            TencentHelper.init(activity);
        }
        // The AppLovin key comes from a string resource looked up by name; an empty key skips
        // AppLovin entirely.
        String appLovinKey = PnApplication.mPnApplication.getString(PnHelper.getIdentifier("pn_applovin_sdk_key", "string"));
        if (!TextUtils.isEmpty(appLovinKey)) {
            // Throwable rather than Exception is caught, so linkage errors from an absent AppLovin
            // library are logged instead of ending init.
            try {
                PnLog.d(TAG, "存在AppLovinSDK配置");
                AppLovinHelper.getInstance(activity);
            } catch (Throwable e) {
                PnLog.e(TAG, "初始化AppLovinSdk错误:");
                e.printStackTrace();
            }
        } else {
            PnLog.d(TAG, "appLovinKey is empty,Do not initialize AppLovinSdk.");
        }
    }


    /**
     * Loads main.html into a fresh WebView whose page data is the JSON {"mute":true}. If building
     * that JSON failed, the page would get an empty string. The static pnWebView now points here,
     * not at the init WebView.
     */
    public void muteSignIn(Activity activity) {
        PnLog.d(TAG, "muteSigin()");
        String params = "";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mute",true);
            params = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PnLog.d(TAG, "静默登录main.html,params:"+params);
        pnWebView = new PnWebView(activity);
        pnWebView.setPageData(params);
        pnWebView.addJavascriptInterface(new JsApi(pnWebView, null), "PnSDKNative");
        pnWebView.loadUrl("file:///android_asset/pnsdk/ui/assets/html/pages/main.html");
    }

    private static long lastGetLanguage = 0l;

    public void getMultilingualText() {
        long timestamp = System.currentTimeMillis() / 1000;
        if ((timestamp - lastGetLanguage) < 1l) {
            PnLog.d(TAG, "getMultilingualText() time < 1s");
            return;
        }
        lastGetLanguage = timestamp;

    }

    /**
     * Requires a signed-in user. Otherwise it shows ERROR_NOT_LOGIN, sends the payment-failed
     * broadcast so the game hears of the failure, and returns. When signed in, it opens
     * PnMainActivity with type "payment" and the purchase fields packed into a Bundle by
     * PnFragmentParamsHelper.
     */
    public void payment(Activity activity, String product, String srvid, String nonce, Map extraMap) {
        PnLog.d(TAG, String.format(Locale.CHINA, "payment(activity,%s, %s, %s, %s)", product, srvid, nonce, extraMap));
        if (!isSigned()) {
            PnLog.d(TAG, "充值需要登录账号");
            PnMessage.showMessageTranslate("ERROR_NOT_LOGIN");
            sendPaymentFailedBroadcast();
            return;
        }
        Intent intent = new Intent(activity, PnMainActivity.class);
        intent.putExtra("type", "payment");
        Bundle bundle = PnFragmentParamsHelper.getPaymentParmas(product, srvid, nonce, extraMap);
        intent.putExtra("bundle", bundle);
        activity.startActivity(intent);
    }

    /**
     * Uses the same action as sendPaymentEndBroadcast but carries no extras; only the end
     * broadcast has productid, nonce, orderid and transactionid.
     */
    public void sendPaymentFailedBroadcast() {
        PnLog.e(TAG, "充值失败(取消或者异常)，发送广播通知游戏");
        Intent intent = new Intent("PnSDKPaymentNotification");
        // Limiting the intent to the app's own package stops the broadcast from reaching other
        // apps.
        intent.setPackage(PnApplication.mPnApplication.getPackageName());
        PnApplication.mPnApplication.sendBroadcast(intent);
    }

    /**
     * A null argument is put into the intent as a null extra rather than being left out.
     */
    public void sendPaymentEndBroadcast(String productid, String nonce, String orderid, String transactionid) {
        PnLog.v(TAG, String.format(Locale.CHINA, "充值结束，发送广播 sendPaymentEndBroadcast(%s,%s,%s,%s)", productid, nonce, orderid, transactionid));
        Intent intent = new Intent("PnSDKPaymentNotification");
        intent.putExtra("productid", productid);
        intent.putExtra("nonce", nonce);
        intent.putExtra("orderid", orderid);
        intent.putExtra("transactionid", transactionid);
        intent.setPackage(PnApplication.mPnApplication.getPackageName());
        PnApplication.mPnApplication.sendBroadcast(intent);
    }

    /**
     * Accepts any caller-given type and opens PnMainActivity with it; the server, nickname,
     * version and extra fields are packed by getNavigateParams.
     */
    public void navigate(Activity activity, String type, String srvid, String nickname, String version, Map extraMap) {
        PnLog.d(TAG, String.format(Locale.CHINA, "navigate(activity,%s, %s, %s, %s, %s)", type, srvid, nickname, version, extraMap));
        Intent intent = new Intent(activity, PnMainActivity.class);
        intent.putExtra("type", type);
        Bundle bundle = PnFragmentParamsHelper.getNavigateParams(type, srvid, nickname, version, extraMap);
        intent.putExtra("bundle", bundle);
        activity.startActivity(intent);
    }

    /**
     * Takes the same launch path as navigate, but the bundle comes from getAppReviewParams, which
     * is not given the type.
     */
    public void appReview(Activity activity, String type, String srvid, String nickname, String version, Map extraMap) {
        PnLog.d(TAG, String.format(Locale.CHINA, "appReview(activity,%s, %s, %s, %s, %s)", type, srvid, nickname, version, extraMap));
        Intent intent = new Intent(activity, PnMainActivity.class);
        intent.putExtra("type", type);
        Bundle bundle = PnFragmentParamsHelper.getAppReviewParams(srvid,nickname,version, extraMap);
        intent.putExtra("bundle", bundle);
        activity.startActivity(intent);
    }

    /**
     * The name "URL" is handled in place: the "url" extra is shown through PnSDK.showWebContent,
     * and a missing or empty url is only logged before returning. Any other name opens
     * PnMainActivity with a bundle from getServiceParams.
     */
    public void navigate(Activity activity, String type, String name, Map extraMap) {
        PnLog.d(TAG, String.format(Locale.CHINA, "navigate(activity,%s, %s, %s)", type, name, extraMap));
        if (TextUtils.equals(name, "URL")) {
            if (extraMap != null && extraMap.containsKey("url")) {
                // The cast expects a String under "url"; any other value type throws
                // ClassCastException.
                String url = (String) extraMap.get("url");
                if (TextUtils.isEmpty(url)) {
                    PnLog.e(TAG, "navigate>> 传入URL类型，但是附加参数url为空，return!");
                    return;
                } else {
                    PnLog.d(TAG, "navigate>> 传入URL类型,附加参数url: " + url);
                    PnSDK.showWebContent(activity, url);
                }
            } else {
                PnLog.e(TAG, "navigate>> 传入URL类型，但是附加参数缺少url配置，return!");
                return;
            }
        } else {
            Bundle bundle = PnFragmentParamsHelper.getServiceParams(type, name, extraMap);
            Intent intent = new Intent(activity, PnMainActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("bundle", bundle);
            activity.startActivity(intent);
        }

    }

    /**
     * Opens PnMainActivity with type "requestLogin"; the bundle carries the provider, openid and
     * extra.
     */
    public void requestLogin(Activity activity, String provider, String openid, String extra) {
        PnLog.d_out(TAG, "signIn: 请求登录, provider=" + provider);
        Intent intent = new Intent(activity, PnMainActivity.class);
        intent.putExtra("type", "requestLogin");
        Bundle bundle = PnFragmentParamsHelper.getRequestLoginParams("requestLogin",provider, openid, extra);
        intent.putExtra("bundle", bundle);
        activity.startActivity(intent);
    }

    /**
     * When extra is not "bind", FLAG_ACTIVITY_SINGLE_TOP lets a PnMainActivity already at the top
     * receive this intent through onNewIntent instead of stacking a second copy; a bind request
     * does not set the flag. Extra travels as a plain intent extra, not in a Bundle.
     */
    public void requesSmstLogin(Activity activity,String extra) {
        PnLog.d(TAG, String.format(Locale.CHINA, "requesSmstLogin(activity,%s)", extra));
        Intent intent = new Intent(activity, PnMainActivity.class);
        if (!TextUtils.equals(extra,"bind")) {
            PnLog.d(TAG,"not bind");
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        intent.putExtra("type", "requestSmsLogin");
        intent.putExtra("extra", extra);
        activity.startActivity(intent);
    }

    /**
     * Same as requesSmstLogin, but for email with type "requestEmailLogin".
     */
    public void requesEmailLogin(Activity activity,String extra) {
        PnLog.d(TAG, String.format(Locale.CHINA, "requesEmailLogin(activity,%s)", extra));
        Intent intent = new Intent(activity, PnMainActivity.class);
        if (!TextUtils.equals(extra,"bind")) {
            PnLog.d(TAG,"not bind");
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        intent.putExtra("type", "requestEmailLogin");
        intent.putExtra("extra", extra);
        activity.startActivity(intent);
    }

    /**
     * Provider names accepted by signIn; signOut also compares them with the stored "loginType"
     * preference.
     */
    public static final String LOGIN_TYPE_FACEBOOK = "facebook";
    public static final String LOGIN_TYPE_GOOGLE = "google";
    public static final String LOGIN_TYPE_HUAWEI = "huawei";
    public static final String LOGIN_TYPE_WECHAT = "wechat";
    public static final String LOGIN_TYPE_ATAUTH = "atauth";
    public static final String LOGIN_TYPE_NTAUTH = "ntauth";
    public static final String LOGIN_TYPE_TAPTAP = "taptap";
    public static final String LOGIN_TYPE_QQ = "qq";
    public static final String LOGIN_TYPE_SMS = "sms";
    public static final String LOGIN_TYPE_EMAIL = "email";



    /**
     * Dispatches on provider with separate if checks; the constants all differ, so at most one
     * branch runs. An empty or unknown provider does nothing and never calls the listener. SMS and
     * email open SDK screens and are not handed the listener.
     */
    public void signIn(Activity activity, String provider,String extra, ILoginListener listener) {
        PnLog.d_out(TAG, "signIn: 开始登录, provider=" + provider);
        if (TextUtils.isEmpty(provider)) {
            PnLog.w_out(TAG, "signIn: provider参数为空，已终止");
            return;
        }
        if (TextUtils.equals(provider, LOGIN_TYPE_FACEBOOK)) {
            PnLog.d_out(TAG, "signIn: 调用Facebook登录");
            FacebookHelper.getInstance().login(activity, listener);
        }
        if (TextUtils.equals(provider, LOGIN_TYPE_GOOGLE)) {
            PnLog.d_out(TAG, "signIn: 调用Google登录");
            GoogleHelper.getInstance().signIn(activity,extra, listener);
        }

        // Huawei login runs only on HarmonyOS; elsewhere the call is logged and the listener is
        // not called.
        if (TextUtils.equals(provider, LOGIN_TYPE_HUAWEI)) {
            if (HuaweiHelper.isHarmonyOS()){
                PnLog.d_out(TAG, "signIn: 调用华为登录");
                HuaweiLoginHelper.getInstance(activity).SignInIdToken(activity, listener);
            }else{
                PnLog.e_out(TAG, "signIn: 非鸿蒙系统，不支持华为登录");
            }
        }
        if (TextUtils.equals(provider, LOGIN_TYPE_WECHAT)) {
            PnLog.d_out(TAG, "signIn: 调用微信登录");
            WechatHelper.requestWxLogin(activity,"login",listener);
        }

        if (TextUtils.equals(provider, LOGIN_TYPE_ATAUTH)) {
            PnLog.d_out(TAG, "signIn: 调用阿里一键登录");
            ali(activity,listener);
        }

        if (TextUtils.equals(provider, LOGIN_TYPE_NTAUTH)) {
            PnLog.d_out(TAG, "signIn: 调用网易一键登录");
            // A null helper skips the login without calling the listener; getInstance is called a
            // second time for the login itself.
            if (NeteaseQuicklogin.getInstance(activity) != null) {
                NeteaseQuicklogin.getInstance(activity).login(listener);
            }
        }
        if (TextUtils.equals(provider, LOGIN_TYPE_TAPTAP)) {
            PnLog.d_out(TAG, "signIn: 调用TapTap登录");
            TapHelper.login(activity,listener);
        }
        if (TextUtils.equals(provider, LOGIN_TYPE_QQ)) {
            PnLog.d_out(TAG, "signIn: 调用QQ登录");
            // When hasTencent is false, the call is logged as a missing qq_appid setting and the
            // listener is left uncalled.
            if (TencentHelper.hasTencent()){
                TencentHelper.login(activity,listener);
            }else{
                PnLog.e_out(TAG, "signIn: 缺少qq_appid配置");
            }
        }
        if (TextUtils.equals(provider, LOGIN_TYPE_SMS)) {
            PnLog.d_out(TAG, "signIn: 调用短信登录");
            requesSmstLogin(activity,extra);
        }
        if (TextUtils.equals(provider, LOGIN_TYPE_EMAIL)) {
            PnLog.d_out(TAG, "signIn: 调用邮箱登录");
            requesEmailLogin(activity,extra);
        }
    }

    /**
     * Removes the saved jwt and the signed flag first, so isSigned returns false from then on. It
     * then clears the analytics user and signs out of the provider recorded in "loginType". Last,
     * it broadcasts PnSDKPassportNotification, reloads the logout and init pages and shows the BYE
     * message.
     */
    public void signOut(Activity activity) {
        PnLog.d(TAG, "signOut()");
        PnSP.remove("jwt");
        PnTemp.remove("privateSigned");
        // The TapDB user is cleared when TapDB can be set up, and otherwise the TapTap SDK's user,
        // so at most one of the two is cleared.
        if (DataHelper.canInitTapDB()) {
            PnLog.d(TAG, "signOut()>> TapDB.clearUser()");
            TapDB.clearUser();
        } else {
            if (TapHelper.canInitTapSDK()) {
                PnLog.d(TAG,"signOut()>> TapHelper.clearUser()");
                TapHelper.clearUser();
            }
        }

        if (DataHelper.hasTikTokConfig()) {
            PnLog.d(TAG, "has tiktok,TikTokBusinessSdk账户登出");
            // The Throwable catch keeps a TikTok SDK failure, including a missing class, from
            // stopping the rest of sign-out.
            try {
                TikTokBusinessSdk.logout();
            }catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        String loginType = (String) PnSP.get("loginType", "");
        if (!TextUtils.isEmpty(loginType)) {
            if (TextUtils.equals(loginType, LOGIN_TYPE_GOOGLE)) {
                GoogleHelper.getInstance().signOut(activity);
            } else if (TextUtils.equals(loginType, LOGIN_TYPE_HUAWEI)) {
                if (HuaweiHelper.isHarmonyOS()){
                    HuaweiLoginHelper.getInstance(activity).signOut();
                }
            } else if (TextUtils.equals(loginType, LOGIN_TYPE_FACEBOOK)) {
                FacebookHelper.getInstance().logout();
            } else if (TextUtils.equals(loginType, LOGIN_TYPE_WECHAT)) {
            } else if (TextUtils.equals(loginType, LOGIN_TYPE_TAPTAP)) {
                TapHelper.logout();
            } else if (TextUtils.equals(loginType, LOGIN_TYPE_QQ)) {
                if (TencentHelper.hasTencent()){
                    TencentHelper.logout(activity);
                }
            } else if (TextUtils.equals(loginType, LOGIN_TYPE_NTAUTH)) {
                // For ntauth, sign-out prefetches the mobile number again instead of calling a
                // logout.
                if (NeteaseQuicklogin.getInstance(activity) != null) {
                    NeteaseQuicklogin.getInstance(activity).prefetchMobileNumber();
                }
            }
            // Removed only when it was set, and only after the sign-out for the stored provider
            // has run.
            PnSP.remove("loginType");
        }
        Intent intent = new Intent("PnSDKPassportNotification");
        intent.setPackage(PnApplication.mPnApplication.getPackageName());
        PnApplication.mPnApplication.sendBroadcast(intent);
        jsLogout();
        PnMessage.showMessageTranslate("BYE");
        // For this one app id, the process is killed right after sign-out, so nothing after this
        // line runs in that case.
        if (PnUtils.getAppId().equals("2091031")) {
            PnLog.d(TAG,"signOut()>> AppId:2091031,强制重启app");
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Runs on the main thread because WebViews must be created and used there. Two short-lived
     * WebViews on the application context load logout.html and then init.html, each with its own
     * JsApi bridge, and leave the static pnWebView untouched.
     */
    private void jsLogout(){
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                PnLog.d(TAG, "jsLogout()");
                PnWebView wv = new PnWebView(PnApplication.mPnApplication) {
                    @Override
                    public void onPageData() {}
                };
                wv.addJavascriptInterface(new JsApi(wv, null), "PnSDKNative");
                wv.loadUrl("file:///android_asset/pnsdk/ui/assets/html/pages/logout.html");

                PnWebView wvi = new PnWebView(PnApplication.mPnApplication) {
                    @Override
                    public void onPageData() {}
                };
                wvi.addJavascriptInterface(new JsApi(wvi, null), "PnSDKNative");
                wvi.loadUrl("file:///android_asset/pnsdk/ui/assets/html/pages/init.html");
            }
        });

    }

    /**
     * Returns true only when the temp cache exists and its "privateSigned" entry is exactly
     * "true"; a missing entry or any other text counts as signed out.
     */
    public static boolean isSigned() {
        if (PnApplication.tempCache == null) {
            PnLog.d(TAG, "临时缓存为null,没有完成登录。");
            return false;
        }

        String isSigned = PnApplication.tempCache.get("privateSigned");
        if (TextUtils.isEmpty(isSigned)) {
            PnLog.d(TAG, "未登录状态。");
            return false;
        }
        if (TextUtils.equals(isSigned, "true")) {
            PnLog.d(TAG, "已登录状态。");
            return true;
        }
        PnLog.d(TAG, "未登录。");
        return false;
    }

    /**
     * Fetches the current FCM token asynchronously and stores it under "firebaseToken"; a failed
     * task leaves the previously stored value in place. The Throwable catch covers getInstance
     * failing when Firebase is not set up or not present.
     */
    public void checkNewestFirebaseToken() {
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (!task.isSuccessful()) {
                        PnLog.d(TAG, "Firebase获取token失败: " + task.getException());
                        return;
                    }
                    String token = task.getResult();
                    PnLog.d(TAG, "Firebase获取token: " + token);
                    PnSP.put("firebaseToken", token);
                }
            });
        } catch (Throwable throwable) {
            PnLog.w(TAG, "Firebase获取token发生错误：");
            throwable.printStackTrace();
        }
    }


    public void facebookFeedWithImage(Activity activity, Bitmap bitmap, IFeedListener listener) {
        FacebookHelper.getInstance().facebookFeedWithImage(activity, bitmap, listener);
    }

    /**
     * Skips the purchase repair for a signed-out user.
     */
    public static void onRePurchases(Activity activity) {
        PnLog.d(TAG, "查询未完成订单...");
        if (!isSigned()) {
            PnLog.w(TAG, "未登录，退出查询未完成订单!");
            return;
        }
        excuteRePurchases(activity);
    }

    /**
     * new Handler() binds to the calling thread's Looper, so the caller must be on a thread that
     * has one, such as the main thread. Foreground state and sign-in are checked when the 3000 ms
     * delay ends, not when the task is scheduled.
     */
    public static void onRePurchasesDelayed(Activity activity) {
        PnLog.d(TAG, "延迟补单>>3秒后执行查询补单");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (PnApplication.isForground) {
                    if (isSigned()){
                        PnLog.d(TAG, "延迟补单>>延迟了3秒并且应用活跃于前台，执行查询补单。");
                        excuteRePurchases(activity);
                    }else{
                        PnLog.d(TAG, "延迟补单>>未登录状态，不执行补单!");
                    }
                } else {
                    PnLog.d(TAG, "延迟补单>>延迟了3秒，但是应用已经退到后台，不执行查询补单。");
                }
            }
        }, 3000);
    }

    /**
     * Looks for purchases that were paid but not finished and, for at most one of them, sends
     * PnSDKRequestPaymentNotification with its productid for the game to act on. HarmonyOS devices
     * use Huawei IAP; other devices use Google Play Billing.
     */
    private static void excuteRePurchases(Activity activity) {
        PnLog.d(TAG, "执行查询补单");

        if (HuaweiHelper.isHarmonyOS()) {
            HuaweiIAPHelper.getInstance().getPendingTransaction(activity, new HuaweiIAPHelper.InAppPurchaseDataListener() {
                @Override
                public void onResultListener(List<InAppPurchaseDataMy> inAppPurchaseDataList) {
                    if (inAppPurchaseDataList == null || inAppPurchaseDataList.size() == 0) {
                        PnLog.d(TAG, "查询补单>> 没有查询到未消费的商品");
                        return;
                    }
                    // Only the first pending Huawei item is examined; any others wait for a later
                    // call.
                    InAppPurchaseDataMy inAppPurchaseData = inAppPurchaseDataList.get(0);
                    String productid = inAppPurchaseData.getProductId();
                    if (TextUtils.isEmpty(productid)) {
                        PnLog.e(TAG, "查询补单>> productid is empty, return!");
                        return;
                    }
                    PnLog.d(TAG, "查询补单>> 查询到存在未消费的商品: " + productid + " consumptionState: " + inAppPurchaseData.getConsumptionState());
                    // A consumptionState of 0 triggers the broadcast; unlike the Google path, this
                    // one carries no "exchange" extra.
                    if (inAppPurchaseData.getConsumptionState() == 0) {
                        PnLog.d(TAG, "查询补单>> 需要补单的购买项：" + productid);
                        Intent intent = new Intent("PnSDKRequestPaymentNotification");
                        intent.putExtra("productid", productid);
                        intent.setPackage(PnApplication.mPnApplication.getPackageName());
                        PnApplication.mPnApplication.sendBroadcast(intent);
                    }
                }
            });
        } else {
            try {
                // A BillingManager is made just for this query and disconnected in its callback.
                BillingManager mBillingManager = new BillingManager(activity, null);
                mBillingManager.queryUnacknowlegePurchase(new IPurchaseResponseListener() {
                    @Override
                    public void onPurchaseResponse(List<Purchase> purchaseList) {
                        PnLog.d(TAG, "查询补单>> billingManager: " + mBillingManager.toString());
                        // The connection is ended before the list is processed, since nothing
                        // below needs the client.
                        mBillingManager.billingClientEndConnection();
                        if (purchaseList == null || purchaseList.size() == 0) {
                            PnLog.d(TAG, "查询补单>> 没有查询到未确认的购买项");
                            // With nothing left to acknowledge, the list of repairs in progress is
                            // emptied, so stale ids no longer block later repairs.
                            BillingManager.repayOrderIdList.clear();
                        } else {
                            for (Purchase purchases : purchaseList) {
                                if (purchases == null) {
                                    continue;
                                }
                                int purchaseState = purchases.getPurchaseState();
                                // Only PURCHASED items are repaired; items in any other state are
                                // logged and skipped.
                                if (purchaseState != Purchase.PurchaseState.PURCHASED) {
                                    PnLog.w(TAG, "查询补单>> 过滤未支付购买项：" + purchases.getProducts().toString() + " 状态：" + purchaseState);
                                    continue;
                                }
                                String originalJsonStr = purchases.getOriginalJson();
                                String productid = "";
                                // The Purchase's own order id is preferred, and the JSON's orderId
                                // is used only when that is empty. A JSON parse error leaves
                                // productid empty, so that purchase is skipped below.
                                String orderId = purchases.getOrderId();
                                try {
                                    PnLog.d(TAG, "查询补单>> 解析购买项JSON数据:" + originalJsonStr);
                                    JSONObject originalJson = new JSONObject(originalJsonStr);
                                    productid = originalJson.optString("productId", "");
                                    if (TextUtils.isEmpty(orderId)) {
                                        orderId = originalJson.optString("orderId", "");
                                    }
                                } catch (JSONException e) {
                                    PnLog.e(TAG, "查询补单>> 解析购买项JSON数据发生错误：");
                                    e.printStackTrace();
                                }
                                if (TextUtils.isEmpty(productid)) {
                                    PnLog.e(TAG, "查询补单>> 购买项id为null，skip");
                                    continue;
                                }

                                // Three guards keep one order from being repaired twice: an id
                                // already in JsApi's finish flow, the id of the purchase still
                                // running, and an id already in repayOrderIdList.
                                if (JsApi.isProcessedTransactionId(orderId)) {
                                    PnLog.w(TAG, "查询补单>> 该订单已进入finish处理流程，跳过补单广播: " + orderId);
                                    continue;
                                }

                                if (!TextUtils.isEmpty(BillingManager.mPurchasingOrderId)
                                        && TextUtils.equals(orderId, BillingManager.mPurchasingOrderId)) {
                                    PnLog.w(TAG, "购买任务未结束，不执行补单相关操作。");
                                    continue;
                                }

                                if (BillingManager.repayOrderIdList.contains(orderId)) {
                                    PnLog.w(TAG, "该订单正在执行补单...skip。");
                                    continue;
                                }
                                PnLog.d(TAG, "查询补单>> 发起补单: " + productid);
                                Intent intent = new Intent("PnSDKRequestPaymentNotification");
                                intent.putExtra("productid", productid);
                                intent.putExtra("exchange", true);
                                intent.setPackage(PnApplication.mPnApplication.getPackageName());
                                PnApplication.mPnApplication.sendBroadcast(intent);
                                // Returning after the first broadcast means one call starts at
                                // most one repair, sent with exchange set to true; the log after
                                // the loop runs only when no purchase qualified.
                                return;
                            }
                            PnLog.d(TAG, "查询补单>> 没有可执行补单的未确认购买项");
                        }
                    }
                });
            } catch (NoClassDefFoundError error) {
                PnLog.e(TAG, "BillingManager init error.");
                error.printStackTrace();
            }
        }
    }

    /**
     * Holds the helper from the latest one-click login, so it stays referenced while the token
     * request runs.
     */
    AliMobileLoginHelper aliMobileLoginHelper;

    /**
     * Returns without calling the listener when atauth_key is not configured. Otherwise it builds
     * the helper with a TokenResultListener, passes the key as SDK info, and requests a token for
     * the current screen orientation.
     */
    private void ali(Context context, ILoginListener listener) {
        String atauth_key = PnConfigParameterUtil.getConfig("atauth_key");
        PnLog.d(TAG,"阿里一键登录>> atauth_key is set: "+ !TextUtils.isEmpty(atauth_key));
        if (TextUtils.isEmpty(atauth_key)){
            PnLog.e(TAG, "阿里一键登录>> atauth_key is empty , return!");
            return;
        }
        aliMobileLoginHelper = AliMobileLoginHelper.getInstance(context, new TokenResultListener() {
            @Override
            public void onTokenSuccess(String token) {
                PnLog.d(TAG, "阿里一键登录>> onTokenSuccess()>> get mobile login token !");
                if (TextUtils.isEmpty(token)) {
                    PnLog.e(TAG, "get mobile login token is empty ,return!");
                } else {
                    // The token is passed as the first result field; the other three are empty for
                    // this provider.
                    listener.onLoginResult(true, token,"","","");
                }
            }

            @Override
            public void onTokenFailed(String tokenRet) {
                if (!TextUtils.isEmpty(tokenRet)){
                    PnLog.d(TAG, "阿里一键登录>> onTokenFailed()>> get mobile login failed !" + tokenRet);
                }else{
                    PnLog.d(TAG, "阿里一键登录>> onTokenFailed()>> get mobile login failed !");
                }
                // The listener is told of the failure first. The message is then shown on the main
                // thread, using getErrorMsg's text for tokenRet, or a fixed fallback text when
                // that is empty. A context that is not an Activity passes null to showMessage.
                listener.onLoginResult(false, "","","","");
                JsUtils.executeMain(new Runnable() {
                    @Override
                    public void run() {
                        String toastMsg = AliMobileLoginHelper.getErrorMsg(tokenRet);
                        PnLog.d(TAG, "ali tokenResultListener>> onTokenFailed: " + toastMsg);
                        if (!TextUtils.isEmpty(toastMsg)) {
                            if (context instanceof Activity){
                                PnMessage.showMessage((Activity)context, toastMsg);
                            }else{
                                PnMessage.showMessage(null,toastMsg);
                            }
                        } else {
                            if (context instanceof Activity) {
                                PnMessage.showMessage((Activity)context, "一键登录失效，重启游戏");
                            }else{
                                PnMessage.showMessage(null,"一键登录失效，重启游戏");
                            }
                        }
                    }
                });
            }
        },getAliAuthSdkinfo());
        PnLog.v(TAG, "阿里一键登录>>  --start--");
        int orientation = PnUtils.getScreenOrientation(context);
        aliMobileLoginHelper.getLoginToken(orientation, "","");
    }

    /**
     * Returns the configured key, or an empty string when it is missing. ali checks the key before
     * calling this, so on that path it returns the key.
     */
    public static String getAliAuthSdkinfo(){
        String atauth_key = PnConfigParameterUtil.getConfig("atauth_key");
        if (TextUtils.isEmpty(atauth_key)) {
            PnLog.e(TAG, "阿里一键登录>> 缺少atauth_key配置!");
            return "";
        }else{
            PnLog.d(TAG, "阿里一键登录>> sdkInfo loaded");
            return  atauth_key;
        }
    }

    /**
     * Registers with WeChat on the application context only when WechatHelper reports an app id.
     */
    private void initWechat() {
        String appId = WechatHelper.getAppId();
        if (!TextUtils.isEmpty(appId)) {
            PnLog.d(TAG, "初始化微信。");
            WechatHelper.regToWx(PnApplication.mPnApplication);
        }
    }

    /**
     * Receives checkSelfPermission's state for QUERY and the forwarded system result after PERMIT:
     * PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1).
     */
    public interface IRequestPermissionResult {
        void onResponseResult(int statePermission);
    }

    /**
     * Only one listener is held; a later requestPermissions call that needs the dialog replaces
     * it.
     */
    private IRequestPermissionsListener requestPermissionsListener;

    /**
     * Filters the asked permissions through PnUtils and fails at once if none remain. It succeeds
     * at once if all that remain are granted. Otherwise it keeps the listener, registers
     * permissionsBroadcastReceiver and opens PnMainActivity for the missing ones, and the receiver
     * later calls the listener.
     */
    public void requestPermissions(Activity activity, IRequestPermissionsListener listener, String extra, boolean isNecessary, String... permissions) {
        PnLog.d(TAG, String.format(Locale.CHINA, "requestPermission(activity, %s , permissions)", extra));
        List<String> manifestExistPermissionsList = PnUtils.checkPermissions(activity, permissions);
        List<String> existPermissionsList = PnUtils.excludeNormalPermissions(manifestExistPermissionsList);
        // An empty filtered list is reported through onFailed, not onSuccess.
        if (existPermissionsList == null || existPermissionsList.size() == 0) {
            PnLog.e(TAG, "请求的权限没有在AndroidManifest.xml中声明,return!");
            listener.onFailed();
            return;
        }
        String[] existPermissionsArray = new String[existPermissionsList.size()];
        existPermissionsList.toArray(existPermissionsArray);

        StringBuffer stringBuffer = new StringBuffer();
        if (existPermissionsArray.length > 0) {
            for (int i = 0; i < existPermissionsArray.length; i++) {
                stringBuffer.append(existPermissionsArray[i]);
                stringBuffer.append(" ");
            }
            PnLog.d(TAG, "existPermissionsArray: " + stringBuffer.toString());
        }
        // This call also resets waitingGrantlist to the filtered array and strips the granted
        // entries, so the array built below holds only missing permissions. Asking for CAMERA and
        // RECORD_AUDIO with CAMERA already granted sends only RECORD_AUDIO.
        if (isPermissionsGranted(existPermissionsArray)) {
            PnLog.d(TAG, "权限已授予");
            listener.onSuccess();
            return;
        }
        requestPermissionsListener = listener;
        IntentFilter filter = new IntentFilter(REQUEST_PERMISSION_ACTION);
        // Context.RECEIVER_NOT_EXPORTED exists from API 33 on and keeps the receiver from getting
        // broadcasts sent by other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PnApplication.mPnApplication.registerReceiver(permissionsBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            PnApplication.mPnApplication.registerReceiver(permissionsBroadcastReceiver, filter);
        }
        String[] newPermissionsArray = new String[waitingGrantlist.size()];
        waitingGrantlist.toArray(newPermissionsArray);
        toRequestPermissions(activity, isNecessary, extra, newPermissionsArray);
    }

    /**
     * Opens PnMainActivity with type "permisssion", carrying the permission names, the isNecessary
     * flag and extra as intent extras.
     */
    public void toRequestPermissions(Activity activity, boolean isNecessary, String extra, String[] newPermissionsArray){
        Intent intent = new Intent(activity, PnMainActivity.class);
        intent.putExtra("type", "permisssion");
        intent.putExtra("permissionsName", newPermissionsArray);
        intent.putExtra("isNecessary", isNecessary);
        intent.putExtra("extra", extra);
        activity.startActivity(intent);
    }

   /**
    * Refreshes waitingGrantlist first, then returns null when nothing is missing, or else a new
    * array of the permissions not yet granted.
    */
   public String[] getDeniedPermissionsArray(){
        if (isPermissionsGranted()){
            return null;
        }
       String[] newPermissionsArray = new String[waitingGrantlist.size()];
       return waitingGrantlist.toArray(newPermissionsArray);
   }


    /**
     * QUERY reports the current state through the callback at once. PERMIT shows the system dialog
     * with REQUEST_PERMISSION_CODE, and the host activity receives its result. SETTING starts
     * LSettingPage. The callback is stored before the switch, so it is replaced even when the
     * action matches no case. A null action throws NullPointerException in the String switch.
     */
    public void permission(Activity activity, String action, String permission, IRequestPermissionResult requestPermissionResult) {
        PnLog.d(TAG, String.format(Locale.CHINA, "permission(activity , %s , %s)", action, permission));
        if (activity == null) {
            PnLog.e(TAG, "permission>> activity is null, return!检查代码");
            return;
        }
        mIRequestPermissionResult = requestPermissionResult;
        switch (action) {
            case "QUERY":
                PnLog.d(TAG, "查询权限状态");
                int statePermission = ContextCompat.checkSelfPermission(activity, permission);
                requestPermissionResult.onResponseResult(statePermission);
                break;
            case "PERMIT":
                PnLog.d(TAG, "请求权限");
                ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_PERMISSION_CODE);
                break;
            case "SETTING":
                PnLog.d(TAG, "跳转设置页面");
                LSettingPage lSettingPage = new LSettingPage(new ActivitySource(activity));
                lSettingPage.start(5);
                break;
        }
    }

    /**
     * Holds the permissions still awaiting a grant for the current request; it is rebuilt from the
     * filtered array and shrinks as grants arrive.
     */
    private List<String> waitingGrantlist = new ArrayList<>();

    /**
     * Wraps the array in a new ArrayList because the list from Arrays.asList alone does not
     * support remove.
     */
    private boolean isPermissionsGranted(String[] permissions) {
        PnLog.v(TAG, "判断是否已授予权限?");
        waitingGrantlist = new ArrayList<String>(Arrays.asList(permissions));
        return isPermissionsGranted();
    }

    /**
     * Drops each granted permission from the waiting list and from the denied and prohibited
     * records, then returns true when none are left; an empty list also returns true.
     */
    public boolean isPermissionsGranted() {
        if (waitingGrantlist == null) {
            PnLog.d(TAG, "没有要请求的权限， return false");
            return false;
        }
        int waitSize = waitingGrantlist.size();
        PnLog.d(TAG, "需要判断是否授权的权限数量: " + waitSize);
        if (waitSize > 0) {
            for (int i = 0; i < waitingGrantlist.size(); i++) {
                int state = ContextCompat.checkSelfPermission(PnApplication.mPnApplication, waitingGrantlist.get(i));
                if (state == PackageManager.PERMISSION_GRANTED) {
                    PnLog.d(TAG, waitingGrantlist.get(i) + "已授权");
                    removeDeniedPermission(waitingGrantlist.get(i));
                    removeProhibitPermission(waitingGrantlist.get(i));
                    waitingGrantlist.remove(waitingGrantlist.get(i));
                    // Stepping back after a removal makes the next pass read the element that slid
                    // into slot i. For [A, B] with A granted, A is removed and i becomes -1, then
                    // the loop raises it to 0 and checks B.
                    i--;
                }
            }
        }

        PnLog.d(TAG, "未授权的权限数量: " + waitingGrantlist.size());
        return waitingGrantlist.size() == 0;
    }

    /**
     * Each result is passed to the permission() callback. Only a grant for a permission in
     * waitingGrantlist updates the list and the records, and the success broadcast goes out once
     * the list is empty. A denial sends nothing here.
     */
    public void onRequestPermissionsResult(String permission, int result) {
        PnLog.d(TAG, "请求权限结果，permission：" + permission + ",结果：" + result);
        if (mIRequestPermissionResult != null) {
            mIRequestPermissionResult.onResponseResult(result);
        }
        if (waitingGrantlist.contains(permission)) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                waitingGrantlist.remove(permission);
                removeDeniedPermission(permission);
                removeProhibitPermission(permission);
                if (isPermissionsGranted()) {
                    // A responseCode of 0 is what permissionsBroadcastReceiver treats as success.
                    Intent broadcast = new Intent(REQUEST_PERMISSION_ACTION);
                    broadcast.putExtra("responseCode", 0);
                    broadcast.setPackage(PnApplication.mPnApplication.getPackageName());
                    PnApplication.mPnApplication.sendBroadcast(broadcast);
                }
            }
        }
    }

    /**
     * The list is stored as one comma-terminated string. Saving CAMERA and then RECORD_AUDIO gives
     * "android.permission.CAMERA,android.permission.RECORD_AUDIO,". The duplicate check looks for
     * the whole entry between commas, so a name that begins another name is not taken for it.
     */
    public void saveProhibitPermission(String permission) {
        String prohibitPermissions = (String) PnSP.get("prohibitPermissions", "");
        PnLog.d(TAG, "被禁止的权限: " + prohibitPermissions);
        if (("," + prohibitPermissions).contains("," + permission + ",")) {
            PnLog.d(TAG, "被禁止的权限列表中已经包含 " + permission);
        } else {
            StringBuffer sb = new StringBuffer(prohibitPermissions);
            sb.append(permission);
            sb.append(",");
            PnLog.d(TAG, "新增后的被禁止的权限: " + sb.toString());
            PnSP.put("prohibitPermissions", sb.toString());
        }
    }

    /**
     * Before answering, it prunes each stored entry that is now granted, and returns false early
     * when the asked permission is one of them. Otherwise the answer uses the string read at the
     * start, which still holds the asked entry. Example: with "A,B," stored, A now granted and B
     * still denied, asking for B removes A and returns true.
     */
    public boolean isProhibitPermission(String permission) {
        String prohibitPermissions = (String) PnSP.get("prohibitPermissions", "");
        // split drops trailing empty strings, and the isEmpty check below skips the single empty
        // entry produced from an empty stored value.
        String[] prohibitPermissionArr = prohibitPermissions.split(",");
        if (prohibitPermissionArr != null) {
            for (int i = 0; i < prohibitPermissionArr.length; i++) {
                String permissionStr = prohibitPermissionArr[i];
                if (!TextUtils.isEmpty(permissionStr)) {
                    int state = ContextCompat.checkSelfPermission(PnApplication.mPnApplication, permissionStr);
                    if (state == PackageManager.PERMISSION_GRANTED) {
                        PnLog.d(TAG, "在禁止权限列表中，包含已授权的权限，移除。");
                        removeProhibitPermission(permissionStr);
                        if (TextUtils.equals(permission, permissionStr)) {
                            //被点击的权限正好是已授权的，返回false，不影响操作。
                            return false;
                        }
                    }
                }
            }
        }
        // Commas on both sides make only whole entries match.
        return ("," + prohibitPermissions).contains("," + permission + ",");
    }

    /**
     * The whole entry is removed with its comma. For example, "A,B," minus A becomes "B,", and
     * "AB," is left alone. The value is written back even when nothing changed.
     */
    public void removeProhibitPermission(String permission) {
        String prohibitPermissions = (String) PnSP.get("prohibitPermissions", "");
        PnLog.d(TAG, "记录的禁止权限列表：" + prohibitPermissions);
        if (("," + prohibitPermissions).contains("," + permission + ",")) {
            // The leading comma lets the first entry match like the others, and substring(1)
            // removes it again; replace also removes any duplicate copies of the entry.
            prohibitPermissions = ("," + prohibitPermissions).replace("," + permission + ",", ",").substring(1);
            PnLog.d(TAG, permission + "已经授权，更新记录的禁止权限列表。更新后列表：" + prohibitPermissions);
        }
        PnSP.put("prohibitPermissions", prohibitPermissions);
    }

    /**
     * Appends the permission plus a comma to the deniedPermissions record unless that whole entry
     * is already there, using the same format as the prohibited list.
     */
    public void saveDeniedPermission(String permission) {
        String deniedPermissions = (String) PnSP.get("deniedPermissions", "");
        PnLog.d(TAG, "被拒绝的权限: " + deniedPermissions);
        if (("," + deniedPermissions).contains("," + permission + ",")) {
            PnLog.d(TAG, "被拒绝的权限列表中已经包含 " + permission);
        } else {
            StringBuffer sb = new StringBuffer(deniedPermissions);
            sb.append(permission);
            sb.append(",");
            PnLog.d(TAG, "新增后的被拒绝的权限: " + sb.toString());
            PnSP.put("deniedPermissions", sb.toString());
        }
    }

    /**
     * Applies the same pruning and whole-entry check as isProhibitPermission, but to the denied
     * record.
     */
    public boolean isDeniedPermission(String permission) {
        String deniedPermissions = (String) PnSP.get("deniedPermissions", "");
        String[] deniedPermissionArr = deniedPermissions.split(",");
        if (deniedPermissionArr != null) {
            for (int i = 0; i < deniedPermissionArr.length; i++) {
                String permissionStr = deniedPermissionArr[i];
                if (!TextUtils.isEmpty(permissionStr)) {
                    int state = ContextCompat.checkSelfPermission(PnApplication.mPnApplication, permissionStr);
                    if (state == PackageManager.PERMISSION_GRANTED) {
                        PnLog.d(TAG, "在未授权列表中，包含已授权的权限，移除。");
                        removeDeniedPermission(permissionStr);
                        if (TextUtils.equals(permission, permissionStr)) {
                            //被点击的权限正好是已授权的，返回false，不影响操作。
                            return false;
                        }
                    }
                }
            }
        }
        return ("," + deniedPermissions).contains("," + permission + ",");
    }

    /**
     * Example: removing CAMERA from "CAMERA,RECORD_AUDIO," works on ",CAMERA,RECORD_AUDIO,", which
     * becomes ",RECORD_AUDIO," and then "RECORD_AUDIO,". The value is written back even when
     * nothing changed.
     */
    public void removeDeniedPermission(String permission) {
        String deniedPermissions = (String) PnSP.get("deniedPermissions", "");
        PnLog.d(TAG, "记录的未授权列表：" + deniedPermissions);
        if (("," + deniedPermissions).contains("," + permission + ",")) {
            deniedPermissions = ("," + deniedPermissions).replace("," + permission + ",", ",").substring(1);
            PnLog.d(TAG, permission + "已经授权，更新记录的未授权列表。更新后列表：" + deniedPermissions);
        }
        PnSP.put("deniedPermissions", deniedPermissions);
    }

    /**
     * Turns the REQUEST_PERMISSION_ACTION broadcast into one listener call. responseCode 0 means
     * onSuccess; any other code, or a missing extra read as -1, means onFailed. A null intent
     * calls neither.
     */
    private BroadcastReceiver permissionsBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PnLog.d(TAG, "接收权限广播");
            if (intent != null) {
                int responseCode = intent.getIntExtra("responseCode", -1);
                if (responseCode == 0) {
                    if (requestPermissionsListener != null) {
                        requestPermissionsListener.onSuccess();
                    }
                } else {
                    if (requestPermissionsListener != null) {
                        requestPermissionsListener.onFailed();
                    }
                }
            }
            // Unregistering after the first broadcast makes each registration from
            // requestPermissions answer once; the next request registers it again.
            context.unregisterReceiver(this);
        }
    };

}
