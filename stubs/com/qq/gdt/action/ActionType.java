// Stand-in for the GDT (Tencent ads) action SDK, which no registry serves here: action names.
package com.qq.gdt.action;

public class ActionType {
    public static final String START_APP = "START_APP";
}
