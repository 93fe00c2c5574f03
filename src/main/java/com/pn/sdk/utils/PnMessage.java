/*
 * Shows short user-facing messages in two ways. showMessage inflates a custom toast layout centred
 * on the screen, caps its width and line count, and picks the duration from the message length. If
 * any step throws, it falls back to a plain system toast with the same duration rule. The
 * showMessageTranslate variants build a PnWebView on a bundled toast page, expose a JsApi bridge
 * named PnSDKNative, and hand the page a JSON payload through onPageData; each call replaces the
 * shared static mPnWebView. The private helpers combine a stored inset and the navigation bar
 * height into a horizontal offset.
 */
package com.pn.sdk.utils;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;

import com.pn.sdk.R;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.JsUtils;
import com.pn.sdk.wrappWebview.PnWebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p> 消息框
 *
 */
public class PnMessage {

    private final static String TAG = "PnSDK PnMessage";

    /**
     * Holds only the most recently built view; every showMessageTranslate call overwrites it.
     */
    private static PnWebView mPnWebView;

    public static void showMessage(String message) {
        // Null and empty messages are dropped here, so the fallback branch below never sees them.
        if (TextUtils.isEmpty(message)) {
            return;
        }

        try {
            PnLog.d(TAG, "使用自定义Toast视图显示文本：" + message);
            // Both the toast and the inflated layout use the application instance rather than an
            // Activity, so a message can be shown with no Activity at hand.
            Toast toast = new Toast(PnApplication.mPnApplication);
            toast.setGravity(Gravity.CENTER, 0, 0);
            View view = LayoutInflater.from(PnApplication.mPnApplication).inflate(R.layout.toast_view, null);
            AppCompatTextView tv = view.findViewById(R.id.tv_message_toast);
            tv.setText(message);
            tv.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

            //限制文本宽度和行数
            ViewGroup.LayoutParams layoutParams = tv.getLayoutParams();
            // With a 1080 px wide display, the text view is capped at 810 px.
            int pxWidth = PnApplication.mPnApplication.getResources().getDisplayMetrics().widthPixels;
            tv.setMaxWidth((int) (pxWidth * 0.75));
            tv.setSingleLine(false);
            tv.setMaxLines(10);
            // Text beyond the tenth line is cut with an ellipsis at the end.
            tv.setEllipsize(TextUtils.TruncateAt.END);
            tv.setLayoutParams(layoutParams);

            // A 31-character message gets LENGTH_LONG, while one of exactly 30 gets LENGTH_SHORT;
            // the fallback below uses the same threshold.
            if (message.length() > 30) {
                toast.setDuration(Toast.LENGTH_LONG);
            } else {
                toast.setDuration(Toast.LENGTH_SHORT);
            }
            toast.setView(view);
            toast.show();
        } catch (Exception e) {
            // Any failure in building or showing the custom view, such as a missing layout id,
            // ends here, and the text is shown in a standard toast instead.
            PnLog.e(TAG, "自定义Toast视图显示失败，使用默认Toast：" + e.getMessage());
            e.printStackTrace();
            int showTime = message.length() <= 30 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
            Toast.makeText(PnApplication.mPnApplication, message, showTime).show();
        }
    }

    public static void showMessage(Activity activity, String msg) {
        // Applies the same empty check before delegating to the single-argument version.
        if (TextUtils.isEmpty(msg)) return;
        showMessage(msg);
    }

