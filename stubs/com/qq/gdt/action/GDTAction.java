// Stand-in for the GDT (Tencent ads) action SDK, which no registry serves here: every call (init
// included, and those of ActionUtils) is recorded as "method(arg, ...)" in CALLS, which tests read
// back. There is no ad click, so getClickID returns "".
package com.qq.gdt.action;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GDTAction {
    public static final List<String> CALLS = new ArrayList<>();

    public static void init(Context context, String userActionSetId, String appSecretKey) {
        record("init", userActionSetId, appSecretKey);
    }

    public static void start() {
        record("start");
    }

    public static void logAction(String actionType) {
        record("logAction", actionType);
    }

    public static void logAction(String actionType, JSONObject actionParam) {
        record("logAction", actionType, actionParam);
    }

    public static String getClickID(Context context) {
        return "";
    }

    static void record(String method, Object... args) {
        StringBuilder sb = new StringBuilder(method).append('(');
        for (int i = 0; i < args.length; i++) {
            sb.append(i > 0 ? ", " : "").append(args[i]);
        }
        CALLS.add(sb.append(')').toString());
    }
}
