package com.valralio.extern.licensing;

public final class R {

    public static final class string {
        public static int alc_msg_complete_onestore_login = 2131755044;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_AppCompat_ALCProxyActivity_Translucent = 2131820812;

        private style() {
        }
    }

    private R() {
    }
}
