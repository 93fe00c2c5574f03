// Stand-in for the Aliyun push SDK, which no registry serves here: the init config and its builder,
// which ignores the values (nothing reads them back).
package com.alibaba.sdk.android.push.noonesdk;

import android.app.Application;

public class PushInitConfig {
    public static class Builder {
        public Builder application(Application application) {
            return this;
        }

        public Builder appKey(String appKey) {
            return this;
        }

        public Builder appSecret(String appSecret) {
            return this;
        }

        public PushInitConfig build() {
            return new PushInitConfig();
        }
    }
}
