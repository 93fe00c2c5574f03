/*
 * Builds the argument Bundle for each SDK web page. Every public method picks an HTML page under
 * JsApi.HTML_BASE_PATH and a page type, then packs its own inputs into a JSON object and hands all
 * three to getParams, which stores them under the keys url, type, result and openBilling. toJson
 * converts caller-supplied maps, so a null map yields an empty object. Fixed keys are put after
 * the map's entries, so they overwrite any map entry with the same name. Only the payment page
 * sets openBilling to true.
 */
package com.pn.sdk.fragment;

import android.content.Intent;
import android.os.Bundle;

import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.wrappWebview.JsApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * 各页面 Fragment 的参数。
 * <p>
 * Bundle：url 页面地址，type 页面类型，result 页面数据（JSON 字符串，JS 通过 pageData 读取），openBilling 是否开启支付。
 */
public class PnFragmentParamsHelper {

    private static final String TAG = "PnSDK PnFragmentParamsHelper";

    // 登录主界面
    public static Bundle getMainParams() {
        // The main page always starts with an empty JSON object as its data.
        return getParams(JsApi.HTML_BASE_PATH + "main.html", PnMainActivity.TYPE_MAIN, "{}", false);
    }

    // 打开网页，页面数据为 extra
    public static Bundle getOpenUrlParams(String url, Map extra) {
        // The map itself becomes the page data unchanged, e.g. a map {a=1} gives result {"a":1},
        // and a null map gives {}.
        return getParams(url, PnMainActivity.TYPE_OPEN_URL, toJson(extra).toString(), false);
    }

    // 支付界面
    public static Bundle getPaymentParmas(String product, String srvid, String nonce, Map extraMap) {
        JSONObject json = toJson(extraMap);
        try {
            // These are put after the map's entries, so a map key named productid, srvid or nonce
            // is replaced by the arguments.
            json.put("productid", product);
            json.put("srvid", srvid);
            json.put("nonce", nonce);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This is the only builder that passes true for openBilling.
        return getParams(JsApi.HTML_BASE_PATH + "payment.html", PnMainActivity.TYPE_PAYMENT, json.toString(), true);
    }

    // 客服中心(userCenter)、问题反馈(bugReport)
    public static Bundle getNavigateParams(String type, String srvid, String nickname, String version, Map extraMap) {
        String page;
        // Any type other than TYPE_BUGREPORT, including null, falls back to usercenter.html, but
        // the given type is still stored unchanged in the Bundle.
        if (PnMainActivity.TYPE_BUGREPORT.equals(type)) {
            page = "bugreport.html";
        } else {
            page = "usercenter.html";
        }
        return getParams(JsApi.HTML_BASE_PATH + page, type, getUserJson(srvid, nickname, version, extraMap), false);
    }

    // app评价页面
    public static Bundle getAppReviewParams(String srvid, String nickname, String version, Map extraMap) {
        // This takes the same user fields as the user center and bug report pages, but its type is
        // fixed rather than passed in.
        return getParams(JsApi.HTML_BASE_PATH + "appreview.html", PnMainActivity.TYPE_APP_REVIEW, getUserJson(srvid, nickname, version, extraMap), false);
    }

    // 服务页面
    public static Bundle getServiceParams(String type, String name, Map extraMap) {
        JSONObject json = toJson(extraMap);
        try {
            // The name key is added last, so it replaces any name entry from the map.
            json.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The type argument is passed through as given, so the one service.html page is used for
        // every type handed in.
        return getParams(JsApi.HTML_BASE_PATH + "service.html", type, json.toString(), false);
    }

    // 请求登录
    public static Bundle getRequestLoginParams(String type, String provider, String openid, String extra) {
        // The object starts empty rather than from a map, and org.json put with a null value
        // removes the key, so a null argument leaves that key out of the JSON.
        JSONObject json = new JSONObject();
        try {
            json.put("provider", provider);
            json.put("openid", openid);
            json.put("extra", extra);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return getParams(JsApi.HTML_BASE_PATH + "requestlogin.html", type, json.toString(), false);
    }

    // 短信验证登录，intent 中的 extra 为 "bind" 时是绑定
    public static Bundle getRequestSmsLoginParams(Intent intent) {
        // The string extra named extra is read from the intent; if it is absent it is null, and
        // codelogin.html then receives no extra key.
        return getCodeLoginParams(PnMainActivity.TYPE_REQUEST_SMS_LOGIN, "sms", intent.getStringExtra("extra"));
    }

    // 邮箱验证登录
    public static Bundle getRequestEmailLoginParams(Intent intent) {
        return getCodeLoginParams(PnMainActivity.TYPE_REQUEST_EMAIL_LOGIN, "email", intent.getStringExtra("extra"));
    }

    // 权限页面，intent 来自 Api.toRequestPermissions
    public static Bundle getRequestPermissionParams(Intent intent) {
        JSONObject json = new JSONObject();
        try {
            JSONArray permissions = new JSONArray();
            // A missing array still produces the permissions key, holding an empty JSON array.
            String[] permissionsName = intent.getStringArrayExtra("permissionsName");
            if (permissionsName != null) {
                for (String permission : permissionsName) {
                    permissions.put(permission);
                }
            }
            json.put("permissions", permissions);
            // This defaults to false when the intent carries no isNecessary extra.
            json.put("isNecessary", intent.getBooleanExtra("isNecessary", false));
            json.put("extra", intent.getStringExtra("extra"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return getParams(JsApi.HTML_BASE_PATH + "permission.html", PnMainActivity.TYPE_PERMISSION, json.toString(), false);
    }

    /**
     * Shared by the SMS and email builders: both load codelogin.html and differ only in the type
     * and in mode, which is sms or email.
     */
    private static Bundle getCodeLoginParams(String type, String mode, String extra) {
        JSONObject json = new JSONObject();
        try {
            json.put("mode", mode);
            json.put("extra", extra);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return getParams(JsApi.HTML_BASE_PATH + "codelogin.html", type, json.toString(), false);
    }

    /**
     * Merges the map with srvid, nickname and version. It is used by the user center, bug report
     * and app review pages, so they all receive these fields.
     */
    private static String getUserJson(String srvid, String nickname, String version, Map extraMap) {
        JSONObject json = toJson(extraMap);
        try {
            json.put("srvid", srvid);
            json.put("nickname", nickname);
            json.put("version", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * A null map yields an empty object, so callers can always add keys to the result.
     */
    private static JSONObject toJson(Map map) {
        if (map == null) {
            return new JSONObject();
        }
        return new JSONObject(map);
    }

    /**
     * Every builder ends here. result holds JSON text that is already serialized, not a
     * JSONObject, and the type and url are logged on every call.
     */
    private static Bundle getParams(String url, String type, String result, boolean openBilling) {
        PnLog.d(TAG, "type: " + type + " url: " + url);
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("type", type);
        bundle.putString("result", result);
        bundle.putBoolean("openBilling", openBilling);
        return bundle;
    }
}
