/*
 * Wraps the TapTap SDK behind static calls that pick between a V4 SDK, called directly, and a V3
 * helper class, found and called when V4 is not detected. Every public entry point first checks
 * that a tap_clientid is configured and returns quietly if not. V4 support is decided at runtime
 * by reading the SDK BuildConfig through reflection and checking that the core SDK class loads.
 * Initialization, login, update, review and logout go through the SDK. The data-reporting methods
 * forward user, device, purchase and custom-event properties to TapTapEvent and catch every
 * Throwable, so SDK faults never reach the caller.
 */
package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.pn.sdk.tapsdkv3.TapHelperV3;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;
import com.taptap.sdk.common.services.GidService;
import com.taptap.sdk.core.TapTapEvent;
import com.taptap.sdk.core.TapTapPurchasedEvent;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;
import com.taptap.sdk.review.TapTapReview;
import com.taptap.sdk.servicemanager.ServiceManager;
import com.taptap.sdk.update.TapTapUpdate;
import com.taptap.sdk.update.TapTapUpdateCallback;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class TapHelper {
    private static final String TAG = "PnSDK TapHelper";

    /**
     * The gate used by nearly every method here: a missing or empty tap_clientid config disables
     * all TapTap calls.
     */
    public static boolean canInitTapSDK() {
        String tapClientId = PnConfigParameterUtil.getConfig("tap_clientid");
        return !TextUtils.isEmpty(tapClientId);
    }

    // 初始化TapTap
    public static void initTapTap(Activity activity) {
        if (!canInitTapSDK()) {
            PnLog.w(TAG, "initTapTap(),未配置tap_clientid,return");
            return;
        }

        // Any failure to detect V4 (no BuildConfig, low version code, missing core class) takes
        // the V3 route; if the V3 helper class is also absent, init does nothing.
        if (!isTapV4()) {
            // 调用Tapsdk V3
            if (isTapHelperV3Exist()) {
                PnLog.d(TAG, "初始化Tap V3版本");
                String tapClientId = PnConfigParameterUtil.getConfig("tap_clientid");
                String tapClientToken = PnConfigParameterUtil.getConfig("tap_client_token");
                String tapServerUrl = PnConfigParameterUtil.getConfig("tap_server");
                String tapRegion = PnConfigParameterUtil.getConfig("tap_region");
                String tapChannel = PnUtils.getChannel();

                // The V3 path passes the raw config values without checking the token or region
                // for emptiness; only the V4 path below checks them.
                TapHelperV3.initTapTapV3(
                        activity,
                        tapClientId,
                        tapClientToken,
                        tapServerUrl,
                        tapRegion,
                        tapChannel
                );
            }

            return;
        }

        PnLog.d(TAG, "初始化Tap V4版本");
        // V4 init is posted to the UI thread. When already on the UI thread, runOnUiThread runs
        // the body at once, which is why login can call this and then log in straight after.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String tapClientId = PnConfigParameterUtil.getConfig("tap_clientid");
                    String tapClientToken = PnConfigParameterUtil.getConfig("tap_client_token");
                    // The V4 options need both id and token, so init stops here if either is
                    // empty.
                    if (TextUtils.isEmpty(tapClientId) || TextUtils.isEmpty(tapClientToken)) {
                        PnLog.e(TAG, "初始化Tap失败，tapClientId或tapClientToken为空");
                        return;
                    }

                    boolean enableLog = PnLog.DEBUG;

                    String tapRegion = PnConfigParameterUtil.getConfig("tap_region");

                    // 区域类型：0 国内，1 海外
                    int regionType;
                    // Only the exact value "cn" selects 0; a missing region, "CN" or any other
                    // text falls to 1.
                    if (TextUtils.equals(tapRegion, "cn")) {
                        regionType = 0;
                    } else {
                        regionType = 1;
                    }

                    String tapChannel = PnUtils.getChannel();
                    TapTapSdkOptions tapSdkOptions = new TapTapSdkOptions(
                            tapClientId,
                            tapClientToken,
                            regionType,
                            tapChannel
                    );

                    tapSdkOptions.setEnableLog(enableLog); // 是否开启sdk的日志

                    // 传入guid使用TapTap的统计
                    String guid = PnUtils.getGuid();
                    // Hyphens are stripped before the guid is sent, e.g. "ab-12-cd" becomes
                    // "ab12cd"; with no guid, no custom properties are set at all.
                    if (!TextUtils.isEmpty(guid)) {
                        guid = guid.replaceAll("-", "");
                        PnLog.d(TAG, "tapsdk use guid: " + guid);

                        JSONObject customJson = new JSONObject();
                        customJson.put("ta_distinct_id", guid);
                        tapSdkOptions.setProperties(customJson);
                    }

                    PnLog.d(TAG, "初始化TapTapSdk: " + tapSdkOptions.toString());
                    // The TDID callback and the device property below are set only after init,
                    // since both use services the SDK sets up here.
                    TapTapSdk.init(activity, tapSdkOptions);

                    // 注册获取TDID回调
                    registerTdidCallback();

                    // 设置gdt clickid
                    String gdtClickID = DataHelper.getGDTClickID(activity);
                    // false routes the click id to deviceUpdate, not userUpdate, because no user
                    // is known at init time.
                    setGDTClickId(gdtClickID, false);
                } catch (Throwable e) {
                    PnLog.e(TAG, "初始化Tap发生异常，请将异常发给sdk开发人员");
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Only reached from the V4 init path; a null service just logs and skips registration.
     */
    private static void registerTdidCallback() {
        try {
            GidService gidService = ServiceManager.Companion.getService(GidService.class);
            if (gidService == null) {
                PnLog.e(TAG, "TDID,获取GidService失败");
                return;
            }

            PnLog.d(TAG, "注册TDID回调...");
            // The callback can fire later and more than once; each new TDID overwrites the value
            // PnSP stores under the "oaid" key.
            gidService.registerTdidCallback(new GidService.TdidCallback() {
                @Override
                public void onTdidUpdated(final String tdid) {
                    PnLog.d(TAG, "获取到TDID并存储到SP：" + tdid);
                    PnLog.d_out_thirddata("TDID: " + tdid);

                    // 存入SP
                    PnSP.put("oaid", tdid);
                }
            });
        } catch (Exception e) {
            PnLog.e(TAG, "注册TDID回调发生异常");
            e.printStackTrace();
        } catch (Error error) {
            PnLog.e(TAG, "注册TDID回调发生Error异常");
            error.printStackTrace();
        }
    }


    /**
     * Returns "" for every failure path: no client id, not V4, no GidService, or any thrown
     * exception or Error; otherwise whatever the service reports.
     */
    public static String getCurrentTdid() {
        if (!canInitTapSDK()) {
            PnLog.w(TAG, "initTapTap(),未配置tap_clientid,return");
            return "";
        }

        if (!isTapV4()) {
            PnLog.d(TAG, "TapTapSDK 不是V4版本，无法获取TDID");
            return "";
        }

        try {
            GidService gidService = ServiceManager.Companion.getService(GidService.class);
            if (gidService == null) {
                PnLog.e(TAG, "TDID,获取GidService失败");
                return "";
            }
            String tdid = gidService.getCurrentTdid();
            PnLog.d(TAG, "当前TDID: " + tdid);
            return tdid;
        } catch (Exception e) {
            PnLog.e(TAG, "获取TDID发生异常");
            e.printStackTrace();
        } catch (Error error) {
            PnLog.e(TAG, "获取TDID发生Error异常");
            error.printStackTrace();
        }

        return "";
    }

    /**
     * The package looked up depends on PnUtils.isCN(): "com.taptap" for the domestic case,
     * "com.taptap.global" otherwise; any failure counts as not installed.
     */
    public static boolean isInstalled(Activity activity) {
        try {
            if (PnUtils.isCN()) {
                boolean installed = PnUtils.isInstalled(activity, "com.taptap");
                PnLog.d(TAG, "TapTap国内包是否安装: " + installed);
                return installed;
            } else {
                boolean installed = PnUtils.isInstalled(activity, "com.taptap.global");
                PnLog.d(TAG, "TapTap国际包是否安装: " + installed);
                return installed;
            }
        } catch (Throwable e) {
            PnLog.e(TAG, "检查TapTap是否安装发生异常");
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isSupportTapUpdate(Activity activity) {
        // Short-circuit order keeps the package lookup last, so it runs only when both config
        // values are present.
        return canInitTapSDK() && isConfigTapToken() && isInstalled(activity);
    }

    public interface PnTapUpdateCallback {
        void onCancel();
    }

    /**
     * Returns without calling the callback when update is unsupported, so callers must not wait on
     * onCancel in that case.
     */
    public static void updateGame(Activity activity, PnTapUpdateCallback callback) {
        if (!isSupportTapUpdate(activity)) {
            PnLog.w(TAG, "updateGame(),未配置tap_clientid或tap_client_token,return");
            return ;
        }

        if (!isTapV4()) {
            // 调用Tapsdk V3
            if (isTapHelperV3Exist()) {
                TapHelperV3.updateGameV3(
                        activity,
                        callback
                );
            }
            return;
        }

        PnLog.d(TAG, "执行TapUpdate.updateGame唤起更新。");
        try {
            // The SDK callback is adapted to PnTapUpdateCallback; a null callback is allowed and
            // the cancel is simply dropped.
            TapTapUpdate.updateGame(activity, new TapTapUpdateCallback() {
                @Override
                public void onCancel() {
                    if (null != callback) {
                        callback.onCancel();
                    }
                }
            });
        }
        catch (Throwable e) {
            PnLog.e(TAG, "执行TapUpdate.updateGame发生异常，请将异常发给sdk开发人员");
            e.printStackTrace();
        }
    }

    /**
     * Returns "" when unconfigured, when neither SDK route applies, or when the reflection fails;
     * otherwise the V4 BuildConfig VERSION_NAME or the V3 helper's value.
     */
    public static String getTapVer() {
        if (!canInitTapSDK()) {
            PnLog.w(TAG, "getTapVer(),未配置tap_clientid,return");
            return "";
        }

        String ver = "";
        try {
            if (isTapV4()) {
                // Read through reflection so this works without a compile-time link to the SDK
                // BuildConfig.
                Class<?> buildConfigClass = Class.forName("com.taptap.sdk.BuildConfig");
                Field field = buildConfigClass.getField("VERSION_NAME");
                ver = (String)field.get(null);
            }
            else {
                // 调用Tapsdk V3
                if (isTapHelperV3Exist()) {
                    ver = TapHelperV3.getTapVerV3();
                }
            }
        } catch (Throwable e) {
            PnLog.e(TAG, "获取Tap版本发生异常，请将异常发给sdk开发人员");
            e.printStackTrace();
        }

        return ver;
    }

    // 登录
    public static void login(final Activity activity, final ILoginListener listener) {
        if (!canInitTapSDK()) {
            PnLog.w(TAG, "login(),未配置tap_clientid,return");
            return;
        }

        if (!isTapV4()) {
            // 调用Tapsdk V3
            if (isTapHelperV3Exist()) {
                TapHelperV3.loginV3(
                        activity,
                        listener
                );
            }
            return;
        }

        PnLog.d(TAG, "Tap登录...");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Ensures the SDK is initialized before login; because this already runs on the UI
                // thread, the nested runOnUiThread in initTapTap runs synchronously.
                initTapTap(activity);
                try {
                    String[] scopes = new String[]{"public_profile"};
                    TapTapLogin.loginWithScopes(activity, scopes, new TapTapCallback<TapTapAccount>() {
                        @Override
                        public void onSuccess(TapTapAccount tapTapAccount) {
                            // 登陆成功
                            Gson gson = new Gson();
                            // On success the access token object is serialized to JSON with Gson
                            // and handed to the listener as the message string.
                            String accessTokenJson = gson.toJson(tapTapAccount.getAccessToken());
                            PnLog.d(TAG, "Tap登录成功AccessTokenJson: " + accessTokenJson);
                            listener.onLoginResult(true, accessTokenJson,"", "", "");
                        }

                        @Override
                        public void onFail(TapTapException exception) {
                            // 登陆失败
                            PnLog.e(TAG, "Tap登录失败Mes: " + exception.getMessage());
                            PnLog.e(TAG, "Tap登录失败Str: " + exception.toString());
                            // Failure passes the exception's toString() as the message, while
                            // cancel passes an empty string, so callers can tell them apart by the
                            // message.
                            listener.onLoginResult(false, exception.toString(),"", "", "");
                        }

                        @Override
                        public void onCancel() {
                            // 取消登录
                            PnLog.d(TAG, "Tap登录取消");
                            listener.onLoginResult(false, "", "", "", "");
                        }
                    });
                } catch (Throwable e) {
                    e.printStackTrace();
                    // Exceptions thrown while starting login are reported as a failed login, not
                    // swallowed.
                    listener.onLoginResult(false, e.toString(), "", "", "");
                }
            }
        });
    }

    // 打开评价
    public static void openReview() {
        if (!canInitTapSDK()) {
            PnLog.w(TAG, "openReview(),未配置tap_clientid,return");
            return;
        }

        if (!isTapV4()) {
            PnLog.e(TAG, "openReview(),Tap V3版本不支持打开评价");
            return ;
        }

        PnLog.d(TAG, "Tap打开评价...");

        // Not wrapped in try/catch, unlike the other SDK calls, and not posted to the UI thread.
        TapTapReview.openReview();
    }

    // 登出
    public static void logout() {
        if (!canInitTapSDK()) {
            PnLog.w(TAG, "logout(),未配置tap_clientid,return");
            return;
        }

        if (!isTapV4()) {
            // 调用Tapsdk V3
            if (isTapHelperV3Exist()) {
                TapHelperV3.logoutV3();
            }
            return;
        }

        PnLog.d(TAG, "Tap登出...");
        try {
            // Logout is called only when the SDK reports a current account, so calling this while
            // logged out is a no-op.
            TapTapAccount account = TapTapLogin.getCurrentTapAccount();
            if (null != account) {
                PnLog.d(TAG, "Tap登出");
                TapTapLogin.logout();
            } else {
                PnLog.w(TAG, "Tap登录状态:未登录,无需调用登出接口");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // 是否配置Tap Token
    private static boolean isConfigTapToken() {
        String tapToken = PnConfigParameterUtil.getConfig("tap_client_token");
        return !TextUtils.isEmpty(tapToken);
    }

    // ---------------------- 第三方数据回传 ---------------------------
    /**
     * 设置第三方用户ID
     * @param userId 用户ID
     */
    public static void setUserId(String userId) {
        if (!canInitTapSDK()) {
            PnLog.w(TAG, "setUserId(),未配置tap_clientid,return false");
            return;
        }

        // Does not check isTapV4, so the fallback branch is also reached by V3 setups, where the
        // reflective lookup can fail and is logged.
        try {
            PnLog.d(TAG, "setUserId: " + userId);
            // SDK 4.8.3+ takes a properties argument; an empty JSONObject is passed so no extra
            // user properties are set.
            if (isTapV483()) {
                PnLog.d(TAG, "使用TapSDK 4.8.3版本的setUserId(userId, properties)方法");
                JSONObject properties = new JSONObject();
                TapTapEvent.setUserId(userId, properties);
            } else {
                try {
                    PnLog.d(TAG, "使用TapSDK 4.5.4版本的setUserId(userId)方法（反射调用）");
                    Class<?> tapTapEventClass = TapTapEvent.class;
                    // The one-argument setUserId is looked up reflectively so this class compiles
                    // against the two-argument signature yet still calls the older one when
                    // present.
                    Method method = tapTapEventClass.getMethod("setUserId", String.class);
                    // null receiver because setUserId is static.
                    method.invoke(null, userId);
                } catch (NoSuchMethodException e) {
                    PnLog.e(TAG, "TapTapEvent.setUserId(String)方法不存在，可能是SDK版本不兼容");
                    e.printStackTrace();
                } catch (Exception e) {
                    PnLog.e(TAG, "反射调用setUserId发生异常");
                    e.printStackTrace();
                } catch (Error error) {
                    PnLog.e(TAG, "4.5.4 反射调用TapTapEvent.setUserId发生异常");
                    error.printStackTrace();
                }
            }
        } catch (Throwable e) {
            PnLog.e(TAG, "setUserId发生异常");
            e.printStackTrace();
        }
    }

    /**
     * 设置用户名称
     * @param name 用户名称
     */
    public static void setName(String name) {
        if (!canInitTapSDK()) {
            PnLog.w(TAG, "setName(),未配置tap_clientid,return false");
            return;
        }

        try {
            PnLog.d(TAG, "setName: " + name);
            JSONObject properties = new JSONObject();
            try {
                // JSONObject.put declares JSONException; if it fails, the empty properties object
                // is still sent to userUpdate.
                properties.put("user_name", name);
            } catch (Exception e) {
                e.printStackTrace();
            }
            TapTapEvent.userUpdate(properties);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置用户等级
     * @param level 用户等级
     */
    public static void setLevel(int level) {
        if (!canInitTapSDK()) {
            PnLog.w(TAG, "setLevel(),未配置tap_clientid,return false");
            return;
        }

        try {
            PnLog.d(TAG, "setLevel: " + level);
            JSONObject properties = new JSONObject();
            try {
                // Same pattern as setName: a failed put still sends an empty update.
                properties.put("level", level);
            } catch (Exception e) {
                e.printStackTrace();
            }
            TapTapEvent.userUpdate(properties);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置gdt clickid等数据
     * @param gdtClickId gdt clickid
     * @param isForUser true 上报到用户属性，false 上报到设备属性
     */
    public static void setGDTClickId(String gdtClickId, boolean isForUser) {
        if (!canInitTapSDK()) {
            PnLog.w(TAG, "setGDTClickId(),未配置tap_clientid,return false");
            return;
        }

        try {
            PnLog.d(TAG, "GDTClickId: " + gdtClickId);
            JSONObject properties = new JSONObject();
            try {
                properties.put("gdt_click_id", gdtClickId);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The flag picks the target: true updates user properties, false device properties;
            // initTapTap uses false.
            if (isForUser) {
                PnLog.d(TAG, "TapTapEvent.userUpdate");
                TapTapEvent.userUpdate(properties);
            } else {
                PnLog.d(TAG, "TapTapEvent.deviceUpdate");
                TapTapEvent.deviceUpdate(properties);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void setServer(String server) {
        if (!canInitTapSDK()) {
            PnLog.w(TAG, "setServer(),未配置tap_clientid,return false");
            return;
        }

        try {
            PnLog.d(TAG, "setServer: " + server);

            // Two separate objects are built so userInitialize carries only first_server and
            // userUpdate only current_server, both with the same value.
            JSONObject properties = new JSONObject();
            try {
                properties.put("first_server", server);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Sent through userInitialize, while the same server goes through userUpdate below.
            TapTapEvent.userInitialize(properties);

            JSONObject properties2 = new JSONObject();
            try {
                properties2.put("current_server", server);
            } catch (Exception e) {
                e.printStackTrace();
            }
            TapTapEvent.userUpdate(properties2);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void clearUser() {
        if (!canInitTapSDK()) {
            PnLog.w(TAG, "clearUser(),未配置tap_clientid,return false");
            return;
        }

        try {
            PnLog.d(TAG, "clearUser");
            TapTapEvent.clearUser();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 记录支付事件
     * @param orderId 订单ID
     * @param productName 商品名称
     * @param price 支付金额
     * @param currencyType 货币类型
     * @param paymentMethod 支付方式
     */
    public static void logPurchasedEvent(String orderId, String productName, double price, String currencyType, String paymentMethod) {
        if (!canInitTapSDK()) {
            PnLog.w(TAG, "logPurchasedEvent(),未配置tap_clientid,return false");
            return;
        }

        try {
            PnLog.d(TAG, "logPurchasedEvent: " + orderId + " " + productName + " " + price + " " + currencyType + " " + paymentMethod);
            // The final constructor argument is passed as null, so no extra properties go with the
            // purchase.
            TapTapEvent.logPurchasedEvent(new TapTapPurchasedEvent(orderId, productName, price, currencyType, paymentMethod, null));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 记录自定义事件
     * @param evtName 事件名称
     */
    public static void logEvent(String evtName) {
        if (!canInitTapSDK()) {
            PnLog.w(TAG, "logEvent(),未配置tap_clientid,return");
            return;
        }

        PnLog.d(TAG, "TapTapEvent.logEvent(" + evtName + ", null)");
        try {
            // Logged with null properties, so only the event name is recorded.
            TapTapEvent.logEvent(evtName, null);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    // VERSION_CODE 小于405040000的版本需要使用v3
    public static boolean isTapV4() {
        boolean result = false;
        try {
            Class<?> buildConfigClass = Class.forName("com.taptap.sdk.BuildConfig");
            Field field = buildConfigClass.getField("VERSION_CODE");
            // The cast unboxes the static int field; a non-int field would throw and be caught as
            // false.
            int versionCode = (int) field.get(null);
            if (versionCode >= 405040000) {
                result = isTapTapSdkClassExist();
            }
        } catch (Throwable e) {
            PnLog.e(TAG, "isTapV4() 获取BuildConfig.VERSION_CODE发生异常");
            e.printStackTrace();
        }

        return result;
    }

    // TapSDK版本是否为4.8.3及以上，支持setUserId(userId, properties)
    public static boolean isTapV483() {
        boolean result = false;
        try {
            Class<?> buildConfigClass = Class.forName("com.taptap.sdk.BuildConfig");
            Field field = buildConfigClass.getField("VERSION_CODE");
            int versionCode = (int) field.get(null);
            if (versionCode >= 408030000) {
                result = isTapTapSdkClassExist();
            }
        } catch (Throwable e) {
            PnLog.e(TAG, "isTapV4() 获取BuildConfig.VERSION_CODE发生异常");
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Probed by name so the V3 branches can be skipped when the helper class is not packaged; only
     * ClassNotFoundException is caught.
     */
    private static boolean isTapHelperV3Exist() {
        boolean isExist = false;
        try {
            Class.forName("com.pn.sdk.tapsdkv3.TapHelperV3");
            isExist = true;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return isExist;
    }

    /**
     * Guards against a BuildConfig whose version passes while the core SDK class itself cannot be
     * loaded.
     */
    private static boolean isTapTapSdkClassExist() {
        boolean isExist = false;
        try {
            Class.forName("com.taptap.sdk.core.TapTapSdk");
            isExist = true;
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return isExist;
    }
}
