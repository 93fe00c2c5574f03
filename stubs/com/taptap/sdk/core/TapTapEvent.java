// Stand-in for the TapTap SDK v4 (analytics events), which no registry serves here: every call is
// recorded as "method(arg, ...)" in CALLS, which tests read back.
package com.taptap.sdk.core;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Nothing is reported in this stub, unlike the TapTap SDK, which sends these events to its
 * analytics service; calls are only recorded.
 */
public class TapTapEvent {
    public static final List<String> CALLS = new ArrayList<>();

    public static void setUserId(String userId, JSONObject properties) {
        record("setUserId", userId, properties);
    }

    public static void userUpdate(JSONObject properties) {
        record("userUpdate", properties);
    }

    public static void deviceUpdate(JSONObject properties) {
        record("deviceUpdate", properties);
    }

    public static void userInitialize(JSONObject properties) {
        record("userInitialize", properties);
    }

    public static void clearUser() {
        record("clearUser");
    }

    public static void logPurchasedEvent(TapTapPurchasedEvent event) {
        record("logPurchasedEvent", event);
    }

    public static void logEvent(String name, JSONObject properties) {
        record("logEvent", name, properties);
    }

    private static void record(String method, Object... args) {
        StringBuilder sb = new StringBuilder(method).append('(');
        for (int i = 0; i < args.length; i++) {
            sb.append(i > 0 ? ", " : "").append(args[i]);
        }
        CALLS.add(sb.append(')').toString());
    }
}
