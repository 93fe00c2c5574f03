/*
 * Gives callers one entry point for main-thread work, using a single static handler tied to the
 * main looper.
 */
package com.pn.sdk.wrappWebview;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程执行工具：WebView 只能在主线程操作
 */
public class JsUtils {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 在主线程执行 runnable.run()（已在主线程时直接执行），不会 start() 线程
     */
    public static void executeMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            // Posting only queues the runnable, so it runs after the caller returns, in queue
            // order with other posts.
            mainHandler.post(runnable);
        }
    }
}
