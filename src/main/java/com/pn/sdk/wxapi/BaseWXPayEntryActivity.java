/*
 * Receives WeChat payment callbacks, routed like login: the intent goes to the WXAPI's
 * handleIntent, which calls onResp. For a pay response, onResp takes the IWechatPaymentListener
 * from WechatHelper, clears that static field, calls onPaymentSuccess, onCancel or onError by
 * errCode, and in each case sends a payment-end broadcast through Api built from the JSON in
 * PayResp.extData. On success it also reports the payment to DataHelper. Problems before dispatch
 * (no API, unhandled intent, null or non-pay response) go to onError through notifyPaymentError,
 * and onResp finishes the activity on every path.
 */
package com.pn.sdk.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.pn.sdk.activitys.BaseActivity;
import com.pn.sdk.api.Api;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.wechat.IWechatPaymentListener;
import com.pn.sdk.wechat.WechatHelper;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseWXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {
    final String TAG = "PnSDK BaseWXPayEntryActivity";

    /**
     * An instance field, so each activity instance creates its own API object; if creation throws
     * it stays null and the callback is reported as an error.
     */
    private IWXAPI api;

    public BaseWXPayEntryActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PnLog.d(TAG, "onCreate");

        try {
            api = WXAPIFactory.createWXAPI(this, WechatHelper.getAppId(), false);
        } catch (Throwable e) {
            PnLog.e(TAG, "创建微信支付API异常");
            e.printStackTrace();
        }

        handleWechatIntent(this.getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PnLog.d(TAG, "onCreate");
        setIntent(intent);

        handleWechatIntent(intent);
    }

    private void handleWechatIntent(Intent intent) {
        if (api == null) {
            PnLog.e(TAG, "微信支付API为空，无法处理回调");
            notifyPaymentError();
            finish();
            return;
        }
        try {
            // When this returns false the SDK will not call onResp, so the listener is told about
            // an error here instead.
            boolean result = api.handleIntent(intent, this);
            if (!result) {
                PnLog.e(TAG, "微信支付回调Intent未被处理");
                notifyPaymentError();
                finish();
            }
        } catch (Throwable e) {
            PnLog.e(TAG, "处理微信支付回调Intent异常");
            e.printStackTrace();
            notifyPaymentError();
            finish();
        }
    }

    private void notifyPaymentError() {
        // Read and clear so the listener gets at most one call; a later success or cancel path
        // finds the field already null.
        IWechatPaymentListener listener = WechatHelper.mWechatPayResultListener;
        WechatHelper.mWechatPayResultListener = null;
        if (listener != null) {
            listener.onError();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        PnLog.d(TAG, "onReq");
    }

    @Override
    public void onResp(BaseResp resp) {
        PnLog.d(TAG, "**--onResp()--**");
        if (resp == null) {
            PnLog.e(TAG, "BaseWXPayEntryActivity>> onResp()>>  response is null");
            notifyPaymentError();
            finish();
            return;
        }

        // Any type other than a WeChat payment is treated as an error, so login or share responses
        // delivered here never reach the payment branches.
        if (resp.getType() != ConstantsAPI.COMMAND_PAY_BY_WX) {
            PnLog.e(TAG, "BaseWXPayEntryActivity>> onResp()>>  微信支付返回类型错误，type=" + resp.getType());
            notifyPaymentError();
            finish();
            return;
        }

        // Cleared before branching, so exactly one of onPaymentSuccess, onCancel or onError is
        // called on this listener for this response.
        IWechatPaymentListener listener = WechatHelper.mWechatPayResultListener;
        WechatHelper.mWechatPayResultListener = null;

        // Anything thrown by the listener or the broadcast is logged and swallowed; the finally
        // block still finishes the activity.
        try {
            int errorCode = resp.errCode;
            PnLog.d(TAG, "BaseWXPayEntryActivity>> onResp()>>  onPayFinish,errCode=" + errorCode);
            if (errorCode == BaseResp.ErrCode.ERR_OK) {
                PnLog.d(TAG, "BaseWXPayEntryActivity>> onResp()>>  微信支付成功");

                // 支付成功，增加第三方统计
                String productId = "";
                // Statistics failures are caught here so the success listener and broadcast still
                // run; productId lives outside this block, so it keeps any value parsed before a
                // failure.
                try {
                    if (resp instanceof PayResp) {
                        PnLog.d(TAG, "BaseWXPayEntryActivity>> onResp()>>  微信支付成功,增加第三方统计 start");
                        PayResp payResp = (PayResp) resp;
                        String extData = payResp.extData;
                        JSONObject obj = new JSONObject(extData);
                        PnLog.d(TAG, "wechat pay result: " + obj.toString());
                        if (obj.has("productid")) {
                            productId = obj.getString("productid");
                        }

                        String orderId = "";
                        if (obj.has("orderid")) {
                            orderId = obj.getString("orderid");
                        }

                        // The amount is read as an int and stored as a float; for example
                        // "amount":600 gives 600.0 and "amount":0 is changed to 0.01, while a
                        // missing key leaves 0 with no change.
                        float amount = 0;
                        if (obj.has("amount")) {
                            amount = obj.getInt("amount");
                            if (amount == 0) {
                                amount = 0.01f;
                                PnLog.d(TAG, "reset amount = 0.01");
                            }
                        }
                        DataHelper.paymentSuccess(this, productId, amount, orderId, "cn", "wechat", "");
                        PnLog.d(TAG, "BaseWXPayEntryActivity>> onResp()>>  productId: " + productId
                                + " orderId:" + orderId + " amount:" + amount);
                        PnLog.d(TAG, "BaseWXPayEntryActivity>> onResp()>>  微信支付成功,增加第三方统计 end");
                    }

                } catch (Throwable e) {
                    PnLog.e(TAG, "BaseWXPayEntryActivity>> onResp()>>  微信支付成功统计异常");
                    e.printStackTrace();
                }

                if (listener != null) {
                    listener.onPaymentSuccess(productId);
                    PnLog.d(TAG, "BaseWXPayEntryActivity>> onResp()>>  通知接口微信支付成功" + errorCode);

                }
                // Each branch sends the broadcast after notifying the listener, so listeners run
                // first and the broadcast reflects the same response.
                onPayBrodcast(resp);
            } else if (errorCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                PnLog.e(TAG, "BaseWXPayEntryActivity>> onResp()>>  微信支付取消，无需处理。发生场景：用户不支付了，点击取消，返回APP。");
                if (listener != null) {
                    listener.onCancel();
                    PnLog.e(TAG, "BaseWXPayEntryActivity>> onResp()>>  通知接口微信支付取消" + errorCode);

                }
                onPayBrodcast(resp);
            } else {
                PnLog.e(TAG, "BaseWXPayEntryActivity>> onResp()>>  微信支付失败，errCode=" + errorCode);
                if (listener != null) {
                    PnLog.e(TAG, "BaseWXPayEntryActivity>> onResp()>>  通知接口微信支付失败" + errorCode);
                    listener.onError();
                }
                onPayBrodcast(resp);
            }
        } catch (Throwable e) {
            PnLog.e(TAG, "BaseWXPayEntryActivity>> onResp()>>  处理微信支付结果异常");
            e.printStackTrace();
        } finally {
            finish();
        }
    }

    /**
     * Parses extData again on its own; a JSON parse error leaves the fields empty and the
     * broadcast is still sent, and a response that is not a PayResp sends all fields empty.
     */
    private void onPayBrodcast(BaseResp baseResp) {
        PnLog.d(TAG, "微信支付结束，发送广播");
        String orderId = "";
        String nonce = "";
        String productId = "";
        if (baseResp instanceof PayResp) {
            PayResp resp = (PayResp) baseResp;
            String extData = resp.extData;
            try {
                JSONObject obj = new JSONObject(extData);
                PnLog.d(TAG, "wechat pay result: " + obj.toString());
                if (obj.has("productid")) {
                    productId = obj.getString("productid");
                }
                if (obj.has("orderid")) {
                    orderId = obj.getString("orderid");
                }
                if (obj.has("nonce")) {
                    nonce = obj.getString("nonce");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        PnLog.d(TAG, "解析完成，发送广播");
        // Success passes product id, nonce and the order id in two positions; any other code keeps
        // only the order id in the third position and sends the rest empty.
        if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
            Api.getInstance().sendPaymentEndBroadcast(productId, nonce, orderId, orderId);
        } else {
            Api.getInstance().sendPaymentEndBroadcast("", "", orderId, "");
        }
    }

}
