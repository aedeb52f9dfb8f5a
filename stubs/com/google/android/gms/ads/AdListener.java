/*
 * Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads.AdListener), which this build
 * cannot reach: the banner events, each a no-op until overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
