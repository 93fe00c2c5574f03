/*
 * Wraps one private SharedPreferences file in static methods, using the key constants declared in
 * this class. The handle is static: init sets it once, and put, getUniversal and remove reopen it
 * from PnApplication.mPnApplication if it is still null. put chooses the typed setter from the
 * value's runtime class, removes the key on null, stores a JSONObject and any unknown type as
 * text, and commits synchronously. getUniversal returns the default for a missing key and
 * otherwise probes the stored type in a fixed order.
 */
package com.pn.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.pn.sdk.application.PnApplication;

import org.json.JSONObject;

/**
 * SP工具类，用于快速初始化sharedPreferences
 * sharedPreferences 为空时重新初始化
 *
 *
 */

public class PnSP {


    // 游戏 包名
    public static final String KEY_APPID = "appid";
    public static final String KEY_CHNNEL = "channel";
    public static final String KEY_GAME_ACTIVITY = "gameActivity";
    public static final String KEY_MAIN_CLASS_NAME = "mainClassName";// 缓存主Activity类名

    // 推送用 token
    public static final String KEY_FIREBASE_TOKEN = "firebaseToken";

    // SDK 的标识
    public static final String KEY_HASH_KEY = "hashkey";
    public static final String KEY_ANDROID_ID = "androidId";
    public static final String KEY_DEVICE_ID = "deviceId";
    public static final String KEY_NEW_DEVICE = "new";

    public static final String KEY_APPKEY = "appkey";

    // 在线配置
    public static final String KEY_SERVER_CONFIG = "config";

    // 翻译
    public static final String KEY_TRANSLATES_CONTENT = "translateContent";
    public static final String KEY_LANG_ID = "langid";
    // 一键登录的临时token
    public static final String KEY_ONE_TOKEN = "oneToken";
    public static final String KEY_PRIVATE_PRODUCT_FLAG = "privateProductIdFlag";
    // 禁止的权限
    public static final String KEY_PROHIBIT_PERMISSIONS = "prohibitPermissions";

    // 拒绝的权限
    public static final String KEY_DENIED_PERMISSIONS = "deniedPermissions";

    // 已完成的订单
    public static final String KEY_COMPLETED_TRANSACTION_IDS = "completedTransactionIds";

    // 模拟消单失败的订单
    public static final String KEY_SIMULATED_CONSUME_FAIL = "simulatedConsumeFail";

    // 本地配置文件信息
    public static final String KEY_LOCAL_CONFIG_JSON = "localConfigJson";

    // 是否同意《协议政策》
    public static final String KEY_TERMS_AGREE = "termsAgree";

    //上次使用的登录方式
    public static final String KEY_LOGIN_TYPE = "loginType";

    //jwt
    public static final String KEY_JWT = "jwt";

    //是否注册过广点通
    public static final String KEY_GDT_REGISTERED = "gdtRegistered";

    //缓存 OAID
    public static final String KEY_OAID = "oaid";

    //TapDB 生成的 DeviceId
    public static final String KEY_TAPDB_DEVICE_ID = "tapdbDeviceId";

    /**
     * Renaming this file orphans every value already stored under the old name.
     */
    private static final String FILE_NAME = "pn_shared";

    /**
     * Shared by all callers; it is null until init runs or until the first access reopens it.
     */
    private static SharedPreferences sharedPreferences;

    private static final String TAG = "PnSDK PnSP";


    /**
     * Only the first call that finds the handle null takes effect; contexts passed in later are
     * ignored.
     */
    public static void init(Context context){
        if (sharedPreferences == null){
            PnLog.d(TAG, "初始化sharedPreferences.");
            sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        }
    }

