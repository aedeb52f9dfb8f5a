/*
 * Stand-in for Play Core's ReviewManagerFactory (com.google.android.play.core.review.ReviewManagerFactory),
 * which this build cannot reach: hands out the review manager of a device without the Play Store.
 */
package com.google.android.play.core.review;

import android.content.Context;

public class ReviewManagerFactory {

    public static ReviewManager create(Context context) {
        // The context is ignored.
        return new ReviewManager();
    }
}
