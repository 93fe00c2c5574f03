/*
 * Drives the SDK's public PnSDK entry points under Robolectric and checks what each one starts,
 * broadcasts, stores or loads: terms and init pages at start, login, sign-out, web service pages,
 * payment, product queries, pending purchases, scheduled notifications, permissions, sharing, QR
 * scanning, rewarded ads and analytics. A WebView shadow records every loaded URL with the view
 * that loaded it, so helpers can find the latest view for a page file and reach its JavaScript
 * bridge. setUp clears that record and the SDK's static state so one test cannot leak into the
 * next. Most tests call an entry point, drain the main looper, then inspect the next started
 * Intent, the app's broadcasts, PnSP values or a recorded view's page data.
 */
package com.pn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.WebView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.bytedance.csj.CsjRewardAd;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.PnZxingHelper;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.billing.IProductDetailsResponseListener;
import com.pn.sdk.billing.ProductDetails;
import com.pn.sdk.permissions.IRequestPermissionsListener;
import com.pn.sdk.thirdHelper.CSJHelper;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.workManagerPush.PnWorker;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.PnWebView;
import com.taptap.sdk.core.TapTapEvent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every WebView created in these tests is backed by RecordingWebView, which is what lets page()
 * map a loaded URL back to the view that loaded it.
 */
@RunWith(PnTestRunner.class)
@Config(shadows = HostApiTest.RecordingWebView.class)
public class HostApiTest {

    /**
     * Keeps ShadowWebView's loading behaviour and also appends the view and its URL at the same
     * index of two parallel lists, so VIEWS.get(i) is the view that loaded URLS.get(i).
     */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static because it has to collect entries from every WebView instance; setUp clears both
         * lists before each test.
         */
        static final List<WebView> VIEWS = new ArrayList<>();
        static final List<String> URLS = new ArrayList<>();
        @RealObject
        WebView real;

