package com.google.zxing.client.android;

/**
 * 扫码结果监听（CaptureActivity 扫到二维码后回调）。
 */
public interface ScanQRListener {

    /**
     * 扫码完成，onInternalProcess 返回 false 时回调。
     */
    boolean onScanComplete(String content);

    /**
     * 先交给内部处理，返回 true 表示已处理，不再回调 onScanComplete。
     */
    boolean onInternalProcess(String content);
}
