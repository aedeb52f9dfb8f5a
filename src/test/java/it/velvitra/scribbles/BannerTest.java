/*
 * Robolectric tests of the banner area at the bottom of MainActivity. start() records
 * com.android.vending as the installer, sets the network on or off and waits until the drawing
 * view takes touches. The frame, placeholder and shown helpers read the area's visibility, its
 * text and the alpha of two layers of its LayerDrawable background. The tests then drive
 * connectivity broadcasts, strokes, background changes, the licence level, the activity lifecycle
 * and a rewarded-video callback, and check what the area shows and what the trial becomes.
 */
package it.velvitra.scribbles;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.reward.RewardItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The banner area and the rewarded video with the ads stand-in, which serves no ad (issue 10). */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<MainActivity> start(boolean online) {
        // Set before the activity is built, so that any installer check made during start-up sees
        // it.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        setOnline(online);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the tasks that onCreate and onResume queued before the wait below begins.
        shadowOf(Looper.getMainLooper()).idle();
        // The drawing takes touches once the draw thread has drawn its start-up cache and the view is shown.
        for (int i = 0; i < 1000 && ScribblesAccess.getPreferences().contains("noDraw"); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        DrawView v = c.get().drawingView;
        // Draws one frame into a bitmap of the view's size, as the screen would when the view is
        // shown.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
        return c;
    }

    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi NetworkInfo makes the device online, and null as the active network
        // makes it offline.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private static TextView area(MainActivity a) {
        return a.findViewById(R.id.adContainerView);
    }

    private static Drawable layer(MainActivity a, int id) {
        // Looks up one layer of the area's background by id; frame and placeholder compare the
        // alpha of the immagine and forma layers.
        return ((LayerDrawable) area(a).getBackground()).findDrawableByLayerId(id);
    }

    private static boolean shown(MainActivity a) {
        // The banner layout and the text area must be visible while ad_view is GONE, so no ad has
        // taken the area's place.
        return a.findViewById(R.id.layoutBanner).getVisibility() == View.VISIBLE
                && area(a).getVisibility() == View.VISIBLE
                && a.findViewById(R.id.ad_view).getVisibility() == View.GONE;
    }

    /** The image frame: logo shown, no border, no text. */
    private static boolean frame(MainActivity a) {
        // Alpha 255 is fully opaque and 0 fully transparent, so exactly one of the two layers can
        // be seen.
        return shown(a) && area(a).getText().length() == 0
                && layer(a, R.id.immagine).getAlpha() == 255 && layer(a, R.id.forma).getAlpha() == 0;
    }

    /** The placeholder: text and border, logo hidden. */
    private static boolean placeholder(MainActivity a) {
        return shown(a) && a.getString(R.string.lblAdView).contentEquals(area(a).getText())
                && layer(a, R.id.immagine).getAlpha() == 0 && layer(a, R.id.forma).getAlpha() == 255;
    }

    private static void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        // A single-pointer event at the view's centre; down time and event time are the same
        // instant.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, v.getWidth() / 2f, v.getHeight() / 2f, 0));
    }

    @Test
    public void offlineFrameThenOnlinePlaceholderAndFrameAfterNoFillThenHiddenAtLevelFour() throws Exception {
        MainActivity a = start(false).get();
        // The level must be below 4 here, because at 4 the banner layout is GONE, as the end of
        // this test shows.
        assertTrue(ScribblesHelper.getLicenseLevel() < 4);
        assertTrue(frame(a));

        // The connection comes back while a stroke is in progress: the request waits for the stroke.
        touch(a.drawingView, MotionEvent.ACTION_DOWN);
        // The DOWN alone leaves a stroke in progress, and the connectivity broadcast arrives
        // during it.
        assertTrue(ScribblesAccess.isDrawing());
        setOnline(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idle();
        // Still the frame after idling, because no request was made while the stroke was in
        // progress.
        assertTrue(frame(a));

        touch(a.drawingView, MotionEvent.ACTION_UP);
        boolean sawPlaceholder = false;
        long end = System.currentTimeMillis() + 8000;
        // Runs the main looper one task at a time for up to 8 s and checks after each task, so a
        // short-lived placeholder state is not missed. The loop ends once the placeholder has been
        // seen and the frame is back.
        while (System.currentTimeMillis() < end && !(sawPlaceholder && frame(a))) {
            // With nothing queued, sleeps 10 ms so that work on other threads can post new tasks.
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
                sawPlaceholder |= placeholder(a);
            }
        }
        assertTrue(sawPlaceholder);
        assertTrue(frame(a));

        // Level 4, as the Settings screen forces it.
        ScribblesAccess.putPreference("force_level_user", 4);
        // levelUser applies the forced level at once, and level 4 hides the whole banner layout.
        ScribblesHelper.levelUser();
        assertEquals(4, ScribblesHelper.getLicenseLevel());
        assertEquals(View.GONE, a.findViewById(R.id.layoutBanner).getVisibility());
    }

    @Test
    public void changingBetweenDarkAndLightBackgroundSwapsLogoAndColour() {
        MainActivity a = start(false).get();
        // On the dark default the text uses the background_chiaro colour and the logo layer is
        // logo_ad_black; a light background swaps both.
        assertTrue(ScribblesHelper.isDarkBackground());
        assertEquals(ContextCompat.getColor(a, R.color.background_chiaro), area(a).getCurrentTextColor());
        // Drawables are compared by ConstantState, because getDrawable returns a new instance each
        // time while the instances from one resource share their state.
        assertSame(ContextCompat.getDrawable(a, R.drawable.logo_ad_black).getConstantState(),
                layer(a, R.id.immagine).getConstantState());

        // Clicks the background button up to 10 times and stops at the first light background; the
        // assertion below fails if none of the clicks gets there.
        for (int i = 0; i < 10 && ScribblesHelper.isDarkBackground(); i++) {
            a.findViewById(R.id.btnBackGround).performClick();
        }
        assertFalse(ScribblesHelper.isDarkBackground());
        assertEquals(ContextCompat.getColor(a, R.color.background_scuro), area(a).getCurrentTextColor());
        assertSame(ContextCompat.getDrawable(a, R.drawable.logo_ad_white).getConstantState(),
                layer(a, R.id.immagine).getConstantState());
    }

    @Test
    public void lifecycleReachesTheAdsAndARewardExtendsTheTrial() throws Exception {
        // One day is 86,400,000 ms.
        long day = 24L * 60 * 60 * 1000;
        // One day past the end of the trial: with 30 trial days this install date is 31 days ago.
        ScribblesAccess.putPreference("install_date", System.currentTimeMillis() - (ScribblesHelper.getTrialDays() + 1) * day);
        ActivityController<MainActivity> c = start(true);
        assertEquals(1, ScribblesHelper.getLicenseLevel());
        // The connection comes back during a stroke, and the screen closes before the ad requests
        // that waited for the stroke reach the UI thread.
        touch(c.get().drawingView, MotionEvent.ACTION_DOWN);
        // The network is not changed here, because start(true) already made it online.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        touch(c.get().drawingView, MotionEvent.ACTION_UP);
        // Gives the requests released by the stroke's end time to be posted, so they reach the UI
        // thread only after destroy.
        Thread.sleep(300);
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Even the requests that arrived after destroy leave no ad instance behind.
        assertNull(ScribblesAccess.getAdInstance());

        c = start(true);
        // A pause and a resume after the start; once the resumed screen has idled, the ad instance
        // must exist.
        c.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        int days = ScribblesHelper.getTrialDays();
        assertNotNull(ScribblesAccess.getAdInstance());
        // The reward reaches the listener directly: a type of giorni and an amount of 3 add 3 to
        // the trial days (for example 30 becomes 33), and the level goes from 1 to 2.
        ScribblesAccess.getAdInstance().getRewardedVideoAdListener().onRewarded(new RewardItem() {
            public String getType() { return "giorni"; }
            public int getAmount() { return 3; }
        });
        assertEquals(days + 3, ScribblesHelper.getTrialDays());
        assertEquals(2, ScribblesHelper.getLicenseLevel());
        assertEquals(app.getString(R.string.OK), ShadowToast.getTextOfLatestToast());

        // No idle after destroy: the instance must already be cleared when destroy returns.
        c.pause().stop().destroy();
        assertNull(ScribblesAccess.getAdInstance());
    }
}