    public static void showMessageTranslate(String key) {
        JsUtils.executeMain(() -> {

            // The key is captured by the lambda and read again each time the page asks for data
            // through onPageData.
            mPnWebView = new PnWebView(PnApplication.mPnApplication) {

                @Override
                public void onPageData() {

                    // If building the JSON fails, an empty string is passed to setPageData.
                    String jsonStr = "";
                    JSONObject js = new JSONObject();
                    try {
                        // For key "hello", the page receives {"msg":"hello"}; the two-argument
                        // version uses the fields "key" and "param" instead.
                        js.put("msg", key);
                        jsonStr = js.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    PnLog.d(TAG, "jsonStr to js: " + jsonStr);
                    setPageData(jsonStr);

                }

            };

            // The bridge is registered before loadUrl, so the page's scripts can reach PnSDKNative
            // from their first load.
            mPnWebView.addJavascriptInterface(new JsApi(mPnWebView, null), "PnSDKNative");

            mPnWebView.loadUrl("file:///android_asset/pnsdk/ui/assets/html/pages/toast.html");

            // This client is installed after loading has been requested and only logs the finished
            // URL.
            mPnWebView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView webView, String url) {
                    super.onPageFinished(webView, url);

                    PnLog.d(TAG, "onPageFinished：" + "url: " + url);

                }

            });

            PnLog.d(TAG, "mPnWebView != null ,onPageFinished：" + "url: " + mPnWebView.getOriginalUrl());

        });
    }

    /**
     * Follows the same flow as the single-argument version, but sends both the key and param to
     * the page.
     */
    public static void showMessageTranslate(String key, final String param) {

        JsUtils.executeMain(() -> {

            // Each call builds a new view and replaces mPnWebView, as the single-argument version
            // does.
            mPnWebView = new PnWebView(PnApplication.mPnApplication) {

                @Override
                public void onPageData() {

                    String jsonStr = "";
                    JSONObject js = new JSONObject();
                    try {
                        js.put("key", key);
                        // Android's JSONObject.put removes the name when given null, so a null
                        // param yields {"key":"k"} with no "param" field.
                        js.put("param", param);
                        jsonStr = js.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    PnLog.d(TAG, "jsonStr to js: " + jsonStr);
                    setPageData(jsonStr);

                }

            };

            mPnWebView.addJavascriptInterface(new JsApi(mPnWebView, null), "PnSDKNative");

            mPnWebView.loadUrl("file:///android_asset/pnsdk/ui/assets/html/pages/toast.html");
            mPnWebView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView webView, String url) {
                    super.onPageFinished(webView, url);

                    PnLog.d(TAG, "onPageFinished：" + "url: " + url);

                }

            });

            PnLog.d(TAG, "mPnWebView != null ,onPageFinished：" + "url: " + mPnWebView.getOriginalUrl());

        });

    }

    /**
     * Reads the stored "safeInsetLeft" value and halves it with integer division, so 45 becomes
     * 22. If the stored value is missing or not an Integer, the cast throws and 0 is returned.
     */
    private static int getSafeInsetLeft() {
        int safeInsetLeft = 0;
        try {
            safeInsetLeft = (int) PnSP.get("safeInsetLeft", 0);
            PnLog.d(TAG, "获取刘海高度：" + safeInsetLeft);
            safeInsetLeft = safeInsetLeft / 2;
            PnLog.d(TAG, "x偏移：" + (0 - safeInsetLeft));
        } catch (Exception e) {
            PnLog.e(TAG, "获取刘海高度发生异常：");
            e.printStackTrace();
        }
        return safeInsetLeft;
    }

    /**
     * Returns 0 under gesture navigation. Otherwise it returns the full system
     * navigation_bar_height in pixels, or 0 when getIdentifier finds no such resource.
     */
    private static int getNavigationBarHeight() {
        boolean isGestureNav = NavigationUtils.isGestureNavigation();
        if (isGestureNav) {
            return 0;
        }
        int navHeightId = PnApplication.mPnApplication.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (navHeightId > 0) {
            int navHeight = PnApplication.mPnApplication.getResources().getDimensionPixelSize(navHeightId);
            PnLog.d(TAG, "导航栏高度：" + navHeight);
            // Only the log shows half the height; the full value is returned, and xOffset does the
            // halving.
            PnLog.d(TAG, "因导航x偏移：" + navHeight / 2);
            return navHeight;
        }
        return 0;
    }

    /**
     * With a stored inset of 90 and a 126 px navigation bar, the offset is 0 - 45 + 63 = 18.
     */
    private static int xOffset() {
        return 0 - getSafeInsetLeft() + getNavigationBarHeight() / 2;
    }

}
