/*
 * Robolectric tests for the SDK's callback entry points: the WeChat sign-in and pay result
 * activities, the push message receiver, the local notification worker, the debug and error log
 * overlays, and sign-in providers that cannot run here. setUp registers the two nested entry
 * activities with the shadow package manager so Robolectric can build them, and clears static
 * state that would otherwise carry over from an earlier test. The helpers read posted
 * notifications from the shadow NotificationManager as sorted title/channel strings, so posting
 * order never matters. Each test drives a component directly and asserts on listener calls,
 * broadcasts, notifications or views.
 */
package com.pn.sdk;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.netease.quicklogin.QuickLoginClient;
import com.pn.sdk.AndroidComponentsTest.GameActivity;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.ali.cloud.PnAliCloudMessageReceiver;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.netease.NeteaseQuicklogin;
import com.pn.sdk.utils.LogOverlayManager;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wechat.IWechatPaymentListener;
import com.pn.sdk.wechat.WechatHelper;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.PnWebView;
import com.pn.sdk.wxapi.BaseWXEntryActivity;
import com.pn.sdk.wxapi.BaseWXPayEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(PnTestRunner.class)
@Config(instrumentedPackages = "com.tencent.mm.opensdk")
public class AndroidCallbacksTest {

    /**
     * Concrete subclasses of the base entry activities; setUp registers both under their nested
     * class names with the SDK theme.
     */
    public static class WXEntryActivity extends BaseWXEntryActivity {
    }

