/*
 * Robolectric tests start the main drawing activity with native graphics and wait until its draw
 * thread has taken the pending command and drawn its start-up cache, both signalled through two
 * preference keys. They then drive the activity with synthetic touches, back presses, a home-key
 * broadcast, lifecycle steps and a permission answer. A stroke is counted as the sum of the undo
 * and redo entries of list 0, so it stays counted whether or not it was undone. The @After hook
 * stops the draw thread of whichever activity getInstance returns, because each start leaves that
 * thread running.
 */
package it.velvitra.scribbles;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * Runs after every test, including the ones that start the activity twice; only the activity
     * returned by getInstance at that moment has its thread stopped.
     */
    @After
    public void stopDrawing() {
        MainActivity.getInstance().drawingView.stopDrawThread();
    }

    private static MainActivity start() throws Exception {
        // setup() takes the activity through create, start, resume and visible, so the drawing
        // view is attached and measured before the wait below begins.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Callers get the activity only once the draw thread is ready, so touches sent next are
        // not lost to a surface that is still starting.
        await(MainActivityTest::drawThreadReady);
        return a;
    }

    /** The draw thread has taken the last command and drawn the start-up cache (no "noDraw"). */
    private static boolean drawThreadReady() {
        return !ScribblesAccess.getPreferences().contains("comando") && !ScribblesAccess.getPreferences().contains("noDraw");
    }

    /**
     * Polls at most 1000 times with a 10 ms sleep, about ten seconds in all. Idling the main
     * looper on each pass lets posted main-thread work run between checks. The closing assertTrue
     * fails the test when the condition never came true, instead of letting it go on with stale
     * state.
     */
    private static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** One finger stroke across the middle of the drawing surface, as shown; waits until it is in the history. */
    private static void drawStroke(DrawView v) throws Exception {
        // Draws the view once into an offscreen bitmap of its own size, so the view goes through
        // its draw path before any touch arrives; this needs a width and height above zero, which
        // the start-up test asserts.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
        // Taken before the touches, so the wait below can tell when the new stroke has reached the
        // history.
        int before = strokes();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // All four events share down time t, so they form one gesture of 500 ms. On a 400 x 600
        // view the points are (160,300), (200,320), (240,300) and an up at (240,300).
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - 40, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, x, y + 20, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_MOVE, x + 40, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x + 40, y, 0));
        // The stroke reaches the history later than the touch calls return, so the test waits for
        // the count to grow instead of checking it at once.
        await(() -> strokes() > before);
    }

    private static int strokes() {
        return ScribblesAccess.getUndoCount(0) + ScribblesAccess.getRedoCount(0);
    }

    @Test
    public void startShowsPaletteDrawingSurfaceHiddenPopupAndBanner() throws Exception {
        MainActivity a = start();
        assertSame(a, MainActivity.getInstance());
        assertEquals(View.VISIBLE, a.findViewById(R.id.paletteView).getVisibility());
        // The drawing view must sit directly inside layoutDisegno, not merely somewhere in the
        // layout.
        assertSame(a.findViewById(R.id.layoutDisegno), a.drawingView.getParent());
        assertTrue(a.drawingView.isAttachedToWindow());
        assertTrue(a.drawingView.getWidth() > 0 && a.drawingView.getHeight() > 0);
        assertEquals(View.GONE, a.findViewById(R.id.popupView).getVisibility());
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.fragmentBanner) instanceof BannerFragment);
    }

    @Test
    public void backQuitsAndWithoutSaveOnExitTheNextStartIsBlank() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        await(MainActivityTest::drawThreadReady);
        drawStroke(a.drawingView);

        // With "save" off, leaving the app must keep no drawing for the next start.
        ScribblesAccess.putPreference("save", false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
        // Completes the lifecycle so that the next start builds a fresh activity and a fresh draw
        // thread.
        c.pause().stop().destroy();
        ScribblesHelper.clearLists(); // a new process: the drawing in memory is gone
        start();
        assertEquals(0, strokes());
    }

    @Test
    public void afterHomeAndBackTheScreenIsAsItWas() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        await(MainActivityTest::drawThreadReady);
        drawStroke(a.drawingView);
        int drawn = strokes();

        // The close-system-dialogs broadcast with reason "homekey" stands for a Home press; the
        // app is expected to record it as isBackground.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ScribblesAccess.getPreferences().getBoolean("isBackground", false));
        c.pause().stop();

        // The return from Home goes through restart, start and resume on the same activity
        // instance, so the drawing in memory must still be there.
        c.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // A screen opened next must not take itself for a return from the background.
        assertFalse(ScribblesAccess.getPreferences().getBoolean("isBackground", false));
        assertFalse(a.isFinishing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.paletteView).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.popupView).getVisibility());
        assertEquals(drawn, strokes());
    }

    @Test
    public void grantedStoragePermissionRerunsTheMenuItem() throws Exception {
        MainActivity a = start();
        a.dialogHelper.chooseMenuItem(R.string.jpg); // Files > jpg without storage access
        ShadowActivity sa = shadowOf(a);
        ShadowActivity.PermissionsRequest request = sa.getLastRequestedPermission();
        // 33 is the request code the activity uses for this menu path; the same code is handed
        // back below, which is how the activity knows which item to run again.
        assertEquals(33, request.requestCode);
        // Pops the permission dialog intent, so the next call returns only what the grant itself
        // started.
        sa.getNextStartedActivity(); // the system's permission dialog

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // After the grant the jpg item runs again and opens the file dialog, with the suffix
        // passed as an extra.
        Intent next = sa.getNextStartedActivity();
        assertEquals(SimpleFileDialog.class.getName(), next.getComponent().getClassName());
        assertEquals("jpg", next.getStringExtra("Suffix"));
    }
}
