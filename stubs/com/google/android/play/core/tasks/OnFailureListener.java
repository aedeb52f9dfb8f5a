/*
 * Stand-in for Play Core's OnFailureListener (com.google.android.play.core.tasks.OnFailureListener),
 * which this build cannot reach.
 */
package com.google.android.play.core.tasks;

public interface OnFailureListener {

    void onFailure(Exception e);
}
