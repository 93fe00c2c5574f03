// Stand-in for the GDT (Tencent ads) action SDK, which no registry serves here: each call is recorded
// in GDTAction.CALLS.
package com.qq.gdt.action;

public class ActionUtils {
    public static void onRegister(String method, boolean success) {
        GDTAction.record("onRegister", method, success);
    }

    public static void onLogin(String method, boolean success) {
        GDTAction.record("onLogin", method, success);
    }

    public static void onUpdateLevel(int level) {
        GDTAction.record("onUpdateLevel", level);
    }

    public static void onPurchase(String type, String name, String id, int num, String channel,
                                  String currency, int value, boolean success) {
        GDTAction.record("onPurchase", type, name, id, num, channel, currency, value, success);
    }
}
