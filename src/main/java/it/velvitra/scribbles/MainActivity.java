/*
 * The drawing screen: onCreate builds the palette, popup and drawing views, applies the stored
 * background and keeps itself in a static field that other screens and adapters reach through
 * getInstance, mostly to use dialogHelper. onStart and onStop register and unregister the
 * connectivity and Home-key receivers through that helper, so they listen only while the screen is
 * visible. Permission results, the back key, the quit button and the background and banner
 * requests are all handed on to UtilityDialogs, ScribblesHelper or the banner fragment.
 */
package it.velvitra.scribbles;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

public class MainActivity extends AppCompatActivity {

    /**
     * Not cleared in onDestroy: Settings and the licence checks still use the last instance after
     * this screen has finished.
     */
    private static MainActivity instance;

    /**
     * Returns null until the first onCreate has run; MenuAdapter and SimpleFileDialog reach
     * dialogHelper through it.
     */
    public static MainActivity getInstance() {return instance;}

    public MyRelativeLayout containerLayout;
    public View overlayLayout;
    public PopUpView popUpView;
    public PaletteView paletteView;
    public DrawView drawingView;
    public UtilityDialogs dialogHelper;

    /**
     * Stays 9 (detail lines on) until onCreate reads the level; getLogLevel gives 10 when the
     * class is left out of memory_log.
     */
    private short logLevel = 9;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // PopUpView's error path and hideDecorView read the instance while the layout is built.
        instance = this;
        // Window features must be requested before any content view is set, so this runs first,
        // even before super.onCreate.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        try {
            ScribblesHelper.hideDecorView(getWindow().getDecorView());
            setContentView(R.layout.activity_main);
            logLevel = AppLogger.getLogLevel(this, "MainActivity");
            // Math.min logs lifecycle lines at level 2 even for an excluded class, so they reach
            // the file whenever level_log is at least 2.
            AppLogger.log(this, AppLogger.formatMessage("MainActivity", "onCreate", ""), (short) Math.min(logLevel, 2));

