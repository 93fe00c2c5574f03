/*
 * Holds one scan listener in a static field; whoever opens CaptureActivity stores it, and
 * CaptureActivity takes and clears it when a code is read.
 */
package com.google.zxing.client.android;

/**
 * 保存扫码监听，供 CaptureActivity 取用。
 */
public class PnZxingHelper {

    private static ScanQRListener sScanQRListener;

    /**
     * @param scanQRListener 为 null 时清除
     */
    public static void setScanQRListener(ScanQRListener scanQRListener) {
        sScanQRListener = scanQRListener;
    }

    public static ScanQRListener getScanQRListener() {
        return sScanQRListener;
    }
}
