// Stand-in for the TapTap SDK v4 (update), which no registry serves here: there is never an update,
// so updateGame answers onCancel at once.
package com.taptap.sdk.update;

import android.app.Activity;

public class TapTapUpdate {
    public static void updateGame(Activity activity, TapTapUpdateCallback callback) {
        callback.onCancel();
    }
}
