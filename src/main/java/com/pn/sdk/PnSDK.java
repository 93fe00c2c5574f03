/*
 * Static entry point that a host game calls for startup, sign-in, payments, store queries,
 * sharing, notifications, ads and tracking. Each call logs its arguments and then hands the work
 * to Api, DataHelper, the billing and Huawei helpers, or the WebView pages. Startup must come
 * first: startWithAppID saves the app parameters to PnSP, may show the terms page, and otherwise
 * runs third-party init before Api init on the UI thread. State shared between calls lives in
 * static fields such as checkTerm and the click timestamps, and in PnSP keys such as "langid",
 * "appid" and "privateProductIdFlag". Store queries pick HarmonyOS, China-package or Google Play
 * Billing routes and turn null results into empty lists.
 */
package com.pn.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.bean.PnAccountInfo;
import com.pn.sdk.billing.BillingManager;
import com.pn.sdk.billing.BillingUtils;
import com.pn.sdk.billing.IProductDetailsResponseListener;
import com.pn.sdk.billing.IPurchaseResponseListener;
import com.pn.sdk.billing.ISkuDetailsResponseListener;
import com.pn.sdk.billing.ISpeificPurchaseListener;
import com.pn.sdk.billing.ProductDetails;
import com.pn.sdk.fragment.PnFragmentParamsHelper;
import com.pn.sdk.huawei.HuaweiHelper;
import com.pn.sdk.huawei.HuaweiIAPHelper;
import com.pn.sdk.huawei.HuaweiToGoogleHelper;
import com.pn.sdk.huawei.InAppPurchaseDataMy;
import com.pn.sdk.permissions.IRequestPermissionsListener;
import com.pn.sdk.thirdHelper.AppLovinHelper;
import com.pn.sdk.thirdHelper.CSJHelper;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.thirdHelper.FacebookHelper;
import com.pn.sdk.thirdHelper.IFeedListener;
import com.pn.sdk.thirdHelper.ScanQRCodeHelper;
import com.pn.sdk.thirdHelper.TapHelper;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnHelper;
import com.pn.sdk.utils.PnJwtUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.workManagerPush.WorkManagerHelper;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.JsUtils;
import com.pn.sdk.wrappWebview.PnWebView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and is never instantiated in this code. Its state is a few static
 * fields shared by every caller in the process.
 */
public class PnSDK {
    /**
     * Log tag passed to every PnLog call in this class.
     */
    private static final String TAG = "PnSDK PnSDK";
    /*
     * 广播相关
     */
    // 支付通知msg
    public static final String ACTION_REQUEST_PAYMENT = "PnSDKRequestPaymentNotification";
    /**
     * Public intent action strings for SDK broadcasts. ACTION_REQUEST_PAYMENT is the one this
     * class itself sends, from testExchange(), and only to the app's own package.
     */
    public static final String ACTION_PAYMENT = "PnSDKPaymentNotification";
    public static final String ACTION_SDK_PASSPORT = "PnSDKPassportNotification";

    /**
     * Intent action name exposed to integrators for ad reward broadcasts; this class only declares
     * it.
     */
    public static final String ACTION_AD_REWARDS = "PnSDKAdRewardsNotification";

    /**
     * 语言设置 e.g. setLanguage("zh-cn");
     *
     * @param lang 语言缩写
     */
    public static void setLanguage(String lang) {
        // The language goes into the same "langid" key that saveInit() writes, so a later
        // startWithAppID call replaces whatever was set here.
        PnLog.d_out(TAG, String.format(Locale.CHINA, "setLanguage(%s)", lang));
        PnSP.put("langid", lang);
        // Cached translations were produced for the old language, so they are dropped and fetched
        // again on the next translation.
        PnUtils.clearCacheTranslateText();//清理已经获取到的翻译结果
    }

    /**
     * Starts true, so the five-argument startWithAppID checks the terms first. The six-argument
     * overload sets it to false once it decides the terms page is not needed, and from then on the
     * five-argument overload skips the check for the rest of the process.
     */
    private static boolean checkTerm = true;

    /**
     * 是否开启条款页面
     *
     * @return 配置term_method不为none时开启
     */
    private static boolean openTerm() {
        // The terms page is on by default. A missing or empty "term_method" config keeps it on,
        // and any value other than "none" also keeps it on. For example, "none" gives false and
        // "web" gives true.
        boolean ret = true;
        String term_method = PnConfigParameterUtil.getConfig("term_method");
        if (!TextUtils.isEmpty(term_method)) {
            ret = !TextUtils.equals(term_method, "none");
        }
        PnLog.d(TAG, "openTerm: " + ret);
        return ret;
    }

    /**
     * Fails fast by throwing NullPointerException with the caller's name in the message. Some
     * entry points (scanQRCode, openService, payWithProductID, showAdWithExtra) instead log an
     * error and return quietly on a null activity.
     */
    private static void requireActivity(Activity activity, String methodName) {
        if (activity == null) {
            throw new NullPointerException(methodName + " , activity does not allow null");
        }
    }


    /**
     * 初始化接口。
     *
     * @deprecated 改为startWithAppID()方法
     */
    @Deprecated
    public static void initWithAppID(Activity activity, String appID, String appKey, String channel, String lang, Map extraMap) {
        // Kept for old integrations: it logs a loud deprecation banner and then forwards all
        // arguments unchanged to the six-argument startWithAppID.
        requireActivity(activity, "initWithAppID(...)");
        PnLog.e_out(TAG, "***********************************************");
        PnLog.e_out(TAG, "***********************************************");
        PnLog.e_out(TAG, "初始化接口initWithAppID()已经过期，请尽快更换接口。使用startWithAppID()进行初始化！");
        PnLog.e_out(TAG, "***********************************************");
        PnLog.e_out(TAG, "***********************************************");
        startWithAppID(activity, appID, appKey, channel, lang, extraMap);
    }

    /**
     * 处理新的Intent，国内包未登录时重新初始化头条
     */
    public static void onNewIntent(Activity activity, Intent intent) {
        PnLog.d_out(TAG, "onNewIntent()");
        // Replaces the activity's stored intent so that later getIntent() calls see the new launch
        // data rather than the original one.
        activity.setIntent(intent);
        //**** 海外不需要以下处理 ****
        if (PnUtils.isCN() && !Api.isSigned()) {
            DataHelper.initToutiaoWhithPermissionForNewIntent(activity);
        }
    }

