// Stand-in for the TapTap SDK v4 (service manager), which no registry serves here: Companion hands
// out a GidService whose TDID is "" and whose callback is never called, unless a test sets tdid
// first (then the callback gets it at once). Other services are null.
package com.taptap.sdk.servicemanager;

import com.taptap.sdk.common.services.GidService;

public class ServiceManager {
    public static String tdid = "";

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private final GidService gidService = new GidService() {
            @Override
            public void registerTdidCallback(TdidCallback callback) {
                if (tdid != null && !tdid.isEmpty()) {
                    callback.onTdidUpdated(tdid);
                }
            }

            @Override
            public String getCurrentTdid() {
                return tdid;
            }
        };

        public <T> T getService(Class<T> clazz) {
            return clazz == GidService.class ? clazz.cast(gidService) : null;
        }
    }
}
