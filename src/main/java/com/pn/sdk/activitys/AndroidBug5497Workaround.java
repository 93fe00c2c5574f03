/*
 * Resizes an activity's content view to the area the keyboard leaves visible. assistActivity
 * attaches a global layout listener to the first child of android.R.id.content. On each layout
 * pass the visible frame's bottom is compared with the last value, and only when it changes is the
 * child's height set and a new layout requested. It must be called after setContentView, because
 * the constructor reads the content's first child and its FrameLayout params.
 */
package com.pn.sdk.activitys;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.pn.sdk.utils.PnLog;

/**
 * 全屏模式下 adjustResize 不生效（Android issue 5497）：
 * 软键盘弹出时，把内容布局的高度改为可见区域的高度，收起时恢复。
 */
public class AndroidBug5497Workaround {

    private static final String TAG = "PnSDK AndroidBug5497Workaround";

    private final View mChildOfContent;
    private final FrameLayout.LayoutParams frameLayoutParams;
    /**
     * Starts at 0, so the first layout pass with a visible frame sets a height.
     */
    private int usableHeightPrevious;

    public static void assistActivity(Activity activity) {
        // No reference is returned; the registered layout listener keeps the instance alive.
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        if (usableHeightNow == usableHeightPrevious) {
            return;
        }
        int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
        int heightDifference = usableHeightSansKeyboard - usableHeightNow;
        // The keyboard counts as shown when it hides more than a quarter of the root height.
        // Example: with a root of 2000 and a visible bottom of 1200, the difference of 800 exceeds
        // 500, so the height becomes 1200. A bottom of 1900 leaves 100, under 500, so the full
        // 2000 is used.
        if (heightDifference > (usableHeightSansKeyboard / 4)) {
            // 软键盘弹出
            PnLog.d(TAG, "软键盘弹出，内容高度: " + (usableHeightSansKeyboard - heightDifference));
            frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
        } else {
            // 软键盘收起
            PnLog.d(TAG, "软键盘收起，内容高度: " + usableHeightSansKeyboard);
            frameLayoutParams.height = usableHeightSansKeyboard;
        }
        mChildOfContent.requestLayout();
        // Stored after requestLayout; the layout pass that follows sees the same value and returns
        // early.
        usableHeightPrevious = usableHeightNow;
    }

    // 可见区域高度（全屏时包含状态栏区域）
    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        // The bottom is used rather than the height, so the area above the visible frame's top
        // still counts.
        return r.bottom;
    }
}
