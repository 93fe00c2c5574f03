// Stand-in for the MSA OAID SDK, which no registry serves here: the device is not supported.
// InitSdk calls the listener at once with an IdSupplierImpl (not supported, empty ids) and returns
// 1008610, the code OaidHelper reads as "the SDK called onSupport itself". InitCert returns false;
// the timeout and permission request do nothing. SDK_VERSION_CODE equals OaidHelper's
// HELPER_VERSION_CODE, so no version mismatch is logged.
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IPermissionCallbackListener;
import com.bun.miitmdid.pojo.IdSupplierImpl;

public class MdidSdkHelper {
    public static final int SDK_VERSION_CODE = 20240310;

    public static boolean InitCert(Context context, String cert) {
        return false;
    }

    public static void setGlobalTimeout(long timeoutMillis) {
    }

    public static int InitSdk(Context context, boolean isSDKLogOn, boolean isGetOAID, boolean isGetVAID,
                              boolean isGetAAID, IIdentifierListener listener) {
        listener.onSupport(new IdSupplierImpl());
        return 1008610;
    }

    public static void requestOAIDPermission(Context context, IPermissionCallbackListener listener) {
    }
}
