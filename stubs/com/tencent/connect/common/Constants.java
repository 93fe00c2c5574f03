// Stand-in for the QQ (Tencent Open) SDK, which no registry serves here: the login parameter keys
// and the login request code (values chosen here).
package com.tencent.connect.common;

public class Constants {
    public static final String KEY_RESTORE_LANDSCAPE = "restore_landscape";
    public static final String KEY_SCOPE = "scope";
    public static final String KEY_QRCODE = "qrcode";
    public static final String KEY_ENABLE_SHOW_DOWNLOAD_URL = "enable_show_download_url";
    public static final int REQUEST_LOGIN = 10101;
}
