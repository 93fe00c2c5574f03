package com.pn.sdk.thirdHelper;

/**
 * 第三方登录结果回调
 */
public interface ILoginListener {

    /**
     * @param isSuccess 是否授权成功
     * @param openId    第三方返回的用户标识（或token）
     * @param idToken   第三方返回的idToken，可为空
     * @param email     第三方返回的邮箱，可为空
     * @param msg       失败时的提示信息，可为空
     */
    void onLoginResult(boolean isSuccess, String openId, String idToken, String email, String msg);
}
