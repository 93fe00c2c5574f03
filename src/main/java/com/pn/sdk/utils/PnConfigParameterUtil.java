/*
 * Reads string settings from a JSON configuration by key, using the key constants declared in this
 * class. The parsed object is cached in the shared static PnApplication.configJSONObject. On first
 * use, its text comes from the PnSP entry KEY_LOCAL_CONFIG_JSON. If that entry is empty, the text
 * comes from the bundled asset pnsdk/config.json, which is then written back to that entry. A
 * lookup returns the caller's default when the config cannot be parsed, the key is absent, or the
 * value cannot be read as a string.
 */
package com.pn.sdk.utils;

import android.text.TextUtils;

import com.pn.sdk.application.PnApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于获取接入平台配置的渠道参数
 */
public class PnConfigParameterUtil {

    //Tap TapDB分配给游戏的ClientId
    public static final String CONFIG_KEY_TAPDB_APPID = "tapdb";
    //Tap TapDB分配给游戏的域
    public static final String CONFIG_KEY_TAPDB_DOMAIN = "tapdb_host";
    /**
     * Marked deprecated; its stored key differs from CONFIG_KEY_TAPDB_APPID, so the two are
     * separate entries in the config.
     */
    @Deprecated
    public static final String CONFIG_KEY_TAPDB_CLIENT_ID = "tapdb_client_id";

    // 微信appid
    public static final String CONFIG_KEY_WECHAT_APPID = "wx_appid";

    // 微信appid
    public static final String CONFIG_KEY_WX_APPID = "wx_appid";

    //wx_universal_link
    public static final String CONFIG_KEY_WX_UNIVERSAL_LINK = "wx_universal_link";

    // facebook appid
    public static final String CONFIG_KEY_FACEBOOK_APPID = "facebook_appid";

    // Twitter Key
    public static final String CONFIG_KEY_TWITTER_KEY = "twitter_key";

    // Twitter Secret
    public static final String CONFIG_KEY_TWITTER_SECRET = "twitter_secret";

    // tap id
    public static final String CONFIG_KEY_TAP_CLIENTID = "tap_clientid";

    // tap token
    public static final String CONFIG_KEY_TAP_CLIENTTOKEN = "tap_client_token";

    // tap Region
    public static final String CONFIG_KEY_TAP_REGION = "tap_region";

    // tap server url
    public static final String CONFIG_KEY_TAP_SERVER_URL = "tap_server";

    //qq appid
    public static final String CONFIG_KEY_QQ_APPID = "qq_appid";

    //设置主包渠道
    public static final String CONFIG_KEY_CHANNEL = "channel";


    //国际渠道的渠道值
    public static final String CONFIG_KEY_CHANNEL_VALUE_INTERNATIONAL = "international";
    //设置游戏大包包名
    public static final String CONFIG_KEY_APPID = "appid";
    //设置游戏横竖屏方向
    public static final String CONFIG_KEY_CUSTOM_ORIENTATION = "custom_orientation";

    //设置AppLoving渠道唯一标识
    public static final String CONFIG_KEY_APPLOVIN_TAPDB = "applovin_tapdb";
    //设置AppLoving渠道广告id
    public static final String CONFIG_KEY_APPLOVIN_UNIT_ID = "applovin_unit_id";

    //配置一键认证获取key
    public static final String CONFIG_KEY_ATAUTH = "atauth";

    //配置联合登录key
    public static final String CONFIG_KEY_NTAUTH_KEY = "ntauth_key";

    //配置 AppsFlyer
    public static final String CONFIG_KEY_AF_DEV = "appflyer";


