/*
 * Holds one pending Runnable on the main-thread Handler: ACTION_DOWN schedules it, each run clicks
 * the held view and schedules the next, and ACTION_UP or ACTION_CANCEL removes it.
 */
package it.velvitra.scribbles;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

/**
 * Repeats the click of the held view: the first repeat after initialDelay ms, then one every
 * interval ms, until the finger is lifted. It returns false, so the view's own click (a plain
 * tap is one step) and long-click listeners still run. One instance may serve several views.
 */
public class RepeatTouchListener implements View.OnTouchListener {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final boolean enabled;
    private final int initialDelay;
    private final int interval;
    /**
     * Shared by every view this instance serves: a new press on another view takes over and
     * cancels the previous repeats.
     */
    private View heldView;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            // A view disabled while held stops the chain; it does not resume if re-enabled before
            // release.
            if (heldView != null && heldView.isEnabled()) {
                heldView.performClick();
                handler.postDelayed(this, interval);
            }
        }
    };

    public RepeatTouchListener(boolean enabled, int initialDelay, int interval) {
        this.enabled = enabled;
        this.initialDelay = initialDelay;
        this.interval = interval;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Clears any leftover repeat first, so a new press never runs two chains; with
                // enabled false nothing is scheduled and only the plain click happens.
                handler.removeCallbacks(repeater);
                if (enabled) {
                    heldView = v;
                    handler.postDelayed(repeater, initialDelay);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(repeater);
                heldView = null;
                break;
        }
        return false;
    }
}
