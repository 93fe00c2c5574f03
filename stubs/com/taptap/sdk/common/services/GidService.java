// Stand-in for the TapTap SDK v4 (GID service), which no registry serves here: the TDID service type.
package com.taptap.sdk.common.services;

public interface GidService {
    void registerTdidCallback(TdidCallback callback);

    String getCurrentTdid();

    interface TdidCallback {
        void onTdidUpdated(String tdid);
    }
}
