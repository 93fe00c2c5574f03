/*
 * Drives QQ login through the Tencent SDK and reports the outcome to one caller-supplied
 * ILoginListener. init builds a shared IUiListener and, when qq_appid is configured, creates the
 * Tencent instance; login repeats that setup if needed, remembers the caller's listener and starts
 * the SDK login. The SDK's result comes back to the host activity, which must pass it to
 * onActivityResult so that Tencent can dispatch it to the shared listener. Every outcome, success
 * or failure, ends in notifyLoginResult, which hands it to the remembered listener once and then
 * forgets it.
 */
package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;
import com.tencent.connect.common.Constants;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tencent登录
 */
public class TencentHelper {
    private static final String TAG = "PnSDK TencentHelper";

    /**
     * Listener of the login in progress; it is set just before the SDK login starts and cleared by
     * notifyLoginResult, so at most one result is delivered per attempt.
     */
    private static ILoginListener pnLoginListener;


    /**
     * Created by init or getTencentInstance and then reused; it stays null while qq_appid is
     * missing or creation fails.
     */
    public static Tencent mTencent = null;
    /**
     * Shared callback for every login attempt; it reads pnLoginListener at the moment the SDK
     * calls back, not when it was built.
     */
    static IUiListener loginListener = null;

    public static void init(Activity activity) {
        PnLog.d(TAG, "初始化QQ");
        try {
            // A response counts as success only when its "ret" reads "0". For example,
            // {"ret":0,"openid":"A","access_token":"T"} succeeds with openid A and token T,
            // because getString turns the number 0 into "0". A missing ret stays "" and fails.
            loginListener = new BaseUiListener() {
                @Override
                protected void doComplete(JSONObject values) {
                    PnLog.d(TAG, "qq loginListener , AuthorSwitch_SDK:" + SystemClock.elapsedRealtime());
                    if (pnLoginListener == null) {
                        PnLog.e(TAG, "pnLoginListener is null,return!");
                        return;
                    }
                    if (values == null) {
                        PnLog.d(TAG, "qqLoginListener , values is null!");
                        notifyLoginResult(false,"","");
                        return;
                    }

                    String ret = "";
                    String access_token = "";
                    String openid = "";

                    // If parsing throws, the fields read so far are kept, the rest stay empty, and
                    // the ret check below decides the result.
                    try {
                        if (values.has("ret")) {
                            ret = values.getString("ret");
                        }
                        if (values.has("access_token")) {
                            access_token = values.getString("access_token");
                        }

                        if (values.has("openid")) {
                            openid = values.getString("openid");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (ret.equals("0")) {
                        PnLog.d(TAG, "loginListener,ret 0");
                        notifyLoginResult(true,openid,access_token);
                    } else {
                        PnLog.d(TAG, "loginListener,ret " + ret);
                        notifyLoginResult(false,"","");
                    }
                }
            };
        } catch (Throwable tr) {
            tr.printStackTrace();
        }

        // Without qq_appid only the listener is built, so a later login reports failure because
        // there is no instance.
        String appId = getAppId();
        if(TextUtils.isEmpty(appId)){
            PnLog.d(TAG, "mAppId is empty,return.");
            return;
        }

        try {
            Tencent.setIsPermissionGranted(true,Build.MODEL);
            mTencent = Tencent.createInstance(appId, activity, "");
            if (mTencent == null) {
                PnLog.e(TAG, "Tencent instance create fail!");
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Returns the cached instance, or tries to create it from qq_appid. It returns null when the
     * id is missing or creation failed, and the next call tries again.
     */
    private static Tencent getTencentInstance(Activity activity) {
        if (mTencent != null) {
            return mTencent;
        }

        String appId = getAppId();
        if(TextUtils.isEmpty(appId)){
            PnLog.d(TAG, "mAppId is empty,return null.");
            return null;
        }

        try {
            Tencent.setIsPermissionGranted(true,Build.MODEL);
            mTencent = Tencent.createInstance(appId, activity, "");
            if (mTencent == null) {
                PnLog.e(TAG, "Tencent instance create fail !");
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return mTencent;
    }

    /**
     * A null listener ends the call with no callback. A null activity, or a missing instance,
     * answers the listener with failure directly and leaves pnLoginListener untouched. Otherwise
     * the result arrives later through onActivityResult.
     */
    public static void login(Activity activity, ILoginListener listener) {
        if (listener == null) {
            PnLog.w(TAG, "pnLoginListener is null, return");
            return;
        }
        if (activity == null) {
            PnLog.w(TAG, "activity is null, return");
            listener.onLoginResult(false, "", "","","");
            return;
        }
        if (loginListener == null) {
            init(activity);
        }
        if (loginListener != null && getTencentInstance(activity) != null) {
            PnLog.d(TAG, "QQ登录...");
            try {
                // Stored before the SDK call, so both the catch below and the later callback can
                // reach it.
                pnLoginListener = listener;
                HashMap<String,Object> params = new HashMap<>();
                // Only a sensor-landscape activity gets KEY_RESTORE_LANDSCAPE set to false; other
                // orientations leave the key unset.
                if(activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                    //横屏方向
                    params.put(Constants.KEY_RESTORE_LANDSCAPE, false);
                }
                params.put(Constants.KEY_SCOPE,"all");
                params.put(Constants.KEY_QRCODE, false);
                params.put(Constants.KEY_ENABLE_SHOW_DOWNLOAD_URL, true);

                mTencent.login(activity, loginListener, params);
            } catch (Throwable tr) {
                PnLog.e(TAG, "QQ登录异常:");
                tr.printStackTrace();

                notifyLoginResult(false,"","");
            }
        } else {
            PnLog.w(TAG, "mTencent or loginListener is null, return");
            listener.onLoginResult(false, "", "","","");
        }
    }

    //调用者传入(openID/AccessToken)
    private static void notifyLoginResult(boolean success,String openId,String accessToken){
        // The field is cleared before the listener is called, so a second result for the same
        // attempt finds null and is ignored. The last two onLoginResult arguments are always empty
        // on this path.
        ILoginListener listener = pnLoginListener;
        pnLoginListener = null;
        if(listener == null){
            return;
        }

        listener.onLoginResult(success, openId, accessToken,"","");
    }

    /**
     * Goes through getTencentInstance, so logging out may create the instance first; it does
     * nothing when qq_appid is not configured.
     */
    public static void logout(Activity activity) {
        PnLog.d(TAG, "logout()");
        if (getTencentInstance(activity) == null) {
            PnLog.d(TAG, "mTencent is null, return");
            return;
        }
        mTencent.logout(activity);
    }

    /**
     * 将QQ登录的返回结果交给Tencent处理，结果通过loginListener回调
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        PnLog.d(TAG, "onActivityResult()");
        if (requestCode != Constants.REQUEST_LOGIN) {
            return;
        }
        // A pending login is answered with failure when the result cannot be handed to the SDK.
        if (mTencent == null || loginListener == null) {
            PnLog.w(TAG, "QQ登录结果无法处理，Tencent实例或登录监听器为空");
            notifyLoginResult(false, "", "");
            return;
        }

        try {
            Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
        } catch (Throwable tr) {
            PnLog.e(TAG, "QQ登录结果处理异常:");
            tr.printStackTrace();

            notifyLoginResult(false, "", "");
        }
    }


    /**
     * Turns every SDK outcome into one doComplete call. A non-empty JSONObject is passed through.
     * Null, a non-JSON response, an empty object, an error, a cancel or a warning all become
     * doComplete(null), which the login listener reports as failure.
     */
    private static class BaseUiListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
            PnLog.d(TAG, "登录结束。 ");
            if(response == null){
                PnLog.e(TAG, "返回为空,登录失败");
                doComplete(null);
                return;
            }
            if(!(response instanceof JSONObject)){
                PnLog.e(TAG, "QQ登录返回类型异常: "+ response.getClass().getName());
                doComplete(null);
                return;
            }

            JSONObject jsonResponse = (JSONObject) response;
            if (jsonResponse.length() == 0) {
                PnLog.e(TAG, "返回空字符串,登录失败");
                doComplete(null);
                return;
            }

            doComplete(jsonResponse);
        }


        /**
         * Does nothing by default; the listener built in init overrides it.
         */
        protected void doComplete(JSONObject values) {
        }

        @Override
        public void onError(UiError e) {
            if(e == null){
                PnLog.e(TAG, "onError: error is null");
            }else {
                PnLog.e(TAG, "onError code:" + e.errorCode + ", msg:" + e.errorMessage + ", detail:" + e.errorDetail);
            }
            doComplete(null);
        }

        @Override
        public void onCancel() {
            PnLog.d(TAG, "onCancel");
            doComplete(null);
        }

        @Override
        public void onWarning(int code) {
            PnLog.w(TAG, "onWarning: "+code);
            doComplete(null);
        }

    }


    /**
     * Only checks that qq_appid is configured; it does not create the Tencent instance.
     */
    public static boolean hasTencent() {
        //获取配置的AppId
        String appId = PnConfigParameterUtil.getConfig("qq_appid");
        if(TextUtils.isEmpty(appId)){
            PnLog.d(TAG, "未配置qq_appId");
            return false;
        }

        PnLog.i_permission(TAG, "qq_appId :"+appId);
        return true;
    }

    /**
     * Returns "" rather than null when qq_appid is not configured, so callers test the result with
     * TextUtils.isEmpty.
     */
    private static String getAppId() {
        PnLog.d(TAG, "**--getAppId()--**");
        //获取配置的AppId
        String appId = PnConfigParameterUtil.getConfig("qq_appid");
        if(TextUtils.isEmpty(appId)){
            PnLog.e(TAG, "getAppId()>> not config qq appId , please check! return empty!");
            return "";
        }

        PnLog.i_permission(TAG, "appId :"+appId);
        return appId;
    }

}