    public static void put(String key, Object value){
        if (sharedPreferences == null){
            PnLog.e(TAG, "PnSP.put(),重新初始化");
            // Falls back to the application instance when init has not run yet.
            sharedPreferences = PnApplication.mPnApplication.getSharedPreferences(FILE_NAME,Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // A null value deletes the entry, so put(key, null) has the same effect as remove(key).
        if (value == null) {
            PnLog.d(TAG, "PnSP.put(), value is null, remove key");
            editor.remove(key);
            editor.commit();
            return;
        }

        if (value != null && value instanceof JSONObject){
            // A JSONObject is stored as its text and later comes back from get as a String, not as
            // a JSONObject.
            editor.putString(key, value.toString());
            editor.commit();
            return;
        }
        // Dispatch is by simple class name. For example, a Double 1.5 matches no branch, is stored
        // as the string "1.5", and is read back as a String.
        String type = value.getClass().getSimpleName();//获取值的类型
        PnLog.d(TAG, "PnSP.put(\"" + key + "\"," + value.toString() + ")  值类型: " + type);
        if ("String".equals(type)){
            editor.putString(key, String.valueOf(value));
        } else if ("Integer".equals(type)){
            editor.putInt(key, (Integer) value);
        } else if ("Boolean".equals(type)){
            editor.putBoolean(key, (Boolean)value);
        } else if ("Float".equals(type)){
            editor.putFloat(key, (Float)value);
        } else if ("Long".equals(type)){
            editor.putLong(key, (Long)value);
        } else {
            try {
                PnLog.d(TAG, "未知类型，转换成字符串存储。");
                editor.putString(key, value.toString());
            }catch (Exception e){
                PnLog.e(TAG, "未知类型，存储失败！");
                e.printStackTrace();
            }
        }
        // commit writes synchronously, so the value is on disk before put returns.
        editor.commit();
    }

    public static Object get(String key, Object defValue){
        // Plain alias of getUniversal, with the same missing-key and type-probing rules.
        return getUniversal(key, defValue);
    }

    /**
     * Returns null, not defValue, when there is no handle and no application instance to open one
     * from.
     */
    public static Object getUniversal(String key, Object defValue){
        if (sharedPreferences == null){
            PnLog.e(TAG, "PnSP重新初始化！");
            if (PnApplication.mPnApplication != null) {
                sharedPreferences = PnApplication.mPnApplication.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
            }
        }
        if (sharedPreferences == null){
            PnLog.e(TAG, "严重问题，不应该输出该日志，因电池管理内存被回收！sharedPreferences is null!");
            return null;
        }
        boolean exist = sharedPreferences.contains(key);
        if (exist == false){
            PnLog.d(TAG, "PnSP不存在：" + key + ", 返回默认值: " + defValue);
            // A missing key returns defValue unchanged, whatever its type, so callers cast to the
            // type they passed.
            return defValue;
        }
        // 依次按 String、int、long、boolean、float 类型尝试读取
        try {
            // A getter for the wrong stored type throws ClassCastException, which moves on to the
            // next type. The key exists here, so the numeric and boolean reads take a fixed
            // default rather than defValue, which may not parse as that type (e.g. ""). If every
            // attempt fails, defValue is returned.
            return sharedPreferences.getString(key, String.valueOf(defValue));
        }catch (Exception stringE){
            PnLog.w(TAG, "sp.getString(" + key + ") has exception,执行getInt(" + key + ")");
            try {
                // A stored int comes back as an Integer. A stored long fails this getter and is
                // returned by getLong below, for example 5L.
                return sharedPreferences.getInt(key, 0);
            }catch (Exception intE){
                PnLog.w(TAG, "sp.getInt(" + key + ") has exception,执行getLong(" + key + ")");
                try {
                    return sharedPreferences.getLong(key, 0L);
                }catch (Exception longe){
                    PnLog.w(TAG, "sp.getLong(" + key + ") has exception,执行getBoolean(" + key + ")");
                    try {
                        return sharedPreferences.getBoolean(key, false);
                    }catch (Exception booleanE){
                        PnLog.w(TAG, "sp.getBoolean(" + key + ") has exception,执行getFloat(" + key + ")");
                        try {
                            return sharedPreferences.getFloat(key, 0f);
                        }catch (Exception floatE){
                            PnLog.w(TAG, "sp.getFloat(" + key + ") has exception,return defaultValue: " + defValue);
                            PnLog.w(TAG, "sp.get(" + key + ") unkonw type has exception,return defaultValue: " + defValue);
                            return defValue;
                        }
                    }
                }
            }
        }

    }

    //移除数据
    public static void remove(String key){
        // Reopens the handle if needed, as put does, and the commit removes the entry before
        // returning.
        if (sharedPreferences == null){
            PnLog.e(TAG, "remove(" + key + ") PnSP重新初始化");
            sharedPreferences = PnApplication.mPnApplication.getSharedPreferences(FILE_NAME,Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key).commit();
    }

}
