/*
 * Stand-in for the Huawei AppGallery Connect crash SDK, which no registry serves here: it only
 * keeps the user id the project sets; no crash is collected or reported.
 */
package com.huawei.agconnect.crash;

public class AGConnectCrash {

    private static AGConnectCrash instance;

    private String userId;

    public static synchronized AGConnectCrash getInstance() {
        if (instance == null) {
            instance = new AGConnectCrash();
        }
        return instance;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