    /**
     * 启动接口
     * SDK必须被初始化。
     *
     * @param activity          activity
     * @param appID             SDK申请到一组appID, appKey
     * @param appKey            SDK申请到一组appID, appKey
     * @param chn               to explicitly tell us the AD-media channel which app is from. It should be werewolf, facebook, official, ... etc.<br/>
     *                          <p>
     *                          <p>
     *                          null is also allowed.
     * @param lang              传入：如Locale.english.getLanguage();<br/>
     *                          lang could be null. means no translation will happen.
     *                          <p>
     *                          您可以传入null，此时无论是否调用appTranslate(mRootView),都不会进行翻译
     * @param extraMap-termAgreed boolean:认为本次启动已经获取了用户同意，此时会等待termAgreed相关的广播通知
     */
    public static void startWithAppID(Activity activity, String appID, String appKey, String chn, String lang, Map extraMap) {
        // Decides between showing the terms page and going straight to init. The choice depends on
        // the caller's "termAgreed" flag, the stored agreement and the term_method config.
        requireActivity(activity, "startWithAppID(...extraMap)");
        PnLog.d_out(TAG, String.format(Locale.CHINA, "startWithAppID(activity,%s, %s, %s, %s, %s)", appID, PnUtils.replaceStar(appKey), chn, lang, extraMap));
        // Parameters are saved before any branching, so they are already in PnSP when the terms
        // page path stops here without calling the five-argument overload.
        saveInit(appID, appKey, chn, lang);//保存参数到SP
        //处理参数情况
        boolean sdkOpenTerm = true;
        // A missing map or missing key leaves sdkOpenTerm true. A non-Boolean or null value fails
        // the cast or the unboxing, is caught, and also leaves it true. For example,
        // termAgreed=true gives false, while the string "true" gives true.
        if (extraMap != null) {
            PnLog.d_out(TAG, "extraMap: " + extraMap.toString());
            if (extraMap.containsKey("termAgreed")) {
                try {
                    //注意sdkOpenTerm取反
                    sdkOpenTerm = !(boolean) extraMap.get("termAgreed");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Stored agreement from an earlier run. If it is already true, the terms page is skipped
        // whatever the caller passed.
        boolean termAgreed = PnUtils.termAgreed();
        PnLog.d(TAG, "needTerms: " + sdkOpenTerm + " termsAgreed: " + termAgreed);
        //***** 以下是无权限拉起条款页面的逻辑 *****
        if (sdkOpenTerm && !termAgreed && openTerm()) {//1、接入方未传入termAgreed为true，即SDK要开启条款 2、开关打开了。才会开启条款页面
            outputVersion();//输出版本号
            // The "sdkOpenTerm" flag travels in the WebView parameters so the page can tell it was
            // opened by startup and not by a normal showWebContent call.
            Map extra = new HashMap();
            extra.put("sdkOpenTerm", true);//标记此webview是sdk拉起的，无权限情况下
            String webFile;
            // China packages load the term_cn.html asset and all others load term.html, both from
            // the same bundled pages folder.
            if (PnUtils.isCN()) {
                webFile = "term_cn.html";
            } else {
                webFile = "term.html";
            }
            showWebContent(activity, "file:///android_asset/pnsdk/ui/assets/html/pages/" + webFile, extra);//开启条款界面
            // On this path nothing calls Api init; startup stops after the terms page is shown and
            // the receiver is registered for this activity.
            TermBroadcastReceiver.getInstance(activity).registBroadcast();
        } else {
            //***** 以下是有权限情况下的逻辑 *****
            checkTerm = false;//跳过条款检查
            startWithAppID(activity, appID, appKey, chn, lang);
        }
    }


    /**
     * 初始化接口
     *
     * @param activity          activity
     * @param appID             SDK申请到一组appID, appKey
     * @param appKey            SDK申请到一组appID, appKey
     * @param channel           to explicitly tell us the AD-media channel which app is from.<br/>
     *                          null is also allowed.<br/>
     * @param privateLanguageID 传入：如Locale.english.getLanguage();<br/>
     *                          lang could be null. means no translation will happen.<br/>
     *                          <p>
     *                          您可以传入null，此时无论是否调用appTranslate(mRootView),都不会进行翻译
     */
    public static void startWithAppID(Activity activity, String appID, String appKey, String channel, String privateLanguageID) {
        requireActivity(activity, "startWithAppID(...)");
        // Same three-part test as the six-argument overload, guarded by checkTerm so that a call
        // coming from that overload does not loop back.
        if (checkTerm && !PnUtils.termAgreed() && openTerm()) {
            PnLog.d_out(TAG, String.format(Locale.CHINA, "startWithAppID(activity,%s, %s, %s, %s) 用户未同意条款，开启条款页面", appID, PnUtils.replaceStar(appKey), channel, privateLanguageID));
            // A null map makes sdkOpenTerm true there, so this always leads to the terms page
            // rather than to init.
            startWithAppID(activity, appID, appKey, channel, privateLanguageID, null);
            return;
        }
        PnLog.d_out(TAG, String.format(Locale.CHINA, "no map,startWithAppID(activity,%s, %s, %s, %s)", appID, PnUtils.replaceStar(appKey), channel, privateLanguageID));

        // Saving again is harmless on the path from the six-argument overload. Java passes the
        // original channel by value, so the language suffix is added to the raw argument each time
        // and is never doubled.
        saveInit(appID, appKey, channel, privateLanguageID);//保存参数用于后续初始化

        outputVersion();//输出版本号

        //国服包三方初始化分开管理
        if (PnUtils.isCN()) {
            DataHelper.initThirdForCN(activity, new DataHelper.IThirdInitListener() {
                @Override
                public void onComplete() {
                    PnLog.d(TAG, "initThirdForCN完成，执行init()...");
                    // Api init is posted onto the activity's UI thread, so it runs there whichever
                    // thread invokes onComplete.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Api.getInstance().init(activity);
                        }
                    });
                }
            });
        } else {
            DataHelper.initThird(activity, new DataHelper.IThirdInitListener() {
                @Override
                public void onComplete() {
                    PnLog.d(TAG, "initThird完成，执行init()...");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Api.getInstance().init(activity);
                        }
                    });
                }
            });
        }
    }

    /**
     * 保存初始参数到SP
     *
     * @param appID       appid
     * @param appKey      appkey
     * @param chn         渠道
     * @param privateLang 语言
     */
    private static void saveInit(String appID, String appKey, String chn, String privateLang) {
        // Only the masked form of appKey is logged; the real key is still written to PnSP below.
        PnLog.d(TAG, "saveInit() appid: " + appID + " appkey: " + PnUtils.replaceStar(appKey) + " channel: " + chn + " langId: " + privateLang);
        //优先拿配置的appid channel
        String _appid = PnConfigParameterUtil.getConfig("appid");
        String _channel = PnConfigParameterUtil.getConfig("channel");
        if (!TextUtils.isEmpty(_appid)) {
            PnLog.d(TAG, "优先使用配置的Appid：" + _appid);
            appID = _appid;
        }
        if (!TextUtils.isEmpty(_channel)) {
            PnLog.d(TAG, "优先使用配置的Channel: " + _channel);
            chn = _channel;
        }
        // Non-empty channels get the system language appended. For example, channel "official"
        // with PnUtils.getSyslang() returning "en" is stored as "official_en". A null or empty
        // channel is stored unchanged, with only a warning.
        if (!TextUtils.isEmpty(chn)) {
            chn = chn + "_" + PnUtils.getSyslang();
        } else {
            PnLog.w(TAG, "渠道标识(channel)未传入SDK! ");
        }
        PnLog.d(TAG, "After, appid: " + appID + " appkey: " + PnUtils.replaceStar(appKey) + " channel: " + chn + " langId: " + privateLang);

        // These four PnSP keys are what the rest of the SDK reads as init parameters, and each
        // call overwrites them.
        PnSP.put("appid", appID);
        PnSP.put("appkey", appKey);
        PnSP.put("channel", chn);
        PnSP.put("langid", privateLang);
    }

    /**
     * log输出版本号等信息
     */
    private static void outputVersion() {
        try {
            // Literal build identifiers baked into the class. The second one replaces Api.SDK_VER
            // only when non-empty, otherwise Api keeps its own value.
            String verCode = "1.3.155";
            String verApiStr = "2026-08-03 14:02:07";
            if (!TextUtils.isEmpty(verApiStr)) {
                Api.SDK_VER = verApiStr;
            }
            PnLog.d_out(TAG, "PnSDK_VER_CODE: " + verCode);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        PnLog.d_out(TAG, "PnSDK_VER: " + Api.SDK_VER);
    }

    /**
     * 方法：getAccountInfo()
     * 描述：返回值Map数据格式，若未登录，则返回null，若已登录，则包含jwt uid两个值，其他自定义的值，由约定的key、value具体定义
     */
    public static Map<String, Object> getAccountInfo() {
        // A signed-out user gets null right away, before any token is parsed.
        if (!Api.isSigned()) {
            PnLog.w_out(TAG, "getAccountInfo()：用户没登录，返回null");
            return null;
        }
        PnLog.d_out(TAG, "getAccountInfo()");
        // Token data comes from PnJwtUtil.parseJwt with an empty argument. If either the jwt or
        // the uid is empty, the method returns null even though Api reports signed in.
        PnAccountInfo info = PnJwtUtil.parseJwt("");
        if (TextUtils.isEmpty(info.getJwt()) || TextUtils.isEmpty(info.getUid())) {
            return null;
        }
        Map<String, Object> returnacct = new HashMap<>();
        returnacct.put("jwt", info.getJwt());
        returnacct.put("uid", info.getUid());
        returnacct.put("age", info.getAge());
        returnacct.put("idmd5", info.getIdmd5());
        returnacct.put("guest", info.getGuest());
        // The "aa-status" entry is read from the application's temp cache and defaults to an empty
        // string, so that key is always present in a non-null result.
        String aastatus = PnApplication.tempCache.getOrDefault("privateAntiAStatus", "");
        returnacct.put("aa-status", aastatus);
        return returnacct;
    }

    /**
     * 方法：signIn()
     * 描述：执行登录动作
     */
    private static long signInlastClick = 0;

    public static void signIn(Activity activity) {
        requireActivity(activity, "signIn(activity)");
        PnLog.d_out(TAG, "signIn: 开始登录流程");
        // Both times are truncated to seconds, so the guard rejects calls within the same second.
        // For example, calls at 1000.9 s and 1001.1 s become 1000 and 1001, a gap of 1, and the
        // second call is accepted.
        long timestamp = System.currentTimeMillis() / 1000;
        long timespace = timestamp - signInlastClick;//两次点击间隔（秒）
        if (timespace < 1) {
            PnLog.d_out(TAG, "signIn: 调用间隔小于1秒，已忽略");
            return;
        }
        signInlastClick = timestamp;
        PnLog.d_out(TAG, "signIn: 启动登录页面");
        // The login UI lives in PnMainActivity. Starting it from the caller's activity context
        // avoids needing the new-task flag.
        Intent intent = new Intent(activity, PnMainActivity.class);//intent必须是Activity Context，否则跳转的时候可能报错!
        activity.startActivity(intent);
    }

    /**
     * 方法：muteSignIn()
     * 描述：静默登录，未登录，无任何反应；已登录，会像点击按钮一样处理。
     */
    public static void muteSignIn(Activity activity) {
        requireActivity(activity, "muteSignIn(activity)");
        PnLog.d_out(TAG, String.format(Locale.CHINA, "muteSignIn(%s)", activity.toString()));
        // No debounce here, unlike signIn; every call is handed to Api.muteSignIn.
        Api.getInstance().muteSignIn(activity);
    }

    /**
     * 方法：signOut()
     * 描述：登出方法，调用该方法，且当前是已登录状态，SDK会做登出动作，zero层级如果有登出监听，会回调。
     */
    public static void signOut(Activity activity) {
        requireActivity(activity, "signOut(activity)");
        PnLog.d_out(TAG, String.format(Locale.CHINA, "signOut(%s)", activity.toString()));
        // Sign-out and any listener callbacks are handled inside Api.signOut; this method only
        // checks, logs and forwards.
        Api.getInstance().signOut(activity);
    }


    /**
     * 方法：scanQRCode()
     * 描述：打开扫码功能
     * 参数：1、Activity 描述：接入方Activity context
     * 参数：2、PnScanQRListener  描述：扫码结果回调
     * 参数：3、extraMap  扩展参数
     */
    public static void scanQRCode(Activity activity, final PnScanQRListener scanQRListener, Map extraMap) {
        // Unlike most entry points, a null activity or a null listener is logged and ignored
        // rather than thrown.
        if (activity == null) {
            PnLog.e_out(TAG, "scanQRCode(activity ,scanQRListener , extraMap) , activity does not allow null");
            return;
        }
        if (scanQRListener == null) {
            PnLog.e_out(TAG, "scanQRCode(activity, scanQRListener, extraMap), scanQRListener does not allow null");
            return;
        }
        PnLog.d_out(TAG, String.format(Locale.CHINA, "scanQRCode(%s , scanQRListener , extraMap)", activity.toString()));
        ScanQRCodeHelper.openScanQRCode(activity, scanQRListener);
    }

    /**
     * 方法：userCenter on User Clicked.<br/>
     * <p>
     * 描述：打开用户中心界面
     *
     * @param activity   Activity
     * @param privateSrv 服务器ID。Actually, 用户中心需要这个。
     * @param nickname   当前用户昵称
     * @param extraMap   其他拓展参数的map。可以是空Map。
     */
    public static void userCenter(Activity activity, String privateSrv, String nickname, String level, Map extraMap) {
        requireActivity(activity, "userCenter(...)");
        PnLog.d_out(TAG, String.format(Locale.CHINA, "userCenter(%s,%s, %s, %s, %s)", activity.toString(), privateSrv, nickname, level, extraMap));
        // The level and server are stored in DataHelper before navigation, so any tracking done
        // during the user-center flow already sees them.
        setLevelFromExtraMap(extraMap);
        DataHelper.setServer(privateSrv);//设置用户区服ID
        // The "userCenter" route name selects the page inside Api.navigate; bugReport below uses
        // the same path with "bugReport".
        Api.getInstance().navigate(activity, "userCenter", privateSrv, nickname, level, extraMap);
    }

    /**
     * 方法：bugReport on User Clicked.
     * 描述：打开游戏BugReport界面
     */
    public static void bugReport(Activity activity, String privateSrv, String nickname, String level, Map extraMap) {
        requireActivity(activity, "bugReport(...)");
        PnLog.d_out(TAG, String.format(Locale.CHINA, "bugReport(%s,%s, %s, %s, %s)", activity.toString(), privateSrv, nickname, level, extraMap));
        setLevelFromExtraMap(extraMap);
        DataHelper.setServer(privateSrv);//设置用户区服ID
        Api.getInstance().navigate(activity, "bugReport", privateSrv, nickname, level, extraMap);
    }

    /**
     * 从透传参数中提取level并保存
     * extraMap 透传字段
     */
    private static void setLevelFromExtraMap(Map extraMap) {
        // Nothing happens when the map or the "level" key is absent. The value is turned into a
        // string and parsed: 12 or "12" stores 12, while "abc" or null throws
        // NumberFormatException, which is caught, and the level is left unchanged.
        if (extraMap == null || !extraMap.containsKey("level")) {
            return;
        }
        try {
            int level = Integer.parseInt(String.valueOf(extraMap.get("level")));
            //将level保存
            DataHelper.setLevel(level);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 业务名称转动态地址并支持本地化语言的OpenService
     *
     * @param activity Activity
     * @param name     address name
     * @param extraMap 扩展参数
     */
    public static void openService(Activity activity, String name, Map extraMap) {
        if (activity == null) {
            PnLog.e_out(TAG, "openService(activity , name , extraMap) , activity does not allow null" + " 检查代码");
            return;
        }
        PnLog.d_out(TAG, String.format(Locale.CHINA, "openService(%s,%s,%s)", activity.toString(), name, extraMap));
        // The service name goes to Api.navigate under the "openService" route, which maps it to an
        // address.
        Api.getInstance().navigate(activity, "openService", name, extraMap);
    }

    /**
     * 事件追踪
     *
     * @param activity
     * @param evtName
     */
    public static void evtTrack(Activity activity, String evtName) {
        PnLog.d_out(TAG, String.format(Locale.CHINA, "evtTrack(activity,%s)", evtName));
        // Sends the event straight through DataHelper with fixed extra arguments true and null.
        DataHelper.evtTrack(activity, evtName, true, null);//调用发送数据
    }

    /**
     * 方法：storeReview<br/>
     * <p>
     * 推荐使用appReview接口
     */
    @Deprecated
    public static void storeReview(Activity activity) {
        PnLog.e_out(TAG, "***********************************************");
        PnLog.e_out(TAG, "***********************************************");
        PnLog.e_out(TAG, "评分接口storeReview已经过期，请尽快参考文档更换为appReview评分接口！");
        PnLog.e_out(TAG, "***********************************************");
        PnLog.e_out(TAG, "***********************************************");
        PnLog.d_out(TAG, "storeReview(activity)");
        // The "storereview" type tells PnMainActivity which screen to open; no server, nickname or
        // level is passed on this old path.
        Intent intent = new Intent(activity, PnMainActivity.class);//intent必须是Activity Context，否则跳转的时候可能报错!
        intent.putExtra("type", "storereview");
        activity.startActivity(intent);
    }

    /**
     * 方法：appReview<br/>
     * <p>
     * 描述：商店好评调用
     * 备注：目前国内版本调用TapTap   //国际版调用谷歌游戏好评
     */
    public static void appReview(Activity activity, String privateSrv, String nickname, String level, Map extraMap) {
        requireActivity(activity, "appReview(...)");
        PnLog.d_out(TAG, String.format(Locale.CHINA, "appReview(%s,%s, %s, %s, %s)", activity.toString(), privateSrv, nickname, level, extraMap));
        // China packages use TapTap review and ignore the server, nickname, level and extra map.
        // Overseas packages store level and server and go through Api.appReview.
        if (PnUtils.isCN()) {
            // App ids starting with this prefix get no review prompt at all.
            if (PnUtils.getAppId().startsWith("2070")) {
                PnLog.d_out(TAG, "2070，不执行评分");
                return;
            }
            // The TapTap review opens only when TapHelper can initialise and the TapTap client is
            // installed; otherwise the call returns without showing anything.
            if (TapHelper.canInitTapSDK()) {
                if (!TapHelper.isInstalled(activity)) {
                    PnLog.d_out(TAG, "appReview()国内包，设备未安装TapTap客户端，不弹评分，评分接口直接return不做任何操作");
                    return;
                }
                PnLog.d_out(TAG, "appReview()国内包，打开Tap评分");
                //使用TapTap
                TapHelper.openReview();
            } else {
                PnLog.d_out(TAG, "appReview()国内包，未配置tap_clientid，不弹评分，评分接口直接return不做任何操作");
            }
        } else {
            setLevelFromExtraMap(extraMap);
            DataHelper.setServer(privateSrv);//设置用户区服ID
            Api.getInstance().appReview(activity, "appreview", privateSrv, nickname, level, extraMap);
        }
    }

    /**
     * 方法：payWithProductID
     * 描述：进行支付流程
     *
     * @param activity   Activity
     * @param productID  购买项ID
     * @param srvID      服务器ID
     * @param privatePay (可以为空)透传支付参数
     */
    public static void payWithProductID(Activity activity, String productID, String srvID, String privatePay, Map extraMap) {
        // A null activity is logged and ignored rather than thrown, unlike requireActivity.
        if (activity == null) {
            PnLog.e_out(TAG, "payWithProductID(...) , activity does not allow null " + "检查代码");
            return;
        }
        PnLog.d_out(TAG, String.format(Locale.CHINA, "payWithProductID(%s,%s, %s, %s, %s)", activity.toString(), productID, srvID, privatePay, extraMap));

        // Missing srvID or privatePay only adds warning text; payment still proceeds. The warning
        // is logged even when both are present, as an empty string.
        StringBuilder alert = new StringBuilder();
        if (TextUtils.isEmpty(srvID)) {
            alert.append("请传递srvid参数！ ");
        }
        if (TextUtils.isEmpty(privatePay)) {
            alert.append("nonce参数为empty。");
        }
        PnLog.w(TAG, alert.toString());

        // This debounce uses PnUtils.lastClick, which instagramFeedWithImage also updates. A
        // payment within 3 whole seconds of an accepted payment or Instagram share is dropped
        // silently. For example, a share at 100 s followed by a payment at 102 s gives a gap of 2,
        // so the payment returns.
        long timestamp = System.currentTimeMillis() / 1000;//当前点击时间
        PnLog.d(TAG, "点击时间timestamp: " + timestamp + " 上次点击时间lastClick: " + PnUtils.lastClick + " 时间差: " + (timestamp - PnUtils.lastClick) + "秒");
        long timespace = timestamp - PnUtils.lastClick;//两次点击间隔（秒）
        if (timespace < 3) {//防连点
            PnLog.d_out(TAG, "点击时间小于3秒，return");
            return;
        }
        PnUtils.lastClick = timestamp;

        //将level保存
        if (extraMap != null && extraMap.containsKey("level")) {
            try {
                int level = Integer.parseInt(String.valueOf(extraMap.get("level")));
                //将level保存
                DataHelper.setLevel(level);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The server id is stored even when empty, and then Api.payment runs the actual purchase
        // flow with the original arguments.
        DataHelper.setServer(srvID);//设置用户区服ID
        Api.getInstance().payment(activity, productID, srvID, privatePay, extraMap);
    }


    /**
     * 方法：formatPrice
     * 描述：根据SkuDetails格式化价格，带货币符号。
     * 如果传入skudetails为null，则返回""空字符串
     *
     * @deprecated 该方法已经废弃.
     */
    @Deprecated
    public static String formatPrice(SkuDetails skudetails) {
        PnLog.e_out(TAG, "***********************************************");
        PnLog.e_out(TAG, "***********************************************");
        PnLog.e_out(TAG, "该查询方法已经弃用，会发生未知异常，请尽快停止使用该接口。直接使用productDetails.getDisplayPrice()获得格式化价格，包含货币符号，可直接用于价格显示！");
        PnLog.e_out(TAG, "***********************************************");
        PnLog.e_out(TAG, "***********************************************");
        // A null SkuDetails gives an empty string, so callers never get null from this method.
        if (skudetails == null) {
            String method = "formatPrice(sku)";
            PnLog.w_out(TAG, method + " , sku does not allow null,retuen empty string");
            return "";
        }
        PnLog.d_out(TAG, "formatPrice(" + skudetails.toString() + ")");
        // 格式化
        double prices = skudetails.getPriceAmountMicros() / 1000000d;
        //数字转二位小数的字符串
        DecimalFormat myformat = new DecimalFormat("0.00");
        String value = myformat.format(prices);
        String code = skudetails.getPriceCurrencyCode();
        //获得货币符号
        Currency mcurrency = Currency.getInstance(code);
        //去零
        if (value.indexOf(".") > 0) {
            //去掉多余的0
            value = value.replaceAll("0+?$", "");
            //如最后一位是.则去掉
            value = value.replaceAll("[.]$", "");
            //仍有小数时，恢复为两位小数
            if (value.indexOf(".") > 0) {
                value = myformat.format(Double.valueOf(value));
            }
        }
        // The symbol is taken for the default locale and placed before the number. For example,
        // USD with "1.99" gives "$1.99" in a US locale.
        value = mcurrency.getSymbol() + value;
        PnLog.d_out(TAG, "formatPrice result: " + value);
        return value;
    }

    public static void facebookFeedWithImage(Activity activity, Bitmap bitmap, IFeedListener iFeedListener) {
        requireActivity(activity, "facebookFeedWithImage(...)");
        PnLog.d_out(TAG, "facebookFeedWithImage");
        FacebookHelper.getInstance().facebookFeedWithImage(activity, bitmap, iFeedListener);
    }

    /**
     * Used only for logging by the extra-map share overloads. A null map logs an empty string;
     * otherwise the map is logged as JSON.
     */
    private static void logShareExtra(String method, Map extraMap) {
        String extra;
        if (extraMap == null) {
            extra = "";
        } else {
            // JSONObject(Map) builds its own object from the map's entries, so logging does not
            // change the caller's map.
            JSONObject json = new JSONObject(extraMap);
            extra = json.toString();
        }
        PnLog.d_out(TAG, method+" extra: " + extra);
    }

    /**
     * 带extraMap的重载，打印extraMap后调用不带extraMap的方法
     * @param activity
     * @param bitmap
     * @param extraMap
     * @param iFeedListener
     */
    public static void facebookFeedWithImage(Activity activity, Bitmap bitmap, Map extraMap, IFeedListener iFeedListener) {
        // The extra map is only logged. The share itself is the same as the three-argument
        // overload.
        logShareExtra("facebookFeedWithImage()", extraMap);
        facebookFeedWithImage(activity, bitmap, iFeedListener);
    }


    /**
     * 方法：facebookFeedWithMessage
     * 描述：分享文字和链接到Facebook
     *
     * @param activity Activity
     * @param message  分享文字
     * @param url      分享链接地址
     */
    public static void facebookFeedWithMessage(Activity activity, String message, String url, IFeedListener feedListener) {
        requireActivity(activity, "facebookFeedWithMessage(...)");
        PnLog.d_out(TAG, String.format(Locale.CHINA, "facebookFeedWithMessage(activity,%s, %s)", message, url));
        // The text and link go to FacebookHelper.feedWithLink, which reports the outcome through
        // feedListener.
        FacebookHelper.getInstance().feedWithLink(activity, message, url, feedListener);
    }

    /**
     * 带extraMap的重载，打印extraMap后调用不带extraMap的方法
     * @param activity
     * @param message
     * @param url
     * @param extraMap
     * @param iFeedListener
     */
    public static void facebookFeedWithMessage(Activity activity, String message, String url, Map extraMap, IFeedListener iFeedListener) {
        logShareExtra("facebookFeedWithMessage()", extraMap);
        facebookFeedWithMessage(activity, message, url, iFeedListener);
    }


    /**
     * 方法：instagramFeedWithImage
     * 描述：分享图片到Instagram
     *
     * @param activity Activity
     * @param bitmap 分享照片的bitmap
     */
    public static void instagramFeedWithImage(Activity activity, Bitmap bitmap) {
        requireActivity(activity, "instagramFeedWithImage(...)");
        PnLog.d_out(TAG, "instagramFeedWithImage()");
        // This is the same 3-second guard and shared PnUtils.lastClick as payWithProductID. A
        // rejected call returns without a log line or a callback.
        long timestamp = System.currentTimeMillis() / 1000;//当前点击时间
        long timespace = timestamp - PnUtils.lastClick;//两次点击间隔（秒）
        if (timespace < 3) {//防连点
            return;
        }
        PnUtils.lastClick = timestamp;
        FacebookHelper.instagramFeed(activity, bitmap);
    }

    /**
     * 带extraMap的重载，打印extraMap后调用不带extraMap的方法
     * @param activity
     * @param bitmap
     * @param extraMap
     */
    public static void instagramFeedWithImage(Activity activity, Bitmap bitmap, Map extraMap) {
        logShareExtra("instagramFeedWithImage()", extraMap);
        instagramFeedWithImage(activity, bitmap);
    }


    /**
     * 方法：feedWithFile
     * 描述：分享照片到三方APP
     *
     * @param imgFilePathName 图片文件路径
     */
    public static void feedWithFile(Activity activity, String imgFilePathName, Map map) {
        requireActivity(activity, "feedWithFile(...)");
        // An empty path is logged and ignored; nothing is thrown and no chooser opens.
        if (TextUtils.isEmpty(imgFilePathName)) {
            PnLog.e(TAG, "feedWithFile() imgFilePath is empty");
            return;
        }
        //去分享照片
        PnLog.d_out(TAG, "feedWithFile(" + imgFilePathName + ") extraMap:" + map);
        //图片转bitmap
        Bitmap bitmap = BitmapFactory.decodeFile(imgFilePathName);
        if (bitmap == null) {
            PnLog.e(TAG, "feedWithFile() bitmap is null");
            return;
        }
        // The bitmap is added to the device's MediaStore images to get a content URI string.
        // insertImage returns null on failure, which leads to the error branch below.
        String uriString = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, null, null);//返回分享图片的EXTRA_STREAM
        if (!TextUtils.isEmpty(uriString)) {
            PnLog.d(TAG, "feedWithFile() uriString: " + uriString);
            Uri imageUri = Uri.parse(uriString);//拿到bitmap的uri
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            activity.startActivity(Intent.createChooser(shareIntent, null));
        } else {
            PnLog.e(TAG, "uriString is empty, feedWithFile() failed!!!!");
        }
    }


    /**
     * Only FacebookHelper receives these results; the host activity must forward its own
     * onActivityResult here for Facebook sharing callbacks to arrive.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        PnLog.d_out(TAG, "onActivityResult(" + requestCode + "," + resultCode + ")");
        FacebookHelper.getInstance().onActivityResult(requestCode, resultCode, data);
    }


    /**
     * 方法：requestPermissions
     * 描述：请求权限功能。
     *
     * @param activity    Activity
     * @param listener    IRequestPermissionsListener
     * @param isNecessary 是否为必要权限
     * @param permissions 权限
     */
    public static void requestPermissions(Activity activity, IRequestPermissionsListener listener, boolean isNecessary, String... permissions) {
        requireActivity(activity, "requestPermissions(...)");
        PnLog.d_out(TAG, "requestPermissions(" + activity.toString() + ", listener , " + isNecessary + " , " + Arrays.toString(permissions) + ")");
        // The copy is used only to build the log string. The original varargs array is what goes
        // to Api.
        String[] array = permissions.clone();
        StringBuilder builder = new StringBuilder();
        if (array.length > 0) {
            for (String s : array) {
                builder.append(s).append(" ");
            }
            PnLog.d(TAG, "requestPermissionsArrayStr: " + builder.toString());
        }
        // The "sdk" argument tags the request source inside Api.requestPermissions. An empty
        // permissions array is still forwarded.
        Api.getInstance().requestPermissions(activity, listener, "sdk", isNecessary, permissions);
    }

    @Deprecated
    public static void requestPermission(Activity activity, IRequestPermissionsListener listener, String... permissions) {
        PnLog.d_out(TAG, "requestPermission");
        // Old single-purpose overload: treats the permissions as not necessary.
        requestPermissions(activity, listener, false, permissions);
    }

    @Deprecated
    public static void requestPermission(Activity activity, IRequestPermissionsListener listener, boolean cancelableOnClickKeyBack, String... permissions) {
        // The flag is inverted. cancelableOnClickKeyBack=true becomes isNecessary=false and false
        // becomes true.
        requestPermissions(activity, listener, !cancelableOnClickKeyBack, permissions);
    }

    /**
     * 方法：onCreatApplication
     *
     * @param application Application
     * @deprecated 改为SDK内置PnApplication，不需要手动接入
     */
    @Deprecated
    public static void onCreateApplication(Application application) {
        // Does nothing beyond logging an error, since application setup is handled by
        // PnApplication.
        String msg = "onCreatApplication(application)，该方法已弃用，不需要再调用";
        PnLog.e_out(TAG, msg);
    }


    //*****************************************以下是非Api接口，以函数形式存在*******************************************************************************************

    /**
     * 无参数形式的打开网页
     */
    public static void showWebContent(Activity activity, String urlOrPath) {
        // Passes a null extra map, so the page gets only the URL or path.
        showWebContent(activity, urlOrPath, null);
    }

    /**
     * 方法：showWebContent
     * 描述：打开网页
     *
     * @param urlOrPath 网页地址或路径
     * @param extra     extra 参数
     */
    public static void showWebContent(Activity activity, String urlOrPath, Map extra) {
        requireActivity(activity, "showWebContent(...)");
        PnLog.d_out(TAG, String.format(Locale.CHINA, "showWebContent(%s,%s)", activity.toString(), urlOrPath));
        //使用Intent启动Activity
        Intent intent = new Intent(activity, PnMainActivity.class);//intent必须是Activity Context，否则跳转的时候可能报错!
        // PnMainActivity reads the "type" extra to choose the open-URL screen and gets its
        // arguments from the bundle built by PnFragmentParamsHelper.
        intent.putExtra("type", "openUrl");
        Bundle bundle = PnFragmentParamsHelper.getOpenUrlParams(urlOrPath, extra);
        intent.putExtra("bundle", bundle);//用bundle来传递参数
        activity.startActivity(intent);

    }

    /**
     * 获取用户的唯一ID
     *
     * @return 返回用户唯一ID
     */
    public static String getDistinctID() {
        // Uses the uid from the parsed token when there is one, otherwise falls back to
        // PnUtils.getGuid(). Signed-out users therefore still get an id.
        String guid = PnJwtUtil.parseJwt("").getUid();
        if (TextUtils.isEmpty(guid)) {
            PnLog.d_out(TAG, "getDistinctID() parseJwt no have guid，Obtain from self");
            guid = PnUtils.getGuid();
        }
        PnLog.d_out(TAG, "getDistinctID(),guid: " + guid);
        return guid;
    }

    /**
     * 方法：setNotification
     * 设置消息通知
     *
     * @param notificationId 通知ID，删除时使用
     * @param timeSec        通知延时，几秒后开通通知
     * @param title          消息标题
     * @param message        消息内容
     * @param extraMap       透传参数
     */
    public static void setNotification(String notificationId, long timeSec, String title, String message, Map extraMap) {
        PnLog.d_out(TAG, String.format(Locale.CHINA, "setNotification(%s,%s,%s,%s,%s)", notificationId, timeSec, title, message, extraMap));
        // The delay is given in seconds and WorkManagerHelper takes milliseconds. For example,
        // timeSec 60 is queued as 60000. A negative timeSec passes through unchanged.
        WorkManagerHelper.workEnqueue(notificationId, timeSec * 1000, title, message, extraMap);
    }

    /**
     * 方法：setNotification
     * 设置消息通知
     *
     * @param notificationId 通知ID，删除时使用
     * @param date           通知指定时间
     * @param title          消息标题
     * @param message        消息内容
     * @param extraMap       透传参数
     */
    public static void setNotification(String notificationId, Date date, String title, String message, Map extraMap) {
        PnLog.d_out(TAG, String.format(Locale.CHINA, "setNotification(%s,%s,%s,%s,%s)", notificationId, date, title, message, extraMap));
        // This date overload hands the absolute Date straight to WorkManagerHelper without
        // converting it.
        WorkManagerHelper.workEnqueue(notificationId, date, title, message, extraMap);
    }

    /**
     * 方法：deleteNotifications
     * 描述：取消消息通知
     *
     * @param notificationIds 通知ID列表
     */
    public static void deleteNotifications(List<String> notificationIds) {
        PnLog.d_out(TAG, "deleteNotifications(notificationIds)");
        // The notificationIds are the same ids given to setNotification; the list goes to
        // WorkManagerHelper as it is.
        WorkManagerHelper.deleteWork(notificationIds);
    }

    /**
     * 方法：queryWithProducts(activity,skuList,listener)
     * 描述：查询价格，场景：显示在按钮上。和支付流程无关。
     * 结果：查询到商品列表，没查询到则是空列表
     *
     * @deprecated 该方法已经弃用.
     */
    @Deprecated
    public static void queryWithProducts(Activity activity, List<String> skuList, final ISkuDetailsResponseListener listener) {
        PnLog.e_out(TAG, "***********************************************");
        PnLog.e_out(TAG, "***********************************************");
        PnLog.e_out(TAG, "该查询方法已经弃用，会发生未知异常，请尽快参考文档更换调用接口!");
        PnLog.e_out(TAG, "***********************************************");
        PnLog.e_out(TAG, "***********************************************");
        requireActivity(activity, "Deprecated，queryWithProducts(...)");
        // A null list is answered at once with an empty list, and the billing client is never
        // created. A null listener would throw here.
        if (skuList == null) {
            PnLog.e_out(TAG, "查询充值项价格时，传入的skuList为null，回调方法返回null。");
            listener.onSkuDetailsResponse(new ArrayList<>());
            return;
        }
        PnLog.d_out(TAG, String.format(Locale.CHINA, "Deprecated ，queryWithProducts(%s, %s)", activity.toString(), skuList));
        if (skuList.size() > 0) {
            for (String sku : skuList) {
                PnLog.d_out(TAG, "sku: " + sku);
            }
        }
        // HarmonyOS devices query through the Huawei IAP helper. All others create a short-lived
        // BillingManager.
        if (HuaweiHelper.isHarmonyOS()) {
            HuaweiIAPHelper.getInstance().queryWithProductsByIds(activity, skuList, listener);//华为三方查询
        } else {
            try {
                //谷歌包
                final BillingManager mBillingManager = new BillingManager(activity, null);
                //正式查询
                mBillingManager.queryWithProductIds(skuList, new ISkuDetailsResponseListener() {

                    public void onSkuDetailsResponse(List<SkuDetails> skuDetailsList) {
                        PnLog.d_out(TAG, "queryWithProductIds()--> onSkuDetailsResponse()");
                        // Null results become an empty list, so the listener sees an empty list
                        // rather than null.
                        if (skuDetailsList == null) {
                            skuDetailsList = new ArrayList<>();
                        }
                        listener.onSkuDetailsResponse(skuDetailsList);//回调
                        //无论是否有问题，都要释放掉
                        mBillingManager.billingClientEndConnection();
                    }
                });
            } catch (NoClassDefFoundError e) {
                listener.onSkuDetailsResponse(new ArrayList<SkuDetails>());//回调
                PnLog.e_out(TAG, "查询产品项，BillingManager init error.");
                e.printStackTrace();
            }
        }
    }

    /**
     * 方法：queryWithProducts(activity,skuList,listener)
     * 描述：查询价格，场景：显示在按钮上。和支付流程无关。
     *
     * @param activity 接入方使用监听查询之后的结果，为异步操作
     */
    public static void queryWithProducts(Activity activity, List<String> skuList, final IProductDetailsResponseListener listener) {
        requireActivity(activity, "queryWithProducts(...)");
        if (skuList == null) {
            PnLog.e_out(TAG, "查询充值项价格时，传入的skuList为null，回调方法返回null。");
            listener.onPnProductDetailsResponse(new ArrayList<>());
            return;
        }
        PnLog.d_out(TAG, String.format(Locale.CHINA, "queryWithProducts(%s, %s)", activity.toString(), skuList));
        if (skuList.size() > 0) {
            for (String sku : skuList) {
                PnLog.d_out(TAG, "product: " + sku);
            }
        }
        // This query has three routes: HarmonyOS uses the Huawei IAP helper, China packages query
        // through an HTML page, and everything else uses Google Play Billing.
        if (HuaweiHelper.isHarmonyOS()) {
            HuaweiIAPHelper.getInstance().queryWithProductsByIds(activity, skuList, listener);//华为三方查询
        } else {
            //3.1 国内包，外链查询价格
            if (PnUtils.isCN()) {
                PnLog.d_out(TAG, "queryWithProducts()--> 国内包，使用页面查询");
                // The China route goes through BillingUtils.openProductsHtml. A null result is
                // turned into an empty list before the listener is called.
                BillingUtils.openProductsHtml(skuList, new IProductDetailsResponseListener() {
                    @Override
                    public void onPnProductDetailsResponse(List<ProductDetails> productDetailsList) {
                        if (productDetailsList != null) {
                            PnLog.d_out(TAG, "国服页面查询充值项结束，size：" + productDetailsList.size());
                        } else {
                            PnLog.d_out(TAG, "国服页面查询充值项结束,没有查询到结果。");
                            productDetailsList = new ArrayList<>();
                        }
                        listener.onPnProductDetailsResponse(productDetailsList);//回调
                    }
                });
            } else {
                //3.2海外包 查询
                try {
                    // This overseas BillingManager lives only for this query; its connection is
                    // ended right after the listener is called.
                    final BillingManager mBillingManager = new BillingManager(activity, null);
                    //正式查询
                    mBillingManager.queryWithProductIds(skuList, new IProductDetailsResponseListener() {
                        public void onPnProductDetailsResponse(List<ProductDetails> productDetailsList) {
                            if (productDetailsList != null) {
                                PnLog.d_out(TAG, "查询充值项结束，size：" + productDetailsList.size());
                            } else {
                                PnLog.d_out(TAG, "查询充值项结束,没有查询到结果。");
                                productDetailsList = new ArrayList<>();
                            }
                            listener.onPnProductDetailsResponse(productDetailsList);//回调
                            //无论是否有问题，都要释放掉
                            mBillingManager.billingClientEndConnection();
                        }
                    });
                } catch (NoClassDefFoundError e) {
                    listener.onPnProductDetailsResponse(new ArrayList<ProductDetails>());//回调
                    PnLog.e_out(TAG, "查询产品项，BillingManager init error.");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 方法：querySubscription(activity,subscriptionId,listener)
     * 描述：查询指定订阅信息，结果：
     * null：查询失败或未订阅，非null，查询到指定订阅类，需要判断是否已经过了有效期。
     */
    public static void querySubscription(Activity activity, String subscriptionId, final ISpeificPurchaseListener listener) {
        requireActivity(activity, "querySubscription(...)");
        PnLog.d_out(TAG, String.format(Locale.CHINA, "querySubscription(%s, %s , listener)", activity.toString(), subscriptionId));
        if (HuaweiHelper.isHarmonyOS()) {//华为包
            //三方查询订阅
            HuaweiIAPHelper.getInstance().obtainOwnedSubscriptionPurchases(activity, new HuaweiIAPHelper.InAppPurchaseDataListener() {
                @Override
                public void onResultListener(List<InAppPurchaseDataMy> list) {
                    // An empty or null owned-subscription list answers with null at once.
                    if (list == null || list.size() == 0) {
                        PnLog.w_out(TAG, "没有查询到已购买的订阅项");
                        listener.onPurchaseResponse(null);
                        return;
                    }
                    Purchase result = null;
                    boolean isTargetPurchase = false;//是否是目标订阅项
                    // Only the first purchase whose product id equals subscriptionId is looked at.
                    // The break after it means the listener is called once in every branch of this
                    // loop.
                    for (InAppPurchaseData purchasedata : list) {
                        String productId = purchasedata.getProductId();
                        if (TextUtils.equals(subscriptionId, productId)) {
                            PnLog.d_out(TAG, "查询到此订阅项已经购买：" + subscriptionId);
                            isTargetPurchase = true;
                            //判断是否在服务期
                            if (purchasedata.isSubValid()) {
                                Purchase pur = HuaweiToGoogleHelper.convertInAppPurchaseDataToPurchase(purchasedata);//转换操作
                                if (pur != null) {
                                    PnLog.d_out(TAG, "查询到此订阅项在服务期，返回数据误。");
                                    result = pur;
                                    listener.onPurchaseResponse(result);//回调
                                } else {
                                    PnLog.e_out(TAG, "类的转换发生错误。");
                                    listener.onPurchaseResponse(null);//回调
                                }
                            } else {
                                PnLog.w_out(TAG, "查询的订阅项不处于服务状态");
                                listener.onPurchaseResponse(null);//回调
                            }
                            break;
                        }
                    }
                    // Reached without a callback only when no product id matched, so exactly one
                    // null answer is sent here.
                    if (!isTargetPurchase) {
                        PnLog.w_out(TAG, "没有查询到订阅项：" + subscriptionId);
                        listener.onPurchaseResponse(null);//回调
                    }
                }
            });
        } else {
            try {
                // On non-HarmonyOS devices the query goes to BillingManager.querySubscription, and
                // its result, null included, is passed through unchanged.
                final BillingManager mBillingManager = new BillingManager(activity, null);
                mBillingManager.querySubscription(subscriptionId, new ISpeificPurchaseListener() {

                    @Override
                    public void onPurchaseResponse(Purchase purchase) {
                        PnLog.d_out(TAG, "查询指定订阅，回调...");
                        listener.onPurchaseResponse(purchase);//回调
                        //无论是否有问题，都要释放掉
                        mBillingManager.billingClientEndConnection();
                    }
                });
            } catch (NoClassDefFoundError e) {
                listener.onPurchaseResponse(null);//回调
                PnLog.e_out(TAG, "查询指定订阅时，发生错误：");
                e.printStackTrace();
            }
        }
    }

    /**
     * 方法：querySubscriptions(activity,listener)
     * 描述：查询有效订阅项
     * 结果：返回有效订阅项list，没有时为空数组[]
     */
    public static void querySubscriptions(Activity activity, final IPurchaseResponseListener listener) {
        requireActivity(activity, "querySubscriptions(...)");
        PnLog.d_out(TAG, "querySubscriptions(activity , listener)");
        if (HuaweiHelper.isHarmonyOS()) {
            //三方查询订阅
            HuaweiIAPHelper.getInstance().obtainOwnedSubscriptionPurchases(activity, new HuaweiIAPHelper.InAppPurchaseDataListener() {
                @Override
                public void onResultListener(List<InAppPurchaseDataMy> list) {
                    // Unlike querySubscription, this method answers an empty query with an empty
                    // list rather than null.
                    if (list == null || list.size() == 0) {
                        PnLog.w_out(TAG, "没有查询到已购买的订阅项");
                        listener.onPurchaseResponse(new ArrayList<Purchase>());//回调
                        return;
                    }
                    List<Purchase> results = new ArrayList<>();
                    for (InAppPurchaseData purchasedata : list) {
                        PnLog.d_out(TAG, "查询到的订阅项：" + purchasedata.getProductId() + "  是否处于服务状态：" + purchasedata.isSubValid());
                        // Invalid subscriptions are skipped. Failed conversions are logged and
                        // dropped, so the result can be shorter than the owned list. For example,
                        // three owned, one expired and one failing conversion yield one Purchase.
                        if (!purchasedata.isSubValid()) {
                            //订阅不在服务期，跳过
                            continue;
                        }
                        Purchase pur = HuaweiToGoogleHelper.convertInAppPurchaseDataToPurchase(purchasedata);//转换操作
                        if (pur != null) {
                            results.add(pur);
                        } else {
                            PnLog.e_out(TAG, "类的转换发生错误: " + purchasedata.getProductId());
                        }
                    }
                    // Both branches give the listener a non-null list; the size only changes the
                    // log line.
                    if (results.size() > 0) {
                        PnLog.d_out(TAG, "获取到订阅项，size： " + results.size());
                        listener.onPurchaseResponse(results);//回调
                    } else {
                        PnLog.d_out(TAG, "获取到订阅项，size：0");
                        listener.onPurchaseResponse(new ArrayList<Purchase>());//回调
                    }
                }
            });
        } else {
            try {
                // A null purchase list from BillingManager becomes an empty list, and the
                // connection is ended after the listener runs.
                final BillingManager mBillingManager = new BillingManager(activity, null);
                mBillingManager.querySubscriptions(new IPurchaseResponseListener() {

                    @Override
                    public void onPurchaseResponse(List<Purchase> purchases) {
                        PnLog.d_out(TAG, "查询有效订阅项结束，回调...");
                        if (purchases == null) {
                            purchases = new ArrayList<>();
                        }
                        listener.onPurchaseResponse(purchases);//回调
                        //无论是否有问题，都要释放掉
                        mBillingManager.billingClientEndConnection();
                    }
                });
            } catch (NoClassDefFoundError e) {
                listener.onPurchaseResponse(new ArrayList<Purchase>());//回调
                PnLog.e_out(TAG, "查询有效订阅项时，发生错误：");
                e.printStackTrace();
            }

        }

    }

    /**
     * 方法：queryPendingTransaction(activity)
     * 描述：查询没有消耗的已支付的订单项，国内包不查询
     */
    public static void queryPendingTransaction(final Activity activity) {
        requireActivity(activity, "queryPendingTransaction(activity)");
        PnLog.d_out(TAG, "queryPendingTransaction(" + activity.toString() + ")");
        // China packages return before either step, so no pending broadcast is sent and no
        // re-purchase query runs.
        if (PnUtils.isCN()) {//国内无需再查询未完成订单
            PnLog.d_out(TAG, "queryPendingTransaction()--> 国内包，无需查询未完成订单");
            return;
        }
        // The stored product id is broadcast before Api.onRePurchases starts the query for
        // unconsumed orders.
        testExchange();
        Api.onRePurchases(activity);//查询未消耗的订单
    }


    private static void testExchange() {
        PnLog.d_out(TAG, "testExchange()");
        try {
            // The "privateProductIdFlag" key holds a product id saved earlier in PnSP. An empty
            // value means there is nothing to announce.
            String productid = (String) PnSP.get("privateProductIdFlag", "");
            PnLog.d_out(TAG, "productid: " + productid);
            if (!TextUtils.isEmpty(productid)) {
                //发广播
                Intent intent = new Intent(PnSDK.ACTION_REQUEST_PAYMENT);//将保存的productid以广播形式发送给接入方
                intent.putExtra("productid", productid);
                intent.setPackage(PnApplication.mPnApplication.getPackageName());
                PnApplication.mPnApplication.sendBroadcast(intent);
                PnSP.remove("privateProductIdFlag");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 方法：showAdWithExtra
     * 描述：弹出广告，国内包使用穿山甲，海外包使用AppLovin
     */
    public static void showAdWithExtra(Activity activity, Map extraMap) {
        if (activity == null) {
            PnLog.e_out(TAG, "showAdWithExtra(activity , extraMap) , activity does not allow null" + "检查代码！");
            return;
        }
        PnLog.d_out(TAG, String.format(Locale.CHINA, "showAdWithExtra(%s , %s)", activity.toString(), extraMap));
        // China packages show a CSJ ad only when both "csj_appid" and "csj_unitid" are configured.
        // Missing either one only logs a warning.
        if (PnUtils.isCN()) {//国内包走穿山甲
            try {
                String csjAppid = PnConfigParameterUtil.getConfig("csj_appid");
                String csjUnitid = PnConfigParameterUtil.getConfig("csj_unitid");
                if (TextUtils.isEmpty(csjAppid) || TextUtils.isEmpty(csjUnitid)) {
                    PnLog.w(TAG, "穿山甲广告配置缺失，不执行穿山甲广告");
                } else {
                    try {
                        PnLog.d(TAG, "存在CSJ配置,调用穿山甲广告");
                        // The helper is obtained with the application context, but the ad is shown
                        // on the caller's activity.
                        CSJHelper.getInstance(activity.getApplicationContext()).showAd(activity);
                    } catch (Throwable e) {
                        PnLog.e(TAG, "调用穿山甲广告错误:");
                        e.printStackTrace();
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {//海外包走AppLovin
            // Overseas packages need the "pn_applovin_sdk_key" string resource; an empty key stops
            // the call before any ad code runs.
            String appLovinKey = PnApplication.mPnApplication.getString(PnHelper.getIdentifier("pn_applovin_sdk_key", "string"));
            if (TextUtils.isEmpty(appLovinKey)) {
                PnLog.e(TAG, "appLovinKey缺少配置，不显示广告！");
                return;
            }
            // The "debug" value is compared as text. true gives "true" and opens the debug page,
            // false gives "false" and shows a normal ad, and a null value gives "null", which also
            // opens the debug page.
            if (extraMap != null && extraMap.containsKey("debug")) {//debug模式走debug界面
                try {
                    String value = String.valueOf(extraMap.get("debug"));
                    if (!TextUtils.equals(value, "false")) {
                        PnLog.d_out(TAG, "AppLovin打开debug页面");
                        AppLovinHelper.getInstance(activity).showDebugAd(activity);
                        return;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            try {
                // Errors from the ad helper are printed and swallowed so the game keeps running.
                AppLovinHelper.getInstance(activity).showAd();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }


    /*************************** 埋点 ******************************** */

    /**
     * 通过track_account.html上报账号信息
     *
     * @param accID
     * @param extraMap
     */
    public static void trackAccount(final String accID, final Map extraMap) {
        PnLog.d_out(TAG, String.format(Locale.CHINA, "trackAccount(%s, %s)", accID, extraMap));
        // The WebView is created inside the Runnable passed to JsUtils.executeMain, with the
        // application context, so it does not depend on any activity.
        JsUtils.executeMain(new Runnable() {

            public void run() {
                PnLog.d(TAG, "执行track_account.html");
                // This is an off-screen WebView that loads the tracking page. onPageData builds
                // the page's input JSON when the page asks for it.
                PnWebView vWebView = new PnWebView(PnApplication.mPnApplication) {
                    @Override
                    public void onPageData() {
                        String data = "";
                        JSONObject extra = new JSONObject();
                        if (extraMap != null) {
                            extra = new JSONObject(extraMap);
                        }
                        try {
                            // "openid" is put after the extra map is copied, so a caller key with
                            // the same name is overwritten by accID. If put fails, the page gets
                            // an empty string.
                            extra.put("openid", accID);
                            data = extra.toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        PnLog.d(TAG, "track_account.html参数:" + data);
                        setPageData(data);
                    }
                };
                // The JsApi bridge is registered before loading, so the page script can reach it
                // under the PnSDKNative name.
                vWebView.addJavascriptInterface(new JsApi(vWebView, null), "PnSDKNative");
                vWebView.loadUrl("file:///android_asset/pnsdk/ui/assets/html/pages/track_account.html");
            }
        });
    }

    /**
     * 事件追踪，交易埋点
     *
     * @param activity
     * @param productIdentifier
     * @param transactionId     商品交易ID
     * @param price
     * @param currency
     */
    public static void trackTransaction(Activity activity, String productIdentifier, String transactionId, float price, String currency) {
        // Signed-out users are dropped here, and the six-argument overload repeats the same check.
        if (!Api.isSigned()) {
            PnLog.w_out(TAG, "trackTransaction()：用户没登录，return.");
            return;//登录状态
        }
        PnLog.d_out(TAG, "trackTransaction()，不使用扩展参数");
        trackTransaction(activity, productIdentifier, transactionId, price, currency, null);
    }

    /**
     * 事件追踪，交易埋点
     *
     * @param activity
     * @param productIdentifier
     * @param transactionId     商品交易ID
     * @param price
     * @param currency
     * @param extraMap          其他参数
     */
    public static void trackTransaction(final Activity activity, final String productIdentifier, final String transactionId, final float price, final String currency, final Map extraMap) {
        if (!Api.isSigned()) {
            PnLog.w_out(TAG, "trackTransaction()：用户没登录，return.");
            return;//登录状态
        }
        PnLog.d_out(TAG, String.format(Locale.CHINA, "trackTransaction(%s,%s, %s, %s, %s, %s)", activity.toString(), productIdentifier, transactionId, price, currency, extraMap));
        // The payment-success event is recorded through DataHelper before the tracking page is
        // loaded, with "huawei" on HarmonyOS and "google" otherwise as the store name.
        DataHelper.paymentSuccess(activity, productIdentifier, price, transactionId, currency, HuaweiHelper.isHarmonyOS() ? "huawei" : "google", "");//调用发送数据

        JsUtils.executeMain(new Runnable() {

            public void run() {
                PnLog.d(TAG, "执行track_transaction.html");
                PnWebView vWebView = new PnWebView(PnApplication.mPnApplication) {
                    @Override
                    public void onPageData() {
                        String data = "";
                        JSONObject extra = new JSONObject();
                        if (extraMap != null) {
                            extra = new JSONObject(extraMap);
                        }
                        try {
                            // These four keys are put after the extra map is copied, so they
                            // replace caller keys with the same names. The float price is widened
                            // to double, so 0.99f is written as 0.9900000095367432.
                            extra.put("orderid", transactionId);
                            extra.put("product", productIdentifier);
                            extra.put("currency", currency);
                            extra.put("price", price);
                            data = extra.toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        PnLog.d(TAG, "track_transaction.html参数:" + data);
                        setPageData(data);
                    }
                };
                vWebView.addJavascriptInterface(new JsApi(vWebView, null), "PnSDKNative");
                vWebView.loadUrl("file:///android_asset/pnsdk/ui/assets/html/pages/track_transaction.html");
            }
        });
    }

    /**
     * Callback used by scanQRCode; the listener is passed straight to ScanQRCodeHelper, which
     * reports the scan result through onScanComplete.
     */
    public interface PnScanQRListener {
        void onScanComplete(String result);
    }
}
