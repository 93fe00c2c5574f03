// Stand-in for the TapTap SDK v4 (kit), which no registry serves here: the failure type.
package com.taptap.sdk.kit.internal.exception;

public class TapTapException extends Exception {
    public TapTapException(String message) {
        super(message);
    }
}
