// Stand-in for the TapTap SDK v4 (update), which no registry serves here: the update callback.
package com.taptap.sdk.update;

public interface TapTapUpdateCallback {
    void onCancel();
}
