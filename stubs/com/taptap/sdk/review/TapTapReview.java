// Stand-in for the TapTap SDK v4 (review), which no registry serves here: openReview does nothing.
package com.taptap.sdk.review;

public class TapTapReview {
    public static void openReview() {
    }
}
