/*
 * Draws a round SDK button on the left edge of an Activity by adding a TextView to its decor view,
 * and can tuck it half off screen after a pause. One process-wide instance owns at most one
 * button: show removes any earlier one first. All timing runs through a main-looper Handler. show
 * and taps call expand, which restores the button and, when auto-collect is on, schedules collect
 * three seconds later; hide cancels that pending collect.
 */
package com.pn.sdk.pnfloatwindow;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pn.sdk.utils.PnLog;

/**
 * 悬浮窗（openService widgetForVN）：Activity 界面左侧的圆形悬浮按钮。
 * <p>
 * 开启自动收起时，显示 3 秒后收到屏幕边缘（只露出一半并变淡），点击后展开，3 秒后再收起。
 * <p>
 * 用法：PnFloatWindow.instance().builder().setAutoCollect(true);
 * PnFloatWindow.instance().getInstance().show(activity) / hide()
 */
public class PnFloatWindow {

    private static final String TAG = "PnSDK PnFloatWindow";

    /**
     * Every expand restarts this countdown from zero.
     */
    private static final long COLLECT_DELAY = 3000; // 自动收起延迟，毫秒
    /**
     * Button diameter in dp, converted to pixels in show.
     */
    private static final int SIZE_DP = 48;

    private static PnFloatWindow sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Read on each expand, so a change affects the next show or tap but not a collect that is
     * already scheduled.
     */
    private boolean mAutoCollect = false;
    private TextView mFloatView;

    /**
     * A single shared Runnable lets removeCallbacks cancel exactly the pending collect.
     */
    private final Runnable mCollectRunnable = new Runnable() {
        @Override
        public void run() {
            collect();
        }
    };

    public static synchronized PnFloatWindow instance() {
        if (sInstance == null) {
            sInstance = new PnFloatWindow();
        }
        return sInstance;
    }

    private PnFloatWindow() {
    }

    // 配置悬浮窗
    public PnFloatWindow builder() {
        // Returns the same singleton, only so calls can be chained.
        return this;
    }

    // 获取悬浮窗
    public PnFloatWindow getInstance() {
        return this;
    }

    /**
     * 是否显示 3 秒后自动收起到屏幕边缘
     */
    public PnFloatWindow setAutoCollect(boolean autoCollect) {
        PnLog.d(TAG, "setAutoCollect: " + autoCollect);
        this.mAutoCollect = autoCollect;
        return this;
    }

    /**
     * 在 activity 界面上显示悬浮窗（已在其它界面显示时先移除）
     */
    public void show(Activity activity) {
        PnLog.d(TAG, "show: " + activity);
        // Removing the earlier button first keeps only one on screen and cancels its pending
        // collect; otherwise the old view would stay attached to its Activity.
        hide();

        // Converts dp to pixels using screen density, e.g. 48 dp at density 3.0 gives 144 px. The
        // same value is used for both width and height.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SIZE_DP,
                activity.getResources().getDisplayMetrics());

        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(Color.parseColor("#CC2D8CF0"));

        TextView floatView = new TextView(activity);
        floatView.setText("SDK");
        floatView.setTextColor(Color.WHITE);
        floatView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        floatView.setGravity(Gravity.CENTER);
        floatView.setBackground(background);
        floatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 收起状态下点击展开
                expand();
            }
        });

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size, size);
        // Anchored to the start edge and centred vertically within the decor view.
        layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;

        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        decorView.addView(floatView, layoutParams);
        mFloatView = floatView;

        // Shows the button fully and starts the auto-collect countdown if it is enabled.
        expand();
    }

    /**
     * 移除悬浮窗
     */
    public void hide() {
        // Cancelling first means a pending collect cannot act on a view that is being removed.
        mHandler.removeCallbacks(mCollectRunnable);
        if (mFloatView == null) {
            return;
        }
        PnLog.d(TAG, "hide");
        // The parent is checked because the view may already be detached from its window.
        ViewGroup parent = (ViewGroup) mFloatView.getParent();
        if (parent != null) {
            parent.removeView(mFloatView);
        }
        mFloatView = null;
    }

    // 展开，开启自动收起时 3 秒后收起
    private void expand() {
        if (mFloatView == null) {
            return;
        }
        mFloatView.setTranslationX(0);
        mFloatView.setAlpha(1f);
        // Clearing the earlier pending collect restarts the three-second countdown on each tap
        // instead of stacking runnables.
        mHandler.removeCallbacks(mCollectRunnable);
        if (mAutoCollect) {
            mHandler.postDelayed(mCollectRunnable, COLLECT_DELAY);
        }
    }

    // 收起到屏幕左边缘，只露出一半
    private void collect() {
        if (mFloatView == null) {
            return;
        }
        PnLog.d(TAG, "自动收起");
        // Uses the width set in show, not the measured width, e.g. 144 px gives a shift of -72 px,
        // leaving half the circle visible.
        int width = mFloatView.getLayoutParams().width;
        mFloatView.setTranslationX(-width / 2f);
        // Half opacity marks the collected state; expand sets it back to 1.
        mFloatView.setAlpha(0.5f);
    }
}
