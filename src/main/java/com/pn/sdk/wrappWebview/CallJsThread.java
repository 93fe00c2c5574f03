/*
 * Holds a PnWebView and a javascript: string, and when run loads that string into the view, which
 * evaluates it in the page.
 */
package com.pn.sdk.wrappWebview;

import com.pn.sdk.utils.PnLog;

/**
 * 回调JS：在 WebView 中加载 javascript: 语句，需经 JsUtils.executeMain 在主线程执行
 */
public class CallJsThread implements Runnable {

    private static final String TAG = "PnSDK CallJsThread";

    private final PnWebView mWebView;
    private final String mJs;

    public CallJsThread(PnWebView webView, String js) {
        this.mWebView = webView;
        this.mJs = js;
    }

    @Override
    public void run() {
        // A null view only logs the script, so a lost callback shows up in the log instead of
        // crashing.
        if (mWebView == null) {
            PnLog.e(TAG, "webView is null, 不能回调JS: " + mJs);
            return;
        }
        mWebView.loadUrl(mJs);
    }
}
