/*
 * Wraps the WeChat OpenSDK `IWXAPI` kept in a static field for login, payment and install checks.
 * `regToWx` must run first to create and register it. While it is null, login reports failure,
 * payment reports an error and the install check returns false. Login and payment park their
 * callback in a public static field just before `sendReq` and clear it whenever the request cannot
 * go out. Payment builds a `PayReq` from the fields of a JSON `payInfo` string and attaches the
 * product's ids as `extData`.
 */
package com.pn.sdk.wechat;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.pn.sdk.bean.PnProduct;
import com.pn.sdk.thirdHelper.ILoginListener;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnMessage;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WechatHelper {

    private static final String TAG = "PnSDK WechatHelper";

    public static final String TYPE_LOGIN = "login";

    /**
     * Set by `regToWx` and null until then; every other method checks it before use.
     */
    private static IWXAPI api;
    /**
     * Holds the login callback while a login request is outstanding; set just before `sendReq` and
     * reset to null when sending fails or throws.
     */
    public static ILoginListener wechatLoginListener;
    /**
     * Payment callback taken from the product in `sendPayReq`; every failure path clears this
     * field before calling the listener, so each failure reaches it only once.
     */
    public static IWechatPaymentListener mWechatPayResultListener;

    /**
     * 获取微信的appid
     *
     * @return appid，未配置时返回空字符串
     */
    public static String getAppId() {
        String appId = PnConfigParameterUtil.getConfig("wx_appid");
        if (TextUtils.isEmpty(appId)) {
            PnLog.d(TAG, "未配置微信");
        } else {
            PnLog.d(TAG, "wx_appid:" + appId);
        }
        // A missing config value becomes an empty string, so `regToWx` never passes null as the
        // app id.
        return appId == null ? "" : appId;
    }

    /**
     * 注册到微信
     */
    public static void regToWx(Context context) {
        String appId = getAppId();
        try {
            PnLog.d(TAG, "注册到微信>> registerApp appId: " + appId);
            // Replaces any earlier instance. Throwables are caught so a broken SDK only logs; if
            // `createWXAPI` throws on the first call, `api` stays null.
            api = WXAPIFactory.createWXAPI(context, appId, false);
            api.registerApp(appId);
        } catch (Throwable e) {
            PnLog.e(TAG, "注册到微信>> 发生错误: ");
            e.printStackTrace();
        }
    }

    /**
     * Only one login listener is kept, so a second call before the first completes overwrites it.
     * The `type` string goes out as the request state, which OAuth returns with the response.
     */
    public static void requestWxLogin(Activity activity, String type, ILoginListener iLoginListener) {
        // With no listener there is nobody to report to, so it returns without any callback.
        if (iLoginListener == null) {
            PnLog.e(TAG, "请求微信登录>> listener is null , return!");
            return;
        }
        if (api == null) {
            PnLog.e(TAG, "请求微信登录>> api is null , return!");
            // Every failure path reports false with four empty strings.
            iLoginListener.onLoginResult(false, "", "", "","");
            return;
        }

        try {
            if (!api.isWXAppInstalled()) {
                PnLog.e(TAG, "微信未安装, return!");
                PnMessage.showMessage(activity, "微信未安装!");
                iLoginListener.onLoginResult(false, "", "", "","");
                return;
            }
            // Stored before `sendReq` so the callback is in place by the time any response
            // arrives.
            wechatLoginListener = iLoginListener;
            PnLog.d(TAG, "请求微信登录>> 实例化 SendAuth.Req");
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = type;
            boolean result = api.sendReq(req);
            PnLog.d(TAG, "请求微信登录>> 请求结果: " + result);
            // A false result means the request never left, so no response will come; clear the
            // listener and report failure now.
            if (!result) {
                wechatLoginListener = null;
                iLoginListener.onLoginResult(false, "", "", "","");
            }
        } catch (Throwable e) {
            PnLog.e(TAG, "请求微信登录>> 发生错误：");
            e.printStackTrace();
            wechatLoginListener = null;
            iLoginListener.onLoginResult(false, "", "", "","");
        }
    }

    //wx支付
    public static void sendPayReq(String payInfo, PnProduct product) {
        if (product == null) {
            PnLog.e(TAG, "发起微信支付>> product is null , return!");
            return;
        }
        // Captured before the api check so `notifyWechatPayError` can report even that failure to
        // this product's listener.
        mWechatPayResultListener = product.mWeixinListener;
        if (api == null) {
            PnLog.e(TAG, "发起微信支付>> api is null , return!");
            notifyWechatPayError();
            return;
        }

        try {
            if (!api.isWXAppInstalled()) {
                // The not-installed case is reported through `onInstalled(false)` rather than
                // `onError`, clearing the field first like the other failures.
                IWechatPaymentListener wechatResultListener = mWechatPayResultListener;
                mWechatPayResultListener = null;
                if(wechatResultListener != null) {
                    wechatResultListener.onInstalled(false);
                }
                PnLog.d(TAG, "发起微信支付>> 微信未安装,return!");
                return;
            }

            PayReq request = new PayReq();

            try {
                JSONObject itemObject = new JSONObject(payInfo);
                if(itemObject.has("appid")) {
                    request.appId = itemObject.getString("appid");
                }
                if (itemObject.has("partnerid")) {
                    request.partnerId = itemObject.getString("partnerid");
                }
                if (itemObject.has("prepayid")) {
                    request.prepayId = itemObject.getString("prepayid");
                }
                // `packageValue` falls back to `Sign=WXPay` when `payInfo` has no `package` key;
                // other missing keys leave their `PayReq` field unset.
                if (itemObject.has("package")) {
                    request.packageValue = itemObject.getString("package");
                } else {
                    request.packageValue = "Sign=WXPay";
                }
                if (itemObject.has("noncestr")) {
                    request.nonceStr = itemObject.getString("noncestr");
                }
                if (itemObject.has("timestamp")) {
                    request.timeStamp = itemObject.getString("timestamp");
                }
                if (itemObject.has("sign")) {
                    request.sign = itemObject.getString("sign");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                notifyWechatPayError();
                return;
            }

            // Carries order details with the request, e.g.
            // `{"productid":…,"orderid":…,"amount":…,"nonce":…}`, serialized into `extData`.
            JSONObject extData = new JSONObject();
            try {
                extData.put("productid", product.mProductID);
                extData.put("orderid", product.mOrderId);
                extData.put("amount", product.mAmount);
                extData.put("nonce", product.mNonce);
            } catch (JSONException e) {
                e.printStackTrace();
                notifyWechatPayError();
                return;
            }

            request.extData = extData.toString();
            boolean result = api.sendReq(request);
            PnLog.d(TAG, "发起微信支付>> 发出请求，result: " + result + ", extData: " + request.extData);
            if (!result) {
                notifyWechatPayError();
            }
        } catch (Throwable e) {
            PnLog.e(TAG, "发起微信支付>> 发生错误：");
            e.printStackTrace();
            notifyWechatPayError();
        }
    }

    /**
     * Reading and clearing the field before calling means a new listener set from inside
     * `onError`, such as by starting another payment, is not wiped out.
     */
    private static void notifyWechatPayError() {
        IWechatPaymentListener listener = mWechatPayResultListener;
        mWechatPayResultListener = null;
        if (listener != null) {
            listener.onError();
        }
    }

    /**
     * 检查微信是否安装
     *
     * @return true 已安装, false 未安装或无法检查
     */
    public static boolean isWXAppInstalled() {
        if (api == null) {
            PnLog.e(TAG, "wechat api is null ,return false");
            return false;
        }

        // Stays false if the SDK call throws, so an error reads as not installed.
        boolean result = false;
        try {
            PnLog.d(TAG, "检查微信是否安装:");
            result = api.isWXAppInstalled();
            PnLog.d(TAG, "是否存在微信:" + result);
        } catch (Throwable e) {
            PnLog.e(TAG, "检查微信是否安装发生错误：");
            e.printStackTrace();
        }

        return result;
    }

}
