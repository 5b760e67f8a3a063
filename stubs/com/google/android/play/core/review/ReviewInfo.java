// Stand-in for Play Core in-app review: the handle requestReviewFlow gives for launching the flow.
package com.google.android.play.core.review;

public final class ReviewInfo {
    ReviewInfo() {
    }
}
