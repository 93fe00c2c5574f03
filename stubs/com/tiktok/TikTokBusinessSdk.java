// Stand-in for the TikTok Business SDK, which no registry serves here: every call (init included) is
// recorded as "method(arg, ...)" in CALLS, which tests read back.
package com.tiktok;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Nothing reaches TikTok in this stub: calls are only recorded, and TTConfig keeps just the two
 * IDs, ignoring its context and enableAutoIapTrack, which in the real SDK turns on purchase
 * tracking.
 */
public class TikTokBusinessSdk {
    public static final List<String> CALLS = new ArrayList<>();

    public static class TTConfig {
        private String appId;
        private String ttAppId;

        public TTConfig(Context context) {
        }

        public TTConfig setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public TTConfig setTTAppId(String ttAppId) {
            this.ttAppId = ttAppId;
            return this;
        }

        public TTConfig enableAutoIapTrack() {
            return this;
        }
    }

    public static void initializeSdk(TTConfig config) {
        record("initializeSdk", config.appId, config.ttAppId);
    }

    public static void startTrack() {
        record("startTrack");
    }

    public static void identify(String externalId, String externalUserName, String phoneNumber, String email) {
        record("identify", externalId, externalUserName, phoneNumber, email);
    }

    public static void logout() {
        record("logout");
    }

    private static void record(String method, Object... args) {
        StringBuilder sb = new StringBuilder(method).append('(');
        for (int i = 0; i < args.length; i++) {
            sb.append(i > 0 ? ", " : "").append(args[i]);
        }
        CALLS.add(sb.append(')').toString());
    }
}
