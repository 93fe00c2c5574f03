/*
 * Receives WeChat login callbacks: onCreate and onNewIntent both hand the intent to the WXAPI,
 * which calls back onReq or onResp on this activity. onResp reports success with the auth code
 * only when errCode is OK, the type is send-auth, the response is a SendAuth.Resp, state equals
 * "login" and the code is non-empty; every other outcome reports failure with an empty code.
 * Results go through notifyLoginResult to the listener held in a static field of WechatHelper, and
 * each path in onResp finishes the activity afterwards.
 */
package com.pn.sdk.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.pn.sdk.activitys.BaseActivity;
import com.pn.sdk.thirdHelper.ILoginListener;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnMessage;
import com.pn.sdk.wechat.WechatHelper;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class BaseWXEntryActivity extends BaseActivity implements IWXAPIEventHandler {
    final String TAG = "PnSDK BaseWXEntryActivity";
    /**
     * Static, so it is shared by all instances; if createWXAPI throws, whatever an earlier
     * instance stored stays here, and only when none did is it null.
     */
    private static IWXAPI api;

    public BaseWXEntryActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PnLog.d(TAG, "onCreate");
        try {
            api = WXAPIFactory.createWXAPI(this, WechatHelper.getAppId(), false);
        } catch (Throwable e) {
            PnLog.e(TAG, "创建微信API异常");
            e.printStackTrace();
        }

        handleWechatIntent(this.getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PnLog.d(TAG, "onNewIntent");
        // Replaces the stored intent so later getIntent calls return this callback rather than the
        // one that created the activity.
        setIntent(intent);

        handleWechatIntent(intent);
    }

    private void handleWechatIntent(Intent intent) {
        if (api == null) {
            PnLog.e(TAG, "微信API为空，无法处理回调");
            notifyLoginResult(false, "");
            finish();
            return;
        }
        try {
            // A false result means the SDK did not accept the intent and onResp will not be
            // called, so failure is reported here instead, otherwise the login listener would
            // never hear back.
            boolean result = api.handleIntent(intent, this);
            if (!result) {
                PnLog.e(TAG, "微信回调Intent未被处理");
                notifyLoginResult(false, "");
                finish();
            }
        } catch (Throwable e) {
            PnLog.e(TAG, "处理微信回调Intent异常");
            e.printStackTrace();
            notifyLoginResult(false, "");
            finish();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        PnLog.d(TAG, "**--onReq()--**");
    }

    @Override
    public void onResp(BaseResp resp) {
        PnLog.d(TAG, "**--onResp()--**");
        if (resp == null) {
            PnLog.e(TAG, "BaseWXEntryActivity>> onResp()>>  response is null");
            notifyLoginResult(false, "");
            finish();
            return;
        }

        String result = "";
        // Only cancel, denied and unsupported get a message; any other code leaves result empty,
        // so the toast in the failure branch below is skipped for them.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_USER_CANCEL: {
                result = "取消微信登录";
                break;
            }
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = "拒绝微信登录";
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                result = "微信不支持";
                break;
            default:
                break;
        }

        PnLog.d(TAG, "BaseWXEntryActivity>> onResp()>>  " + result + ", type=" + resp.getType());

        // Any non-OK code ends here with failure, whether or not a message was set above.
        if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            PnLog.e(TAG, "BaseWXEntryActivity>> onResp()>>  微信登录失败，errCode=" + resp.errCode);
            if (!TextUtils.isEmpty(result)) {
                PnMessage.showMessage(this, result);
            }
            notifyLoginResult(false, "");
            finish();
            return;
        }

        PnLog.d(TAG, "BaseWXEntryActivity>> onResp()>>  " + result + ", type=" + resp.getType());

        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            PnLog.d(TAG, "BaseWXEntryActivity>> onResp()>>  通过code获取access_token --start--");
            if (resp instanceof SendAuth.Resp) {
                SendAuth.Resp authResp = (SendAuth.Resp) resp;
                String code = authResp.code;
                PnLog.d(TAG, "BaseWXEntryActivity>> onResp()>>  " + result + ", type=" + resp.getType() + " code: " + code);
                // Both checks must pass; for example an OK response with state "login" but an
                // empty code still reports failure, and the activity finishes at the end of the
                // method.
                if ("login".equals(authResp.state) && !TextUtils.isEmpty(code)) {
                    PnLog.d(TAG, "BaseWXEntryActivity callback，requestLogin...");
                    notifyLoginResult(true, code);
                } else {
                    PnLog.e(TAG, "BaseWXEntryActivity>> onResp()>>  微信登录code为空或state不匹配");
                    notifyLoginResult(false, "");
                }
            } else {
                PnLog.e(TAG, "BaseWXEntryActivity>> onResp()>>  微信登录返回类型错误");
                notifyLoginResult(false, "");
                finish();
                return;
            }
        } else {
            PnLog.e(TAG, "BaseWXEntryActivity>> onResp()>>  微信登录返回类型错误，type=" + resp.getType());
            notifyLoginResult(false, "");
        }

        PnLog.d(TAG, "BaseWXEntryActivity finish()");
        finish();
    }

    private void notifyLoginResult(boolean isSucc, String code) {
        // Read and clear before calling, so a listener is notified at most once even if several
        // failure paths or a second callback follow.
        ILoginListener listener = WechatHelper.wechatLoginListener;
        WechatHelper.wechatLoginListener = null;
        if (null != listener) {
            PnLog.d(TAG, "WechatHelper.wechatLoginListener onLoginResult");
            listener.onLoginResult(isSucc, code, "", "", "");
        }
    }
}
