/*
 * Stand-in for Google Mobile Ads' banner view (com.google.android.gms.ads.AdView), which this build
 * cannot reach. No ad is ever served: loadAd reports a failed load (no fill) to the listener on the
 * main thread, isLoading is false, the size is the standard banner (320x50 dp).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * Extends View, not ViewGroup as the library's AdView does, so it holds no children.
 */
public class AdView extends View {

    private final AdSize adSize = new AdSize(320, 50);
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public boolean isLoading() {
        return false;
    }

    public AdSize getAdSize() {
        // Returns a fixed banner size, where the library returns null until a size is set.
        return adSize;
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
