// Stand-in for the TapTap SDK v3 (login), which no registry serves here: a token given as JSON text.
package com.taptap.sdk;

public class AccessToken {
    private final String json;

    public AccessToken(String json) {
        this.json = json;
    }

    public String toJsonString() {
        return json;
    }
}
