/*
 * Runs an Alipay payment and reports its outcome. aliPay hands the signed order string to
 * PayTask.payV2 on a new thread, then moves back to the UI thread to read the status through
 * AliPayResult. On status "9000" with a product, it records the sale with
 * DataHelper.paymentSuccess, sends the payment-end broadcast and calls the product's Alipay
 * listener. Any other status, again only with a product, calls onCancel and sends the broadcast
 * with empty fields. getAmountOrderInfo supplies the amount by finding the URL-decoded biz_content
 * pair in the order string and reading its total_amount JSON field.
 */
package com.pn.sdk.ali;

import android.app.Activity;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.pn.sdk.api.Api;
import com.pn.sdk.bean.PnProduct;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.utils.CometUtility;
import com.pn.sdk.utils.PnLog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 阿里支付辅助类
 */
public class AliPayHelper {

    private static final String TAG = "PnSDK AliPayHelper";

    /**
     * orderInfo goes to payV2 unchanged; only the decoded copy is parsed for the amount. With a
     * null product the payment still runs, but nothing is reported, broadcast or called back.
     */
    public static void aliPay(Activity activity, String orderInfo, PnProduct product) {
        PnLog.d(TAG, "阿里支付");

        // 解码订单信息，用于之后截取金额
        String decodeOrderInfo = CometUtility.urldecode(orderInfo);
        PnLog.i_permission(TAG, "阿里支付>> decodeOrderInfo: " + decodeOrderInfo);

        PnLog.i_permission(TAG, "阿里支付>> orderInfo: " + orderInfo);

        Runnable payRunable = new Runnable() {
            @Override
            public void run() {
                PnLog.d(TAG, "阿里支付>> 开始执行阿里支付");
                PayTask alipay = new PayTask(activity);
                // payV2 blocks until the Alipay flow returns a result map, which is why this runs
                // on its own thread and posts result handling back to the UI thread.
                Map<String, String> result = alipay.payV2(orderInfo, true);
                PnLog.d(TAG, "阿里支付>> payV2 result: " + result.toString());

                // Listener callbacks, the report and the broadcasts all run on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AliPayResult aliPayResult = new AliPayResult(result);
                        aliPayResult.getResult();
                        String resultStatus = aliPayResult.getResultStatus();

                        // 判断resultStatus 为9000则代表支付成功
                        if (TextUtils.equals(resultStatus, "9000")) {
                            PnLog.v(TAG, "阿里支付>> 支付成功！结果: " + aliPayResult);

                            if(product != null) {
                                // Float.valueOf needs a numeric string, for example "9.00" gives
                                // 9.0f. An amount that could not be read ("") gives 0, which
                                // paymentSuccess skips.
                                String total_amount = getAmountOrderInfo(decodeOrderInfo);
                                //支付成功后埋点
                                DataHelper.paymentSuccess(activity, product.mProductID, TextUtils.isEmpty(total_amount) ? 0 : Float.valueOf(total_amount), product.mOrderId, "cn", "alipay", "");
                                PnLog.i(TAG, "支付宝支付成功，发送广播");
                                // The success broadcast carries product id, nonce and order id,
                                // and is sent before the listener hears of success.
                                Api.getInstance().sendPaymentEndBroadcast(product.mProductID, product.mNonce, product.mOrderId, product.mOrderId);

                                product.mAliListener.onPaymentSuccess();
                            }
                        } else {
                            PnLog.e(TAG, "阿里支付>> 支付失败！" + aliPayResult);
                            if (product != null) {
                                // Every status other than "9000" is handled as a cancel.
                                product.mAliListener.onCancel();
                                PnLog.e(TAG, "支付宝支付失败，发送广播");
                                Api.getInstance().sendPaymentEndBroadcast("", "", product.mOrderId, "");
                            }

                        }
                    }
                });
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunable);
        PnLog.d(TAG, "阿里支付>> 执行任务");
        payThread.start();
    }

    /**
     * Returns "" when the input is empty, lacks either "total_amount" or "biz_content", has no
     * pair containing "biz_content", or that pair's JSON cannot be read; otherwise returns the
     * amount text.
     */
    private static String getAmountOrderInfo(String orderinfo) {
        PnLog.v(TAG, "获取订单金额");

        String tag = "获取订单金额>> ";
        if( TextUtils.isEmpty(orderinfo)) {
            PnLog.d(TAG, tag + "orderInfo is empty!");
            return "";
        }

        if(!(orderinfo.contains("total_amount") && orderinfo.contains("biz_content"))) {
            PnLog.d(TAG, tag + "订单信息 不包含金额");
            return "";
        }

        // Splitting on '&' separates the decoded key=value pairs of the order string.
        String[] infos = orderinfo.split("&");
        if(infos == null) {
            PnLog.d(TAG, tag + "infos is null!");
            return "";
        }

        String total_amount = "";
        for (int i = 0; i < infos.length; i++) {
            PnLog.d(TAG, tag + "infos[" + i +"]" + infos[i]);

            //biz_content={"timeout_express":"30m","product_code":"QUICK_MSECURITY_PAY","total_amount":"9.00","subject":"200金币","body":"200金币","out_trade_no":"20160224152914903-22328225"}
            if(infos[i].contains("biz_content")) {
                try {
                    // Keeps only the text between the first and second '=', so the pair's value is
                    // used as the JSON text.
                    String biz_content = infos[i].split("=")[1];
                    PnLog.d(TAG, tag + "biz_content: " + biz_content);

                    JSONObject jsonObject = new JSONObject(biz_content);
                    // getString throws JSONException when the key is missing, leaving total_amount
                    // as "". Example: {"total_amount":"9.00",...} gives "9.00".
                    total_amount = jsonObject.getString("total_amount");
                    PnLog.d(TAG, tag + "total_amount: " + total_amount);
                } catch (JSONException e) {
                    PnLog.d(TAG, tag + "get total_amount error");
                    e.printStackTrace();
                }

                // Returns at the first biz_content pair, even if parsing it failed, so later pairs
                // are not tried.
                return total_amount;
            }

        }

        PnLog.d(TAG, tag + "end");
        return "";
    }

}
