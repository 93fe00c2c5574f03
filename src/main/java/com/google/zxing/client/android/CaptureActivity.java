/*
 * Shows a full-screen camera preview, decodes QR codes one frame at a time and hands the first
 * result to the listener stored in PnZxingHelper. The camera opens once the activity is resumed
 * and the surface exists, whichever comes second. Each opening requests a single preview frame.
 * That frame is decoded on a background HandlerThread and answered on the main thread, either by
 * requesting the next frame or by delivering the text. mHasResult stops further frames after the
 * first success, and onPause releases the camera and the decode thread that onResume created.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.pn.sdk.utils.PnLog;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * 二维码扫描页面：相机预览，逐帧识别二维码。
 * <p>
 * 识别到内容后交给 PnZxingHelper 中的监听：先 onInternalProcess，返回 false 时再 onScanComplete，然后关闭页面。
 * 需要相机权限（由 ScanQRCodeHelper 在打开前请求）。
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "PnSDK CaptureActivity";

    /**
     * Decode results return through this handler, so camera calls and onScanResult stay on the
     * main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * One reader serves every frame. Only one frame is decoded at a time, because the next frame
     * is requested only after the previous one has been answered.
     */
    private final MultiFormatReader mReader = new MultiFormatReader();

    private SurfaceView mSurfaceView;
    /**
     * Lets onResume reopen the camera when the surface outlived a pause, because surfaceCreated
     * will not fire again in that case.
     */
    private boolean mHasSurface = false;
    private Camera mCamera;
    /**
     * Stays 0 when no back-facing camera is found, so the first camera is opened.
     */
    private int mCameraId = 0;
    private HandlerThread mDecodeThread;
    private Handler mDecodeHandler;
    /**
     * Once true, requestFrame stops asking for frames and onScanResult ignores later results.
     */
    private boolean mHasResult = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mSurfaceView = new SurfaceView(this);
        setContentView(mSurfaceView);

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
        // Limiting the formats to QR_CODE keeps the reader from trying other barcode types on
        // every frame.
        mReader.setHints(hints);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new decode thread is made on every resume, because onPause quits and drops the old
        // one.
        mDecodeThread = new HandlerThread("PnSDK decode");
        mDecodeThread.start();
        mDecodeHandler = new Handler(mDecodeThread.getLooper());

        SurfaceHolder holder = mSurfaceView.getHolder();
        // Adding the callback on every resume is paired with removing it in onPause, so it is
        // never registered twice.
        holder.addCallback(this);
        if (mHasSurface) {
            openCamera(holder);
        }
    }

    @Override
    protected void onPause() {
        // The camera is closed before the decode thread goes; a late onPreviewFrame then finds
        // mDecodeHandler null and returns.
        closeCamera();
        mSurfaceView.getHolder().removeCallback(this);
        mDecodeThread.quit();
        mDecodeThread = null;
        mDecodeHandler = null;
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Guarded so that a repeated surfaceCreated without a destroy in between does not open the
        // camera again.
        if (!mHasSurface) {
            mHasSurface = true;
            openCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
    }

    private void openCamera(SurfaceHolder holder) {
        // Both onResume and surfaceCreated can reach here, and the second call returns early.
        if (mCamera != null) {
            return;
        }
        try {
            // 使用后置摄像头
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Picks the first back-facing camera, reusing one CameraInfo for each index.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    mCameraId = i;
                    break;
                }
            }
            mCamera = Camera.open(mCameraId);
            mCamera.setPreviewDisplay(holder);
            // Rotates only what is shown on screen; the bytes passed to onPreviewFrame keep the
            // sensor's orientation.
            mCamera.setDisplayOrientation(getDisplayOrientation());
            Camera.Parameters parameters = mCamera.getParameters();
            // Continuous focus is set only when the device lists it; otherwise the camera keeps
            // its default focus mode.
            if (parameters.getSupportedFocusModes() != null
                    && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(parameters);
            }
            mCamera.startPreview();
            // Starts the one-frame-at-a-time loop once the preview is running.
            requestFrame();
        } catch (Exception e) {
            // Any failure here releases whatever was opened and closes the page without calling
            // the listener.
            PnLog.e(TAG, "打开相机失败");
            e.printStackTrace();
            closeCamera();
            finish();
        }
    }

    private void closeCamera() {
        if (mCamera != null) {
            // Clearing the callback first stops a pending frame from arriving after release.
            mCamera.setOneShotPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    // 预览画面相对屏幕的旋转角度
    private int getDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        int degrees = 0;
        // Turns the display rotation into degrees; ROTATION_0 leaves 0.
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        // Example: a sensor mounted at 90 gives 90 at rotation 0, 0 at rotation 90, and (90 - 270
        // + 360) % 360 = 180 at rotation 270; adding 360 keeps the result from going negative.
        return (info.orientation - degrees + 360) % 360;
    }

    private void requestFrame() {
        // A one-shot callback delivers one frame, so every frame must be requested again; nothing
        // is requested once the camera is closed or a result has been found.
        if (mCamera != null && !mHasResult) {
            mCamera.setOneShotPreviewCallback(this);
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // The decode handler is null after onPause, so a frame arriving late is dropped.
        if (mDecodeHandler == null || data == null) {
            return;
        }
        // The preview size tells the decoder how the bytes are laid out, and it is read while the
        // camera is known to be open.
        Camera.Size size = camera.getParameters().getPreviewSize();
        final int width = size.width;
        final int height = size.height;
        mDecodeHandler.post(new Runnable() {
            @Override
            public void run() {
                final String text = decode(data, width, height);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (text != null) {
                            onScanResult(text);
                        } else {
                            // No code in this frame, so the next one is requested; requestFrame
                            // does nothing if the camera has closed meanwhile.
                            requestFrame();
                        }
                    }
                });
            }
        });
    }

    // 识别一帧 YUV 预览数据，没有二维码时返回 null
    private String decode(byte[] data, int width, int height) {
        try {
            // Uses the whole frame, read as a luminance plane; false means no horizontal flip.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            // A frame without a code throws ReaderException and yields null.
            Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            // The reader is reset after every frame, found or not, so no state carries from one
            // frame into the next.
            mReader.reset();
        }
    }

    private void onScanResult(String text) {
        // Another decoded frame may already be queued when the first result arrives; only the
        // first one is delivered.
        if (mHasResult) {
            return;
        }
        mHasResult = true;
        PnLog.d(TAG, "扫码完成");
        ScanQRListener listener = PnZxingHelper.getScanQRListener();
        // The listener is taken and cleared before it is called, so it fires at most once and is
        // not held after this page closes.
        PnZxingHelper.setScanQRListener(null);
        // With no listener set, the text is dropped and the page still closes.
        if (listener != null && !listener.onInternalProcess(text)) {
            listener.onScanComplete(text);
        }
        finish();
    }
}
