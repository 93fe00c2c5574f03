/*
 * Exercises the JavaScript bridge of the SDK's web pages end to end under Robolectric. Each test
 * opens PnMainActivity with a params bundle, takes the BaseFragment in the frame container and its
 * PnWebView, and feeds JSON commands to the JsApi object registered on that view. Results are read
 * back from side effects that the shadows record: the last URL the view loaded (promise answers
 * arrive as a PnSDK.resolvePromise call), sent broadcasts, started activities, fragment state,
 * static caches and stored preferences. open (or bind) must run before call. Static flags the
 * bridge reads outlive a test, so they are reset around each one.
 */
package com.pn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.fragment.PnFragmentParamsHelper;
import com.pn.sdk.fragment.PnWaitFragment;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnMessage;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.PnWebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(PnTestRunner.class)
public class PageBridgeTest {

    /**
     * Built-in pages are loaded from this base path, so page asserts compare against PAGES plus
     * the file name and ".html".
     */
    private static final String PAGES = JsApi.HTML_BASE_PATH;
    /**
     * The bridge answers a JS promise by loading a URL with this prefix, followed by a JSON object
     * and a closing parenthesis; answer() relies on that exact shape.
     */
    private static final String JS = "javascript:PnSDK.resolvePromise(";

    private Application app;
    /**
     * The controller is kept so a test can drive lifecycle steps later, such as the pause and
     * resume in closeInBackgroundRunsOnResume.
     */
    private ActivityController<PnMainActivity> controller;
    private PnMainActivity activity;
    private BaseFragment fragment;
    /**
     * webView and jsApi always belong to the same page; bind must be run again whenever a
     * different fragment becomes the one under test.
     */
    private PnWebView webView;
    private JsApi jsApi;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clearing lastClick turns off the click debounce, so the first login or pay in a test is
        // not dropped because of an earlier test.
        PnUtils.lastClick = 0;
        // close is deferred while the app is in the background, so every test starts in the
        // foreground.
        PnApplication.isForground = true;
    }

    @After
    public void tearDown() {
        PnUtils.lastClick = 0;
        PnApplication.isForground = true;
    }

    /**
     * The "type" extra is copied out of the bundle, and the whole bundle rides along as "bundle".
     * setup() runs create, start and resume, so the fragment is already in R.id.frameLayout when
     * it is looked up.
     */
    private void open(Bundle bundle) {
        Intent intent = new Intent(app, PnMainActivity.class)
                .putExtra("type", bundle.getString("type")).putExtra("bundle", bundle);
        controller = Robolectric.buildActivity(PnMainActivity.class, intent).setup();
        activity = controller.get();
        fragment = (BaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        bind(fragment);
    }

    private void bind(BaseFragment f) {
        webView = f.getPnWebview();
        // Looks the bridge object up by the interface name registered on the view; if the page
        // registered none this is null, and call would then throw.
        jsApi = (JsApi) shadowOf(webView).getJavascriptInterface(JsApi.PNSDK_NATIVE);
    }

    private void openPage() {
        open(PnFragmentParamsHelper.getOpenUrlParams(PAGES + "usercenter.html", Collections.singletonMap("k", "v")));
    }

    private void call(String json) {
        // Method runs synchronously on the test thread, but UI work it posts only runs once the
        // main looper is idled, so every assert after call sees finished work.
        jsApi.Method(json);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Returns null when the last load was not a promise answer, for example a page URL. For
     * "javascript:PnSDK.resolvePromise({"promiseId":"d1"})" the substring starts after the prefix
     * and drops the final ")", leaving the JSON object.
     */
    private JSONObject answer() throws Exception {
        String url = lastUrl();
        if (url == null || !url.startsWith(JS)) {
            return null;
        }
        return new JSONObject(url.substring(JS.length(), url.length() - 1));
    }

    /**
     * Scans from the end so that the newest matching broadcast wins; returns null when none was
     * sent.
     */
    private Intent lastBroadcast(String action) {
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        for (int i = intents.size() - 1; i >= 0; i--) {
            if (action.equals(intents.get(i).getAction())) {
                return intents.get(i);
            }
        }
        return null;
    }

    /**
     * Counts every broadcast with the action, for tests where a repeated notice must be sent
     * exactly once per call.
     */
    private int broadcastCount(String action) {
        int n = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) n++;
        }
        return n;
    }

    // Session
    @Test
    public void sessionLoginAndLogout() throws Exception {
        open(PnFragmentParamsHelper.getMainParams());

        // A login with this provider answers its promise with no result field, which is how a
        // failed login reaches the page.
        call("{\"method\":\"login\",\"promiseId\":\"l1\",\"provider\":\"wechat\",\"extra\":\"\"}");
        JSONObject failed = answer();
        assertEquals("l1", failed.getString("promiseId"));
        assertFalse(failed.has("result"));

        // This login follows the previous one at once, so the click debounce swallows it and no
        // activity starts.
        call("{\"method\":\"login\",\"promiseId\":\"l2\",\"provider\":\"email\",\"extra\":\"bind\"}");
        assertNull(shadowOf(activity).getNextStartedActivity());

        PnUtils.lastClick = 0;
        // With the debounce cleared, an email login opens another PnMainActivity of type
        // requestEmailLogin and passes "extra" through unchanged.
        call("{\"method\":\"login\",\"promiseId\":\"l3\",\"provider\":\"email\",\"extra\":\"bind\"}");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PnMainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("requestEmailLogin", started.getStringExtra("type"));
        assertEquals("bind", started.getStringExtra("extra"));

        // Sets up a signed-in state so the test can see that logout clears the stored jwt and the
        // privateSigned cache entry and sends the passport notice.
        PnSP.put("jwt", "a.b.c");
        PnApplication.tempCache.put("privateSigned", "true");
        call("{\"method\":\"logout\"}");
        assertEquals("", PnSP.get("jwt", ""));
        assertNull(PnApplication.tempCache.get("privateSigned"));
        assertNotNull(lastBroadcast("PnSDKPassportNotification"));
    }

    // Window/navigation
    @Test
    public void windowNavigation() throws Exception {
        openPage();
        // The "type" extra is planted here so the homepage step can show that it gets removed.
        activity.getIntent().putExtra("type", "openUrl");

        // Target 301 loads the URL in the current view. An empty URL is ignored, so the next check
        // still sees the earlier URL.
        call("{\"method\":\"open\",\"url\":\"https://example.com/a\",\"target\":\"301\"}");
        assertEquals("https://example.com/a", lastUrl());
        call("{\"method\":\"open\",\"url\":\"\",\"target\":\"301\"}");
        assertEquals("https://example.com/a", lastUrl());

        // openPage turns a file name into PAGES + name + ".html" and loads it in the same view.
        call("{\"method\":\"openPage\",\"file\":\"bugreport\",\"target\":\"301\",\"params\":\"\"}");
        assertEquals(PAGES + "bugreport.html", lastUrl());

        call("{\"method\":\"hideClose\",\"hidden\":true}");
        assertTrue(fragment.isHiddenClose());
        call("{\"method\":\"hideClose\",\"hidden\":false}");
        assertFalse(fragment.isHiddenClose());

        // homepage loads main.html, hides the close button and drops the activity's "type" extra.
        call("{\"method\":\"homepage\"}");
        assertEquals(PAGES + "main.html", lastUrl());
        assertTrue(fragment.isHiddenClose());
        assertFalse(activity.getIntent().hasExtra("type"));
    }

    // open 302 shows a new page over the current one (or a new PnMainActivity without one), 303 hands the url to the system
    @Test
    public void openInNewPageOrSystem() throws Exception {
        openPage();

        // Target 302 adds a new fragment over the current one and hides the old one instead of
        // removing it.
        call("{\"method\":\"open\",\"url\":\"https://example.com/b\",\"target\":\"302\"}");
        BaseFragment top = (BaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        assertNotSame(fragment, top);
        assertTrue(fragment.isHidden());
        assertEquals("https://example.com/b", shadowOf(top.getPnWebview()).getLastLoadedUrl());
        // Calls must go through the top page's own bridge. Closing it removes only that page,
        // shows the one beneath again and keeps the activity alive.
        bind(top);
        call("{\"method\":\"close\"}");
        assertFalse(top.isAdded());
        assertFalse(fragment.isHidden());
        assertFalse(activity.isFinishing());
        // Rebinds to the first page so that later calls reach its bridge again.
        bind(fragment);

        // Target 303 does not load the URL itself; it starts an ACTION_VIEW intent with the URL as
        // data.
        call("{\"method\":\"open\",\"url\":\"https://example.com/c\",\"target\":\"303\"}");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/c", view.getDataString());

        // The bridge is built on a view with no activity and a null second argument. A 302 open
        // then falls back to starting a new PnMainActivity of type openUrl, which is why the
        // started intent is read from the application shadow.
        PnWebView background = new PnWebView(app);
        new JsApi(background, null).Method("{\"method\":\"open\",\"url\":\"https://example.com/d\",\"target\":\"302\"}");
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PnMainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("openUrl", started.getStringExtra("type"));
        assertEquals("https://example.com/d", started.getBundleExtra("bundle").getString("url"));
    }

    // wait shows and closes PnWaitFragment; close removes the page and finishes when none is left
    @Test
    public void waitAndClose() throws Exception {
        openPage();

        // A wait with a positive seconds value adds a PnWaitFragment, tagged with its class name,
        // that loads wait.html and gets the message inside the JSON stored under the "result"
        // argument.
        call("{\"method\":\"wait\",\"msg\":\"loading\",\"seconds\":5}");
        Fragment wait = activity.getSupportFragmentManager().findFragmentByTag(PnWaitFragment.class.getName());
        assertTrue(wait instanceof PnWaitFragment);
        assertEquals(PAGES + "wait.html", shadowOf(((BaseFragment) wait).getPnWebview()).getLastLoadedUrl());
        assertEquals("loading", new JSONObject(wait.getArguments().getString("result")).getString("msg"));

        // seconds 0 removes the wait fragment only; the activity stays open.
        call("{\"method\":\"wait\",\"msg\":\"\",\"seconds\":0}");
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(PnWaitFragment.class.getName()));
        assertFalse(activity.isFinishing());

        // Closing the last page empties the container and finishes the activity.
        call("{\"method\":\"close\"}");
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout));
        assertTrue(activity.isFinishing());
    }

    // close while the app is in the background waits until the page resumes; a resume keeps one receiver
    @Test
    public void closeInBackgroundRunsOnResume() {
        openPage();
        PnApplication.isForground = false;

        // While in the background, close leaves the fragment attached and the activity running.
        call("{\"method\":\"close\"}");
        assertTrue(fragment.isAdded());
        assertFalse(activity.isFinishing());

        PnApplication.isForground = true;
        // Returning to the foreground and resuming runs the deferred close. The receiver count of
        // 1 shows that a resume does not register a second passport receiver.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fragment.isAdded());
        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction("PnSDKPassportNotification")).count());
    }

    // Data bridge
    @Test
    public void dataBridge() throws Exception {
        openPage();

        // pageData answers with the map that was passed to getOpenUrlParams, here {"k":"v"}.
        call("{\"method\":\"pageData\",\"promiseId\":\"d1\"}");
        assertEquals("v", answer().getJSONObject("result").getString("k"));

        call("{\"method\":\"params\",\"promiseId\":\"d2\"}");
        JSONObject params = answer().getJSONObject("result");
        // params reports the package name as bundleid and the core value "2".
        assertEquals(app.getPackageName(), params.getString("bundleid"));
        assertEquals("2", params.getString("core"));

        // readFile reads the file named by path plus "." plus ext and answers with its parsed
        // JSON; the test checks the pn_server entry.
        call("{\"method\":\"readFile\",\"promiseId\":\"d3\",\"path\":\"pnsdk/config\",\"ext\":\"json\"}");
        assertEquals("http://localhost:8765", answer().getJSONObject("result").getString("pn_server"));

        call("{\"method\":\"get\",\"promiseId\":\"d4\"}");
        // A get without a key answers with an error string instead of a result.
        assertEquals("获取参数异常", answer().getString("error"));
    }

    // save/get in tempCache or SP (a stored number whatever the default), null removes, params carries tempCache, exit flags reach PnMainActivity
    @Test
    public void saveAndGet() throws Exception {
        openPage();

        // persistence false stores the value in PnApplication.tempCache. params then includes it,
        // and a null value removes the key.
        call("{\"method\":\"save\",\"key\":\"privateSigned\",\"value\":\"true\",\"persistence\":false}");
        assertEquals("true", PnApplication.tempCache.get("privateSigned"));
        call("{\"method\":\"get\",\"promiseId\":\"g1\",\"key\":\"privateSigned\"}");
        assertEquals("true", answer().getString("result"));
        call("{\"method\":\"params\",\"promiseId\":\"g2\"}");
        assertEquals("true", answer().getJSONObject("result").getString("privateSigned"));
        call("{\"method\":\"save\",\"key\":\"privateSigned\",\"value\":null,\"persistence\":false}");
        assertFalse(PnApplication.tempCache.containsKey("privateSigned"));

        // persistence true stores the value in PnSP. After saving null, get falls back to the
        // supplied defaultvalue "none".
        call("{\"method\":\"save\",\"key\":\"jwt\",\"value\":\"a.b.c\",\"persistence\":true}");
        assertEquals("a.b.c", PnSP.get("jwt", ""));
        call("{\"method\":\"get\",\"promiseId\":\"g3\",\"key\":\"jwt\",\"defaultvalue\":\"\",\"persistence\":true}");
        assertEquals("a.b.c", answer().getString("result"));
        call("{\"method\":\"save\",\"key\":\"jwt\",\"value\":null,\"persistence\":true}");
        call("{\"method\":\"get\",\"promiseId\":\"g4\",\"key\":\"jwt\",\"defaultvalue\":\"none\",\"persistence\":true}");
        assertEquals("none", answer().getString("result"));
        // The stored value is an int while the default is an empty string; get still answers "80",
        // so a stored number is returned whatever type the default has.
        PnSP.put("safeInsetLeft", 80);
        call("{\"method\":\"get\",\"promiseId\":\"g5\",\"key\":\"safeInsetLeft\",\"defaultvalue\":\"\",\"persistence\":true}");
        assertEquals("80", answer().getString("result"));

        // Saving privateEXITFlag2 with a boolean value sets the matching flag on the hosting
        // PnMainActivity, in both directions.
        call("{\"method\":\"save\",\"key\":\"privateEXITFlag2\",\"value\":true,\"persistence\":false}");
        assertTrue(activity.isPrivateExitFlag2());
        call("{\"method\":\"save\",\"key\":\"privateEXITFlag2\",\"value\":false,\"persistence\":false}");
        assertFalse(activity.isPrivateExitFlag2());
    }

    // translate stores the texts and tells the permission page
    @Test
    public void translateStoresAndBroadcasts() {
        openPage();
        // The "json" field is stored verbatim under translateContent in PnSP, and a
        // permissionMsgUpdate broadcast tells the permission page to refresh.
        call("{\"method\":\"translate\",\"json\":\"{\\\"OK\\\":\\\"好\\\"}\"}");
        assertEquals("{\"OK\":\"好\"}", PnSP.get("translateContent", ""));
        assertNotNull(lastBroadcast("permissionMsgUpdate"));
    }

    // clipboard writes, reads back, and "debug.pnlog.output" turns the SDK log on
    @Test
    public void clipboardTurnsLogOn() throws Exception {
        // PnLog.isOutLog is static and this test switches it, so the old value is restored in
        // finally.
        boolean outLog = PnLog.isOutLog;
        PnLog.isOutLog = false;
        try {
            openPage();
            // Non-empty data writes to the clipboard and answers with only the promiseId; empty
            // data reads the clipboard back as the result.
            call("{\"method\":\"clipboard\",\"promiseId\":\"c1\",\"data\":\"hello\"}");
            assertEquals("c1", answer().getString("promiseId"));
            call("{\"method\":\"clipboard\",\"promiseId\":\"c2\",\"data\":\"\"}");
            assertEquals("hello", answer().getString("result"));
            assertFalse(PnLog.isOutLog);

            // Writing exactly "debug.pnlog.output" turns SDK logging on, which the check after the
            // read-back confirms.
            call("{\"method\":\"clipboard\",\"promiseId\":\"c3\",\"data\":\"debug.pnlog.output\"}");
            call("{\"method\":\"clipboard\",\"promiseId\":\"c4\",\"data\":\"\"}");
            assertEquals("debug.pnlog.output", answer().getString("result"));
            assertTrue(PnLog.isOutLog);
        } finally {
            PnLog.isOutLog = outLog;
        }
    }

    // In-page payment
    @Test
    public void inPagePayment() throws Exception {
        // Opens the payment page for product p1, with a null fourth argument.
        open(PnFragmentParamsHelper.getPaymentParmas("p1", "s1", "n1", null));

        // This provider answers the promise with the error REQUEST_NATIVE and leaves the page
        // open.
        call("{\"method\":\"pay\",\"promiseId\":\"w1\",\"productid\":\"p1\",\"data\":\"{\\\"provider\\\":\\\"weixin\\\",\\\"info\\\":\\\"x\\\"}\"}");
        assertEquals("REQUEST_NATIVE", answer().getString("error"));
        assertFalse(activity.isFinishing());

        // On the payment page getProduct answers with an empty error and no result field.
        call("{\"method\":\"getProduct\",\"promiseId\":\"q1\",\"productid\":\"p1\"}");
        JSONObject product = answer();
        assertEquals("q1", product.getString("promiseId"));
        assertEquals("", product.getString("error"));
        assertFalse(product.has("result"));
    }

    // billing runs only on a page opened with openBilling; finishTransaction without a price goes through
    @Test
    public void billingOnlyWhenOpenBilling() {
        openPage();
        // On a page not opened for billing, getProduct, pay and finishTransaction answer nothing,
        // so the last loaded URL is still the page itself.
        String page = lastUrl();
        call("{\"method\":\"getProduct\",\"promiseId\":\"q2\",\"productid\":\"p1\"}");
        call("{\"method\":\"pay\",\"promiseId\":\"q3\",\"productid\":\"p1\",\"data\":\"{\\\"provider\\\":\\\"google\\\"}\"}");
        call("{\"method\":\"finishTransaction\",\"productid\":\"p1\",\"purchasetoken\":\"t1\",\"transactionid\":\"x1\"}");
        assertEquals(page, lastUrl());
    }

    // alipay closes the page and, with no order info, goes no further
    @Test
    public void alipayWithoutOrderInfoClosesThePage() {
        open(PnFragmentParamsHelper.getPaymentParmas("p1", "s1", "n1", null));
        String page = lastUrl();
        // A pay with this provider and no "info" finishes the activity and loads nothing more.
        call("{\"method\":\"pay\",\"promiseId\":\"a1\",\"productid\":\"p1\",\"data\":\"{\\\"provider\\\":\\\"alipay\\\"}\"}");
        assertTrue(activity.isFinishing());
        assertEquals(page, lastUrl());
    }

    // Notifications to game
    @Test
    public void notifyGame() {
        openPage();
        // A notify with data sends a broadcast named by "notice" and carries the data as the
        // productid extra. Without data the broadcast has no extras.
        call("{\"method\":\"notify\",\"notice\":\"PnSDKRequestPaymentNotification\",\"data\":\"p1\"}");
        assertEquals("p1", lastBroadcast("PnSDKRequestPaymentNotification").getStringExtra("productid"));
        call("{\"method\":\"notify\",\"notice\":\"GameCustomNotification\"}");
        assertNull(lastBroadcast("GameCustomNotification").getExtras());

        int before = shadowOf(app).getBroadcastIntents().size();
        // Input that is not JSON, or that has an empty method, sends no broadcast, so the
        // broadcast list keeps its size.
        call("not json");
        call("{\"method\":\"\",\"notice\":\"GameCustomNotification\"}");
        assertEquals(before, shadowOf(app).getBroadcastIntents().size());
    }

    // term agreement and sign-in notices; the authorizeIntent kept while signed out is replayed once
    @Test
    public void notifyTermAndPassport() {
        openPage();
        // Agreeing to the terms stores termsAgree in PnSP, makes PnUtils.termAgreed() true and
        // sends the term broadcast.
        call("{\"method\":\"notify\",\"notice\":\"PnSDKTermNotification\",\"data\":\"{\\\"agree\\\":true}\"}");
        assertEquals(true, PnSP.get("termsAgree", false));
        assertTrue(PnUtils.termAgreed());
        assertNotNull(lastBroadcast("PnSDKTermNotification"));

        // The authorizeIntent link kept in tempCache is replayed on the passport notice when the
        // user is signed in. Its decoded url parameter is opened with "?&jwt=" plus the stored jwt
        // appended, so jwt j1 gives a URL ending in "/x?&jwt=j1".
        String link = "pnsdkx://h?action=authorizeIntent&url=http%3A%2F%2Flocalhost%3A8765%2Fx";
        PnApplication.tempCache.put("authorizeIntent", link);
        PnApplication.tempCache.put("privateSigned", "true");
        PnSP.put("jwt", "j1");
        call("{\"method\":\"notify\",\"notice\":\"PnSDKPassportNotification\"}");
        assertEquals(1, broadcastCount("PnSDKPassportNotification"));
        Intent replay = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, replay.getAction());
        assertEquals("http://localhost:8765/x?&jwt=j1", replay.getDataString());

        // A second passport notice still broadcasts but starts nothing, so the kept link is used
        // only once.
        call("{\"method\":\"notify\",\"notice\":\"PnSDKPassportNotification\"}");
        assertEquals(2, broadcastCount("PnSDKPassportNotification"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // payment end with data carries the order, without data reports failure; both reset the pay debounce
    @Test
    public void notifyPaymentEnd() {
        openPage();
        // lastClick is set to the current time in seconds, the same unit the debounce stores, to
        // simulate a recent pay tap.
        PnUtils.lastClick = System.currentTimeMillis() / 1000;
        // The order fields inside the data string are copied one by one into extras of the payment
        // broadcast.
        call("{\"method\":\"notify\",\"notice\":\"PnSDKPaymentNotification\",\"data\":"
                + "\"{\\\"productid\\\":\\\"p1\\\",\\\"nonce\\\":\\\"n1\\\",\\\"orderid\\\":\\\"o1\\\",\\\"transactionid\\\":\\\"t1\\\"}\"}");
        Intent done = lastBroadcast("PnSDKPaymentNotification");
        assertEquals("p1", done.getStringExtra("productid"));
        assertEquals("n1", done.getStringExtra("nonce"));
        assertEquals("o1", done.getStringExtra("orderid"));
        assertEquals("t1", done.getStringExtra("transactionid"));
        assertEquals(0, PnUtils.lastClick);

        PnUtils.lastClick = System.currentTimeMillis() / 1000;
        // Without data the payment broadcast is still sent, with no extras, and lastClick is reset
        // to 0 in this case too.
        call("{\"method\":\"notify\",\"notice\":\"PnSDKPaymentNotification\"}");
        assertEquals(2, broadcastCount("PnSDKPaymentNotification"));
        assertNull(lastBroadcast("PnSDKPaymentNotification").getExtras());
        assertEquals(0, PnUtils.lastClick);
    }

    // Device services
    @Test
    public void deviceServices() throws Exception {
        openPage();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // QUERY answers with the PackageManager result as a string: "0" for a granted permission
        // and "-1" for a denied one.
        call("{\"method\":\"permission\",\"promiseId\":\"m1\",\"action\":\"QUERY\",\"permission\":\"android.permission.CAMERA\"}");
        assertEquals("0", answer().getString("result"));
        call("{\"method\":\"permission\",\"promiseId\":\"m2\",\"action\":\"QUERY\",\"permission\":\"android.permission.RECORD_AUDIO\"}");
        assertEquals("-1", answer().getString("result"));

        // androidToast shows a toast with a custom view whose message sits in tv_message_toast. A
        // msg of "{}" shows none, so the count stays at 1.
        call("{\"method\":\"androidToast\",\"msg\":\"hello\"}");
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("hello", ((TextView) toast.getView().findViewById(R.id.tv_message_toast)).getText().toString());
        call("{\"method\":\"androidToast\",\"msg\":\"{}\"}");
        assertEquals(1, ShadowToast.shownToastCount());

        // toast loads toast.html into the private static PnMessage.mPnWebView, so the test reads
        // that view by reflection and checks the msg it was given as page data.
        call("{\"method\":\"toast\",\"msg\":\"ERROR_NOT_LOGIN\"}");
        Field field = PnMessage.class.getDeclaredField("mPnWebView");
        field.setAccessible(true);
        PnWebView toastPage = (PnWebView) field.get(null);
        assertEquals(PAGES + "toast.html", shadowOf(toastPage).getLastLoadedUrl());
        assertEquals("ERROR_NOT_LOGIN", new JSONObject(toastPage.getPageData()).getString("msg"));
        // showMessageTranslate reuses the toast page and passes the key and its parameter as JSON
        // page data.
        PnMessage.showMessageTranslate("ERROR_INFO_RETRY", "6");
        toastPage = (PnWebView) field.get(null);
        assertEquals("{\"key\":\"ERROR_INFO_RETRY\",\"param\":\"6\"}", toastPage.getPageData());
    }

    // setNotification parses its datetime string (past times dropped); deleteNotifications parses its JSON id list
    @Test
    public void localNotifications() throws Exception {
        // The test WorkManager must be in place before the bridge schedules work or getInstance is
        // called.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        openPage();
        // Dates are formatted in the same "yyyy-MM-dd HH:mm:ss" shape the bridge parses: one hour
        // ahead for n1 and n2, one hour back for n3.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String later = format.format(new Date(System.currentTimeMillis() + 3600_000L));
        String past = format.format(new Date(System.currentTimeMillis() - 3600_000L));
        for (String id : new String[]{"n1", "n2"}) {
            // Each scheduled notification becomes work tagged with its notification_id. A time
            // already in the past schedules nothing, so n3 has no work.
            call("{\"method\":\"setNotification\",\"notification_id\":\"" + id + "\",\"datetime\":\"" + later
                    + "\",\"title\":\"t\",\"body\":\"b\"}");
        }
        call("{\"method\":\"setNotification\",\"notification_id\":\"n3\",\"datetime\":\"" + past + "\",\"title\":\"t\",\"body\":\"b\"}");
        assertEquals(WorkInfo.State.ENQUEUED, state("n1"));
        assertEquals(WorkInfo.State.ENQUEUED, state("n2"));
        assertNull(state("n3"));

        // notification_ids is a JSON array encoded inside a string. Cancelling n1 leaves n2
        // queued.
        call("{\"method\":\"deleteNotifications\",\"notification_ids\":\"[\\\"n1\\\"]\"}");
        assertEquals(WorkInfo.State.CANCELLED, state("n1"));
        assertEquals(WorkInfo.State.ENQUEUED, state("n2"));
    }

    /**
     * Blocks on the WorkManager future and returns the state of the first work with the tag, or
     * null when none was ever enqueued.
     */
    private WorkInfo.State state(String tag) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosByTag(tag).get();
        return infos.isEmpty() ? null : infos.get(0).getState();
    }
}
