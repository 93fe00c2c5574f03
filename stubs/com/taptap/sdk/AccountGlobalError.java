// Stand-in for the TapTap SDK v3 (login), which no registry serves here: an error given as JSON text.
package com.taptap.sdk;

public class AccountGlobalError {
    private final String json;

    public AccountGlobalError(String json) {
        this.json = json;
    }

    public String toJsonString() {
        return json;
    }
}
