/*
 * A callback pair that reports whether a permission request was granted or refused.
 */
package com.pn.sdk.permissions;

/**
 * 权限申请结果回调
 */
public interface IRequestPermissionsListener {

    void onSuccess();

    void onFailed();
}
