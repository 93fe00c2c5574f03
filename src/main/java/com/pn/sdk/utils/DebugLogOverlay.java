/*
 * Shows a draggable, semi-transparent log panel on top of an activity's content. The panel is a
 * scroll view that holds a vertical layout with the log text, a clear button and a close button.
 * Its text is rebuilt from a message list that the caller owns and keeps filling. Nothing is
 * visible until onActivityChanged attaches the panel to an activity; later calls move the same
 * views from the old activity to the new one. Dragging starts with a long press and stays within
 * the screen, while other touches scroll the panel.
 */
package com.pn.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/**
 * Log覆盖层
 */

public class DebugLogOverlay {
    private ScrollView scrollView;
    private TextView logTextView;
    private LinearLayout overlayLayout;

    private Button clearButton;
    private Button closeButton;

    /**
     * Placement given to the root view on every attach; the error panel's left margin is set once,
     * in the constructor.
     */
    private FrameLayout.LayoutParams layoutParams;
    private GestureDetector gestureDetector;

    /**
     * Raw screen coordinates of the previous touch during a drag, used to compute the delta of
     * each move.
     */
    private int lastX = 0;
    private int lastY = 0;
    private boolean isLongPress = false;

    /**
     * Tracks the close button's toggle. show() respects it, so a panel closed with the button
     * stays hidden.
     */
    private boolean isOverlayVisible = true;

    /**
     * Holds the caller's list itself, not a copy, so the clear button also empties the caller's
     * list.
     */
    private List<String> logMessages;
    private boolean isErrorMessage = false;
    private String logHeadStr = "Logs:";

    public DebugLogOverlay(Activity activity, List<String> messages, boolean isErrorMessage) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // The screen size is read only here, so sizing and the drag limits keep these values even
        // if the display later rotates.
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        this.logMessages = messages;
        this.isErrorMessage = isErrorMessage;
        if (isErrorMessage) {
            logHeadStr = "Error Logs:";
        }
        // 创建一个 ScrollView 作为 Log 覆盖层
        scrollView = new PassThroughScrollView(activity);
        ViewGroup.LayoutParams scrollViewParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        scrollView.setLayoutParams(scrollViewParams);
        scrollView.setBackgroundColor(Color.TRANSPARENT);

        // 创建一个垂直排列的 LinearLayout 包含 TextView 和按钮
        overlayLayout = new LinearLayout(activity);
        ViewGroup.LayoutParams overlayLayoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        overlayLayout.setLayoutParams(overlayLayoutParams);
        overlayLayout.setOrientation(LinearLayout.VERTICAL);
        overlayLayout.setBackgroundColor(Color.argb(128, 0, 0, 0)); // 设置背景颜色为半透明的黑色
        overlayLayout.setGravity(Gravity.TOP | Gravity.LEFT); // 内容靠左上排列
        overlayLayout.setPadding(16, 16, 46, 16);

        // 创建一个 TextView 用于显示 Log 消息
        logTextView = new TextView(activity);
        ViewGroup.LayoutParams logTextViewParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        logTextView.setLayoutParams(logTextViewParams);
        logTextView.setTextColor(Color.argb(255, 122, 250, 79));
        logTextView.setText(logHeadStr);  //设置头
        if (isErrorMessage) {
            logTextView.setTextColor(Color.argb(255, 255, 255, 0));
        }

        overlayLayout.addView(logTextView);

