// Stand-in for the TapTap SDK v3 (common), which no registry serves here: the init config and its
// builder, which ignores the values (nothing reads them back).
package com.tds.common.entities;

import android.content.Context;

public class TapConfig {
    public static class Builder {
        public Builder withAppContext(Context context) {
            return this;
        }

        public Builder withClientId(String clientId) {
            return this;
        }

        public Builder withClientToken(String clientToken) {
            return this;
        }

        public Builder withServerUrl(String serverUrl) {
            return this;
        }

        public Builder withRegionType(int regionType) {
            return this;
        }

        public Builder withTapDBConfig(TapDBConfig tapDBConfig) {
            return this;
        }

        public TapConfig build() {
            return new TapConfig();
        }
    }
}
