/*
 * Stand-in for the NetEase one-click (carrier number) login SDK, which no registry serves here:
 * one small client whose calls are this stand-in's own design, made from what the project's
 * NeteaseQuicklogin wrapper needs. It answers plainly: the user cancels, unless a test's own call
 * sets a token. Every answer comes at once, on the calling thread.
 */
package com.netease.quicklogin;

import android.content.Context;

public final class QuickLoginClient {

    public interface TokenCallback {
        void onSuccess(String token);

        void onFailed(String msg);

        void onCancel();
    }

    private static String testToken;

    public QuickLoginClient(Context context, String businessId) {
    }

    /**
     * The next logins succeed with this token (null: back to cancelled).
     */
    public static void setToken(String token) {
        testToken = token;
    }

    /**
     * Prepares the carrier number so a later login is quick; nothing to prepare here.
     */
    public void prefetchMobileNumber() {
    }

    /**
     * Shows the one-click login page and answers what the user did there.
     */
    public void login(TokenCallback callback) {
        if (testToken != null) {
            callback.onSuccess(testToken);
        } else {
            callback.onCancel();
        }
    }
}
