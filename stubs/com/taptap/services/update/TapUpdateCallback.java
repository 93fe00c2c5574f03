// Stand-in for the TapTap SDK v3 (update), which no registry serves here: the update callback.
package com.taptap.services.update;

public interface TapUpdateCallback {
    void onCancel();
}
