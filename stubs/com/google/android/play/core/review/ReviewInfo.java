/*
 * Stand-in for Play Core's ReviewInfo (com.google.android.play.core.review.ReviewInfo), which this
 * build cannot reach: the opaque token of an in-app review flow. The stand-in never hands one out.
 */
package com.google.android.play.core.review;

public abstract class ReviewInfo {
}
