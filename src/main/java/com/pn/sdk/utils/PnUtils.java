/*
 * Static SDK helpers: config and SharedPreferences readers (through PnConfigParameterUtil and
 * PnSP), device-identity setup, app and device queries, permission filtering, simple UI actions
 * and data conversion. Most methods reach the app through the static PnApplication.mPnApplication,
 * which must be set before they are used. SP getters all go through getSPString, which turns
 * absent values into empty strings. initDeviceId is the only asynchronous path: it races the OAID
 * lookup against a timeout and stores the first answer as deviceId. Shared mutable state is
 * limited to lastClick and the weak reference to the sign-in Activity.
 */
package com.pn.sdk.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.thirdHelper.OaidHelper;
import com.pn.sdk.wechat.WechatHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * SDK 通用工具类
 */
public class PnUtils {

    private static final String TAG = "PnSDK PnUtils";

    // 本地生成的唯一标识
    private static final String KEY_GUID = "guid";

    // OAID SDK 部分返回码不回调，超时后按无OAID处理（SDK自身超时为5秒）
    private static final long OAID_TIMEOUT_MILLIS = 6000;

    /**
     * 上次点击时间（秒），用于登录、支付、分享的防重复点击
     */
    public static long lastClick = 0;

    // 发起登录的页面
    private static WeakReference<Activity> signActivity;

    /**
     * Receives file text from readAssetWholeFileContent; the text is empty on failure.
     */
    public interface IReadFileContent {
        void onReadFileContent(String content);
    }

    // ----------------------------------------------------------------
    // 配置与缓存
    // ----------------------------------------------------------------

    /**
     * 是否国服包，由 pnsdk/config.json 决定（不依赖SDK初始化）：
     * channel 为 international 时是海外；否则配置了 region 时 region 为 cn 是国服；
     * 否则配置了其他 channel 是国服，都未配置时按海外处理。
     */
    public static boolean isCN() {
        // Example traces: channel international gives false; channel empty and region CN gives
        // true, since case is ignored; channel empty and region us gives false; any other channel
        // with no region gives true; nothing configured gives false.
        String channel = PnConfigParameterUtil.getConfig(PnConfigParameterUtil.CONFIG_KEY_CHANNEL);
        if (TextUtils.equals(channel, PnConfigParameterUtil.CONFIG_KEY_CHANNEL_VALUE_INTERNATIONAL)) {
            return false;
        }
        String region = PnConfigParameterUtil.getConfig(PnConfigParameterUtil.CONFIG_KEY_REGION);
        if (!TextUtils.isEmpty(region)) {
            // A non-empty region decides the result on its own whenever the channel is not
            // international.
            return "cn".equalsIgnoreCase(region);
        }
        return !TextUtils.isEmpty(channel);
    }

    /**
     * 用户是否同意了《协议政策》，页面通知 PnSDKTermNotification 时以 boolean 存入SP
     */
    public static boolean termAgreed() {
        // Anything other than Boolean TRUE, including a stored string "true", counts as not
        // agreed.
        Object agree = PnSP.get(PnSP.KEY_TERMS_AGREE, false);
        return Boolean.TRUE.equals(agree);
    }

    /**
     * 读取SP中的字符串，不返回null
     */
    private static String getSPString(String key) {
        // A null from PnSP becomes empty and any other type is converted to text, so callers never
        // get null.
        Object value = PnSP.get(key, "");
        return value == null ? "" : String.valueOf(value);
    }

    public static String getAppId() {
        return getSPString(PnSP.KEY_APPID);
    }

    public static String getAppKey() {
        return getSPString(PnSP.KEY_APPKEY);
    }

    public static String getChannel() {
        return getSPString(PnSP.KEY_CHNNEL);
    }

    public static String getLanguage() {
        return getSPString(PnSP.KEY_LANG_ID);
    }

    public static String getFirebaseToken() {
        return getSPString(PnSP.KEY_FIREBASE_TOKEN);
    }

    public static String getOneToken() {
        return getSPString(PnSP.KEY_ONE_TOKEN);
    }

    public static String getOAID() {
        return getSPString(PnSP.KEY_OAID);
    }

    public static String getDeviceId() {
        return getSPString(PnSP.KEY_DEVICE_ID);
    }

    /**
     * TapDB 生成的 DeviceId
     */
    public static String getTapdbid() {
        return getSPString(PnSP.KEY_TAPDB_DEVICE_ID);
    }

