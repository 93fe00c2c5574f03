// Stand-in for the ByteDance (Ocean Engine) convert SDK, which no registry serves here: every event
// is recorded as "method(arg, ...)" in CALLS, which tests read back.
package com.bytedance.ads.convert.event;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ConvertReportHelper {
    public static final List<String> CALLS = new ArrayList<>();

    public static void onEventRegister(String method, boolean success) {
        record("onEventRegister", method, success);
    }

    public static void onEventV3(String event, JSONObject params) {
        record("onEventV3", event, params);
    }

    public static void onEventPurchase(String type, String name, String id, int num, String channel,
                                       String currency, boolean success, int amount) {
        record("onEventPurchase", type, name, id, num, channel, currency, success, amount);
    }

    private static void record(String method, Object... args) {
        StringBuilder sb = new StringBuilder(method).append('(');
        for (int i = 0; i < args.length; i++) {
            sb.append(i > 0 ? ", " : "").append(args[i]);
        }
        CALLS.add(sb.append(')').toString());
    }
}