            // Built here, on the main thread, before the views below attach and read it.
            dialogHelper = new UtilityDialogs(this);
            // Each cast assumes the layout declares these custom view classes; a failing cast
            // jumps to the catch below and leaves this and the later fields null.
            containerLayout = (MyRelativeLayout) findViewById(R.id.layoutContainer);
            overlayLayout = findViewById(R.id.layoutOverlay);
            popUpView = (PopUpView) findViewById(R.id.popupView);
            paletteView = (PaletteView) findViewById(R.id.paletteView);
            // DrawView has only a (Context) constructor, so it is made here and not in the layout.
            drawingView = new DrawView(this);
            ((LinearLayout) findViewById(R.id.layoutDisegno)).addView(drawingView,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Must follow the lookup of containerLayout, which it paints and pads.
            setBackground();
            if (ScribblesHelper.isChangedOrientation()) {
                ScribblesAccess.getPreferencesEditor().putBoolean("isOrientationChanged", true).apply();
            }
            ScribblesHelper.incrementLaunchCount();
            ScribblesHelper.refreshBlackBoard();
            // An empty page leaves restorePaths without a drawing bitmap. In a process that is
            // still alive the canvas keeps its size, so onSizeChanged makes none: it is made here.
            ScribblesHelper.clearCache();
        } catch (Exception e) {
            // Any failure is only logged at level 0: the screen stays open with the fields set
            // before the failing step.
            AppLogger.log(this, AppLogger.formatMessage("MainActivity", "onCreate", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The banner fragment has run onActivityCreated by now, so adjustBanner finds its views.
        ScribblesHelper.levelUser();
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppLogger.log(this, AppLogger.formatMessage("MainActivity", "onStart", ""), (short) Math.min(logLevel, 2));
        // The screen is in front again: the secondary screens must not take it for a return from
        // the background.
        ScribblesHelper.setBackgroundFlag(false);
        // Paired with the stop calls in onStop, so each visible period registers the receivers
        // once.
        dialogHelper.startConnReceiver();
        dialogHelper.startHomeWatcher();
    }

    @Override
    protected void onStop() {
        AppLogger.log(this, AppLogger.formatMessage("MainActivity", "onStop", ""), (short) Math.min(logLevel, 2));
        dialogHelper.stopConnReceiver();
        dialogHelper.stopHomeWatcher();
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        AppLogger.log(this, AppLogger.formatMessage("MainActivity", "onBackPressed", ""), (short) Math.min(logLevel, 2));
        // super.onBackPressed is not called, so the screen does not finish by itself;
        // handleBackButton decides what the key does.
        dialogHelper.handleBackButton(null, null);
    }

    /**
     * Re-runs the menu item that asked for storage access, once access is granted. The request
     * codes are those UtilityDialogs.chooseMenuItem asks with.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppLogger.log(this, AppLogger.formatMessage("MainActivity", "onRequestPermissionsResult", "requestCode: " + requestCode), logLevel);
        // An empty result array means the request was cancelled; only the first permission's
        // result is checked.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // For example, a grant for code 31 re-runs the save item; codes not listed here are
        // ignored.
        switch (requestCode) {
            case 30:
                dialogHelper.chooseMenuItem(R.string.open);
                break;
            case 31:
                dialogHelper.chooseMenuItem(R.string.save);
                break;
            case 33:
                dialogHelper.chooseMenuItem(R.string.jpg);
                break;
            case 32:
                dialogHelper.chooseMenuItem(R.string.pdf);
                break;
            case 201:
                dialogHelper.chooseMenuItem(R.string.share);
                break;
        }
    }

    /**
     * 0 asks the banner fragment for the banner, 1 for the rewarded video. Also called on the
     * finished instance (from Settings or the shopping cart), where there may be no fragment.
     */
    public void adjustBanner(int tipo) {
        try {
            AppLogger.log(this, AppLogger.formatMessage("MainActivity", "adjustBanner", "tipo: " + tipo), logLevel);
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentBanner);
            // instanceof is also false when no fragment is found, so on a finished instance the
            // call does nothing.
            if (fragment instanceof BannerFragment) {
                // Any value other than 0, for example 2, loads the rewarded video.
                if (tipo == 0) {
                    ((BannerFragment) fragment).loadBanner();
                } else {
                    ((BannerFragment) fragment).loadRewardedVideo();
                }
            }
        } catch (Exception e) {
            AppLogger.log(this, AppLogger.formatMessage("MainActivity", "adjustBanner", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Keeps the drawing for the next start when "save on exit" is on, otherwise forgets the saved
     * one; then closes the screen.
     */
    public void btnQuit(View view) {
        try {
            AppLogger.log(this, AppLogger.formatMessage("MainActivity", "btnQuit", ""), logLevel);
            if ((Boolean) ScribblesAccess.getPreference("save")) {
                dialogHelper.savePaths();
            } else {
                ScribblesHelper.clearDrawingMemo();
            }
        } catch (Exception e) {
            AppLogger.log(this, AppLogger.formatMessage("MainActivity", "btnQuit", "Errore: " + e.getMessage()), (short) 0);
        }
        // finish sits outside the try so the screen closes even when saving or clearing the
        // drawing fails.
        finish();
    }

    /**
     * Applies the stored background (a picture back_0N, or the custom colour at the last index)
     * and the frame: the padding keeps the drawing inside it, and the frame picture is rebuilt
     * once the container has its size.
     */
    public void setBackground() {
        try {
            AppLogger.log(this, AppLogger.formatMessage("MainActivity", "setBackground", ""), logLevel);
            int sfondo = (Integer) ScribblesAccess.getPreference("sfondo");
            // The last index is the custom colour: with num_sfondi 5, sfondo 4 paints
            // color_picker_back and 0 to 3 load back_00 to back_03.
            if (sfondo == (Integer) ScribblesAccess.getPreference("num_sfondi") - 1) {
                containerLayout.setBackgroundColor((Integer) ScribblesAccess.getPreference("color_picker_back"));
            } else {
                // The drawable name is built from the index, so pictures must keep the back_0N
                // naming; getIdentifier returns 0 when no such drawable exists.
                containerLayout.setBackgroundResource(getResources().getIdentifier("back_0" + sfondo, "drawable", getPackageName()));
                ScribblesHelper.fixBackgroundRepeat(containerLayout, sfondo == 0);
            }
            int frameWidth = ScribblesHelper.getFrameWidth();
            // The same frame width pads all four sides, e.g. a width of 20 leaves a 20-pixel band
            // around the drawing.
            containerLayout.setPadding(frameWidth, frameWidth, frameWidth, frameWidth);
            // Posted to run after the next layout pass, when the container has its measured size
            // for the frame picture.
            containerLayout.post(new Runnable() {
                @Override
                public void run() {
                    ScribblesAccess.refreshPicture();
                    containerLayout.invalidate();
                }
            });
            ScribblesHelper.adjustPage();
        } catch (Exception e) {
            AppLogger.log(this, AppLogger.formatMessage("MainActivity", "setBackground", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Opens the store page to update the app and closes this screen; onStop unregisters the
     * receivers.
     */
    public void openStoreAndFinish() {
        // The log line carries the label updateAndUnregister, so search the log file for that
        // name.
        AppLogger.log(this, AppLogger.formatMessage("MainActivity", "updateAndUnregister", ""), logLevel);
        ScribblesHelper.rateApp();
        finish();
    }
}