    /**
     * 防沉迷状态（页面存入缓存 privateAntiAStatus），没有时返回空字符串
     */
    public static String getAAStatus() {
        // Read from memory, so the status is lost when the process ends.
        String status = PnApplication.tempCache.get("privateAntiAStatus");
        return status == null ? "" : status;
    }

    /**
     * 是否需要定时检查防沉迷（国服）
     */
    public static boolean isAntiaddiction() {
        // Follows isCN, so it uses the same config rules.
        return isCN();
    }

    /**
     * 是否输出含隐私数据的详细日志
     */
    public static boolean isPrivateTrackLog() {
        // Same condition as PnLog.canLog, so private details appear only when logging is on.
        return PnLog.DEBUG || PnLog.isOutLog;
    }

    /**
     * 登录方式是否已配置，如 ntauth 对应配置 ntauth_key，atauth 对应 atauth_key
     */
    public static boolean containProvider(String provider) {
        // Looks up provider + "_key", e.g. x gives x_key. An empty or absent value means the
        // provider is not configured.
        return !TextUtils.isEmpty(PnConfigParameterUtil.getConfig(provider + "_key"));
    }

    /**
     * 隐藏敏感信息，只保留前后各3位，如 abcdefghij -> abc****hij
     */
    public static String replaceStar(String str) {
        if (TextUtils.isEmpty(str)) {
            // Null and empty strings are returned unchanged.
            return str;
        }
        int len = str.length();
        // Strings of six or fewer characters are fully starred so no part shows, e.g. abcdef
        // becomes ******. Longer ones keep three characters at each end with exactly four stars
        // between, e.g. abcdefg becomes abc****efg.
        if (len <= 6) {
            StringBuilder stars = new StringBuilder();
            for (int i = 0; i < len; i++) {
                stars.append('*');
            }
            return stars.toString();
        }
        return str.substring(0, 3) + "****" + str.substring(len - 3);
    }

    // ----------------------------------------------------------------
    // 多语言
    // ----------------------------------------------------------------

    /**
     * 按key取页面下发的翻译（SP translateContent），没有翻译时返回key
     */
    public static String getTextTranslate(String key) {
        // Absent content becomes an empty string, which fails JSON parsing and ends in the catch,
        // so the key itself is returned.
        String content = getSPString(PnSP.KEY_TRANSLATES_CONTENT);
        try {
            JSONObject json = new JSONObject(content);
            if (json.has(key)) {
                return json.getString(key);
            }
        } catch (Exception e) {
            PnLog.w(TAG, "getTextTranslate(" + key + ") 没有翻译内容");
        }
        return key;
    }

    /**
     * 清理已经获取到的翻译结果，切换语言后由页面重新下发
     */
    public static void clearCacheTranslateText() {
        // After this, getTextTranslate returns bare keys until new content is stored.
        PnSP.remove(PnSP.KEY_TRANSLATES_CONTENT);
    }

    // ----------------------------------------------------------------
    // 设备标识
    // ----------------------------------------------------------------

    /**
     * 本地唯一标识，首次调用时生成并持久化
     */
    public static String getGuid() {
        String guid = getSPString(KEY_GUID);
        // Generated once and stored, so the same guid survives restarts until SP is cleared.
        if (TextUtils.isEmpty(guid)) {
            guid = UUID.randomUUID().toString();
            PnSP.put(KEY_GUID, guid);
            PnLog.d(TAG, "生成guid: " + guid);
        }
        return guid;
    }

    /**
     * 读取 AndroidID 存入SP（国服在同意条款后调用）
     */
    public static void setAndroidId() {
        try {
            // Empty results are not stored, so any earlier value is kept.
            String androidId = Settings.Secure.getString(PnApplication.mPnApplication.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(androidId)) {
                PnSP.put(PnSP.KEY_ANDROID_ID, androidId);
            }
        } catch (Exception e) {
            PnLog.e(TAG, "获取AndroidID失败");
            e.printStackTrace();
        }
    }

    public static String getAndroidId() {
        return getSPString(PnSP.KEY_ANDROID_ID);
    }