    //配置 魅族推送 唯一appid
    public static final String CONFIG_KEY_MEIZU_APPID = "meizu_appid";
    //配置 魅族推送 唯一appkey
    public static final String CONFIG_KEY_MEIZU_APPKEY = "meizu_appkey";
    //配置 mipush appid
    public static final String CONFIG_KEY_MI_PUSH_APPID = "mipush_appid";
    //配置 mipush appkey
    public static final String CONFIG_KEY_MI_PUSH_APPKEY = "mipush_appkey";
    //配置 OPPO push appkey
    public static final String CONFIG_KEY_OPPO_APPKEY = "oppo_appkey";
    //配置 OPPO push appsecret
    public static final String CONFIG_KEY_OPPO_APPSECRET = "oppo_appsecret";
    //配置 阿里云推送 唯一push id
    public static final String CONFIG_KEY_ALI_PUSH_ID = "alipush_id";
    //配置 阿里云推送 唯一 push secret
    public static final String CONFIG_KEY_ALI_PUSH_SECRET = "alipush_secret";
    //配置 头条
    public static final String CONFIG_KEY_TOUTIAO_APPID = "toutiao_appid";
    //配置默认语言
    public static final String CONFIG_KEY_LANGUAGE = "default_language";
    //配置 tiktok
    public static final String CONFIG_KEY_TIKTOK_APPID = "tiktok_appid";
    //配置 toutiao ad
    public static final String CONFIG_CSJ_APPID = "csj_appid";
    //配置 toutiao ad
    public static final String CONFIG_CSJ_UNITID = "csj_unitid";
    //配置 GDT
    public static final String CONFIG_KEY_GDT_APPID = "gdt_appid";
    //配置 GDT
    public static final String CONFIG_KEY_GDT_SECRET = "gdt_secretkey";
    //配置google服务端client id
    public static final String CONFIG_KEY_GOOGLE_SERVER_CLIENT_ID = "google_service_client_id";
    public static final String CONFIG_KEY_TERM_METHOD = "term_method";
    //配置OAID备案证书
    public static final String CONFIG_OAID_CERT = "oaid_cert";
    //配置 facebook 自动记录事件
    public static final String CONFIG_KEY_FB_AUTOLOG = "fb_autolog";
    //配置设备地区
    public static final String CONFIG_KEY_REGION = "region";

    private static final String TAG = "PnSDK PnConfigParameterUtil";

    /**
     * 获取 <code>pnsdk/config.json</code> 配置，按KEY获取配置内容
     */
    public static String getConfig(String keyStr) {
        // An empty-string default makes a missing or unreadable key come back as "" rather than
        // null, so callers can test the result with TextUtils.isEmpty.
        return getConfig(keyStr, "");
    }

    /**
     * 获取 <code>pnsdk/config.json</code> 配置，按KEY获取配置内容，获取失败时返回默认值
     */
    public static String getConfig(String keyStr, String defaultValue) {
        // Only the first successful call parses; later calls reuse the cached object. A failed
        // parse leaves it null, so the next call reads and parses again.
        if (PnApplication.configJSONObject == null) {
            // The stored copy takes precedence over the asset. Once KEY_LOCAL_CONFIG_JSON holds
            // text, edits to the bundled file are not seen until that entry is removed.
            String configJSONString = (String) PnSP.get(PnSP.KEY_LOCAL_CONFIG_JSON, "");
            if (TextUtils.isEmpty(configJSONString)) {
                configJSONString = PnUtils.getAssetsJson("pnsdk/config.json");
                // Caches the asset text so that later processes skip the asset read and take the
                // stored branch above.
                PnSP.put(PnSP.KEY_LOCAL_CONFIG_JSON, configJSONString);
            }
            try {
                PnApplication.configJSONObject = new JSONObject(configJSONString);
            } catch (JSONException e) {
                PnLog.d(TAG, "获取pnsdk/config.json中的内容失败");
                e.printStackTrace();
                // The cached object stays null on this path, so no key can be found until a later
                // call parses successfully.
                return defaultValue;
            }
        }
        // An absent key skips the read and falls through to the default.
        if (PnApplication.configJSONObject.has(keyStr)) {
            try {
                // Android's org.json getString coerces non-string values, so a number 1 in the
                // file is returned as "1".
                return PnApplication.configJSONObject.getString(keyStr);
            } catch (JSONException e) {
                // A read failure is logged with the key name, and the default is returned in place
                // of the value.
                PnLog.d(TAG, "获取" + keyStr + "的值失败");
                e.printStackTrace();
                return defaultValue;
            }
        }
        return defaultValue;
    }

}
