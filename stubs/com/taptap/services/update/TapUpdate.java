// Stand-in for the TapTap SDK v3 (update), which no registry serves here: there is never an update,
// so updateGame answers onCancel at once.
package com.taptap.services.update;

import android.app.Activity;

public class TapUpdate {
    public static void updateGame(Activity activity, TapUpdateCallback callback) {
        callback.onCancel();
    }
}
