/*
 * Walks through the permissions that Api still reports as denied, requesting them one at a time
 * and closing the page when none remain or one is refused. requestNextPermission starts from
 * onResume and re-runs itself after each grant through a posted Runnable. It sets isFinished when
 * the flow ends, and onDestroy checks that same flag, so this class sends at most one failure
 * broadcast. isRequested records whether any request went through Api, which decides whether this
 * class or Api announces success.
 */
package com.pn.sdk.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnLog;

/**
 * 权限页面（permission.html），浮在当前页面之上。
 * <p>
 * 逐个请求 Api 中等待授权的权限（请求码 Api.REQUEST_PERMISSION_CODE，PnMainActivity 把结果转给 Api）。
 * 全部授权时由 Api 发送 responseCode 为 0 的 "requestPermissions" 广播；
 * 拒绝或未授权就关闭页面时，这里发送 responseCode 非 0 的广播。
 */
public class PnPermissionFragment extends BaseFragment {

    private static final String TAG = "PnSDK PnPermissionFragment";

    // 是否已发起过权限请求
    private boolean isRequested = false;
    // 是否已有结果（成功由 Api 广播，失败由本页面广播）
    private boolean isFinished = false;

    @Override
    public void onResume() {
        super.onResume();
        // This runs only until a request has been made; later resumes, such as after the system
        // permission dialog closes, skip it because isRequested is already true.
        if (!isRequested && !isFinished) {
            requestNextPermission();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reaching destroy without a result means the page closed before finishing; a failure is
        // reported only while Api still returns a non-null pending array.
        if (!isFinished) {
            isFinished = true;
            if (Api.getInstance().getDeniedPermissionsArray() != null) {
                PnLog.d(TAG, "未完成授权，关闭权限页面");
                sendFailedBroadcast();
            }
        }
    }

    private void requestNextPermission() {
        String[] deniedPermissions = Api.getInstance().getDeniedPermissionsArray();
        // A null array and an empty array both count as every permission granted.
        if (deniedPermissions == null || deniedPermissions.length == 0) {
            PnLog.d(TAG, "权限已全部授予");
            // The flag is set before closing, so onDestroy sends no failure for this close.
            isFinished = true;
            if (!isRequested) {
                // 没有经过 Api.onRequestPermissionsResult，由这里通知成功
                sendBroadcast(PackageManager.PERMISSION_GRANTED);
            }
            closeFragment();
            return;
        }
        // Without an activity nothing is requested and isRequested stays false, so the next
        // onResume tries again.
        if (getActivity() == null) {
            PnLog.e(TAG, "activity is null, return!");
            return;
        }
        isRequested = true;
        PnLog.d(TAG, "请求权限: " + deniedPermissions[0]);
        // Only the first pending permission is requested. The list is read again after each grant,
        // so the loop moves on as Api drops granted entries.
        Api.getInstance().permission(getActivity(), "PERMIT", deniedPermissions[0], new Api.IRequestPermissionResult() {
            @Override
            public void onResponseResult(int statePermission) {
                // Callbacks that arrive after the page already has a result, for example after
                // onDestroy, are ignored.
                if (isFinished) {
                    return;
                }
                PnLog.d(TAG, "权限请求结果: " + statePermission);
                if (statePermission == PackageManager.PERMISSION_GRANTED) {
                    // Api 先回调这里，之后才更新等待列表并发送成功广播，所以稍后再请求下一个
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinished) {
                                requestNextPermission();
                            }
                        }
                    });
                } else {
                    // Any result other than granted ends the whole flow, and the remaining
                    // permissions are not requested.
                    isFinished = true;
                    sendFailedBroadcast();
                    closeFragment();
                }
            }
        });
    }

    private void sendFailedBroadcast() {
        sendBroadcast(PackageManager.PERMISSION_DENIED);
    }

    private void sendBroadcast(int responseCode) {
        PnLog.d(TAG, "发送权限广播, responseCode: " + responseCode);
        Intent intent = new Intent(Api.REQUEST_PERMISSION_ACTION);
        intent.putExtra("responseCode", responseCode);
        // Delivery is limited to receivers in this app's own package.
        intent.setPackage(PnApplication.mPnApplication.getPackageName());
        PnApplication.mPnApplication.sendBroadcast(intent);
    }
}
