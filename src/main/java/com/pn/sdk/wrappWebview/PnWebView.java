/*
 * A WebView that gets the same setup from every constructor: it calls the onPageData hook, then
 * turns on JavaScript, DOM storage, script-opened windows, default caching and wide-viewport
 * overview layout, and makes its background transparent. pageData holds a string that starts as
 * "{}" and is read and replaced through its getter and setter. The two product-list callbacks in
 * this class only log what they receive.
 */
package com.pn.sdk.wrappWebview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.android.billingclient.api.SkuDetails;
import com.pn.sdk.billing.ProductDetails;
import com.pn.sdk.utils.PnLog;

import java.util.List;

public class PnWebView extends WebView {

    private final String TAG = "PnSDK PnWebView";
    protected final String LOG_HEAD = "jsonStr to js: ";

    public PnWebView(Context context) {
        super(context);
        init();
    }

    public PnWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PnWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PnWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Hook for subclasses, called at the start of init().
     */
    public void onPageData() {
        return;
    }

    /**
     * Starts as "{}", so a reader gets an empty JSON object until setPageData replaces it; this
     * initializer runs before any constructor reaches init().
     */
    private String pageData = "{}";

    public String getPageData() {
        return pageData;
    }

    public void setPageData(String pageData) {
        this.pageData = pageData;
    }

    /**
     * Logs the list, or the word null when none is given, and keeps nothing.
     */
    public void onPnProductList(final List<ProductDetails> productDetailsList){
        if(productDetailsList != null){
            PnLog.d(TAG, "productDetailsList: " + productDetailsList);
        }else{
            PnLog.d(TAG, "productDetailsList: null");
        }
    }

    public void onSkuDetailsList(final List<SkuDetails> skuDetailsList){
        if(skuDetailsList != null){
            PnLog.d(TAG, "skuDetailsList: " + skuDetailsList);
        }else{
            PnLog.d(TAG, "skuDetailsList: null");
        }
    }

    private void init() {
        // Runs before any setting is applied; an override in a subclass runs before that
        // subclass's own field initializers, so its fields still hold default values at this
        // point.
        onPageData();
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setUseWideViewPort(true);
        // A fully transparent colour, so whatever is behind the view shows through.
        setBackgroundColor(Color.TRANSPARENT);
        if (PnLog.DEBUG) {
            PnLog.d(TAG, "启用对Web内容（HTML CSS JavaScript）的调试");
            // This is a static WebView switch, so it turns on content debugging for every WebView
            // in the process, not only this one.
            setWebContentsDebuggingEnabled(true);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        PnLog.d(TAG, "onScrollChanged");
    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
    }

    @Override
    public void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
    }
}
