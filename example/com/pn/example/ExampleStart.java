/*
 * Runs the example game end to end under Robolectric and prints each SDK screen, page load and
 * broadcast that results. run() builds GameActivity, which starts the SDK. It then uses open() to
 * turn each activity the game was sent to into a real PnMainActivity, and webView() to reach the
 * WebView inside that activity's fragment. The terms page is accepted through the page's native
 * JavaScript bridge before any button is clicked, so the later screens start from an
 * accepted-terms state. After each step the main looper is idled so that posted work runs before
 * results are read.
 */
package com.pn.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.pn.sdk.PnTestRunner;
import com.pn.sdk.R;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.api.Api;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.wrappWebview.JsApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

/**
 * Starts the example game under Robolectric (the host here) and prints what the SDK opened and
 * sent. Run: mvn -B -q test -Dtest=ExampleStart
 */
@RunWith(PnTestRunner.class)
public class ExampleStart {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The test WorkManager must be installed before the activity is built, because a button
        // can schedule work and the energy query at the end reads from it.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        // Setup must have started an SDK screen, because terms is used below without a null check.
        PnMainActivity terms = open(game);
        System.out.println("The player agrees to the terms");
        JsApi jsApi = (JsApi) shadowOf(webView(terms)).getJavascriptInterface("PnSDKNative");
        // Calls the bridge the way the page would, with a notify message whose data, itself a JSON
        // string, carries agree set to true.
        jsApi.Method("{\"method\":\"notify\",\"notice\":\"PnSDKTermNotification\",\"data\":\"{\\\"agree\\\":true}\"}");
        ShadowLooper.idleMainLooper();
        // Api keeps the init WebView in a private static field, so reflection reads it with a null
        // receiver.
        Field field = Api.class.getDeclaredField("pnWebView");
        field.setAccessible(true);
        System.out.println("SDK init page loaded: " + shadowOf((WebView) field.get(null)).getLastLoadedUrl());

        ViewGroup content = game.findViewById(android.R.id.content);
        ViewGroup buttons = (ViewGroup) content.getChildAt(0);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            android.widget.Button button = (android.widget.Button) buttons.getChildAt(i);
            System.out.println("Button: " + button.getText());
            // Counting broadcasts before the click lets the inner loop print only the ones this
            // button caused.
            int sent = shadowOf(app).getBroadcastIntents().size();
            button.performClick();
            ShadowLooper.idleMainLooper();
            // Consumes the screen this button opened, if any; open returns null and prints nothing
            // when no activity was started.
            open(game);
            for (Intent intent : shadowOf(app).getBroadcastIntents().subList(sent, shadowOf(app).getBroadcastIntents().size())) {
                System.out.println("  SDK sent " + intent.getAction() + " " + intent.getExtras());
            }
        }
        // Lists work tagged "energy", the same id that the Remind button passes to
        // setNotification.
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosByTag("energy").get()) {
            System.out.println("Scheduled notification energy: " + info.getState());
        }
        // Broadcasts the game's receiver got are logged under its TAG, so this prints what reached
        // the game.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(GameActivity.TAG)) {
            System.out.println("Game log: " + item.msg);
        }
    }

    // Prints and opens the SDK screen the game was sent to, if any
    private PnMainActivity open(GameActivity game) {
        // getNextStartedActivity removes the intent from the queue, so each started screen is
        // opened only once.
        Intent next = shadowOf(game).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        Bundle bundle = next.getBundleExtra("bundle");
        System.out.println("  SDK opened " + next.getComponent().getShortClassName() + " type=" + next.getStringExtra("type"));
        // The SDK screen is built from the same intent, so it gets the type and bundle extras the
        // SDK put in.
        PnMainActivity main = Robolectric.buildActivity(PnMainActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("  page loaded: " + shadowOf(webView(main)).getLastLoadedUrl()
                + (bundle != null ? " data=" + bundle.getString("result") : ""));
        return main;
    }

    /**
     * Assumes R.id.frameLayout holds a BaseFragment; its getPnWebview stays null until the
     * fragment's view is created.
     */
    private static WebView webView(PnMainActivity main) {
        return ((BaseFragment) main.getSupportFragmentManager().findFragmentById(R.id.frameLayout)).getPnWebview();
    }
}