        // 创建清空按钮
        clearButton = new Button(activity);
        clearButton.setText("清空");
        LinearLayout.LayoutParams clearButtonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        clearButton.setLayoutParams(clearButtonParams);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 清空 Log 消息列表
                logMessages.clear();
                // The panel redraws from the emptied list and shows only the header.
                updateLogMessages();
            }
        });

        overlayLayout.addView(clearButton);

        // 创建关闭按钮
        closeButton = new Button(activity);
        closeButton.setText("关闭");
        LinearLayout.LayoutParams closeButtonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        closeButton.setLayoutParams(closeButtonParams);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOverlayVisible) {
                    // 隐藏覆盖层
                    scrollView.setVisibility(View.GONE);
                    isOverlayVisible = false;
                } else {
                    // 显示覆盖层
                    scrollView.setVisibility(View.VISIBLE);
                    isOverlayVisible = true;
                }
            }
        });
        overlayLayout.addView(closeButton);

        // 将垂直布局添加到 ScrollView 中
        scrollView.addView(overlayLayout);

        // 设置布局参数
        layoutParams = new FrameLayout.LayoutParams(
                displayMetrics.widthPixels * 2 / 5, displayMetrics.heightPixels * 4 / 5, Gravity.TOP | Gravity.START);

        // The overlay is 2/5 of the screen width and 4/5 of its height; a 1080x2400 screen gives
        // 432x1920. Debug logs sit top-start, error logs top-end. The error overlay is placed at
        // the end by its left margin, so that dragging, which moves the left margin, moves it too.
        if (isErrorMessage) {
            layoutParams.leftMargin = displayMetrics.widthPixels - layoutParams.width;
        }

        gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
                isLongPress = true;
                // The drag starts from where the finger is now; the down event came before the flag.
                lastX = (int) e.getRawX();
                lastY = (int) e.getRawY();
            }
        });

        // 设置触摸监听器
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector sees every event, so it can catch the long press that starts a
                // drag.
                gestureDetector.onTouchEvent(event);
                // Until a long press, the listener returns false and touches go to the scroll view
                // for normal scrolling.
                if(isLongPress) {
                    int x = (int) event.getRawX();
                    int y = (int) event.getRawY();

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            lastX = x;
                            lastY = y;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Each move shifts the margins by the finger's delta and then clamps
                            // the panel inside the screen. For example, on a 1080px-wide screen
                            // with a 432px-wide panel, a left margin pushed to 700 ends at
                            // 1080-432 = 648, and one pushed to -50 ends at 0.
                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) v.getLayoutParams();

                            int dx = x - lastX;
                            int dy = y - lastY;

                            layoutParams.leftMargin += dx;
                            layoutParams.topMargin += dy;

                            if (layoutParams.leftMargin < 0) {
                                layoutParams.leftMargin = 0;
                            }

                            if (layoutParams.topMargin < 0) {
                                layoutParams.topMargin = 0;
                            }

                            if (layoutParams.leftMargin + v.getWidth() > displayMetrics.widthPixels) {
                                layoutParams.leftMargin = displayMetrics.widthPixels - v.getWidth();
                            }

                            if (layoutParams.topMargin + v.getHeight() > displayMetrics.heightPixels) {
                                layoutParams.topMargin = displayMetrics.heightPixels - v.getHeight();
                            }

                            v.setLayoutParams(layoutParams);
                            lastX = x;
                            lastY = y;
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // Lifting or cancelling ends the drag; moving the panel again needs
                            // another long press.
                            isLongPress = false;
                            break;
                    }

                    return true; // 消费触摸事件
                }

                return false; // 不消费触摸事件，允许事件传递给底层控件
            }
        });


    }

    /**
     * The view is neither clickable nor focusable, yet its onTouchEvent always returns true. A
     * touch that reaches it is therefore consumed there and does not pass to views beneath.
     */
    private static class PassThroughScrollView extends ScrollView {

        public PassThroughScrollView(Context context) {
            super(context);
            // 设置不可点击、不可聚焦
            setClickable(false);
            setFocusable(false);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // 沿用默认的拦截逻辑
            return super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // 交给默认处理后始终消费触摸事件
            super.onTouchEvent(ev);
            return true;
        }
    }

    /**
     * The panel is first detached from any previous parent, because a view can have only one
     * parent. It is then added to the activity's content view and redrawn from the list.
     */
    public void onActivityChanged(Activity activity){
        if(scrollView.getParent() != null){
            ((ViewGroup)scrollView.getParent()).removeView(scrollView);
        }
        ViewGroup rootView = activity.findViewById(android.R.id.content);
        rootView.addView(scrollView, layoutParams);
        updateLogMessages();
    }

    /**
     * Makes the panel visible only when the close button has not hidden it.
     */
    public void show() {
        if (isOverlayVisible) {
            scrollView.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        scrollView.setVisibility(View.GONE);
    }

    private void updateLogMessages() {
        logTextView.setText(logHeadStr);
        for (String message : logMessages) {
            logTextView.append("\n" + message);
        }

        // The scroll is posted so that it runs after the new text has been laid out.
        scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
    }

    /**
     * Rebuilds the whole text from the shared list on the UI thread. The given string appears only
     * because the caller has already added it to the list, and entries trimmed from the list
     * disappear. Iteration is synchronized on the list, as the manager's synchronized list wrapper
     * requires.
     */
    public void log(final String log_info) {
        try {
            scrollView.post(() -> {
                synchronized (logMessages) {
                    StringBuilder sb = new StringBuilder(logHeadStr);
                    for (String log : logMessages) {
                        sb.append("\n").append(log);
                    }
                    logTextView.setText(sb.toString());
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        } catch (Exception e) {
            PnLog.e("PnSDK DebugLog", "Log发生错误");
            e.printStackTrace();
        }
    }


}
