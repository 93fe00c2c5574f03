/*
 * Starts the attribution and analytics SDKs the game is configured for, then fans login, level,
 * server, payment and custom events out to whichever of them started. initThird (overseas) or
 * initThirdForCN (domestic) reads config keys, starts each SDK whose key is present, and records
 * success in the static has* flags. The reporting methods check those flags before calling
 * AppsFlyer, TapDB, Toutiao, TikTok or GDT, while Facebook calls go out unconditionally and
 * Firebase calls only need a Firebase instance. Both init paths call their listener only from the
 * device-id callback, so callers must wait for onComplete rather than for the method to return.
 */
package com.pn.sdk.thirdHelper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerConsent;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.bytedance.ads.convert.BDConvert;
import com.bytedance.ads.convert.config.BDConvertConfig;
import com.bytedance.ads.convert.event.ConvertReportHelper;
import com.bytedance.hume.readapk.HumeSDK;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.huawei.agconnect.crash.AGConnectCrash;
import com.kwai.monitor.payload.TurboHelper;
import com.pn.sdk.PnSDK;
import com.pn.sdk.ali.cloud.AliCloudHelper;
import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.bean.PnAccountInfo;
import com.pn.sdk.huawei.HuaweiHelper;
import com.pn.sdk.netease.NeteaseQuicklogin;
import com.pn.sdk.permissions.IRequestPermissionsListener;
import com.pn.sdk.utils.IDeviceIdListener;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnJwtUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;
import com.qq.gdt.action.ActionType;
import com.qq.gdt.action.ActionUtils;
import com.qq.gdt.action.GDTAction;
import com.tds.tapdb.sdk.TapDB;
import com.tencent.vasdolly.helper.ChannelReaderUtil;
import com.tiktok.TikTokBusinessSdk;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class DataHelper {

    private static final String TAG = "PnSDK DataHelper";
    /**
     * Set by initTapDB just before TapDB.init runs. When it is false, Tap reports fall back to
     * TapHelper if TapHelper.canInitTapSDK() allows it.
     */
    private static boolean hasTapDB = false;
    /**
     * True only after initAppFlyer finds a non-empty appflyer key. Every AppsFlyerLib call outside
     * initAppFlyer is guarded by it.
     */
    private static boolean hasAppflyer = false;
    /**
     * Volatile because initToutiao writes it from its own worker thread while reporting methods
     * read it on the callers' threads. It stays false until that thread's BDConvert.init returns.
     */
    private static volatile boolean hasToutiao = false;
    /**
     * Set by initTikTok, which initThird posts to the UI thread. Only didSignIn reads it.
     */
    private static boolean hasTikTok = false;

    /**
     * Becomes true only after GDTAction.init and GDTAction.start both return without throwing. It
     * gates GDT reporting and getGDTClickID.
     */
    private static boolean hasGDT = false;
    /**
     * Assigned in initThird outside CN, or lazily by firebaseAnalyticsLogEvent. It stays null in
     * CN builds, where Firebase events are therefore dropped.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Callback for requestReadPhoneStatePermission. It fires after a grant, a denial, an
     * already-granted check, or a caught exception.
     */
    public interface IRequestPhoneStateListener{
        void onComplete();
    }

    /**
     * Overseas start-up path. AppsFlyer, Tap and TapDB start synchronously, TikTok starts later on
     * the UI thread, and Firebase starts only when PnUtils.isCN() is false. The listener is not
     * called here; it fires only once PnUtils.initDeviceId reports an id.
     */
    public static void initThird(final Activity ctx, IThirdInitListener listener) {
        initAppFlyer();

        TapHelper.initTapTap(ctx);

        initTapDB(PnUtils.getChannel());

        // 初始化Facebook版本

        FacebookHelper.getInstance().getVersion();

        //初始化TikTok
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initTikTok();
            }
        });

        // Firebase is set up only on this non-CN branch; initThirdForCN never touches it.
        if(!PnUtils.isCN()){
            //初始化FireBase
            try{
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(PnApplication.mPnApplication);
                // 设置是否允许使用个人信息
                Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentMap =
                        new EnumMap<>(FirebaseAnalytics.ConsentType.class);
                consentMap.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
                consentMap.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
                PnLog.d(TAG,"FirebaseAnalytics.ConsentType.values().length:" + FirebaseAnalytics.ConsentType.values().length);
                // The enum size is checked first so that AD_USER_DATA is only referenced on a
                // library that has it; with only the two base types the map keeps two entries. The
                // catch below handles any other failure.
                if(FirebaseAnalytics.ConsentType.values().length > 2){//旧版本只有2个配置项
                    consentMap.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.GRANTED);
                    consentMap.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.GRANTED);
                }else{
                    PnLog.e(TAG,"注意:隐私意见征求firebase-analytics的版本过低，和SDK不匹配，请升级firebase-analytics版本！");
                }
                PnLog.w(TAG, "FirebaseAnalytics setConsent("+ consentMap + ")");
                mFirebaseAnalytics.setConsent(consentMap);
            }catch(Throwable e){
                PnLog.e(TAG,"initThird发生异常,会导致debugView异常！");
                e.printStackTrace();
                try{
                    //退回只设置两项基础授权
                    Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentMap =
                            new EnumMap<>(FirebaseAnalytics.ConsentType.class);
                    consentMap.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
                    consentMap.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
                    mFirebaseAnalytics.setConsent(consentMap);
                }catch(Throwable retryError){
                    PnLog.e(TAG, "initThird发生异常:");
                    retryError.printStackTrace();
                }
            }
 
        }
 
        // onComplete runs inside the device-id callback, on whatever thread PnUtils.initDeviceId
        // calls back on.
        PnUtils.initDeviceId(PnApplication.mPnApplication, new IDeviceIdListener() {
            @Override
            public void onDeviceId(String deviceId) {
                PnLog.d(TAG, "onDeviceId: " + deviceId);
                listener.onComplete();
            }
        });

    }

    /**
     * Domestic start-up path. The channel readers run before initTapDB, and getJuliangChannel and
     * getGDTChannel both write the "channel" preference, so when both succeed the GDT value is
     * written last. Firebase, TikTok and the Facebook version call are not part of this path.
     */
    public static void initThirdForCN(final Activity activity, IThirdInitListener listener){
        PnLog.d(TAG, "initThirdForCN");
        // AppsFlyer is started on both paths and does anything only if the appflyer config key is
        // set.
        initAppFlyer();

        AliCloudHelper.registerPush();

        // initNeteaseQuicklogin and prefetchMobileNumber both prefetch through NeteaseQuicklogin
        // when the ntauth provider is configured: the first with the Activity, the second with the
        // application object.
        initNeteaseQuicklogin(activity);

        prefetchMobileNumber(PnApplication.mPnApplication);

        // This may raise a runtime READ_PHONE_STATE request, and Toutiao init then runs on its own
        // thread, so hasToutiao can still be false when onComplete fires.
        initToutiaoWhithPermission(activity);

        // initGDT checks PnUtils.isCN() itself and returns early when it is false.
        initGDT();

        getKuaiShouChannel(activity);

        getJuliangChannel(activity);

        getGDTChannel(activity);

        TapHelper.initTapTap(activity);

        initTapDB(PnUtils.getChannel());

        PnUtils.setAndroidId();

        PnUtils.initDeviceId(PnApplication.mPnApplication, new IDeviceIdListener() {
            @Override
            public void onDeviceId(String deviceId) {
                PnLog.d(TAG, "onDeviceId: " + deviceId);
                listener.onComplete();
            }
        });

    }

    /**
     * Only logs the TurboHelper channel; unlike the other two channel readers it stores nothing in
     * PnSP. NoClassDefFoundError is caught before Throwable, so a build without TurboHelper just
     * logs a warning.
     */
    private static void getKuaiShouChannel(Activity activity){
        try{
            String ksChannel = TurboHelper.getChannel(activity);
            if (!TextUtils.isEmpty(ksChannel)) {
                PnLog.d_out(TAG, "获取快手渠道成功，channel: "+ksChannel);
            }else{
                PnLog.d_out(TAG, "获取快手渠道失败，使用分包服务打出子包后重试");
            }
        }catch (NoClassDefFoundError error){
            PnLog.w(TAG, "不存在快手分包SDK,不会造成闪退。");
            error.printStackTrace();
        } catch (Throwable throwable) {
            PnLog.e(TAG, "获取快手渠道发生异常,不会造成闪退。");
            throwable.printStackTrace();
        }
    }

    /**
     * Reads the HumeSDK channel and version, and uses the version only for logging. A non-empty
     * channel is saved under the "channel" key in PnSP; an empty one leaves any earlier value in
     * place.
     */
    private static void getJuliangChannel(Activity activity){
        try{
            String juliangChannel = HumeSDK.getChannel(activity);
            String juliangVersion = HumeSDK.getVersion();
            if(!TextUtils.isEmpty(juliangVersion)){
                PnLog.d_out(TAG, "获取巨量分包SDK版本成功，version: "+juliangVersion);
            }else{
                PnLog.d_out(TAG, "获取巨量分包SDK版本失败");
            }
            if(!TextUtils.isEmpty(juliangChannel)){
                PnLog.d_out(TAG, "获取巨量分包SDK渠道成功，channel: "+juliangChannel);
                PnSP.put("channel", juliangChannel);
                PnLog.d_out(TAG, "设置PnUtils.channel: "+juliangChannel );
            }else{
                PnLog.d_out(TAG, "获取巨量分包SDK渠道失败");
            }
        }catch (NoClassDefFoundError error){
            PnLog.w(TAG, "不存在巨量分包SDK,不会造成闪退。");
            error.printStackTrace();
        } catch (Throwable throwable) {
            PnLog.e(TAG, "获取巨量渠道发生异常,不会造成闪退。");
            throwable.printStackTrace();
        }
    }

    /**
     * Reads the channel through ChannelReaderUtil using the application context. A non-empty
     * result overwrites "channel" in PnSP, and because initThirdForCN calls this after
     * getJuliangChannel, this value is the one kept when both readers find a channel.
     */
    private static void getGDTChannel(Activity activity){
        try{
            String gdtChannel = ChannelReaderUtil.getChannel(activity.getApplicationContext());
            if (!TextUtils.isEmpty(gdtChannel)) {
                PnLog.d_out(TAG, "获取广点通分包SDK渠道成功，channel: "+gdtChannel);
                PnSP.put("channel", gdtChannel);
            }else{
                PnLog.d_out(TAG, "获取广点通分包SDK渠道失败");
            }
        }catch (NoClassDefFoundError error){
            PnLog.w(TAG, "不存在广点通分包SDK,不会造成闪退。");
            error.printStackTrace();
        } catch (Throwable throwable) {
            PnLog.e(TAG, "获取广点通渠道发生异常,不会造成闪退。");
            throwable.printStackTrace();
        }
    }

    /**
     * Completion callback shared by initThird and initThirdForCN.
     */
    public interface IThirdInitListener{
        public void onComplete();
    }

    /**
     * canInitTapDB decides whether TapDB starts at all. The optional host must be set before
     * TapDBinit, and the OAID certificate is applied after it. hasTapDB is assigned before init,
     * and nothing here catches exceptions, so a failure inside TapDB propagates to the caller of
     * initThird or initThirdForCN.
     */
    private static void initTapDB(String channel){
        PnLog.d(TAG, "initTapdb channel: " + channel);
        if(canInitTapDB()){
            PnLog.d(TAG, "存在TapDB配置，初始化TapDBV3...");
            String tapdbDomain = PnConfigParameterUtil.getConfig("tapdb_host");
            if(!TextUtils.isEmpty(tapdbDomain)){
                PnLog.d(TAG, "TapDB.setHost("+tapdbDomain+")");
                TapDB.setHost(tapdbDomain);
            }
            hasTapDB = true;
            // TapDB logging follows the PnLog.DEBUG switch.
            TapDB.enableLog(PnLog.DEBUG);
            TapDBinit(channel);
            PnLog.d(TAG, "TapDB.init结束");
            PnLog.d_out_thirddata("初始化TapDB，成功！");

            //TapDB 设置OAID证书
            String oaidCert = PnConfigParameterUtil.getConfig("oaid_cert");
            if(!TextUtils.isEmpty(oaidCert)){
                PnLog.d(TAG, "TapDB.setOAIDCert("+PnUtils.replaceStar(oaidCert)+")");
                TapDB.setOAIDCert(oaidCert);
            }
        }else{
            PnLog.e(TAG, "TapSDKV4或者未配置参数的情况下，不初始化TaoDBV3");
            hasTapDB = false;
        }
    }

    /**
     * Needs both gdt_appid and gdt_secretkey. GDTAction.start runs right after init; then hasGDT
     * is set and a START_APP action is logged. If init or start throws, hasGDT keeps its earlier
     * value, which starts out false.
     */
    private static void initGDT(){
        if(!PnUtils.isCN()){
            PnLog.w(TAG, "GDTInit: 非国内渠道，不初始化广点通");
            return;
        }
        PnLog.d(TAG, "广点通GDTInit开始...");
        String gdt_appid = PnConfigParameterUtil.getConfig("gdt_appid");
        String gdt_secretkey = PnConfigParameterUtil.getConfig("gdt_secretkey");
        if(!TextUtils.isEmpty(gdt_appid) && !TextUtils.isEmpty(gdt_secretkey)){
            PnLog.d(TAG, "存在gdt_appid、gdt_secretkey配置，初始化广点通");
            try {
                GDTAction.init(PnApplication.mPnApplication, gdt_appid, gdt_secretkey);
                PnLog.d(TAG, "GDTSDK.init结束");
                PnLog.d(TAG,"GDTSDK启动SDK，允许SDK采集个人信息");
                GDTAction.start();
                hasGDT = true;
                gdtLogAction();
            }catch(NoClassDefFoundError e){
                PnLog.w(TAG, "GDTSDK.init发生异常:请检查是否缺少广点通包！");
                e.printStackTrace();
            }catch(Throwable e){
                PnLog.w(TAG, "GDTSDK.init发生异常:");
                e.printStackTrace();
            }
        }else{
            hasGDT = false;
            PnLog.e(TAG, "不存在gdt_appid配置");
        }
    }

    /**
     * Guarded by isCN but not by hasGDT. Exceptions, including a missing GDT package, are logged,
     * not thrown.
     */
    public static void gdtLogAction(){
        if(!PnUtils.isCN()){
            PnLog.w(TAG, "gdtLogAction: 非国内渠道，不上报启动应用行为");
            return;
        }
        try {
            PnLog.d(TAG, "GDTAction.logAction(ActionType.START_APP)...");
            GDTAction.logAction(ActionType.START_APP);
        } catch(NoClassDefFoundError e){
            PnLog.w(TAG, "gdtLogAction发生异常:请检查是否缺少广点通包！");
            e.printStackTrace();
        }catch(Throwable e){
            PnLog.w(TAG, "gdtLogAction发生异常:");
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty string when GDT did not start or getClickID throws; otherwise it returns
     * GDTAction.getClickID's value. didSignIn forwards the result to TapHelper.
     */
    public static String getGDTClickID(Context ctx){
        String clickid = "";
        if (hasGDT) {
            try {
                clickid = GDTAction.getClickID(ctx);
                PnLog.d(TAG, "GDTClickID: " + clickid);
            } catch(NoClassDefFoundError e){
                PnLog.w(TAG, "GDTAction.getClickID()发生异常:请检查是否缺少广点通包！");
                e.printStackTrace();
            }catch(Throwable e){
                PnLog.w(TAG, "GDTAction.getClickID()发生异常:");
                e.printStackTrace();
            }
        }
        return clickid;
    }

    /**
     * The tapdb key takes precedence; when it is set, tap_clientid and tap_region are ignored.
     * Otherwise tap_clientid is used, with isCN true only when tap_region lowercases to "cn": "CN"
     * matches, while an empty or missing region gives false. Only initTapDB calls this, after
     * canInitTapDB has found at least one of the two keys.
     */
    private static void TapDBinit(String channel) {
        PnLog.d(TAG, "TapDB.init开始...");
        String tapdb = PnConfigParameterUtil.getConfig("tapdb");
        String tapdb_client_id = PnConfigParameterUtil.getConfig("tap_clientid");
        if(!TextUtils.isEmpty(tapdb)){
            PnLog.d(TAG, "存在tapdb配置，TapDB.init(" + PnUtils.replaceStar(tapdb) + ", " + channel + ", null)");
            TapDB.init(PnApplication.mPnApplication, tapdb, channel, null);
        } else	if(!TextUtils.isEmpty(tapdb_client_id)){
            boolean isCN = false;
            String region = PnConfigParameterUtil.getConfig("tap_region");
            if (!TextUtils.isEmpty(region)) {
                isCN = TextUtils.equals(region.toLowerCase(), "cn");
            }
            PnLog.d(TAG, "存在tapdb_client_id配置，TapDB.init(" + PnUtils.replaceStar(tapdb_client_id) + ", "+ channel
                    +", null, "+isCN+", null)");
            // This overload also receives an empty string and the region flag computed above.
            TapDB.init(PnApplication.mPnApplication, tapdb_client_id, channel, "", isCN, null);
        } else {
            PnLog.e(TAG, "看到这个日志，就要检查代码了!!!");
        }

    }

    /**
     * Returns false when TapHelper reports a V4 Tap SDK that can itself be initialized, because
     * the reporting methods then go through TapHelper instead. Otherwise it returns true if tapdb
     * or tap_clientid is configured. Example: with V4 present but canInitTapSDK false and tapdb
     * set, the result is true.
     */
    public static boolean canInitTapDB() {
        if(TapHelper.isTapV4()){
            if(TapHelper.canInitTapSDK()){
                PnLog.w(TAG, "TapV4版本，不初始化TapDB");
                return false;
            }
        }
        String tapdb = PnConfigParameterUtil.getConfig("tapdb");
        String tapdb_client_id = PnConfigParameterUtil.getConfig("tap_clientid");
        return !TextUtils.isEmpty(tapdb) || !TextUtils.isEmpty(tapdb_client_id);
    }

    /**
     * Returns early and leaves hasAppflyer false when the appflyer key is empty. Otherwise consent
     * is set before init and start, the debug log switch is applied after start, and the guid with
     * dashes removed is attached as ta_distinct_id: "ab-12-cd" becomes "ab12cd".
     */
    private static void initAppFlyer() {
        PnLog.d(TAG, "初始AppsFlyer...");
        String appflyerDevKey = PnConfigParameterUtil.getConfig("appflyer");
        if (TextUtils.isEmpty(appflyerDevKey)) {
            PnLog.e(TAG, "没有配置AppFlyer!");
            hasAppflyer = false;
            return;
        }

        hasAppflyer = true;
        PnLog.d(TAG, "appflyerDevKey: " + PnUtils.replaceStar(appflyerDevKey));
        PnLog.d_out_thirddata("初始AppsFlyer，" + PnUtils.replaceStar(appflyerDevKey));

        // 监听接口
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                for (String attrName : conversionData.keySet()) {
                    PnLog.d(TAG, "AppFlyer,attribute: " + attrName + " = " + conversionData.get(attrName));
                }
                PnLog.d_out_thirddata("AppsFlyer，转换数据成功！");
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                PnLog.e(TAG, "AppFlyer,error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
                for (String attrName : conversionData.keySet()) {
                    PnLog.d(TAG, "AppFlyer,attribute: " + attrName + " = " + conversionData.get(attrName));
                }
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                PnLog.e(TAG, "AppFlyer,error onAttributionFailure : " + errorMessage);
            }
        };

        //用户同意后，用此代码通知给AppsFlyer
        //参数1 表示 主体用户(子女)是否同意 广告数据使用授权
        //参数2 表示 主体用户(子女)是否同意 使用他们的个性化广告使用授权
        boolean agreeGDPR = true;
        // Both consent flags are fixed to true here rather than read from configuration or user
        // input.
        boolean agreeAdsPersonalization = true;

        // Only NoClassDefFoundError is caught, so a library without AppsFlyerConsent skips consent
        // and still initializes, while any other exception propagates.
        try {
            AppsFlyerConsent afc = AppsFlyerConsent.forGDPRUser(agreeGDPR, agreeAdsPersonalization);
            AppsFlyerLib.getInstance().setConsentData(afc);
        } catch (NoClassDefFoundError e) {
            PnLog.e(TAG, "initAppFlyer合规同意书发生异常:");
            e.printStackTrace();
        }

        // init must come before start. Both use the application object held in
        // PnApplication.mPnApplication.
        AppsFlyerLib.getInstance().init(appflyerDevKey, conversionListener, PnApplication.mPnApplication.getApplicationContext());
        AppsFlyerLib.getInstance().start(PnApplication.mPnApplication);

        if (PnUtils.isPrivateTrackLog()) {
            PnLog.d(TAG, "AppsFlyerLib setDebugLog true");
            AppsFlyerLib.getInstance().setDebugLog(true);
        }

        // An empty guid means no additional data is set at this point; didSignIn sets the map
        // again after login.
        String guid = PnUtils.getGuid();
        if (!TextUtils.isEmpty(guid)) {
            // 去掉guid中的 "-"
            guid = guid.replaceAll("-", "");
            PnLog.d(TAG, "guid: " + guid);
            HashMap<String, Object> CustomDataMap= new HashMap<String, Object>();
            CustomDataMap.put("ta_distinct_id", guid);
            //user_id为访客是ta_distinct_id，已登录用户为ta_account_id
            AppsFlyerLib.getInstance().setAdditionalData(CustomDataMap);
        }

    }

    /**
     * 头条
     * @param activity
     */
    private static void initToutiao(final Activity activity) {
        // Runs BDConvert.init on a new thread and sets hasToutiao only after it returns, so the
        // flag changes some time after this method returns. The outer catch covers only failures
        // to create or start the thread; errors inside init are caught on that thread. Without
        // toutiao_appid, hasToutiao is reset to false.
        String toutiao_appid = PnConfigParameterUtil.getConfig("toutiao_appid");
        if (!TextUtils.isEmpty(toutiao_appid)) {
        	PnLog.e(TAG, "存在toutiao_appid配置");
        	 try {
                 // 耗时操作, 放到新的线程里面去做
                 new Thread(new Runnable() {
                     @Override
                     public void run() {
                         try {
                             PnLog.d(TAG, "初始化字节统计");
                             BDConvertConfig config = new BDConvertConfig();
                             config.setEnableLog(PnLog.DEBUG);
                             BDConvert.INSTANCE.init(PnApplication.mPnApplication, config ,activity);
                             PnLog.d(TAG, "初始化字节统计结束");
                             PnLog.d_out_thirddata("初始化字节统计，成功！");
                             hasToutiao = true;
                         }catch(NoClassDefFoundError e){
                             PnLog.w(TAG, "初始化字节统计发生异常:请检查是否缺少字节统计包！");
                             e.printStackTrace();
                         }catch (Throwable throwable) {
                             PnLog.w(TAG, "初始化字节统计发生异常");
                             throwable.printStackTrace();
                         }
                     }
                 }).start();
             } catch (Throwable throwable) {
                 PnLog.e(TAG, "初始化字节统计，失败！");
                 throwable.printStackTrace();
             }
        }else{
        	PnLog.e(TAG, "不存在toutiao_appid配置");
        	hasToutiao = false;
        }
    }

    /**
     * Sets hasTikTok before initializeSdk. The package name is used as the app id and tiktok_appid
     * as the TikTok app id, automatic in-app purchase tracking is enabled, and then tracking
     * starts.
     */
    private static void initTikTok(){
        String tiktok_appid = PnConfigParameterUtil.getConfig("tiktok_appid");
        if (!TextUtils.isEmpty(tiktok_appid)) {
            hasTikTok = true;
            PnLog.d(TAG, "初始化TikTok");
            TikTokBusinessSdk.TTConfig ttConfig = new TikTokBusinessSdk.TTConfig(PnApplication.mPnApplication)
                    .setAppId(PnApplication.mPnApplication.getPackageName())
                    .setTTAppId(tiktok_appid) // tiktok_appid
                    .enableAutoIapTrack(); //It is recommended to enable it.
            TikTokBusinessSdk.initializeSdk(ttConfig);

            PnLog.d(TAG, "TikTok startTrack...");
            TikTokBusinessSdk.startTrack();

            PnLog.d_out_thirddata("初始化TikTok，成功！");
        }else{
            PnLog.e(TAG, "不存在tiktok_appid配置");
            hasTikTok = false;
        }
    }

    /**
     * Returns "" when AppsFlyer was not initialized, so callers need not check hasAppflyer
     * themselves.
     */
    public static String getAppsFlyerUID(){
        if(hasAppflyer) {
            return AppsFlyerLib.getInstance().getAppsFlyerUID(PnApplication.mPnApplication);
        }
        return "";
    }

    /**
     * Returns "" when AppsFlyer was not initialized; otherwise the linked library's version
     * string.
     */
    public static String getAppsflyerVer(){
        if(hasAppflyer) {
            return AppsFlyerLib.getInstance().getSdkVersion();
        }
        return "";
    }

    /**
     * Returns a fixed version string; nothing is read from the Firebase library.
     */
    public static String getFirebaseCommonVer(){
        return "21.0.0";
    }

    /**
     * Returns a fixed string and, like getFirebaseCommonVer, queries no library.
     */
    public static String getFirebaseMessageVer(){
        return "23.1.2";
    }

    /**
     * 登录信息被动上报
     * @param ctx
     * @param jwt
     */
    public static void didSignIn(Context ctx, String jwt) {
        // Parses the JWT once and reports the same account to every started SDK. The Tap id is the
        // token's tapdbid, falling back to its identifier, and the uid becomes the display name:
        // with tapdbid "" and identifier "u1", setUser("u1") is sent. Facebook registration and
        // the Firebase LOGIN event are sent with no flag check.
        PnLog.i(TAG, "didSignIn()");
        PnAccountInfo accountInfo = PnJwtUtil.parseJwt(jwt);
        String identifier = accountInfo.getIdentifier();

        // TapDB
        if (hasTapDB) {
            PnLog.d(TAG, "TapDB didSignIn");
            String tapdbID = accountInfo.getTapdbid();
            if (TextUtils.isEmpty(tapdbID)) {
                tapdbID = identifier;
            }
            if (!TextUtils.isEmpty(tapdbID)) {
                PnLog.d(TAG, "TapDB.setUser(" + tapdbID + ")");
                TapDB.setUser(tapdbID);
                //使用uid作为昵称
                String nickname = accountInfo.getUid();
                if (!TextUtils.isEmpty(nickname)) {
                    PnLog.d(TAG, "TapDB.setName(" + nickname + ")");
                    TapDB.setName(nickname);
                }
            } else {
                PnLog.e(TAG, "TapDB not setUser!");
            }
        }else if(TapHelper.canInitTapSDK()){
            String tapdbID = accountInfo.getTapdbid();
            if (TextUtils.isEmpty(tapdbID)) {
                tapdbID = identifier;
            }
            if(!TextUtils.isEmpty(tapdbID)){
                PnLog.d(TAG, "TapHelper.setUserId(" + tapdbID + ")");
                TapHelper.setUserId(tapdbID);
                String nickname = accountInfo.getUid();
                if(!TextUtils.isEmpty(nickname)){
                    PnLog.d(TAG, "TapHelper.setName(" + nickname + ")");
                    TapHelper.setName(nickname);
                }
                //设置国内的广告链接标识
                String gdtClickId = getGDTClickID(ctx);
                TapHelper.setGDTClickId(gdtClickId, true);
            }
        }

        // HuaweiCrash设置用户唯一标识
        if(HuaweiHelper.isHarmonyOS()){
            try{
                // The uid comes from PnSDK.getAccountInfo(), not from the parsed token. A failed
                // cast lands in the Exception clause, and a missing AGConnect class, being an
                // Error, lands in the Throwable clause.
                String uid = (String) PnSDK.getAccountInfo().get("uid");
                PnLog.d(TAG, "登录完成，HuaweiCrash设置用户唯一ID: " + uid);
                AGConnectCrash.getInstance().setUserId(uid);
            } catch (Exception e) {
                PnLog.e(TAG, "HuaweiCrash设置用户唯一ID失败: ");
                e.printStackTrace();
            } catch (Throwable error) {
                PnLog.e(TAG, "HuaweiCrash设置用户唯一ID失败:检查是否缺少华为包！ ");
                error.printStackTrace();
            }
        }

        if (hasAppflyer) {
            PnLog.d(TAG, "Appsflyer didSignIn");
            Map<String, Object> eventValue = new HashMap<>();
            // REGISTRATION_METHOD is sent empty, and COMPLETE_REGISTRATION is logged again on
            // every sign-in.
            eventValue.put(AFInAppEventParameterName.REGISTRATION_METHOD, "");
            PnLog.d(TAG, "didSignIn: AFInAppEventType.COMPLETE_REGISTRATION");
            AppsFlyerLib.getInstance().logEvent(ctx, AFInAppEventType.COMPLETE_REGISTRATION, eventValue);

            HashMap<String, Object> CustomDataMap= new HashMap<String, Object>();
            String guid = PnUtils.getGuid();
            if(!TextUtils.isEmpty(guid)){
                PnLog.d(TAG, "origin guid: " + guid);
                // 去掉guid中的 "-"
                guid = guid.replaceAll("-", "");
                PnLog.d(TAG, "after parsing guid: " + guid);
            }
            //user_id为访客是ta_distinct_id，已登录用户为ta_account_id
            CustomDataMap.put("ta_distinct_id", guid);
            CustomDataMap.put("ta_account_id", identifier);
            AppsFlyerLib.getInstance().setAdditionalData(CustomDataMap);
            // The token identifier becomes both ta_account_id and the AppsFlyer customer user id.
            AppsFlyerLib.getInstance().setCustomerUserId(identifier);
        }
        if (hasToutiao) {
            PnLog.d(TAG, "Toutiao didSignIn");
            String longinType = accountInfo.getProvider();
            try {
                // With an empty provider, no Toutiao register event is sent for this sign-in.
                if (!TextUtils.isEmpty(longinType)) {
                    ConvertReportHelper.onEventRegister(longinType, true);
                    PnLog.d(TAG, "toutiao didSignIn onEventRegister");
                }else{
                    PnLog.d(TAG, "longinType is empty! toutiao not didSignIn onEventRegister");
                }
            }catch(NoClassDefFoundError e){
                PnLog.e(TAG, "didSignIn 字节onEventRegister发生异常:请检查是否缺少字节统计包！");
                e.printStackTrace();
            }catch (Throwable throwable) {
                PnLog.e(TAG, "didSignIn,巨量统计发生异常");
                throwable.printStackTrace();
            }
        }

        if(hasTikTok){
            PnLog.d(TAG, "TikTok didSignIn");
            // Only the identifier is passed; the other three identify arguments are empty strings.
            TikTokBusinessSdk.identify(identifier, "", "", "");
        }

        if (hasGDT) {
        	// The gdtRegistered flag is kept in PnSP, so onRegister is sent once per stored
        	// preferences, while onLogin below runs on every sign-in.
        	boolean gdtRegistered = (boolean) PnSP.get("gdtRegistered", false);
        	if (!gdtRegistered) {
                String longinType = accountInfo.getProvider();
                PnLog.d(TAG, "GDT registerApp , type: " + longinType);
                ActionUtils.onRegister(longinType, true);
        		PnSP.put("gdtRegistered", true);
        	}else{
        	    PnLog.d(TAG, "GDT had registered, not register again");
            }
            PnLog.d(TAG, "GDT didSignIn");
            // 广点通链接通道统计
            String longinType = accountInfo.getProvider();
            ActionUtils.onLogin(longinType, true);

        }

        FacebookHelper.getInstance().completedRegistration();
        firebaseAnalyticsLogEvent(FirebaseAnalytics.Event.LOGIN, null);
    }

    /**
     * Uses the cached instance when one exists. Outside CN it creates an instance on first use, so
     * events reported before initThird's Firebase setup still go through. In CN with no instance,
     * the event is dropped with no log.
     */
    private static void firebaseAnalyticsLogEvent(final String event, Bundle bundle){
            if (mFirebaseAnalytics != null) {
                PnLog.d(TAG, "mFirebaseAnalytics.logEvent("+event+",null)");
                mFirebaseAnalytics.logEvent(event, bundle);
            } else {
                if(!PnUtils.isCN()) {
                    //国内不动态初始化Firebase
                    PnLog.d(TAG, "mFirebaseAnalytics.logEvent("+event+",null) ,getInstance");
                    try{
                        mFirebaseAnalytics = FirebaseAnalytics.getInstance(PnApplication.mPnApplication);
                        mFirebaseAnalytics.logEvent(event, bundle);
                    }catch (Throwable e){
                        PnLog.e(TAG, "firebaseAnalyticsLogEvent发生异常:");
                        e.printStackTrace();
                    }
                }
            }
    }
    /**
     * 玩家角色等级主动上报
     * @param level
     */
    public static void setLevel(int level) {
        // Sends the level to Tap (TapDB if started, otherwise TapHelper when allowed), to
        // AppsFlyer as LEVEL_ACHIEVED, to Toutiao as update_level, and to GDT, each only if its
        // flag is set. Facebook and the Firebase LEVEL_UP event are sent regardless of flags.
        PnLog.d(TAG,"setLevel("+level+")");
        if (hasTapDB) {
            PnLog.d(TAG, "TapDB.setLevel(" + level + ")");
            TapDB.setLevel(level);
        }else if(TapHelper.canInitTapSDK()){
            PnLog.d(TAG, "TapHelper.setLevel(" + level + ")");
            TapHelper.setLevel(level);
        }

        if (hasAppflyer) {
            Map<String, Object> eventValue = new HashMap<>();
            eventValue.put(AFInAppEventParameterName.LEVEL, level);
            AppsFlyerLib.getInstance().logEvent(PnApplication.mPnApplication, AFInAppEventType.LEVEL_ACHIEVED, eventValue);
        }
        if (hasToutiao) {
            try {
                // update_level is used as both the Toutiao event name and its only parameter key.
                JSONObject paramsObj = new JSONObject();
                paramsObj.put("update_level", level);
                ConvertReportHelper.onEventV3("update_level", paramsObj);
            }catch(NoClassDefFoundError e){
                PnLog.e(TAG, "setLevel 字节onEventV3发生异常:请检查是否缺少字节统计包！");
                e.printStackTrace();
            }catch (Throwable throwable) {
                PnLog.e(TAG, "setLevel,巨量统计发生异常");
                throwable.printStackTrace();
            }
        }

        if(hasGDT){
            PnLog.d(TAG, "GDTAction onUpdateLevel(" + level + ")");
            ActionUtils.onUpdateLevel(level);
        }

        FacebookHelper.getInstance().trackLevel(level);

        // 上报角色等级
        Bundle bundle = new Bundle();
        bundle.putLong(FirebaseAnalytics.Param.LEVEL, level);
        firebaseAnalyticsLogEvent(FirebaseAnalytics.Event.LEVEL_UP, bundle);
    }

    /**
     * 区服（子游戏）主动上报
     * @param svrid
     */
    public static void setServer(String svrid) {
        // Only Tap receives the server id; no other SDK is told.
        if (hasTapDB) {
            PnLog.d(TAG,String.format(Locale.CHINA, "TapDB.setServer(%s)", svrid));
            TapDB.setServer(svrid);
        }else if(TapHelper.canInitTapSDK()) {
            TapHelper.setServer(svrid);
        }
    }

    /**
     * 设置统计账号信息
     * @param ctx
     * @param svrid
     * @param level
     */
    public static void trackAccount(final Activity ctx, String svrid, Integer level) {
        // Same fan-out as setLevel, plus the Tap server. AppsFlyer is logged against the given
        // Activity and svrid also goes to Facebook. level is a boxed Integer that Bundle.putLong
        // unboxes, so it must not be null.
        if (hasTapDB) {
            TapDB.setServer(svrid);
            TapDB.setLevel(level);
        }else if(TapHelper.canInitTapSDK()) {
            TapHelper.setServer(svrid);
            TapHelper.setLevel(level);
        }
        if (hasAppflyer) {
            Map<String, Object> eventValue = new HashMap<>();
            eventValue.put(AFInAppEventParameterName.LEVEL, level);
            AppsFlyerLib.getInstance().logEvent(ctx, AFInAppEventType.LEVEL_ACHIEVED, eventValue);
        }

        if(hasToutiao){
            try {
                JSONObject paramsObj = new JSONObject();
                paramsObj.put("update_level", level);
                ConvertReportHelper.onEventV3("update_level", paramsObj);
            }catch(NoClassDefFoundError e){
                PnLog.e(TAG, "trackAccount 字节onEventV3发生异常:请检查是否缺少字节统计包");
                e.printStackTrace();
            }catch (Throwable throwable) {
                PnLog.e(TAG, "trackAccount,巨量统计发生异常");
                throwable.printStackTrace();
            }
        }
        if(hasGDT){
            PnLog.d(TAG, "GDTAction.onUpdateLevel");
            ActionUtils.onUpdateLevel(level);
        }
        FacebookHelper.getInstance().trackAccount(svrid, level);
        Bundle bundle = new Bundle();
        bundle.putLong(FirebaseAnalytics.Param.LEVEL, level);
        firebaseAnalyticsLogEvent(FirebaseAnalytics.Event.LEVEL_UP, bundle);

        PnLog.d(TAG, "trackAccount  over");
    }

    /**
     * 充值成功上报
     * @param ctx
     * @param productID
     * @param price
     * @param srcOrderID
     * @param cur
     * @param payType
     * @param sum
     */
    public static void paymentSuccess(final Activity ctx, String productID, float price, String srcOrderID,
                                      String cur, String payType, String sum) {
        // A price of zero or below returns before any SDK is told. Amounts differ per SDK:
        // AppsFlyer gets the float price, Toutiao the price cast to int, and GDT the price times
        // 100 cast to int, so 12.5 becomes 12.5, 12 and 1250. cur goes only to AppsFlyer and
        // Facebook; Toutiao and GDT receive a fixed "¥".
        PnLog.d(TAG, "充值结束,上报数据");
        if(price <= 0){
            PnLog.d(TAG, "paymentSuccess()，price <= 0 , return!");
            return;
        }
        try{
            // Facebook gets a manual purchase only when fb_autolog is exactly "true" or the
            // billing library is v8 or newer. The try also covers the billing probes, so any
            // failure there skips only the Facebook report.
            boolean isEnabledFBPurchase = TextUtils.equals(PnConfigParameterUtil.getConfig("fb_autolog"), "true");
            boolean isBillingV8OrNewer = isGoogleBillingV8OrNewer();
            boolean needManualLogFBPurchase = isEnabledFBPurchase || isBillingV8OrNewer;
            if(needManualLogFBPurchase) {
                PnLog.d_out(TAG, "paymentSuccess()，Facebook手动上报充值事件。fb_autolog: " +isEnabledFBPurchase
                        + " billingV8OrNewer: " + isBillingV8OrNewer
                        + " payType: " + payType);
                FacebookHelper.getInstance().onPaymentSuccess(cur, price, sum);
            }else{
                PnLog.d(TAG, "paymentSuccess()，不执行Facebook手动上报。fb_autolog: " + isEnabledFBPurchase
                        + " billingV8OrNewer: " + isBillingV8OrNewer
                        + " payType: " + payType);
            }
        }catch (Throwable e){
            PnLog.e(TAG, "paymentSuccess(),Facebook统计发生异常：");
            e.printStackTrace();
        }


        if (hasAppflyer) {
            PnLog.d(TAG, String.format(Locale.CHINA, "AppsFlyerLib.trackEvent(%s, %s, %s, %s)", productID, String.valueOf(price), srcOrderID, cur));
            Map<String, Object> eventValue = new HashMap<>();
            eventValue.put(AFInAppEventParameterName.REVENUE, price);
            eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, payType);
            eventValue.put(AFInAppEventParameterName.CONTENT_ID, productID);
            eventValue.put(AFInAppEventParameterName.CURRENCY, cur);
            AppsFlyerLib.getInstance().logEvent(ctx, AFInAppEventType.PURCHASE, eventValue);

        }
        if (hasToutiao) {
            try {
                PnLog.d(TAG, String.format(Locale.CHINA, "GameReportHelper.onEventPurchase(%s, %s, %s, %s, %s, %s, %s)", "", productID, productID, "1", "¥", "true", String.valueOf(price)));
                ConvertReportHelper.onEventPurchase("", productID, productID, 1, payType, "¥", true, (int) price);
            }catch(NoClassDefFoundError e){
                PnLog.e(TAG, "字节onEventPurchase发生异常:请检查是否缺少字节统计包！");
                e.printStackTrace();
            }catch (Throwable e) {
                PnLog.e(TAG, "paymentSuccess(),巨量统计发生异常：");
                e.printStackTrace();
            }
        }

        if (hasGDT) {
            PnLog.d(TAG, "GDTAction.onPaymentSuccess");
            ActionUtils.onPurchase("", productID, productID, 1, payType, "¥", (int) (100.0F * price), true);
        }
    }

    /**
     * Sentinel returned by getGoogleBillingMajorVersion when no version can be read;
     * isGoogleBillingV8OrNewer then falls back to a reflection probe.
     */
    private static final int GOOGLE_BILLING_MAJOR_VERSION_UNKNOWN = -1;
    /**
     * Manifest meta-data key from which the billing library's version string is read.
     */
    private static final String GOOGLE_BILLING_VERSION_METADATA = "com.google.android.play.billingclient.version";

    /**
     * Prefers the manifest version: "8.0.0" gives major 8 and true, "7.1.1" gives 7 and false.
     * Only when the version is unknown does it probe for a method that exists only in v8.
     */
    private static boolean isGoogleBillingV8OrNewer(){
        int majorVersion = getGoogleBillingMajorVersion();
        if(majorVersion != GOOGLE_BILLING_MAJOR_VERSION_UNKNOWN){
            PnLog.d(TAG, "Google Billing版本major: " + majorVersion);
            return majorVersion >= 8;
        }
        return hasGoogleBillingV8OnlyApi();
    }

    /**
     * Reads the application's meta-data and parses the text before the first dot. A null
     * application, missing meta-data, an empty value, or unparsable text all yield -1; for example
     * "v8" throws NumberFormatException, which the catch turns into -1.
     */
    private static int getGoogleBillingMajorVersion(){
        try {
            if(PnApplication.mPnApplication == null){
                PnLog.w(TAG, "获取Google Billing版本失败，mPnApplication为空");
                return GOOGLE_BILLING_MAJOR_VERSION_UNKNOWN;
            }
            ApplicationInfo ai = PnApplication.mPnApplication.getPackageManager()
                    .getApplicationInfo(PnApplication.mPnApplication.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            if(metaData == null){
                PnLog.w(TAG, "获取Google Billing版本失败，metaData为空");
                return GOOGLE_BILLING_MAJOR_VERSION_UNKNOWN;
            }
            String billingVersion = metaData.getString(GOOGLE_BILLING_VERSION_METADATA);
            if(TextUtils.isEmpty(billingVersion)) {
                PnLog.w(TAG, "获取Google Billing版本失败，未找到metaData: " + GOOGLE_BILLING_VERSION_METADATA);
                return GOOGLE_BILLING_MAJOR_VERSION_UNKNOWN;
            }
            String majorVersion = billingVersion.split("\\.")[0];
            return Integer.parseInt(majorVersion);
        } catch (Throwable throwable) {
            PnLog.e(TAG, "获取Google Billing版本发生异常");
            throwable.printStackTrace();
        }
        return GOOGLE_BILLING_MAJOR_VERSION_UNKNOWN;

    }

    /**
     * Looks up BillingClient.Builder.enableAutoServiceReconnection by reflection. Any failure,
     * including the class being absent, is treated as a version older than v8. getMethod finds
     * only public methods.
     */
    private static boolean hasGoogleBillingV8OnlyApi(){
        try {
            Class<?> classBillingClientBuilder = Class.forName("com.android.billingclient.api.BillingClient$Builder");
            classBillingClientBuilder.getMethod("enableAutoServiceReconnection");
            PnLog.d(TAG, "Google Billing存在enableAutoServiceReconnection方法，判断为v8及以上");
            return true;
        } catch (Throwable throwable) {
            PnLog.d(TAG, "Google Billing不存在enableAutoServiceReconnection方法，判断为v7及以下");
            return false;
        }
    }

    /**
     * 事件统计，主动上报
     * @param ctx
     * @param evtName  自定义事件名称
     * @param once  同evtName的事件是否只上报一次
     * @param eventValue 事件自定义参数
     */
    public static void evtTrack(final Activity ctx, String evtName, boolean once, Map<String, Object> eventValue) {
        // Names starting with "dup" skip the once check and can be sent repeatedly even when once
        // is true. evtName must be non-null, since startsWith is called on it. Names that
        // eventTrackTransferred maps end this method early. Other names reach the generic fan-out
        // below, where eventValue goes to AppsFlyer and Firebase while Toutiao and GDT get an
        // empty JSON object.
        if(!evtName.startsWith("dup")) {
            if (once) {
                //一次性上报事件，判断是否需要上报,上报后无需再上报
                if (PnEventHelper.getInstance().trackedEvent(evtName)) {
                    //返回true表示已经上报，无需再上报
                    return;
                }
            }
        }
        // eventTrackTransferred starts at true and sets false only in its default case, so this
        // unboxing never sees null.
        Boolean hasTransferred = eventTrackTransferred(ctx, evtName);
        if(hasTransferred){
            return; //已对事件上报转义，无需再上报
        }
        // Every name that was not transferred is sent to Facebook as evtUnlockedAchievement.
        FacebookHelper.getInstance().evtUnlockedAchievement(evtName);
        tapEvtTrack(evtName);
        if (hasAppflyer) {
            PnLog.d(TAG, "Appflyer evtTrack: " + evtName);
            if (eventValue != null) {
                PnLog.d(TAG, "Appflyer evtTrack eventValue:" + eventValue.toString());
            }
            AppsFlyerLib.getInstance().logEvent(ctx,evtName, eventValue);
        }

        if (hasToutiao) {
            try {
                PnLog.d(TAG, "Toutiao evtTrack："+evtName);
                JSONObject paramsObj = new JSONObject();
                ConvertReportHelper.onEventV3(evtName, paramsObj);
            }catch(NoClassDefFoundError e){
                PnLog.e(TAG, "字节onEventV3发生异常:请检查是否缺少字节统计包。。");
                e.printStackTrace();
            }catch (Throwable throwable) {
                PnLog.e(TAG, "evtTrack,巨量统计发生异常");
                throwable.printStackTrace();
            }
        }
        if (hasGDT) {
            try {
                PnLog.d(TAG, "GDTAction evtTrack："+evtName);
                JSONObject actionParam = new JSONObject();
                GDTAction.logAction(evtName, actionParam);
            }catch(NoClassDefFoundError e) {
                PnLog.w(TAG, "GDTAction.onEvent发生异常:请检查是否缺少广点通包！");
                e.printStackTrace();
            }catch(Throwable e){
                PnLog.w(TAG, "GDTAction.onEvent发生异常:");
                e.printStackTrace();
            }
        }

        PnLog.d(TAG, "Firebase evtTrack："+evtName);
        Bundle bundle = new Bundle();
        // Without eventValue an empty Bundle is sent, not null.
        if (eventValue != null) {
            bundle = PnUtils.mapToBundle(eventValue);
            PnLog.d(TAG, "FirebaseAnalytics evtTrack bundle:" + bundle.toString());
        }
        firebaseAnalyticsLogEvent(evtName, bundle);
    }

    /**
     * Uses TapDB when it started, otherwise TapHelper if canInitTapSDK() allows. No event
     * parameters are ever passed to Tap.
     */
    private static void tapEvtTrack(String evtName){
        if (hasTapDB) {
            PnLog.d(TAG,"TapDB trackEvent("+ evtName +"," +" null)");
            TapDB.trackEvent(evtName, null);
        }else if(TapHelper.canInitTapSDK()){
            TapHelper.logEvent(evtName);
        }else{
            PnLog.w(TAG, "不进行Tap事件上报");
        }
    }

    /**
     * Maps legacy names to each SDK's standard event. Substring checks come first, so
     * "stdspend_30" or "x_dupspend" match: Facebook gets a fixed name plus the original, and
     * AppsFlyer, Firebase, Toutiao and Tap get the original. Exact switch names send per-SDK
     * standard names to Facebook, AppsFlyer and Firebase but the original name to Toutiao and Tap.
     * GDT is never called here. Any other name returns false with nothing sent.
     */
    private static Boolean eventTrackTransferred(final Activity ctx, final String eventName){
        Boolean hasTransferred = true;
        if(eventName.contains("stdspend")){
            //收入
            FacebookHelper.getInstance().evtTrackTransferred("Donate");
            FacebookHelper.getInstance().evtTrackTransferred(eventName); //传递初始事件，Facebook上报需要标准事件名，旧key不标准
            evtTrackTransferredAppsFlyer(ctx, eventName); //AppsFlyer上报需要标准事件名，旧key不标准
            evtTrackTransferredFirebase(eventName);
            evtTrackTransferredToutiao(eventName);
            tapEvtTrack(eventName);
        }else if(eventName.contains("dupspend")){
            //重复收入
            FacebookHelper.getInstance().evtTrackTransferred("FindLocation");
            FacebookHelper.getInstance().evtTrackTransferred(eventName); //传递初始事件，Facebook上报需要标准事件名，旧key不标准
            evtTrackTransferredAppsFlyer(ctx, eventName); //AppsFlyer上报需要标准事件名，旧key不标准
            evtTrackTransferredFirebase(eventName);
            evtTrackTransferredToutiao(eventName);
            tapEvtTrack(eventName);
        }else{
            // Matching is exact and case-sensitive, so "StdRate" falls to the default case and
            // returns false.
            switch(eventName){
                case "stdhour1":
                    //添加付款信息
                    FacebookHelper.getInstance().evtTrackTransferred("fb_mobile_add_payment_info");
                    evtTrackTransferredAppsFlyer(ctx, "af_add_payment_info");
                    evtTrackTransferredFirebase("add_payment_info");
                    evtTrackTransferredToutiao(eventName);
                    tapEvtTrack(eventName);
                    break;
                case "stdlevel":
                    //加入购物车
                    FacebookHelper.getInstance().evtTrackTransferred("fb_mobile_add_to_cart");
                    evtTrackTransferredAppsFlyer(ctx, "af_add_to_cart");
                    evtTrackTransferredFirebase("add_to_cart");
                    evtTrackTransferredToutiao(eventName);
                    tapEvtTrack(eventName);
                    break;
                case "stdhour3":
                    //添加到心愿单列表
                    FacebookHelper.getInstance().evtTrackTransferred("fb_mobile_add_to_wishlist");
                    evtTrackTransferredAppsFlyer(ctx, "af_add_to_wishlist");
                    evtTrackTransferredFirebase("add_to_wishlist");
                    evtTrackTransferredToutiao(eventName);
                    tapEvtTrack(eventName);
                    break;
                case "stdexhausted":
                    //查看内容详细信息的页面
                    FacebookHelper.getInstance().evtTrackTransferred("fb_mobile_content_view");
                    evtTrackTransferredAppsFlyer(ctx, "af_content_view");
                    evtTrackTransferredFirebase("select_content");
                    evtTrackTransferredToutiao(eventName);
                    tapEvtTrack(eventName);
                    break;
                case "stdstaminapurchase":
                    //启用购物系统。 已明确初始化购买程序，无论结果如何
                    FacebookHelper.getInstance().evtTrackTransferred("fb_mobile_initiated_checkout");
                    evtTrackTransferredAppsFlyer(ctx, "af_initiated_checkout");
                    evtTrackTransferredFirebase("select_promotion");
                    evtTrackTransferredToutiao(eventName);
                    tapEvtTrack(eventName);
                    break;
                case "stdrechargeprompt":
                    //检索功能
                    FacebookHelper.getInstance().evtTrackTransferred("fb_mobile_search");
                    evtTrackTransferredAppsFlyer(ctx, "af_search");
                    evtTrackTransferredFirebase("search");
                    evtTrackTransferredToutiao(eventName);
                    tapEvtTrack(eventName);
                    break;
                case "stdrecharge":
                    FacebookHelper.getInstance().evtTrackTransferred("fb_mobile_spent_credits");
                    evtTrackTransferredAppsFlyer(ctx, "af_spent_credits");
                    evtTrackTransferredFirebase("spend_virtual_currency");
                    evtTrackTransferredToutiao(eventName);
                    tapEvtTrack(eventName);
                    break;
                case "stdmonthly":
                    //参与免费试验或活动
                    FacebookHelper.getInstance().evtTrackTransferred("Subscribe");
                    evtTrackTransferredAppsFlyer(ctx, "af_share");
                    evtTrackTransferredFirebase("share");
                    evtTrackTransferredToutiao(eventName);
                    tapEvtTrack(eventName);
                    break;
                case "stdlackofdiamonds":
                    //确认预约或预约
                    FacebookHelper.getInstance().evtTrackTransferred("Schedule");
                    evtTrackTransferredAppsFlyer(ctx, "af_customer_segment");
                    evtTrackTransferredFirebase("view_item_list");
                    evtTrackTransferredToutiao(eventName);
                    tapEvtTrack(eventName);
                    break;
                case "stdrate":
                    //对项目的评分或评论
                    FacebookHelper.getInstance().evtTrackTransferred("fb_mobile_rate");
                    evtTrackTransferredAppsFlyer(ctx, "af_rate");
                    evtTrackTransferredFirebase("post_score");
                    evtTrackTransferredToutiao(eventName);
                    tapEvtTrack(eventName);
                    break;
                case "stdtransaction":
                    //查看购买的商品
                    FacebookHelper.getInstance().evtTrackTransferred("AdClick");
                    evtTrackTransferredAppsFlyer(ctx, "af_ad_click");
                    evtTrackTransferredFirebase("view_item");
                    evtTrackTransferredToutiao(eventName);
                    tapEvtTrack(eventName);
                    break;
                default:
                    hasTransferred = false;
            }
        }
        return hasTransferred;
    }

    /**
     * Sends an empty value map; the eventValue passed to evtTrack is not forwarded.
     */
    private static void evtTrackTransferredAppsFlyer(final Activity ctx, final String evtName){
        if (hasAppflyer) {
            PnLog.d(TAG, "evtTrackTransferredAppsFlyer: "+evtName);
            Map<String, Object> eventValue = new HashMap<>();
            AppsFlyerLib.getInstance().logEvent(ctx, evtName, eventValue);
        }else{
            PnLog.d(TAG, "evtTrackTransferredAppsFlyer: cancel");
        }
    }

    /**
     * Sends an empty JSON parameter object. Errors, including a missing package, are logged, not
     * thrown.
     */
    private static void evtTrackTransferredToutiao(String evtName){
        if (hasToutiao) {
            try {
                PnLog.d(TAG, "evtTrackTransferredToutiao: "+evtName);
                JSONObject paramsObj = new JSONObject();
                ConvertReportHelper.onEventV3(evtName, paramsObj);
            }catch(NoClassDefFoundError e){
                PnLog.e(TAG, "字节onEventV3发生异常:请检查是否缺少字节统计包...");
                e.printStackTrace();
            }catch (Throwable throwable) {
                PnLog.e(TAG, "evtTrackTransferredToutiao,巨量统计发生异常");
                throwable.printStackTrace();
            }
        }else{
            PnLog.d(TAG, "evtTrackTransferredToutiao: cancel");
        }
    }

    /**
     * Goes through firebaseAnalyticsLogEvent with a null Bundle, so CN builds without an instance
     * drop the event.
     */
    private static void evtTrackTransferredFirebase(String evtName){
        PnLog.d(TAG, "evtTrackTransferredFirebase: "+evtName);
        firebaseAnalyticsLogEvent(evtName, null);
    }

    /**
     * Reads the config directly, so it can be true while Toutiao init is still running or has
     * failed. startToutiao uses it as its gate.
     */
    public static boolean hasToutiaoConfig(){
    	String toutiao_appid = PnConfigParameterUtil.getConfig("toutiao_appid");
        return !TextUtils.isEmpty(toutiao_appid);
    }

    /**
     * Like hasToutiaoConfig, it checks configuration only and does not reflect hasTikTok.
     */
    public static boolean hasTikTokConfig(){
        String tiktok_appid = PnConfigParameterUtil.getConfig("tiktok_appid");
        return !TextUtils.isEmpty(tiktok_appid);
    }

    /**
     * 是否拥有手机状态权限
     * @return
     */
    private static boolean hasReadPhoneStatePermission(){
        // Checks against the application context and returns true only for PERMISSION_GRANTED.
        int permissionState = ContextCompat.checkSelfPermission(PnApplication.mPnApplication, Manifest.permission.READ_PHONE_STATE);
        PnLog.d(TAG, "手机状态权限: "+permissionState);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Every branch ends in startToutiao: directly when the permission is already held or is
     * prohibited through Api, otherwise after the request finishes, whatever the user answers.
     * Toutiao init therefore does not depend on the grant.
     */
    public static void initToutiaoWhithPermission(final Activity activity) {
        PnLog.d(TAG, "initToutiaoWhithPermission");
        boolean hasReadPhoneStatePermission = hasReadPhoneStatePermission();
        if(hasReadPhoneStatePermission) {
            PnLog.d(TAG, "initToutiaoWhithPermission,已经拥有READ_PHONE_STATE权限。执行初始化火山引擎SDK");
            startToutiao(activity);
        }else{
            boolean isProhibitPermission = Api.getInstance().isProhibitPermission(Manifest.permission.READ_PHONE_STATE);
            if(!isProhibitPermission) {
                requestReadPhoneStatePermission(activity, new IRequestPhoneStateListener() {
                    @Override
                    public void onComplete() {
                        PnLog.d(TAG, "initToutiaoWhithPermission,完成READ_PHONE_STATE的请求。执行初始化火山引擎SDK");
                        startToutiao(activity);
                    }
                });
            }else {
                PnLog.d(TAG, "initToutiaoWhithPermission,已经禁止READ_PHONE_STATE权限。执行初始化火山引擎SDK");
                startToutiao(activity);
            }
        }
    }

    /**
     * Unlike initToutiaoWhithPermission, this does nothing when the permission is already held or
     * prohibited, so Toutiao starts here only after a fresh request.
     */
    public static void initToutiaoWhithPermissionForNewIntent(final Activity activity) {
        PnLog.d(TAG, "initToutiaoWhithPermissionForNewIntent");
        boolean isProhibitPermission = Api.getInstance().isProhibitPermission(Manifest.permission.READ_PHONE_STATE);
        boolean hasReadPhoneStatePermission = hasReadPhoneStatePermission();
        if(!hasReadPhoneStatePermission && !isProhibitPermission) {
            PnLog.d(TAG, "initToutiaoWhithPermissionForNewIntent,没有READ_PHONE_STATE权限,也没被禁止。请求权限");
            requestReadPhoneStatePermission(activity, new IRequestPhoneStateListener() {
                @Override
                public void onComplete() {
                    PnLog.d(TAG, "initToutiaoWhithPermissionForNewIntent,完成READ_PHONE_STATE的请求。执行初始化火山引擎SDK");
                    startToutiao(activity);
                }
            });
        }
    }

    /**
     * Gates on the toutiao_appid key; initToutiao checks the same key again.
     */
    private static void startToutiao(final Activity activity){
        if (hasToutiaoConfig()) {
            initToutiao(activity);
        }
    }

    /**
     * Catches Error only, so a missing NeteaseQuicklogin class is logged, while an Exception
     * propagates to initThirdForCN. A null instance is skipped.
     */
    private static void initNeteaseQuicklogin(Activity activity){
        if (PnUtils.containProvider("ntauth")) {
            PnLog.d(TAG, "初始化网易一键登录");
            try {
                NeteaseQuicklogin neteaseQuicklogin = NeteaseQuicklogin.getInstance(activity);
                if (neteaseQuicklogin != null) {
                    neteaseQuicklogin.prefetchMobileNumber();
                }
            } catch (Error e) {
                PnLog.d(TAG, "初始化网易一键登录发生错误");
                e.printStackTrace();
            }
        }
    }

    /**
     * Same steps as initNeteaseQuicklogin but taking a Context, which initThirdForCN passes as the
     * application object.
     */
    private static void prefetchMobileNumber(Context context){
        if (PnUtils.containProvider("ntauth")) {
            PnLog.d(TAG, "Provider初始化网易一键登录");
            try {
                NeteaseQuicklogin neteaseQuicklogin = NeteaseQuicklogin.getInstance(context);
                if (neteaseQuicklogin != null) {
                    neteaseQuicklogin.prefetchMobileNumber();
                }
            } catch (Error e) {
                PnLog.d(TAG, "Provider初始化网易一键登录发生错误");
                e.printStackTrace();
            }
        }
    }

    /**
     * Rechecks the permission against the Activity. listener.onComplete runs on success, on
     * failure, when the permission is already held, and when an Exception is caught, so the caller
     * continues in each of those cases.
     */
    private static void requestReadPhoneStatePermission(Activity activity, IRequestPhoneStateListener listener){
        PnLog.d(TAG, "国内包。判断是否缺少READ_PHONE_STATE权限");
        try{
            final int permissionState = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                PnLog.d(TAG, "请求READ_PHONE_STATE权限");
                // Passed to PnSDK.requestPermissions as its notify argument; it is fixed to false
                // here.
                boolean notify = false;
                PnSDK.requestPermissions(activity, new IRequestPermissionsListener() {
                    @Override
                    public void onSuccess() {
                        PnLog.d(TAG, "请求READ_PHONE_STATE权限成功");
                        listener.onComplete();
                    }

                    @Override
                    public void onFailed() {
                        PnLog.d(TAG, "请求READ_PHONE_STATE权限失败");
                        listener.onComplete();
                    }
                }, notify, Manifest.permission.READ_PHONE_STATE);
            } else {
                PnLog.d(TAG, "已经拥有READ_PHONE_STATE权限");
                listener.onComplete();
            }
        }catch (Exception e){
            listener.onComplete();
            PnLog.d(TAG, "请求READ_PHONE_STATE权限发生异常");
            e.printStackTrace();
        }
    }
}