    public static class WXPayEntryActivity extends BaseWXPayEntryActivity {
    }

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Static state from an earlier test is cleared before each test; lastClick is also zeroed
        // between the two sign-in calls further down.
        PnUtils.lastClick = 0;
        PnLog.DEBUG = false;
        for (Class<?> entry : new Class<?>[]{WXEntryActivity.class, WXPayEntryActivity.class}) {
            ActivityInfo info = new ActivityInfo();
            info.name = entry.getName();
            info.packageName = app.getPackageName();
            info.theme = R.style.PnSDKTheme;
            shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        }
        // Nulling these static singletons by reflection keeps an instance built in one test from
        // being reused in the next.
        AndroidComponentsTest.setStatic(LogOverlayManager.class, "debugLogOverlay", null);
        AndroidComponentsTest.setStatic(NeteaseQuicklogin.class, "instance", null);
        QuickLoginClient.setToken(null);
    }

    @After
    public void tearDown() {
        // DEBUG is a static flag, so it is reset after every test to keep the overlay tests from
        // turning on debug logging for later ones.
        PnLog.DEBUG = false;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Notification n : notifications()) {
            // Each entry reads title/channel, for example t1/ALI; sorting makes the list
            // comparison independent of posting order.
            titles.add(n.extras.getString(Notification.EXTRA_TITLE) + "/" + n.getChannelId());
        }
        titles.sort(null);
        return titles;
    }

    // WeChat sign-in callback
    @Test
    public void wechatLoginPassesCodeOnlyForLoginState() {
        List<String> results = new ArrayList<>();
        // The bare launch, with no response, is expected to report failure with an empty id and
        // finish at once. The listener is set again before each response below instead of being
        // reused.
        WechatHelper.wechatLoginListener = (ok, openId, idToken, email, msg) -> results.add(ok + ":" + openId);
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        assertTrue(entry.isFinishing());
        // Both responses succeed with code c1; only state login forwards it, while state share
        // yields false with an empty id.
        for (String state : new String[]{"login", "share"}) {
            entry = Robolectric.buildActivity(WXEntryActivity.class).create().get();
            WechatHelper.wechatLoginListener = (ok, openId, idToken, email, msg) -> results.add(ok + ":" + openId);
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = 0;
            resp.state = state;
            resp.code = "c1";
            entry.onResp(resp);
            assertTrue(entry.isFinishing());
        }
        // Expected order: bare launch fails, login passes the auth code c1 in the openId slot,
        // share fails.
        assertEquals(Arrays.asList("false:", "true:c1", "false:"), results);
    }

    // WeChat pay callback
    @Test
    public void wechatPayReportsResultAndBroadcasts() {
        List<String> results = new ArrayList<>();
        IWechatPaymentListener listener = new IWechatPaymentListener() {
            public void onPaymentSuccess(String productId) {
                results.add("success:" + productId);
            }

            public void onError() {
                results.add("error");
            }

            public void onCancel() {
                results.add("cancel");
            }

            public void onInstalled(boolean isInstalled) {
            }
        };
        // Code 0 is expected to mean success and -2 cancel; each response carries productid,
        // orderid, nonce and amount as JSON in extData, numbered by loop index, e.g. p0, o0, n0
        // for the first.
        int[] codes = {0, -2};
        for (int i = 0; i < codes.length; i++) {
            WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).create().get();
            WechatHelper.mWechatPayResultListener = listener;
            PayResp resp = new PayResp();
            resp.errCode = codes[i];
            resp.extData = "{\"productid\":\"p" + i + "\",\"orderid\":\"o" + i + "\",\"nonce\":\"n" + i + "\",\"amount\":6}";
            entry.onResp(resp);
            assertTrue(entry.isFinishing());
        }
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).create().get();
        WechatHelper.mWechatPayResultListener = listener;
        // A SendAuth response handed to the pay activity is expected to report error and send no
        // broadcast, so only two intents exist.
        entry.onResp(new SendAuth.Resp());
        assertEquals(Arrays.asList("success:p0", "cancel", "error"), results);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(2, sent.size());
        // The success broadcast copies productid, nonce and orderid from extData and repeats
        // orderid as transactionid: p0, n0, o0, o0.
        assertEquals("PnSDKPaymentNotification", sent.get(0).getAction());
        assertEquals(Arrays.asList("p0", "n0", "o0", "o0"), Arrays.asList(sent.get(0).getStringExtra("productid"),
                sent.get(0).getStringExtra("nonce"), sent.get(0).getStringExtra("orderid"), sent.get(0).getStringExtra("transactionid")));
        // The cancel broadcast keeps orderid o1 but sends an empty productid.
        assertEquals(Arrays.asList("", "o1"), Arrays.asList(sent.get(1).getStringExtra("productid"), sent.get(1).getStringExtra("orderid")));
    }

    // Ali push notifications are posted once, each opening the game; messages are not
    @Test
    public void aliPushPostsNotifications() throws Exception {
        AndroidComponentsTest.registerLauncher(app);
        PnAliCloudMessageReceiver receiver = new PnAliCloudMessageReceiver();
        // An intent with no type is posted like one typed notification, while type message posts
        // nothing; so only t1 and t2 appear, each once, on channel ALI.
        receiver.onReceive(app, new Intent().putExtra("title", "t1").putExtra("summary", "s1"));
        receiver.onReceive(app, new Intent().putExtra("type", "message").putExtra("title", "m1").putExtra("content", "c1"));
        receiver.onReceive(app, new Intent().putExtra("type", "notification").putExtra("title", "t2").putExtra("summary", "s2")
                .putExtra("extraMap", "{\"k\":\"v\"}"));
        assertEquals(Arrays.asList("t1/ALI", "t2/ALI"), titles());
        for (Notification n : notifications()) {
            // Sending each contentIntent must start the launcher activity registered above.
            n.contentIntent.send();
            assertEquals(GameActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * Schedules a notification with delay 60 through PnSDK.setNotification, finds the work by its
     * id tag (the first match), checks it is waiting, then tells the test driver the delay has
     * passed and returns the work's fresh state.
     */
    private WorkInfo runLocalNotification(String id, String title) throws Exception {
        PnSDK.setNotification(id, 60, title, "body", null);
        WorkInfo info = WorkManager.getInstance(app).getWorkInfosByTag(id).get().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, info.getState());
        // With the synchronous executor set by the caller, marking the delay met runs the worker
        // inside this call, so the returned info already holds its end state.
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(info.getId());
        return WorkManager.getInstance(app).getWorkInfoById(info.getId()).get();
    }

    // Local notification worker
    @Test
    public void localNotificationWorkerPostsWhenDue() throws Exception {
        // The test WorkManager must be initialised before anything is enqueued; the synchronous
        // executor lets the work finish inside each call.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // With no launcher activity registered the worker still succeeds but posts nothing.
        assertEquals(WorkInfo.State.SUCCEEDED, runLocalNotification("n0", "t0").getState());
        assertTrue(notifications().isEmpty());
        // Once a launcher is registered, both later runs post their titles on channel pnPush.
        AndroidComponentsTest.registerLauncher(app);
        runLocalNotification("n1", "t1");
        runLocalNotification("n2", "t2");
        assertEquals(Arrays.asList("t1/pnPush", "t2/pnPush"), titles());
    }

    // Debug log overlay
    @Test
    public void debugOverlayListsLoggedLines() {
        // With DEBUG off, the activity's content view gains no overlay child.
        ActivityController<GameActivity> quiet = Robolectric.buildActivity(GameActivity.class).setup();
        assertEquals(0, ((ViewGroup) quiet.get().findViewById(android.R.id.content)).getChildCount());
        PnLog.DEBUG = true;
        ActivityController<GameActivity> shown = Robolectric.buildActivity(GameActivity.class).setup();
        for (int i = 0; i < 120; i++) {
            PnLog.d("PnSDK Test", "line " + i);
        }
        // Runs queued main-thread work before the overlay text is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The overlay is the first child of android.R.id.content; the TextView is the first child
        // of its first child.
        ViewGroup overlay = (ViewGroup) ((ViewGroup) shown.get().findViewById(android.R.id.content)).getChildAt(0);
        String[] lines = ((TextView) ((ViewGroup) overlay.getChildAt(0)).getChildAt(0)).getText().toString().split("\n");
        assertEquals(101, lines.length);
        assertEquals("D/PnSDK Test: line 20", lines[1]);
        assertEquals("D/PnSDK Test: line 119", lines[100]);
        // Pausing the activity is expected to hide the overlay.
        shown.pause();
        assertEquals(android.view.View.GONE, overlay.getVisibility());
    }

    // Debug and error log overlays move by the drag after a long press
    @Test
    public void logOverlaysMoveByTheDrag() throws Exception {
        PnLog.DEBUG = true;
        // Turning on isShowError and clearing the error overlay singleton makes the activity add a
        // second overlay, so content holds two children to drag.
        AndroidComponentsTest.setStatic(LogOverlayManager.class, "isShowError", true);
        AndroidComponentsTest.setStatic(LogOverlayManager.class, "errorLogOverlay", null);
        try {
            ViewGroup content = Robolectric.buildActivity(GameActivity.class).setup().get().findViewById(android.R.id.content);
            for (int i = 0; i < 2; i++) {
                android.view.View overlay = content.getChildAt(i);
                int left = overlay.getLeft();
                int dx = i == 0 ? 10 : -10;
                // Down, then one second of idle time to count as a long press, then a move 10 px
                // right for the first overlay and 10 px left for the second; the left edge must
                // shift by exactly dx, e.g. 0 to 10.
                overlay.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 100, 100, 0));
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
                overlay.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 1000, android.view.MotionEvent.ACTION_MOVE, 100 + dx, 100, 0));
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(left + dx, overlay.getLeft());
            }
        } finally {
            // isShowError is static, so finally restores it even when an assertion fails.
            AndroidComponentsTest.setStatic(LogOverlayManager.class, "isShowError", false);
        }
    }

    // Sign-in providers that cannot run here answer nothing
    @Test
    public void unavailableLoginProvidersAnswerNothing() {
        PnMainActivity activity = Robolectric.buildActivity(PnMainActivity.class).setup().get();
        PnWebView webView = AndroidComponentsTest.topWebView(activity);
        // The bridge is fetched under the name PnSDKNative, the name a page calls, and fed the
        // same JSON a page would send.
        JsApi jsApi = (JsApi) shadowOf(webView).getJavascriptInterface("PnSDKNative");
        jsApi.Method("{\"method\":\"login\",\"provider\":\"huawei\",\"extra\":\"\",\"promiseId\":\"p1\"}");
        // Zeroed again, as in setUp, so the first call's click time does not carry over to the
        // second.
        PnUtils.lastClick = 0;
        jsApi.Method("{\"method\":\"login\",\"provider\":\"ntauth\",\"extra\":\"\",\"promiseId\":\"p2\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // Neither provider may navigate, start an activity or store a loginType: the page stays at
        // main.html and loginType stays empty.
        assertEquals(JsApi.HTML_BASE_PATH + "main.html", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("", PnSP.get("loginType", ""));
        // The huawei request instead leaves its unsupported-system message under tag PnSDK Api.
        assertTrue(ShadowLog.getLogsForTag("PnSDK Api").stream().anyMatch(log -> log.msg.contains("非鸿蒙系统，不支持华为登录")));
    }
}
