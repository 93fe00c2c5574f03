// Stand-in for the TapTap SDK v4 (login), which no registry serves here: a signed-in account; the
// access token is whatever object a test gives (callers serialise it with Gson).
package com.taptap.sdk.login;

public class TapTapAccount {
    private final Object accessToken;

    public TapTapAccount(Object accessToken) {
        this.accessToken = accessToken;
    }

    public Object getAccessToken() {
        return accessToken;
    }
}
