/*
 * Example host activity that connects a game to the SDK. It registers a receiver for the SDK's
 * notification broadcasts, builds a column of buttons that each call one PnSDK entry point, and
 * starts the SDK last in onCreate. New intents and activity results are forwarded to PnSDK. The
 * receiver is unregistered in onDestroy, pairing the single registration made per created
 * activity.
 */
package com.pn.example;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pn.sdk.PnSDK;

import java.util.HashMap;
import java.util.Map;

/**
 * Example host game: starts the SDK on create, calls the SDK from its buttons and logs the SDK's
 * broadcasts.
 */
public class GameActivity extends Activity {
    static final String TAG = "ExampleGame";
    /**
     * The receiver's filter holds exactly these actions, so broadcasts with any other action never
     * reach it.
     */
    static final String[] NOTIFICATIONS = {"PnSDKPassportNotification", "PnSDKPaymentNotification",
            "PnSDKRequestPaymentNotification", "PnSDKAdRewardsNotification"};

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only logs; ExampleStart reads these lines back by TAG.
            Log.i(TAG, "received " + intent.getAction() + " " + intent.getExtras());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        for (String action : NOTIFICATIONS) {
            filter.addAction(action);
        }
        // On Android 13 and later the receiver is registered as not exported, so only broadcasts
        // from this app reach it; older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.VERTICAL);
        addButton(buttons, "Sign in", () -> PnSDK.signIn(this));
        addButton(buttons, "Buy gems_60", () -> PnSDK.payWithProductID(this, "gems_60", "s1", "nonce-1", null));
        addButton(buttons, "User center", () -> PnSDK.userCenter(this, "s1", "Hero", "10", null));
        // The map is built once, and the same instance is passed on every click.
        Map<String, Object> ad = new HashMap<>();
        ad.put("label", "coins");
        addButton(buttons, "Rewarded ad", () -> PnSDK.showAdWithExtra(this, ad));
        addButton(buttons, "Remind in 1 h", () -> PnSDK.setNotification("energy", 3600, "Energy", "Your energy is full", null));
        addButton(buttons, "Sign out", () -> PnSDK.signOut(this));
        // The button column becomes the content view's only child, which is where ExampleStart
        // looks for the buttons.
        setContentView(buttons);

        // Called last in onCreate, once the receiver is registered, so the receiver is already
        // listening when the SDK starts.
        PnSDK.startWithAppID(this, "1001", "example-key", "example", "en");
    }

    private void addButton(LinearLayout parent, String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        // Each click runs its action on the main thread.
        button.setOnClickListener(v -> action.run());
        parent.addView(button);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Hands intents delivered to this already running activity to the SDK.
        PnSDK.onNewIntent(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the SDK, whatever the request code.
        PnSDK.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, matching the registration in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
