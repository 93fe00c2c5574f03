/*
 * Opens a QR-code scanning screen and delivers the decoded text to a PnSDK.PnScanQRListener.
 * openScanQRCode wraps the caller's listener. If CAMERA is already granted it starts
 * CaptureActivity directly; otherwise it requests the permission first and starts the activity on
 * success. The listener is passed through PnZxingHelper's static setter before the activity
 * starts, and is cleared again if starting fails.
 */
package com.pn.sdk.thirdHelper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.PnZxingHelper;
import com.google.zxing.client.android.ScanQRListener;
import com.pn.sdk.PnSDK;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.permissions.IRequestPermissionsListener;
import com.pn.sdk.utils.PnLog;

/**
 * 扫二维码帮助类
 */
public class ScanQRCodeHelper {
    private static final String TAG = "PnSDK ScanQRCodeHelper";

    /**
     * 打开扫描页面
     */
    private static void startScanActivity(Context context, ScanQRListener scanQRListener) {
        try {
            PnLog.v(TAG, "start scan QR code Activity....");
            // The listener must be registered before startActivity, because CaptureActivity
            // receives it only through this static setter.
            PnZxingHelper.setScanQRListener(scanQRListener);
            Intent openCameraIntent = new Intent(context, CaptureActivity.class);
            // NEW_TASK lets the launch work even when the Context is not an Activity.
            openCameraIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(openCameraIntent);
        } catch (Exception e) {
            handleScanFailure(e);
        }
    }

    /**
     * 处理扫描失败
     */
    private static void handleScanFailure(Exception e) {
        // Clearing the static listener stops a failed attempt from leaving its listener
        // registered.
        PnZxingHelper.setScanQRListener(null);
        PnLog.e(TAG, "打开二维码扫描失败");
        e.printStackTrace();
    }

    /**
     * 检查相机权限
     */
    private static boolean hasCameraPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 创建扫描监听器
     */
    private static ScanQRListener createScanListener(PnSDK.PnScanQRListener scanQRListener) {
        return new ScanQRListener() {
            @Override
            public boolean onScanComplete(String content) {
                // Every scan result is forwarded and true is returned, while onInternalProcess
                // returns false for any content.
                scanQRListener.onScanComplete(content);
                return true;
            }

            @Override
            public boolean onInternalProcess(String content) {
                return false;
            }
        };
    }

    /**
     * 请求相机权限
     */
    private static void requestCameraPermission(Activity activity, ScanQRListener scanQRListener) {
        PnSDK.requestPermissions(activity, new IRequestPermissionsListener() {
            @Override
            public void onSuccess() {
                PnLog.d(TAG, "相机授权成功～");
                // If the app has left the foreground by the time permission is granted, the
                // scanner is not opened and the caller's listener is never called; a denial is
                // only logged.
                if (PnApplication.isForground) {
                    startScanActivity(activity, scanQRListener);
                }
            }

            @Override
            public void onFailed() {
                PnLog.w(TAG, "相机授权失败～");
            }
        }, false, Manifest.permission.CAMERA);
    }

    /**
     * 打开二维码扫描功能
     * @param activity 活动上下文
     * @param scanQRListener 扫描结果监听器
     */
    public static void openScanQRCode(Activity activity, PnSDK.PnScanQRListener scanQRListener) {
        PnLog.d(TAG, "openScanQRCode");

        ScanQRListener internalListener = createScanListener(scanQRListener);

        // Exceptions thrown while checking or requesting the permission are handled the same way
        // as a failed launch.
        try {
            if (!hasCameraPermission(activity)) {
                requestCameraPermission(activity, internalListener);
            } else {
                startScanActivity(activity, internalListener);
            }
        } catch (Exception e) {
            handleScanFailure(e);
        }
    }
}
