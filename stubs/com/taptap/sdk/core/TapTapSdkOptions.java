// Stand-in for the TapTap SDK v4 (core), which no registry serves here: holds the init options
// (toString shows them, as TapHelper logs it).
package com.taptap.sdk.core;

import org.json.JSONObject;

public class TapTapSdkOptions {
    private final String clientId;
    private final int region;
    private final String channel;
    private boolean enableLog;
    private JSONObject properties;

    public TapTapSdkOptions(String clientId, String clientToken, int region, String channel) {
        this.clientId = clientId;
        this.region = region;
        this.channel = channel;
    }

    public void setEnableLog(boolean enableLog) {
        this.enableLog = enableLog;
    }

    public void setProperties(JSONObject properties) {
        this.properties = properties;
    }

    @Override
    public String toString() {
        return "TapTapSdkOptions{clientId=" + clientId + ", region=" + region + ", channel=" + channel
                + ", enableLog=" + enableLog + ", properties=" + properties + "}";
    }
}