    /**
     * 获取设备ID（国服先取OAID），完成后回调一次。
     * 设备ID依次取 OAID、AndroidID、guid，存入SP deviceId。
     */
    public static void initDeviceId(Context context, final IDeviceIdListener listener) {
        // Shared by the OAID callback and the timeout, which both call onIdsValid.
        final AtomicBoolean called = new AtomicBoolean(false);
        final OaidHelper.AppIdsUpdater updater = new OaidHelper.AppIdsUpdater() {
            @Override
            public void onIdsValid(String oaid) {
                // getAndSet flips the flag atomically, so even if both deliveries race on
                // different threads only the first one proceeds.
                if (called.getAndSet(true)) {
                    return;
                }
                // An empty OAID does not overwrite one stored earlier.
                if (!TextUtils.isEmpty(oaid)) {
                    PnSP.put(PnSP.KEY_OAID, oaid);
                }
                // Fallback chain: e.g. OAID empty and AndroidID abc123 gives deviceId abc123; both
                // empty gives the stored guid.
                String deviceId = oaid;
                if (TextUtils.isEmpty(deviceId)) {
                    deviceId = getAndroidId();
                }
                if (TextUtils.isEmpty(deviceId)) {
                    deviceId = getGuid();
                }
                PnSP.put(PnSP.KEY_DEVICE_ID, deviceId);
                PnLog.d(TAG, "initDeviceId>> deviceId: " + deviceId);
                // The listener runs on whichever thread delivered first: the caller's thread
                // outside CN, otherwise the OAID helper's callback thread or the main thread on
                // timeout.
                listener.onDeviceId(deviceId);
            }
        };

        // Outside CN no OAID is requested; the chain starts at AndroidID and finishes
        // synchronously.
        if (!isCN()) {
            updater.onIdsValid("");
            return;
        }

        try {
            // Throwable is caught, so an absent or failing OAID library still falls through to the
            // timeout.
            new OaidHelper(updater).getDeviceIds(context);
        } catch (Throwable e) {
            PnLog.e(TAG, "获取OAID发生异常");
            e.printStackTrace();
        }
        // Posted in every case. If the OAID callback already fired, called makes this a no-op;
        // otherwise it finishes after 6 seconds with no OAID.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                updater.onIdsValid("");
            }
        }, OAID_TIMEOUT_MILLIS);
    }

    // ----------------------------------------------------------------
    // 应用与设备信息
    // ----------------------------------------------------------------

    public static String getPackageName() {
        return PnApplication.mPnApplication.getPackageName();
    }

    public static String getAppName() {
        try {
            PackageManager pm = PnApplication.mPnApplication.getPackageManager();
            ApplicationInfo applicationInfo = PnApplication.mPnApplication.getApplicationInfo();
            return String.valueOf(applicationInfo.loadLabel(pm));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getVersion() {
        try {
            PackageInfo packageInfo = PnApplication.mPnApplication.getPackageManager().getPackageInfo(getPackageName(), 0);
            // versionName can be null; it is turned into an empty string.
            return packageInfo.versionName == null ? "" : packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static int getVersionCode() {
        try {
            PackageInfo packageInfo = PnApplication.mPnApplication.getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceInfo() {
        // Build.DEVICE is the device's internal name, not its marketing model name.
        return Build.DEVICE;
    }

    /**
     * 屏幕分辨率，如 1080x2340
     */
    public static String getFbl() {
        DisplayMetrics metrics = PnApplication.mPnApplication.getResources().getDisplayMetrics();
        // Raw widthPixels and heightPixels, which swap with orientation.
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    /**
     * 系统语言，如 en、zh
     */
    public static String getSyslang() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * 应用签名的 key hash（SHA1 的 Base64，Facebook 使用）
     */
    public static String getHashKey() {
        try {
            // GET_SIGNATURES returns the signing certificates; only the first one is hashed.
            PackageInfo packageInfo = PnApplication.mPnApplication.getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (packageInfo.signatures != null && packageInfo.signatures.length > 0) {
                // "SHA" selects SHA-1. The 20-byte digest is Base64-encoded without line breaks,
                // giving a 28-character string.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(packageInfo.signatures[0].toByteArray());
                return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
            }
        } catch (Exception e) {
            PnLog.e(TAG, "获取hashkey失败");
            e.printStackTrace();
        }
        return "";
    }

    public static boolean hasSimCard() {
        try {
            TelephonyManager tm = (TelephonyManager) PnApplication.mPnApplication.getSystemService(Context.TELEPHONY_SERVICE);
            // Only SIM_STATE_READY counts; absent, locked or unknown states give false.
            return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 是否支持谷歌支付（Google Play 服务可用）
     */
    public static boolean supportIAP() {
        try {
            // Throwable also covers a build without the Play services library, e.g.
            // NoClassDefFoundError.
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(PnApplication.mPnApplication) == ConnectionResult.SUCCESS;
        } catch (Throwable e) {
            PnLog.w(TAG, "supportIAP: 不存在Google Play服务");
            return false;
        }
    }

    public static boolean supportWeChat() {
        return WechatHelper.isWXAppInstalled();
    }

    /**
     * 网络类型，如 wifi、mobile，无网络时为 none
     */
    public static String getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // No active network, or one not yet connected, gives none; an exception gives an empty
            // string instead.
            if (info == null || !info.isConnected()) {
                return "none";
            }
            // getTypeName gives names such as WIFI or MOBILE. They are lower-cased with
            // Locale.ROOT so the result does not depend on the device language.
            return info.getTypeName().toLowerCase(Locale.ROOT);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getOperatorName(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Returns the registered operator's display name, or an empty string when there is no
            // telephony service or the call fails.
            return tm == null ? "" : tm.getNetworkOperatorName();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 是否允许通知
     */
    public static boolean fcmEnabled() {
        // Reflects the app-level notification switch, which from API 33 also depends on the
        // POST_NOTIFICATIONS grant.
        return NotificationManagerCompat.from(PnApplication.mPnApplication).areNotificationsEnabled();
    }

    /**
     * 屏幕方向：0 横屏，1 竖屏
     */
    public static int getScreenOrientation(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        // Anything not landscape, including undefined, counts as portrait (1).
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? 0 : 1;
    }

    /**
     * 读取 AndroidManifest.xml 中 application 的 meta-data，不存在时返回默认值
     */
    public static String getAppMetadata(Context context, String key, String defValue) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null && appInfo.metaData.containsKey(key)) {
                // Values of any type are converted to text, e.g. integer meta-data 123 becomes
                // "123".
                return String.valueOf(appInfo.metaData.get(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defValue;
    }

    public static boolean isInstalled(Context context, String packageName) {
        try {
            // Flags 0 only checks that the package exists; only NameNotFoundException means not
            // installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * SDK 的 FileProvider authority，与 AndroidManifest.xml 中声明的一致
     */
    public static String getFileproviderAuthorities() {
        // Must match the provider authority declared in the manifest, e.g. package a.b gives
        // a.b.pnsdk.fileprovider.
        return getPackageName() + ".pnsdk.fileprovider";
    }

    public static boolean isMainProcess(Context context) {
        String processName = null;
        // From API 28 the process name is read directly; on earlier versions it is found by
        // matching this pid in the running-process list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            processName = Application.getProcessName();
        } else {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == android.os.Process.myPid()) {
                        processName = info.processName;
                    }
                }
            }
        }
        // The main process is named exactly after the package, so a null or suffixed name gives
        // false.
        return TextUtils.equals(processName, context.getPackageName());
    }

    // ----------------------------------------------------------------
    // 权限
    // ----------------------------------------------------------------

    /**
     * 返回在 AndroidManifest.xml 中声明过的权限
     */
    public static List<String> checkPermissions(Activity activity, String[] permissions) {
        List<String> result = new ArrayList<>();
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest declares none, and is treated as an
            // empty list.
            List<String> declared = packageInfo.requestedPermissions == null
                    ? new ArrayList<String>() : Arrays.asList(packageInfo.requestedPermissions);
            // Input order is kept. If the package lookup fails, the result is empty.
            for (String permission : permissions) {
                if (declared.contains(permission)) {
                    result.add(permission);
                } else {
                    PnLog.w(TAG, "AndroidManifest.xml 未声明权限: " + permission);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 去掉普通权限（安装时即授予，不需要动态申请）
     */
    public static List<String> excludeNormalPermissions(List<String> permissions) {
        List<String> result = new ArrayList<>();
        PackageManager pm = PnApplication.mPnApplication.getPackageManager();
        for (String permission : permissions) {
            try {
                PermissionInfo info = pm.getPermissionInfo(permission, 0);
                // Masking with PROTECTION_MASK_BASE removes flag bits so only the base level is
                // compared; dangerous and signature permissions are kept.
                if ((info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_NORMAL) {
                    PnLog.d(TAG, "普通权限，不需要申请: " + permission);
                    continue;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Permissions the system does not know are still kept in the result.
                PnLog.w(TAG, "未知权限: " + permission);
            }
            result.add(permission);
        }
        return result;
    }

    /**
     * Android 13 起申请通知权限，结果由 PnMainActivity.onRequestPermissionsResult 处理
     */
    public static void requestPostNotificationsPermission(Activity activity) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            PnLog.d(TAG, "Android 13 以下不需要申请通知权限");
            return;
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            PnLog.d(TAG, "已有通知权限");
            return;
        }
        // A stored true under request_notification_over stops any further prompts.
        if (Boolean.TRUE.equals(PnSP.get("request_notification_over", false))) {
            PnLog.d(TAG, "通知权限已被禁止，不再申请");
            return;
        }
        // Api.REQUEST_PERMISSION_CODE lets the Activity's result handler recognise this request.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, Api.REQUEST_PERMISSION_CODE);
    }

    // ----------------------------------------------------------------
    // 页面与应用控制
    // ----------------------------------------------------------------

    /**
     * 退出应用
     */
    public static void exit() {
        // Delegates to PnApplication.exitApp; logged at warning level so it stands out when
        // logging is on.
        PnLog.w(TAG, "exit()");
        PnApplication.exitApp();
    }

    /**
     * 提示是否退出游戏，确认后退出
     */
    public static void isExitGame(Activity activity) {
        // The dialog language follows isCN, not the device locale.
        boolean cn = isCN();
        new AlertDialog.Builder(activity)
                .setMessage(cn ? "确定退出游戏吗？" : "Exit the game?")
                .setPositiveButton(cn ? "退出" : "Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exit();
                    }
                })
                .setNegativeButton(cn ? "取消" : "Cancel", null)
                .show();
    }

    /**
     * 用浏览器打开链接
     *
     * @param isNewTask context 不是 Activity 时须为 true
     */
    public static void startUrlByBrowser(Context context, String url, boolean isNewTask) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (isNewTask) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // A failure, e.g. no app that can open the URL, is logged and swallowed.
            context.startActivity(intent);
        } catch (Exception e) {
            PnLog.e(TAG, "打开浏览器失败: " + url);
            e.printStackTrace();
        }
    }

    /**
     * 记录发起登录的页面
     */
    public static void addSignActivity(Activity activity) {
        // A weak reference lets the Activity be garbage-collected if it is destroyed before
        // finshSignActivity runs.
        signActivity = new WeakReference<>(activity);
    }

    /**
     * 关闭发起登录的页面
     */
    public static void finshSignActivity() {
        Activity activity = signActivity == null ? null : signActivity.get();
        // Skips an Activity that is already finishing, and does nothing if addSignActivity was
        // never called.
        if (activity != null && !activity.isFinishing()) {
            PnLog.d(TAG, "关闭登录页面: " + activity);
            activity.finish();
        }
        // Cleared in every case, so a second call does nothing.
        signActivity = null;
    }

    /**
     * 按页面地址显示或隐藏关闭按钮
     */
    public static void checkCloseBtnStatus(BaseFragment baseFragment, String url) {
        if (baseFragment != null) {
            // Null fragments are ignored; the fragment decides visibility from the url.
            baseFragment.showCloseBtnLayout(url);
        }
    }

    // ----------------------------------------------------------------
    // 数据处理
    // ----------------------------------------------------------------

    /**
     * 读取 assets 中的文件内容，失败时返回空字符串
     */
    public static String getAssetsJson(String fileName) {
        // try-with-resources closes the stream even when reading fails. The whole file is decoded
        // as UTF-8 at the end, so multibyte characters split across 4096-byte chunks stay intact.
        try (InputStream in = PnApplication.mPnApplication.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            PnLog.e(TAG, "读取assets文件失败: " + fileName);
            return "";
        }
    }

    /**
     * 读取 assets 中 path.ext 的全部内容，失败时回调空字符串
     */
    public static void readAssetWholeFileContent(Activity activity, String path, String ext, IReadFileContent listener) {
        // An empty ext means path is used as the full name, e.g. config and json give config.json,
        // while config.json with an empty ext also gives config.json. The callback runs
        // synchronously.
        listener.onReadFileContent(getAssetsJson(TextUtils.isEmpty(ext) ? path : path + "." + ext));
    }

    public static boolean isJSONObject(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        try {
            // Parsing is the test; the parsed object is discarded.
            new JSONObject(str);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isJSONArray(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        try {
            new JSONArray(str);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 货币代码转符号，如 USD -> $，失败时返回空字符串
     */
    public static String getCurrencySymbol(String currencyCode) {
        try {
            // The symbol depends on the default locale, e.g. USD may show as $ or US$. Invalid or
            // null codes end in the catch.
            return Currency.getInstance(currencyCode).getSymbol();
        } catch (Exception e) {
            PnLog.w(TAG, "getCurrencySymbol(" + currencyCode + ") 失败");
            return "";
        }
    }

    public static Bundle mapToBundle(Map<String, Object> map) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Boxed numbers and Booleans use the matching typed put. Everything else, including
            // String, null and nested objects, is stored through String.valueOf, so null becomes
            // "null".
            if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
            } else if (value instanceof Float) {
                bundle.putFloat(key, (Float) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else {
                bundle.putString(key, String.valueOf(value));
            }
        }
        return bundle;
    }
}
