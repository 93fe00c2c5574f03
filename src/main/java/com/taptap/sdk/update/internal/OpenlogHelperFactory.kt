/*
 * Works as a no-argument function that obtains an openlog from UpdateTracker's service for the
 * fixed module name and version.
 */
package com.taptap.sdk.update.internal

import com.taptap.sdk.kit.internal.openlog.ITapOpenlog

internal object OpenlogHelperFactory: () -> ITapOpenlog {
    override fun invoke(): ITapOpenlog =
        UpdateTracker.openLogService.obtainOpenlog(
            "TapUpdate",
            "4.9.0"
        )
}
