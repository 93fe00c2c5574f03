/*
 * Robolectric tests for the SDK's Android components: process bootstrap, foreground tracking, the
 * anti-addiction timer, the launch gate activity, deep links into PnMainActivity, routing of page
 * types, back handling and the native close button. The static helpers here, reflection on private
 * statics, launcher registration and finding the top PnWebView, are shared with
 * AndroidCallbacksTest. setUp clears the foreground flag, the actAccount counter and the gate's
 * receiver singleton so each test starts from the same process state. Pages are driven as a web
 * page would drive them, by calling JsApi.Method with JSON through the PnSDKNative bridge and then
 * idling the main looper so queued UI work runs.
 */
package com.pn.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.pn.sdk.activitys.PnAppStartUpActivity;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.billing.BillingManager;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.fragment.PnFragmentParamsHelper;
import com.pn.sdk.permissions.IRequestPermissionsListener;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.PnWebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(PnTestRunner.class)
public class AndroidComponentsTest {

    /**
     * Empty activity the tests register as the game's launcher and use as a plain foreground
     * activity.
     */
    public static class GameActivity extends Activity {
    }

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PnUtils.lastClick = 0;
        PnApplication.isForground = false;
        // Private statics are reset through setStatic, since the tests cannot assign them
        // directly.
        setStatic(PnApplication.class, "actAccount", 0);
        setStatic(Class.forName("com.pn.sdk.activitys.AppStartTermBroadcastReceiver"), "mMyBroadcastReceiver", null);
    }

    /**
     * Writes a static field by its declared name, ignoring access checks; a wrong name throws
     * NoSuchFieldException and fails the calling test.
     */
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Reads a static field the same way, for values such as the timer handler and runnable.
     */
    static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Registers GameActivity with an icon and a MAIN/LAUNCHER filter so the package manager
     * resolves it as the app's launch activity; tests that skip this see no launcher.
     */
    static void registerLauncher(Application app) {
        ActivityInfo info = new ActivityInfo();
        info.name = GameActivity.class.getName();
        info.packageName = app.getPackageName();
        info.icon = android.R.drawable.ic_dialog_info;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(app, GameActivity.class), filter);
    }

    /**
     * The current page is the BaseFragment in R.id.frameLayout; any other fragment type there
     * throws ClassCastException.
     */
    static PnWebView topWebView(PnMainActivity activity) {
        return ((BaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout)).getPnWebview();
    }

    /**
     * PnMainActivity takes its page type from the type extra and the page parameters from the
     * bundle extra.
     */
    private static Intent page(String type, Bundle bundle) {
        return new Intent(RuntimeEnvironment.getApplication(), PnMainActivity.class).putExtra("type", type).putExtra("bundle", bundle);
    }

    /**
     * Replaces PnAppStartUpActivity's entry with one whose launch_activity meta-data names the
     * class the gate should start.
     */
    private void setLaunchActivity(String name) {
        ActivityInfo info = new ActivityInfo();
        info.name = PnAppStartUpActivity.class.getName();
        info.packageName = app.getPackageName();
        info.metaData = new Bundle();
        info.metaData.putString("launch_activity", name);
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
    }

    private PnMainActivity deepLink(String uri) {
        // Opens PnMainActivity with an ACTION_VIEW intent carrying the URI; create only, so the
        // activity never resumes.
        return Robolectric.buildActivity(PnMainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).create().get();
    }

    private Intent lastBroadcast() {
        java.util.List<Intent> all = shadowOf(app).getBroadcastIntents();
        // Newest broadcast; throws an index error if none was sent.
        return all.get(all.size() - 1);
    }

    // Process bootstrap
    @Test
    public void bootstrapKeepsConfigAndSurvivesMissingLaunchIntent() {
        // The application has already loaded pnsdk/config.json at startup: the same text sits in
        // tempCache and in PnSP, and term_method reads web.
        String config = PnUtils.getAssetsJson("pnsdk/config.json");
        assertEquals(config, PnApplication.tempCache.get("config"));
        assertEquals(config, PnSP.get("localConfigJson", ""));
        assertEquals("web", PnConfigParameterUtil.getConfig("term_method"));
        // mainClassName stays empty while no launcher exists; running initPnProvider again after
        // registerLauncher stores GameActivity's name, so startup survives a missing launch
        // intent.
        assertEquals("", PnSP.get("mainClassName", ""));
        registerLauncher(app);
        PnApplication.initPnProvider(app);
        assertEquals(GameActivity.class.getName(), PnSP.get("mainClassName", ""));
    }

    // Foreground and background switch
    @Test
    public void lifecycleTracksForegroundAndClearsPurchasingOrderInBackground() {
        ActivityController<GameActivity> first = Robolectric.buildActivity(GameActivity.class).setup();
        assertTrue(PnApplication.isForground);
        // With two activities, stopping the first keeps the app in foreground, moves
        // currentActivity to the second and keeps the pending order id o1.
        ActivityController<GameActivity> second = Robolectric.buildActivity(GameActivity.class).setup();
        BillingManager.mPurchasingOrderId = "o1";
        first.pause().stop();
        assertTrue(PnApplication.isForground);
        assertSame(second.get(), PnApplication.currentActivity);
        assertEquals("o1", BillingManager.mPurchasingOrderId);
        // Stopping the last one switches to background, clears currentActivity and empties
        // mPurchasingOrderId.
        second.pause().stop();
        assertFalse(PnApplication.isForground);
        assertNull(PnApplication.currentActivity);
        assertEquals("", BillingManager.mPurchasingOrderId);
    }

    // A page that pauses the timer over a background switch leaves one timer running when it closes
    @Test
    public void timerPausedByAPageRunsOnceAfterBackgroundSwitch() throws Exception {
        setStatic(PnApplication.class, "disableFcmDialogNum", 0);
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        // A usercenter URL with disable_fcm_dialog=1 pauses the timer; a background and foreground
        // round trip then checkRestartAntiAddiction restart it.
        PnApplication.checkAntiAddiction(JsApi.HTML_BASE_PATH + "usercenter.html?disable_fcm_dialog=1");
        game.pause().stop();
        game.start().resume();
        PnApplication.checkRestartAntiAddiction();
        Handler handler = (Handler) getStatic(PnApplication.class, "handler");
        Runnable timer = (Runnable) getStatic(PnApplication.class, "runnable");
        ShadowPausedMessageQueue queue = Shadow.extract(Looper.getMainLooper().getQueue());
        // Removing the timer runnable must drop exactly one queued message, e.g. 3 before and 2
        // after, proving the restart left no duplicate timer.
        int queued = queue.internalGetSize();
        handler.removeCallbacks(timer);
        assertEquals(1, queued - queue.internalGetSize());
    }

    // Launch gate starts the game activity named in meta-data
    @Test
    public void launchGateStartsGameActivityFromMetaData() {
        setLaunchActivity(GameActivity.class.getName());
        PnAppStartUpActivity gate = Robolectric.buildActivity(PnAppStartUpActivity.class).create().get();
        // The gate starts the class named in meta-data, finishes, and stores that name under
        // gameActivity.
        assertEquals(GameActivity.class.getName(), shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
        assertTrue(gate.isFinishing());
        assertEquals(GameActivity.class.getName(), PnSP.get("gameActivity", ""));
        // A class name that does not resolve starts nothing and leaves the gate open.
        setLaunchActivity("com.example.MissingActivity");
        gate = Robolectric.buildActivity(PnAppStartUpActivity.class).create().get();
        assertNull(shadowOf(gate).getNextStartedActivity());
        assertFalse(gate.isFinishing());
    }

    // Launch gate in CN waits for the terms page's agreement
    @Test
    public void launchGateShowsCnTermsAndStartsGameOnAgreement() throws Exception {
        // With channel cn_test the gate first opens term_cn.html as an openUrl page, marked
        // sdkOpenTerm in its result JSON, and waits.
        PnApplication.configJSONObject.put("channel", "cn_test");
        setLaunchActivity(GameActivity.class.getName());
        PnAppStartUpActivity gate = Robolectric.buildActivity(PnAppStartUpActivity.class).create().get();
        Intent term = shadowOf(gate).getNextStartedActivity();
        assertEquals("openUrl", term.getStringExtra("type"));
        assertEquals(JsApi.HTML_BASE_PATH + "term_cn.html", term.getBundleExtra("bundle").getString("url"));
        assertTrue(new JSONObject(term.getBundleExtra("bundle").getString("result")).getBoolean("sdkOpenTerm"));
        PnMainActivity termPage = Robolectric.buildActivity(PnMainActivity.class, term).setup().get();
        JsApi jsApi = (JsApi) shadowOf(topWebView(termPage)).getJavascriptInterface("PnSDKNative");
        // The terms page's notify call with PnSDKTermNotification and agree true makes the gate
        // start the game and finish.
        jsApi.Method("{\"method\":\"notify\",\"notice\":\"PnSDKTermNotification\",\"data\":{\"agree\":true},\"promiseId\":\"p1\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GameActivity.class.getName(), shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
        assertTrue(gate.isFinishing());
    }

    // Deep links; authorizeIntent sends the jwt only to pn_server's host
    @Test
    public void deepLinksRunTheirActions() throws Exception {
        // Before privateSigned is set, purchaseIntent only broadcasts the payment request with
        // productid p1 and finishes.
        PnMainActivity link = deepLink("pnsdkx://h?action=purchaseIntent&productIdentifier=p1");
        assertEquals("PnSDKRequestPaymentNotification", lastBroadcast().getAction());
        assertEquals("p1", lastBroadcast().getStringExtra("productid"));
        assertTrue(link.isFinishing());
        // serviceIntent opens the page type named by name; srvid s1 is copied into the result JSON
        // and nickname is empty.
        link = deepLink("pnsdkx://h?action=serviceIntent&name=userCenter&srvid=s1");
        Intent started = shadowOf(link).getNextStartedActivity();
        assertEquals("userCenter", started.getStringExtra("type"));
        JSONObject result = new JSONObject(started.getBundleExtra("bundle").getString("result"));
        assertEquals("s1", result.getString("srvid"));
        assertEquals("", result.getString("nickname"));
        // Once privateSigned is true and jwt J1 is stored, purchaseIntent opens the payment page
        // with productid p2 instead of broadcasting.
        PnApplication.tempCache.put("privateSigned", "true");
        PnSP.put("jwt", "J1");
        link = deepLink("pnsdkx://h?action=purchaseIntent&productIdentifier=p2&svrid=9&nonce=n2");
        started = shadowOf(link).getNextStartedActivity();
        assertEquals("payment", started.getStringExtra("type"));
        assertEquals("p2", new JSONObject(started.getBundleExtra("bundle").getString("result")).getString("productid"));
        deepLink("pnsdkx://h?action=authorizeIntent&url=" + Uri.encode("http://localhost:8765/p"));
        assertEquals("http://localhost:8765/p?&jwt=J1", shadowOf(app).getNextStartedActivity().getDataString());
        deepLink("pnsdkx://h?action=authorizeIntent&url=" + Uri.encode("https://example.com/p"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // Deep links without an action, unsigned or without url
    @Test
    public void deepLinkGuards() {
        registerLauncher(app);
        // A link with no action starts the launcher activity and finishes.
        PnMainActivity link = deepLink("pnsdkx://h");
        assertEquals(GameActivity.class.getName(), shadowOf(link).getNextStartedActivity().getComponent().getClassName());
        assertTrue(link.isFinishing());
        String authorize = "pnsdkx://h?action=authorizeIntent&url=" + Uri.encode("https://example.com/p");
        // Before signing, authorizeIntent is kept whole in tempCache under authorizeIntent and the
        // game is started instead.
        link = deepLink(authorize);
        assertEquals(GameActivity.class.getName(), shadowOf(link).getNextStartedActivity().getComponent().getClassName());
        assertEquals(authorize, PnApplication.tempCache.get("authorizeIntent"));
        PnApplication.tempCache.put("privateSigned", "true");
        // Earlier starts are dropped so the null check below sees only this link's result.
        shadowOf(app).clearNextStartedActivities();
        // Signed but with no url, the link starts nothing.
        deepLink("pnsdkx://h?action=authorizeIntent");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // Each page type group opens its page in a PnWebView with PnSDKNative
    @Test
    public void mainActivityOpensEachPageTypeGroup() {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Requesting a permission starts PnMainActivity; that started intent is taken below to
        // open the permission page.
        PnSDK.requestPermissions(game, new IRequestPermissionsListener() {
            public void onSuccess() {
            }

            public void onFailed() {
            }
        }, false, Manifest.permission.CAMERA);
        Bundle payment = PnFragmentParamsHelper.getPaymentParmas("p1", "s1", "n1", null);
        // Each row holds the intent, the expected page file and the expected page data; the
        // permission row lists CAMERA with isNecessary false and extra sdk, and a bare intent
        // falls back to main.html with {}.
        Object[][] groups = {
                {page("payment", payment), "payment.html", payment.getString("result")},
                {page("storereview", null), "storereview.html", "{}"},
                {page("requestSmsLogin", null).putExtra("extra", "bind"), "codelogin.html", "{\"mode\":\"sms\",\"extra\":\"bind\"}"},
                {shadowOf(game).getNextStartedActivity(), "permission.html",
                        "{\"permissions\":[\"android.permission.CAMERA\"],\"isNecessary\":false,\"extra\":\"sdk\"}"},
                {new Intent(app, PnMainActivity.class), "main.html", "{}"}};
        for (Object[] group : groups) {
            PnWebView webView = topWebView(Robolectric.buildActivity(PnMainActivity.class, (Intent) group[0]).setup().get());
            assertEquals(JsApi.HTML_BASE_PATH + group[1], shadowOf(webView).getLastLoadedUrl());
            assertTrue(shadowOf(webView).getJavascriptInterface("PnSDKNative") instanceof JsApi);
            // Page data must equal the bundle's result string, or {} when none is given.
            assertEquals(group[2], webView.getPageData());
        }
    }

    // Back goes to the page's handler when it has one, else closes the top page, and the last one finishes
    @Test
    public void backAsksThePageFirst() {
        PnMainActivity activity = Robolectric.buildActivity(PnMainActivity.class).setup().get();
        PnWebView webView = topWebView(activity);
        activity.onBackPressed();
        // Back first evaluates JS to ask the page; answering true hands control back to the page
        // through javascript:PnSDK.proceeBackNavigation().
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals("javascript:PnSDK.proceeBackNavigation()", shadowOf(webView).getLastLoadedUrl());
        openInNewPage(webView, JsApi.HTML_BASE_PATH + "service.html");
        PnWebView second = topWebView(activity);
        assertEquals(JsApi.HTML_BASE_PATH + "service.html", shadowOf(second).getLastLoadedUrl());
        activity.onBackPressed();
        // Answering false on the second page pops it: the first webView is top and visible again
        // and the activity stays open.
        shadowOf(second).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertSame(webView, topWebView(activity));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout).isVisible());
        activity.onBackPressed();
        // Answering false on the last page finishes the activity.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Calls the bridge's open method with target 302 to push url as a new page, then idles so the
     * fragment transaction runs before the caller reads the top page.
     */
    static void openInNewPage(PnWebView webView, String url) {
        ((JsApi) shadowOf(webView).getJavascriptInterface("PnSDKNative")).Method(
                "{\"method\":\"open\",\"url\":\"" + url + "\",\"target\":\"302\"}");
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Native buttons show only for outside pages; close removes the top page, and the last one finishes
    @Test
    public void closeButtonOnlyForOutsidePages() {
        PnMainActivity local = Robolectric.buildActivity(PnMainActivity.class,
                page("openUrl", PnFragmentParamsHelper.getOpenUrlParams(JsApi.HTML_BASE_PATH + "service.html", null))).setup().get();
        // A local HTML page hides the native button bar.
        assertEquals(View.GONE, local.findViewById(R.id.btnLayout).getVisibility());
        PnWebView first = topWebView(local);
        // Opens an outside URL as a new page; its close button pops only that page, leaving the
        // first page on top with one back-stack entry.
        openInNewPage(first, "https://example.com/help");
        local.findViewById(R.id.closeBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(local.isFinishing());
        assertSame(first, topWebView(local));
        assertEquals(1, local.getSupportFragmentManager().getBackStackEntryCount());
        // When an outside URL is the only page, the close button is visible and clicking it
        // finishes the activity.
        PnMainActivity web = Robolectric.buildActivity(PnMainActivity.class,
                page("openUrl", PnFragmentParamsHelper.getOpenUrlParams("https://example.com/help", null))).setup().get();
        View close = web.findViewById(R.id.closeBtn);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(web.isFinishing());
    }
}
