/*
 * Stand-in for Play Core's ReviewManager (com.google.android.play.core.review.ReviewManager), which
 * this build cannot reach. As on a device without the Play Store, every request fails: the tasks
 * it returns are already complete and unsuccessful.
 */
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.play.core.tasks.Task;

/**
 * A class here, whereas the library's ReviewManager is an interface.
 */
public class ReviewManager {

    public Task<ReviewInfo> requestReviewFlow() {
        return new Task<ReviewInfo>(new Exception("Play Store non disponibile"));
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        return new Task<Void>(new Exception("Play Store non disponibile"));
    }
}
