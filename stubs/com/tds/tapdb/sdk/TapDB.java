// Stand-in for the TapDB SDK, which no registry serves here: every call (init included) is recorded
// as "method(arg, ...)" in CALLS, which tests read back.
package com.tds.tapdb.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * No call reaches TapDB in this stub: each method only records its arguments, where the real SDK
 * configures itself and reports users, events and charges; init also ignores its context.
 */
public class TapDB {
    public static final List<String> CALLS = new ArrayList<>();

    public static void setHost(String host) {
        record("setHost", host);
    }

    public static void enableLog(boolean enable) {
        record("enableLog", enable);
    }

    public static void setOAIDCert(String cert) {
        record("setOAIDCert", cert);
    }

    public static void init(Context context, String clientId, String channel, String gameVersion) {
        record("init", clientId, channel, gameVersion);
    }

    public static void init(Context context, String clientId, String channel, String gameVersion,
                            boolean isCN, JSONObject properties) {
        record("init", clientId, channel, gameVersion, isCN, properties);
    }

    public static void setUser(String userId) {
        record("setUser", userId);
    }

    public static void setName(String name) {
        record("setName", name);
    }

    public static void setLevel(int level) {
        record("setLevel", level);
    }

    public static void setServer(String server) {
        record("setServer", server);
    }

    public static void trackEvent(String eventName, JSONObject properties) {
        record("trackEvent", eventName, properties);
    }

    public static void clearUser() {
        record("clearUser");
    }

    public static void onCharge(String orderId, String product, long amount, String currency, String payment) {
        record("onCharge", orderId, product, amount, currency, payment);
    }

    private static void record(String method, Object... args) {
        StringBuilder sb = new StringBuilder(method).append('(');
        for (int i = 0; i < args.length; i++) {
            sb.append(i > 0 ? ", " : "").append(args[i]);
        }
        CALLS.add(sb.append(')').toString());
    }
}
