/*
 * Stand-in for the Aliyun mobile number auth SDK (gatewayauth), which no registry serves here:
 * the result listener the project hands to its AliMobileLoginHelper.
 */
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {

    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}