        @Override
        @Implementation
        protected void loadUrl(String url) {
            // The superclass call comes first so getLastLoadedUrl() on the shadow still reports
            // this URL, which several tests read directly.
            super.loadUrl(url);
            VIEWS.add(real);
            URLS.add(url);
        }
    }

    /**
     * page() compares against PAGES + file by exact equality, so a URL that differs in any way,
     * even by an added query, is not found.
     */
    private static final String PAGES = "file:///android_asset/pnsdk/ui/assets/html/pages/";

    private Application app;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        RecordingWebView.VIEWS.clear();
        RecordingWebView.URLS.clear();
        TapTapEvent.CALLS.clear();
        // Both click timestamps are zeroed so the first sign-in or payment call in a test is not
        // ignored because of a call made in an earlier test.
        PnUtils.lastClick = 0;
        setStatic(PnSDK.class, "signInlastClick", 0L);
        // These statics otherwise keep whatever the previous test left behind, such as an existing
        // web view in Api.pnWebView that would change which view later pages load into.
        setStatic(PnSDK.class, "checkTerm", true);
        setStatic(TermBroadcastReceiver.class, "mMyBroadcastReceiver", null);
        setStatic(Api.class, "pnWebView", null);
        setStatic(CSJHelper.class, "instance", null);
        setStatic(DataHelper.class, "hasTapDB", false);
        // Must run before any test schedules work; the test WorkManager lets work("n1") see
        // enqueued and cancelled states right after the calls return.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        // setup() takes the activity through create, start and resume, and its shadow records
        // every activity it starts, which nextStarted() reads back.
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The fields are static, so the receiver passed to set is null; a renamed field makes
     * getDeclaredField throw NoSuchFieldException and fails setUp.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Writes into the shared PnApplication.configJSONObject; put replaces any earlier value under
     * the same key.
     */
    private static void config(String key, String value) throws Exception {
        PnApplication.configJSONObject.put(key, value);
    }

    /**
     * Runs only tasks already due on the main looper; work posted with a delay needs idleFor, as
     * the terms-off start test does.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Scans from the newest entry backward, so if init.html was loaded twice the second view is
     * returned; null means no view ever loaded that page.
     */
    private static PnWebView page(String file) {
        for (int i = RecordingWebView.URLS.size() - 1; i >= 0; i--) {
            if (RecordingWebView.URLS.get(i).equals(PAGES + file)) {
                return (PnWebView) RecordingWebView.VIEWS.get(i);
            }
        }
        return null;
    }

    private static JsApi jsApi(String file) {
        // Returns the object registered under the bridge name "PnSDKNative" on the newest view for
        // the page, so tests can call Method() as the page's script would.
        return (JsApi) shadowOf(page(file)).getJavascriptInterface("PnSDKNative");
    }

    private Intent nextStarted() {
        // Each call removes one Intent from the queue; null means nothing else was started, which
        // tests use to prove a second call was ignored.
        return shadowOf(game).getNextStartedActivity();
    }

    private List<Intent> broadcasts(String action) {
        // Keeps every broadcast with the given action in sending order, so a size of 1 proves a
        // repeated call broadcast only once.
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private static String jwt(String payloadJson) {
        // Builds three dot-joined URL-safe Base64 segments without padding: a fixed header, the
        // given payload and a fixed third segment; the tests expect the payload to be read without
        // that segment being checked.
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"alg\":\"HS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(payloadJson.getBytes(StandardCharsets.UTF_8)) + ".c2ln";
    }

    private static void signIn(String jwt) {
        // Both halves are needed: accountNeedsFlagAndUid shows that the stored jwt without the
        // tempCache flag, or the flag without a uid, gives no account.
        PnSP.put("jwt", jwt);
        PnApplication.tempCache.put("privateSigned", "true");
    }

    /**
     * Takes alternating key and value arguments, so map("vip", 3) gives {vip=3}; an odd count
     * throws ArrayIndexOutOfBoundsException, a non-String key throws ClassCastException, and a
     * repeated key keeps its last value.
     */
    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private static String started(Intent intent, String key) throws Exception {
        Bundle bundle = intent.getBundleExtra("bundle");
        // "url" is read straight from the bundle; any other key comes from the JSON string under
        // "result" through optString, which gives "" for a missing key and text for numbers, so an
        // extraMap value of 3 reads back as "3".
        return key.equals("url") ? bundle.getString("url") : new JSONObject(bundle.getString("result")).optString(key);
    }

    // Start SDK (with terms gate)
    @Test
    public void startShowsTermsThenAgreementRunsInit() throws Exception {
        // With checkTerm on and no termAgreed extra, the terms page is started first, and
        // Api.pnWebView stays null because init has not run yet.
        PnSDK.startWithAppID(game, "1001", "key", "official", "en");
        idle();
        Intent term = nextStarted();
        assertEquals(PnMainActivity.class.getName(), term.getComponent().getClassName());
        assertEquals("openUrl", term.getStringExtra("type"));
        assertEquals(PAGES + "term.html", started(term, "url"));
        assertEquals("true", started(term, "sdkOpenTerm"));
        // The channel is stored with "_" and the system language appended, so "official" becomes
        // "official_" plus PnUtils.getSyslang().
        assertEquals("official_" + PnUtils.getSyslang(), PnSP.get("channel", ""));
        assertNull(getStatic(Api.class, "pnWebView"));

        // Building the activity from the terms Intent loads term.html; the notify message carries
        // its data as a nested JSON string, and agree:true is what sets termAgreed and lets init
        // load into Api.pnWebView.
        Robolectric.buildActivity(PnMainActivity.class, term).setup();
        jsApi("term.html").Method("{\"method\":\"notify\",\"notice\":\"PnSDKTermNotification\",\"data\":\"{\\\"agree\\\":true}\"}");
        idle();
        assertTrue(PnUtils.termAgreed());
        WebView init = (WebView) getStatic(Api.class, "pnWebView");
        assertEquals(PAGES + "init.html", shadowOf(init).getLastLoadedUrl());
    }

    // Start SDK (with terms gate): termAgreed from the game skips the page, a non-boolean one does not
    @Test
    public void termAgreedExtraSkipsTermsButOnlyAsBoolean() throws Exception {
        // A String "true" does not count as agreement, so the terms page is still started.
        PnSDK.startWithAppID(game, "1001", "key", "", "en", map("termAgreed", "true"));
        idle();
        assertEquals("openUrl", nextStarted().getStringExtra("type"));
        // The default "x" shows the empty channel was stored as "" with no language suffix, not
        // left unset.
        assertEquals("", PnSP.get("channel", "x"));

        // A Boolean true skips the terms activity: nothing is started, the new appid is stored and
        // init.html loads at once.
        PnSDK.startWithAppID(game, "1002", "key", "", "en", map("termAgreed", true));
        idle();
        assertNull(nextStarted());
        assertEquals("1002", PnSP.get("appid", ""));
        assertEquals(PAGES + "init.html", shadowOf((WebView) getStatic(Api.class, "pnWebView")).getLastLoadedUrl());
    }

    // Start SDK: config appid/channel win over the game's, term_method "none" goes to init (CN, after the device id)
    @Test
    public void configOverridesAndTermsOffGoStraightToInit() throws Exception {
        // Config values replace the game's appid and channel, and term_method "none" skips the
        // terms page.
        config("appid", "2001");
        config("channel", "cn_official");
        config("term_method", "none");
        PnSDK.startWithAppID(game, "1001", "key", "official", "en");
        // Advances the clock seven seconds so delayed tasks on the CN path run; idle() alone would
        // leave them pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertNull(nextStarted());
        assertEquals("2001", PnSP.get("appid", ""));
        assertEquals("cn_official_" + PnUtils.getSyslang(), PnSP.get("channel", ""));
        // langid still comes from the game's argument, since no config key replaced it.
        assertEquals("en", PnSP.get("langid", ""));
        assertEquals(PAGES + "init.html", shadowOf((WebView) getStatic(Api.class, "pnWebView")).getLastLoadedUrl());
    }

    // Sign in / account
    @Test
    public void signInOpensLoginOnceAndAccountReadsJwt() throws Exception {
        // The second call comes right after the first and starts nothing; the login Intent has no
        // extras and loads main.html.
        PnSDK.signIn(game);
        PnSDK.signIn(game);
        Intent login = nextStarted();
        assertEquals(PnMainActivity.class.getName(), login.getComponent().getClassName());
        assertNull(login.getExtras());
        assertNull(nextStarted());
        Robolectric.buildActivity(PnMainActivity.class, login).setup();
        assertNotNull(page("main.html"));

        // Before sign-in there is no account, and getDistinctID returns a non-empty id that stays
        // the same on a second call.
        assertNull(PnSDK.getAccountInfo());
        String guid = PnSDK.getDistinctID();
        assertFalse(guid.isEmpty());
        assertEquals(guid, PnSDK.getDistinctID());
        // age is a JSON number and guest a boolean, so the map returns Integer 17 and Boolean
        // true, not strings.
        String token = jwt("{\"uid\":\"u-1001\",\"identifier\":\"p?>>~~\",\"provider\":\"google\",\"tapdbid\":\"t9\",\"age\":17,\"idmd5\":\"md5x\",\"guest\":true}");
        signIn(token);
        // aa-status is taken from the tempCache entry privateAntiAStatus, not from the jwt.
        PnApplication.tempCache.put("privateAntiAStatus", "restricted");
        Map<String, Object> account = PnSDK.getAccountInfo();
        assertEquals(token, account.get("jwt"));
        assertEquals("u-1001", account.get("uid"));
        assertEquals(17, account.get("age"));
        assertEquals("md5x", account.get("idmd5"));
        assertEquals(true, account.get("guest"));
        assertEquals("restricted", account.get("aa-status"));
        // Once signed in, the distinct id switches from the earlier id to the jwt's uid.
        assertEquals("u-1001", PnSDK.getDistinctID());
    }

    // Sign in / account: signed flag without a uid in the jwt, or a jwt without the flag, is no account
    @Test
    public void accountNeedsFlagAndUid() {
        // A stored jwt with a uid but no privateSigned flag is not an account.
        PnSP.put("jwt", jwt("{\"uid\":\"u7\"}"));
        assertNull(PnSDK.getAccountInfo());
        // The flag with a jwt that has no uid is not an account either.
        signIn(jwt("{\"identifier\":\"x\",\"age\":3}"));
        assertNull(PnSDK.getAccountInfo());
        // A token that is not three Base64 segments also gives null instead of throwing.
        signIn("not-a-jwt");
        assertNull(PnSDK.getAccountInfo());
    }

    // Sign in / account: mute sign-in loads main.html with {"mute":true}, also while init waits for the device id
    @Test
    public void muteSignInLoadsMainPageMuted() throws Exception {
        // init on another thread: its device id answer reaches the main thread after muteSignIn
        HandlerThread init = new HandlerThread("init");
        // The thread is drained and quit before muteSignIn, and the main looper has not been
        // idled, so whatever init posted to the main thread is still queued when muteSignIn runs.
        init.start();
        new Handler(init.getLooper()).post(() -> Api.getInstance().init(game));
        shadowOf(init.getLooper()).idle();
        init.quit();
        PnSDK.muteSignIn(game);
        // Draining now runs init's queued work and the muted sign-in together; the final web view
        // must still show main.html with mute true, and init.html must have loaded as well.
        idle();
        PnWebView main = (PnWebView) getStatic(Api.class, "pnWebView");
        assertEquals(PAGES + "main.html", shadowOf(main).getLastLoadedUrl());
        assertTrue(new JSONObject(main.getPageData()).getBoolean("mute"));
        assertNotNull(page("init.html"));
    }

    // Sign out
    @Test
    public void signOutClearsSessionAndTellsGame() {
        signIn(jwt("{\"uid\":\"u1\"}"));
        PnSP.put("loginType", "google");
        // Sign-out is expected to clear the stored jwt and loginType, end the signed state and
        // send one passport broadcast without extras.
        PnSDK.signOut(game);
        idle();
        assertFalse(Api.isSigned());
        assertNull(PnSDK.getAccountInfo());
        assertEquals("", PnSP.get("jwt", ""));
        assertEquals("", PnSP.get("loginType", ""));
        List<Intent> passport = broadcasts("PnSDKPassportNotification");
        assertEquals(1, passport.size());
        assertNull(passport.get(0).getExtras());
        // logout.html loads first, then init.html loads again, and a toast page gets the literal
        // page data asserted below.
        assertNotNull(page("logout.html"));
        assertNotNull(page("init.html"));
        assertEquals("{\"msg\":\"BYE\"}", page("toast.html").getPageData());
    }

    // Open SDK web services
    @Test
    public void userCenterBugReportAndReviewOpenTheirPages() throws Exception {
        // extraMap entries are merged into the page's result JSON next to srvid and nickname; vip
        // 3 is read back as "3".
        PnSDK.userCenter(game, "s1", "nick", "10", map("vip", 3));
        Intent center = nextStarted();
        assertEquals("userCenter", center.getStringExtra("type"));
        assertEquals(PAGES + "usercenter.html", started(center, "url"));
        assertEquals("s1", started(center, "srvid"));
        assertEquals("nick", started(center, "nickname"));
        assertEquals("3", started(center, "vip"));

        // A null extraMap is accepted, and the page still gets its server id.
        PnSDK.bugReport(game, "s2", "nick2", "11", null);
        Intent bug = nextStarted();
        assertEquals("bugReport", bug.getStringExtra("type"));
        assertEquals(PAGES + "bugreport.html", started(bug, "url"));
        assertEquals("s2", started(bug, "srvid"));

        PnSDK.appReview(game, "s3", "nick3", "12", null);
        Intent review = nextStarted();
        // Each service sends its own exact type string, which PnMainActivity uses to pick the
        // flow.
        assertEquals("appreview", review.getStringExtra("type"));
        assertEquals(PAGES + "appreview.html", started(review, "url"));
    }

    // Open SDK web services: openService by name, "URL" opens the url, "URL" without url opens nothing
    @Test
    public void openServiceByNameAndUrl() throws Exception {
        // Any name other than "URL" opens service.html with the name and every extraMap entry in
        // its result JSON.
        PnSDK.openService(game, "faq", map("lang", "en"));
        Intent service = nextStarted();
        assertEquals("openService", service.getStringExtra("type"));
        assertEquals(PAGES + "service.html", started(service, "url"));
        assertEquals("faq", started(service, "name"));
        assertEquals("en", started(service, "lang"));

        // "URL" opens the given address directly as an openUrl page instead of service.html.
        PnSDK.openService(game, "URL", map("url", "https://example.com/a"));
        Intent url = nextStarted();
        assertEquals("openUrl", url.getStringExtra("type"));
        assertEquals("https://example.com/a", started(url, "url"));

        // Both a missing and an empty url start nothing; one null from nextStarted covers both
        // calls because each would have queued its own Intent.
        PnSDK.openService(game, "URL", map("other", "x"));
        PnSDK.openService(game, "URL", map("url", ""));
        assertNull(nextStarted());
    }

    // Open SDK web services: a numeric level in extraMap is reported, a malformed one is not
    @Test
    public void levelFromExtraMapReachesAnalytics() throws Exception {
        // tap_clientid is set so analytics calls are recorded in TapTapEvent.CALLS.
        config("tap_clientid", "tap1");
        PnSDK.userCenter(game, "s1", "n", "1", map("level", 12));
        PnSDK.bugReport(game, "s1", "n", "1", map("level", "12.5"));
        // Only the Integer level is sent through userUpdate; a frequency of 1 shows the "12.5"
        // string from bugReport was not sent as a second update.
        assertEquals(1, Collections.frequency(TapTapEvent.CALLS, "userUpdate({\"level\":12})"));
        assertFalse(TapTapEvent.CALLS.toString().contains("12.5"));
    }

    // Buy a product
    @Test
    public void paymentOpensPaymentPageOncePerThreeSeconds() throws Exception {
        // Payment needs a signed-in jwt; the second call comes within the click window and starts
        // nothing.
        signIn(jwt("{\"uid\":\"u1\"}"));
        PnSDK.payWithProductID(game, "gem100", "s1", "nonce1", map("role", "r1"));
        PnSDK.payWithProductID(game, "gem200", "s1", "nonce2", null);
        Intent pay = nextStarted();
        assertEquals("payment", pay.getStringExtra("type"));
        assertEquals(PAGES + "payment.html", started(pay, "url"));
        // openBilling is a plain bundle boolean, outside the result JSON that started() reads.
        assertTrue(pay.getBundleExtra("bundle").getBoolean("openBilling"));
        assertEquals("gem100", started(pay, "productid"));
        assertEquals("s1", started(pay, "srvid"));
        assertEquals("nonce1", started(pay, "nonce"));
        // The extraMap's role entry sits in the result JSON next to productid, srvid and nonce.
        assertEquals("r1", started(pay, "role"));
        assertNull(nextStarted());
    }

    // Buy a product: signed out -> message and a payment notification without extras
    @Test
    public void paymentWhileSignedOutFailsAtOnce() {
        // Signed out, no page starts; the call sends one payment broadcast without extras and
        // shows the not-logged-in toast.
        PnSDK.payWithProductID(game, "gem100", "s1", "nonce1", null);
        idle();
        assertNull(nextStarted());
        List<Intent> result = broadcasts("PnSDKPaymentNotification");
        assertEquals(1, result.size());
        assertNull(result.get(0).getExtras());
        assertEquals("{\"msg\":\"ERROR_NOT_LOGIN\"}", page("toast.html").getPageData());
    }

    // Query prices / subscriptions (CN: products page); a locale without a country gives no product
    @Test
    public void cnQueryGoesThroughProductsPage() throws Exception {
        // On the CN channel, products are priced through products.html instead of store billing.
        config("channel", "cn_official");
        List<List<ProductDetails>> answers = new ArrayList<>();
        PnSDK.queryWithProducts(game, Arrays.asList("gem100", "gem200"), (IProductDetailsResponseListener) answers::add);
        idle();
        // The page asks for its data with promiseId p1; the answer is a javascript: URL calling
        // PnSDK.resolvePromise with that id and the requested ids.
        jsApi("products.html").Method("{\"method\":\"pageData\",\"promiseId\":\"p1\"}");
        idle();
        String answer = shadowOf(page("products.html")).getLastLoadedUrl();
        assertTrue(answer, answer.startsWith("javascript:PnSDK.resolvePromise("));
        assertTrue(answer, answer.contains("\"p1\"") && answer.contains("[\"gem100\",\"gem200\"]"));
        // The products list is a JSON string inside the message, with amounts as strings.
        jsApi("products.html").Method("{\"method\":\"products\",\"locale\":\"zh_CN\",\"products\":"
                + "\"[{\\\"productid\\\":\\\"gem100\\\",\\\"amount\\\":\\\"6\\\"},{\\\"productid\\\":\\\"gem200\\\",\\\"amount\\\":\\\"12.5\\\"}]\"}");
        idle();
        assertEquals(1, answers.size());
        List<ProductDetails> list = answers.get(0);
        assertEquals(2, list.size());
        assertEquals("gem100", list.get(0).getProductId());
        assertEquals("CNY", list.get(0).getPriceCurrencyCode());
        // Amounts become micros by multiplying by 1,000,000: "6" gives 6,000,000 and "12.5" gives
        // 12,500,000; CNY comes from locale zh_CN.
        assertEquals(6_000_000L, list.get(0).getPriceAmountMicros());
        assertEquals("gem200", list.get(1).getProductId());
        assertEquals(12_500_000L, list.get(1).getPriceAmountMicros());
        // Locale "zh" has no country, so no currency can be chosen, and the listener gets an empty
        // list as a second answer.
        jsApi("products.html").Method("{\"method\":\"products\",\"locale\":\"zh\",\"products\":"
                + "\"[{\\\"productid\\\":\\\"gem100\\\",\\\"amount\\\":\\\"6\\\"}]\"}");
        idle();
        assertEquals(2, answers.size());
        assertTrue(answers.get(1).isEmpty());
    }

    // Query prices / subscriptions: a null product list answers an empty list at once
    @Test
    public void nullProductListAnswersEmptyList() {
        List<List<ProductDetails>> answers = new ArrayList<>();
        // No idle() call is made, so the empty answer has to arrive before queryWithProducts
        // returns.
        PnSDK.queryWithProducts(game, null, (IProductDetailsResponseListener) answers::add);
        assertEquals(1, answers.size());
        assertTrue(answers.get(0).isEmpty());
    }

    // Recover unfinished purchases
    @Test
    public void pendingProductIsAnnouncedOnce() {
        // privateProductIdFlag marks a purchase left unfinished.
        PnSP.put("privateProductIdFlag", "gem100");
        PnSDK.queryPendingTransaction(game);
        // Calling twice sends one request broadcast, because the first call clears the flag to "".
        PnSDK.queryPendingTransaction(game);
        idle();
        List<Intent> request = broadcasts("PnSDKRequestPaymentNotification");
        assertEquals(1, request.size());
        assertEquals("gem100", request.get(0).getStringExtra("productid"));
        assertEquals("", PnSP.get("privateProductIdFlag", ""));
    }

    // Recover unfinished purchases: CN builds do nothing and keep the flag
    @Test
    public void cnKeepsPendingFlag() throws Exception {
        // On the CN channel no broadcast is sent and the flag is left as it was.
        config("channel", "cn_official");
        PnSP.put("privateProductIdFlag", "gem100");
        PnSDK.queryPendingTransaction(game);
        idle();
        assertTrue(broadcasts("PnSDKRequestPaymentNotification").isEmpty());
        assertEquals("gem100", PnSP.get("privateProductIdFlag", ""));
    }

    /**
     * Blocks on the WorkManager future and returns the state of the first work tagged with the id,
     * or null when nothing was ever enqueued under it.
     */
    private WorkInfo.State work(String tag) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosByTag(tag).get();
        return infos.isEmpty() ? null : infos.get(0).getState();
    }

    // Local notifications
    @Test
    public void notificationsAreScheduledAndDeletedById() throws Exception {
        // One form takes a delay in seconds and the other a future Date; each is tagged with its
        // id so it can be looked up and cancelled.
        PnSDK.setNotification("n1", 60, "t1", "m1", null);
        PnSDK.setNotification("n2", new Date(System.currentTimeMillis() + 3_600_000), "t2", "m2", null);
        assertEquals(WorkInfo.State.ENQUEUED, work("n1"));
        assertEquals(WorkInfo.State.ENQUEUED, work("n2"));

        // Only n1 is cancelled; the empty id is skipped and n2 stays enqueued.
        PnSDK.deleteNotifications(Arrays.asList("n1", ""));
        assertEquals(WorkInfo.State.CANCELLED, work("n1"));
        assertEquals(WorkInfo.State.ENQUEUED, work("n2"));

        // A null list cancelled n2 too, so null acts as "delete every scheduled notification"
        // here.
        PnSDK.deleteNotifications(null);
        assertEquals(WorkInfo.State.CANCELLED, work("n2"));
    }

    // Local notifications: empty id and a past date are not scheduled
    @Test
    public void emptyIdAndPastDateAreDropped() throws Exception {
        // Neither call enqueues anything: no work exists under "old" or under the PnWorker class
        // tag.
        PnSDK.setNotification("", 60, "t", "m", null);
        PnSDK.setNotification("old", new Date(System.currentTimeMillis() - 60_000), "t", "m", null);
        assertNull(work("old"));
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag(PnWorker.class.getName()).get().isEmpty());
    }

    /**
     * Records callbacks in order, so a test can prove exactly one outcome was reported and which
     * one.
     */
    private static class Result implements IRequestPermissionsListener {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onSuccess() {
            calls.add("success");
        }

        @Override
        public void onFailed() {
            calls.add("failed");
        }
    }

    // Runtime permissions
    @Test
    public void missingPermissionsAreAskedAndGrantsReportSuccessOnce() {
        // INTERNET is registered with normal protection, so it is not asked for; only CAMERA and
        // POST_NOTIFICATIONS go into permissionsName.
        PermissionInfo internet = new PermissionInfo();
        internet.name = Manifest.permission.INTERNET;
        internet.protectionLevel = PermissionInfo.PROTECTION_NORMAL;
        shadowOf(app.getPackageManager()).addPermissionInfo(internet);
        Result result = new Result();
        PnSDK.requestPermissions(game, result, true, Manifest.permission.CAMERA, Manifest.permission.INTERNET, Manifest.permission.POST_NOTIFICATIONS);
        Intent ask = nextStarted();
        assertEquals("permisssion", ask.getStringExtra("type"));
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(ask.getStringArrayExtra("permissionsName")));
        assertTrue(ask.getBooleanExtra("isNecessary", false));

        // The host asks for one permission at a time, and success is reported only after the last
        // grant.
        PnMainActivity host = Robolectric.buildActivity(PnMainActivity.class, ask).setup().get();
        grant(host, Manifest.permission.CAMERA);
        assertTrue(result.calls.isEmpty());
        grant(host, Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(Collections.singletonList("success"), result.calls);
    }

    private void grant(PnMainActivity host, String permission) {
        // Checks that the host's most recent request was for this permission before the grant is
        // given.
        assertEquals(permission, shadowOf(host).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(permission);
        // 0 is PackageManager.PERMISSION_GRANTED; the denial test passes -1, PERMISSION_DENIED.
        host.onRequestPermissionsResult(Api.REQUEST_PERMISSION_CODE, new String[]{permission}, new int[]{0});
        idle();
    }

    // Runtime permissions: a denial reports failure and is remembered
    @Test
    public void denialReportsFailure() {
        Result result = new Result();
        PnSDK.requestPermissions(game, result, false, Manifest.permission.CAMERA);
        PnMainActivity host = Robolectric.buildActivity(PnMainActivity.class, nextStarted()).setup().get();
        // Result code -1 is a denial: the listener gets failed, and CAMERA is added to the
        // deniedPermissions string in PnSP.
        host.onRequestPermissionsResult(Api.REQUEST_PERMISSION_CODE, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        idle();
        assertEquals(Collections.singletonList("failed"), result.calls);
        assertTrue(((String) PnSP.get("deniedPermissions", "")).contains(Manifest.permission.CAMERA));
    }

    // Runtime permissions: granted ones answer at once, undeclared ones fail
    @Test
    public void grantedSucceedAndUndeclaredFail() {
        // Already granted permissions are answered at once with success and no page; a permission
        // the app does not declare is answered with failure, also without a page.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
        Result result = new Result();
        PnSDK.requestPermissions(game, result, false, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
        PnSDK.requestPermissions(game, result, false, Manifest.permission.READ_CONTACTS);
        assertEquals(Arrays.asList("success", "failed"), result.calls);
        assertNull(nextStarted());
    }

    // Share
    @Test
    public void facebookNotInstalledReportsErrorForImageAndLink() {
        List<String> errors = new ArrayList<>();
        // With no target app installed, both the image and the link share report "error" to the
        // callback.
        PnSDK.facebookFeedWithImage(game, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), errors::add);
        PnSDK.facebookFeedWithMessage(game, "hi", "https://example.com", map("k", "v"), errors::add);
        assertEquals(Arrays.asList("error", "error"), errors);
    }

    // Share: Instagram gets the picture through the SDK's FileProvider
    @Test
    public void instagramShareSendsImageUri() {
        android.content.pm.PackageInfo instagram = new android.content.pm.PackageInfo();
        instagram.packageName = "com.instagram.android";
        // The package is installed in the shadow PackageManager and external storage is marked
        // mounted, so the image can be written and shared.
        shadowOf(app.getPackageManager()).installPackage(instagram);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PnSDK.instagramFeedWithImage(game, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.instagram.android", send.getPackage());
        android.net.Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is sent as a content URI under the SDK's FileProvider authority, inside a send
        // Intent aimed at the installed package and wrapped in a chooser.
        assertEquals("com.pn.sdk.pnsdk.fileprovider", uri.getAuthority());
    }

    // Scan QR
    @Test
    public void scanOpensScannerAndDeliversResult() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        List<String> scans = new ArrayList<>();
        // A null listener starts nothing, since the result would have no receiver.
        PnSDK.scanQRCode(game, null, null);
        assertNull(nextStarted());
        PnSDK.scanQRCode(game, scans::add, null);
        Intent scanner = nextStarted();
        assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());
        assertTrue((scanner.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The scanner's result is delivered through the listener kept by PnZxingHelper, which is
        // the one passed to scanQRCode.
        PnZxingHelper.getScanQRListener().onScanComplete("qr-1");
        assertEquals(Collections.singletonList("qr-1"), scans);
    }

    // Scan QR: without camera permission the permission page is asked for CAMERA
    @Test
    public void scanWithoutCameraOpensScannerAfterGrant() {
        // Without CAMERA the permission page comes first, and the scanner starts only after the
        // grant is reported.
        PnSDK.scanQRCode(game, result -> { }, null);
        Intent ask = nextStarted();
        assertEquals("permisssion", ask.getStringExtra("type"));
        assertEquals(Collections.singletonList(Manifest.permission.CAMERA), Arrays.asList(ask.getStringArrayExtra("permissionsName")));
        grant(Robolectric.buildActivity(PnMainActivity.class, ask).setup().get(), Manifest.permission.CAMERA);
        assertEquals(CaptureActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    // Rewarded ad (CN)
    @Test
    public void cnAdCancelsWithoutAdAndRewardsWithOne() throws Exception {
        // Both CSJ ids are set so the CN ad path runs; before setAd there is no ad and the call
        // broadcasts cancel.
        config("channel", "cn_official");
        config("csj_appid", "c1");
        config("csj_unitid", "u1");
        PnSDK.showAdWithExtra(game, null);
        CsjRewardAd.setAd("gold", 5);
        PnSDK.showAdWithExtra(game, null);
        idle();
        List<Intent> ads = broadcasts("PnSDKAdRewardsNotification");
        assertEquals(2, ads.size());
        assertEquals("cancel", ads.get(0).getStringExtra("status"));
        // After setAd, the reward broadcast carries the label and amount given to setAd.
        assertEquals("reward", ads.get(1).getStringExtra("status"));
        assertEquals("gold", ads.get(1).getStringExtra("label"));
        assertEquals(5, ads.get(1).getIntExtra("amount", 0));
    }

    // Rewarded ad: no CSJ config (CN) or no AppLovin key shows nothing
    @Test
    public void missingAdConfigShowsNothing() throws Exception {
        // The default channel has no ad key and the CN channel has no CSJ ids, so neither call
        // broadcasts anything.
        PnSDK.showAdWithExtra(game, null);
        config("channel", "cn_official");
        PnSDK.showAdWithExtra(game, null);
        idle();
        assertTrue(broadcasts("PnSDKAdRewardsNotification").isEmpty());
    }

    // Analytics
    @Test
    public void eventsAreReportedOnceUnlessDup() throws Exception {
        config("tap_clientid", "tap1");
        // A repeated event name is reported once, while the event named dup_open is reported on
        // every call.
        PnSDK.evtTrack(game, "lvl10");
        PnSDK.evtTrack(game, "lvl10");
        PnSDK.evtTrack(game, "lvl20");
        PnSDK.evtTrack(game, "dup_open");
        PnSDK.evtTrack(game, "dup_open");
        assertEquals(1, Collections.frequency(TapTapEvent.CALLS, "logEvent(lvl10, null)"));
        assertEquals(1, Collections.frequency(TapTapEvent.CALLS, "logEvent(lvl20, null)"));
        assertEquals(2, Collections.frequency(TapTapEvent.CALLS, "logEvent(dup_open, null)"));
    }

    // Analytics: account and transaction pages get their data; signed out, no transaction
    @Test
    public void trackPagesCarryTheirData() throws Exception {
        // The account id argument replaces an openid from the map; other map entries such as srv
        // are passed through.
        PnSDK.trackAccount("acc1", map("openid", "old", "srv", "s1"));
        JSONObject account = new JSONObject(page("track_account.html").getPageData());
        assertEquals("acc1", account.getString("openid"));
        assertEquals("s1", account.getString("srv"));

        // Signed out, the transaction page is never loaded.
        PnSDK.trackTransaction(game, "gem100", "tx1", 4.99f, "USD");
        assertNull(page("track_transaction.html"));
        signIn(jwt("{\"uid\":\"u1\"}"));
        PnSDK.trackTransaction(game, "gem100", "tx1", 4.99f, "USD", map("srv", "s1"));
        JSONObject tx = new JSONObject(page("track_transaction.html").getPageData());
        assertEquals("tx1", tx.getString("orderid"));
        assertEquals("gem100", tx.getString("product"));
        assertEquals("USD", tx.getString("currency"));
        // The float 4.99 is not exact once widened to double, hence the 0.001 tolerance.
        assertEquals(4.99, tx.getDouble("price"), 0.001);
        assertEquals("s1", tx.getString("srv"));

        PnSP.put("translateContent", "{\"BYE\":\"Bye\"}");
        // setLanguage stores the new langid; the assertion then expects the key back unchanged,
        // even though translateContent has an entry for it.
        PnSDK.setLanguage("zh-cn");
        assertEquals("zh-cn", PnSP.get("langid", ""));
        assertEquals("BYE", PnUtils.getTextTranslate("BYE"));
    }
}
