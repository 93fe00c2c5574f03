/*
 * Registers the push SDK's phone-maker relay channels against the SDK's application.
 * AliCloudHelper.initCloudChannel calls registerAllPushChannels as its last step, after the push
 * factory is initialised. The Mi, OPPO and Meizu registers get their credentials from
 * PnConfigParameterUtil, while the Huawei and vivo registers receive only the application. The
 * five registrations run in a fixed order with no guard around each one, so an exception in one
 * skips those after it.
 */
package com.pn.sdk.ali.cloud;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.huawei.HuaWeiRegister;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.alibaba.sdk.android.push.register.MeizuRegister;
import com.alibaba.sdk.android.push.register.MiPushRegister;
import com.alibaba.sdk.android.push.register.OppoRegister;
import com.alibaba.sdk.android.push.register.VivoRegister;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;

/**
 * 阿里云推送各厂商通道注册工具类
 */
public class AliThirdPushHelper {
    public static final String TAG = "PnSDK AliThirdPushHelper";


    /**
     * 通道注册
     */
    public static void registerAllPushChannels() {
        // When this is called from initCloudChannel, PushServiceFactory.init has already run with
        // the configured key and secret.
        CloudPushService pushService = PushServiceFactory.getCloudPushService();
        if(PnLog.DEBUG) {
            PnLog.d(TAG, "阿里推送日志级别设置为DEBUG");
            pushService.setLogLevel(2);
        }
        PnLog.d(TAG, "注册所有厂商通道...");
        // 注册小米推送通道
        registerMiPush();
        // 注册华为推送通道
        registerHuaweiPush();
        // 注册vivo推送通道
        registerVivoPush();
        // 注册OPPO推送通道
        registerOppoPush();
        // 注册魅族推送通道
        registerMeizuPush();
    }

    /**
     * 注册小米推送通道
     */
    private static void registerMiPush() {
        // Config values are passed on unchecked; unlike the key and secret in AliCloudHelper,
        // empty values do not stop this registration.
        String appId = PnConfigParameterUtil.getConfig("mipush_appid");
        String appKey = PnConfigParameterUtil.getConfig("mipush_appkey");
        // 注册时传入读取的小米推送配置
        MiPushRegister.register(PnApplication.mPnApplication, appId, appKey);
    }

    /**
     * 注册华为推送通道
     */
    private static void registerHuaweiPush() {
        // 华为通道注册
        HuaWeiRegister.register(PnApplication.mPnApplication);
    }

    /**
     * 注册VIVO推送通道
     */
    private static void registerVivoPush() {
        // 注册VIVO通道
        VivoRegister.register(PnApplication.mPnApplication);
    }


    /**
     * 注册OPPO推送通道
     */
    private static void registerOppoPush() {
        String appKey = PnConfigParameterUtil.getConfig("oppo_appkey");
        String appSecret =  PnConfigParameterUtil.getConfig("oppo_appsecret");
        // OPPO通道注册
        OppoRegister.register(PnApplication.mPnApplication, appKey, appSecret);
    }


    /**
     * 注册魅族推送通道
     */
    private static void registerMeizuPush() {
        String appid = PnConfigParameterUtil.getConfig("meizu_appid");
        String appKey = PnConfigParameterUtil.getConfig("meizu_appkey");
        MeizuRegister.register(PnApplication.mPnApplication, appid, appKey);
    }
}
