/*
 * Static helpers that the drawing screens call for persistence, undo and redo history, rendering,
 * licensing, rating prompts and small UI chores. Drawing state lives in ScribblesAccess: pages
 * (layers) with undo, redo and integer marker stacks, a shared brush paint, path and canvas, and a
 * snapshot bitmap. saveUndoState, undo and redo move DrawElements between those stacks, and
 * clearCache swaps in a blank snapshot afterwards. readFile copies a saved text file into
 * preferences, restorePaths and recoverPaths rebuild the stacks from those preferences, and
 * renderImage replays the undo stack into a shareable bitmap. The licence level comes from the
 * install date, trial days and installer checks; levelUser writes it, and getUserDescription and
 * trialExpired read it back.
 */
package it.velvitra.scribbles;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.graphics.ColorUtils;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.Task;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import it.velvitra.scribbles.billing.Purchase;

public class ScribblesHelper {

    /**
     * Log level for this class, read once when the class loads. Every non-error log call below
     * passes it, while error paths pass level 0.
     */
    private static short TAG = AppLogger.getLogLevel(Scribbles.getAppContext(), "StaticClass");
    private static final AtomicInteger idCounter = new AtomicInteger(15000000);
    /**
     * Tint colours for tiled backgrounds, indexed by the "sfondo_back" preference in
     * fixBackgroundRepeat. Valid indices are 0 to 4; any other stored value throws inside that
     * method's try block, so the tint step and everything after it are skipped.
     */
    private static int[] sfondiARGB = {
            Color.WHITE,
            Color.RED,
            Color.GREEN,
            Color.YELLOW,
            Color.CYAN,
    };

    /**
     * Writes the one-shot "isBackground" flag that checkIsBackground reads and then removes.
     * commit() writes synchronously, so the flag is stored before this returns.
     */
    public static void setBackgroundFlag(boolean flag) {
        ScribblesAccess.getPreferencesEditor().putBoolean("isBackground", flag).commit();
    }

    /**
     * Acts on the flag only when the key exists. When it is true the activity is finished, and
     * only on a back press is MainActivity started first with the "onStart" extra. Either way the
     * key is removed afterwards, so a later call does nothing until setBackgroundFlag runs again.
     */
    public static void checkIsBackground(Activity activity, boolean onBackPress) {

        AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "checkIsBackground",
                "Classe: " + Scribbles.getAppContext().getClass().getSimpleName()), TAG);
        if (ScribblesAccess.getPreferences().contains("isBackground")) {

            if (ScribblesAccess.getPreferences().getBoolean("isBackground", false)) {
                AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "checkIsBackground",
                        "Start MainActivity"), TAG);
                if (onBackPress) {
                    Intent startMainActivity = new Intent(Scribbles.getAppContext(), MainActivity.class);
                    startMainActivity.putExtra("onStart", true);
                    activity.startActivity(startMainActivity);
                }

                activity.finish();
            }
            // Removal runs whether the flag was true or false. This keeps the check one-shot per
            // setBackgroundFlag call.
            ScribblesAccess.getPreferencesEditor().remove("isBackground").commit();
        }
    }

    /**
     * Copies values from the ScribblesAccess preference store into the default SharedPreferences
     * under the keys the settings screen uses. Integers are stored as their decimal strings. Three
     * keys are renamed on the way: "frame", "auto_hide" and "save" become "swc_frame",
     * "swc_auto_hide" and "swc_save".
     */
    public static void refreshSettings() {
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "refreshSettings", ""), TAG);
            // Each cast expects the stored type: Boolean for flags and int for counts. A null
            // value or a wrong type throws, which skips every remaining put and the final commit.
            ScribblesAccess.getDefaultPrefsEditor().putBoolean("cache_icon", (Boolean) ScribblesAccess.getPreference("cache_icon"));
            ScribblesAccess.getDefaultPrefsEditor().putString("draw_cache", String.valueOf((int) ScribblesAccess.getPreference("draw_cache")));
            ScribblesAccess.getDefaultPrefsEditor().putBoolean("check_market", (Boolean) ScribblesAccess.getPreference("check_market"));
            ScribblesAccess.getDefaultPrefsEditor().putBoolean("enable_buy", (Boolean) ScribblesAccess.getPreference("enable_buy"));
            ScribblesAccess.getDefaultPrefsEditor().putString("days_trial", String.valueOf((int) ScribblesAccess.getPreference("days_trial")));
            ScribblesAccess.getDefaultPrefsEditor().putString("force_level_user", String.valueOf((int) ScribblesAccess.getPreference("force_level_user")));
            ScribblesAccess.getDefaultPrefsEditor().putString("click_count_rating", String.valueOf((int) ScribblesAccess.getPreference("click_count_rating")));
            ScribblesAccess.getDefaultPrefsEditor().putString("launch_count_rating", String.valueOf((int) ScribblesAccess.getPreference("launch_count_rating")));
            ScribblesAccess.getDefaultPrefsEditor().putString("days_before_rating", String.valueOf((int) ScribblesAccess.getPreference("days_before_rating")));
            ScribblesAccess.getDefaultPrefsEditor().putString("dim_frame", String.valueOf((int) ScribblesAccess.getPreference("dim_frame")));
            ScribblesAccess.getDefaultPrefsEditor().putBoolean("swc_frame", (Boolean) ScribblesAccess.getPreference("frame"));
            ScribblesAccess.getDefaultPrefsEditor().putBoolean("swc_auto_hide", (Boolean) ScribblesAccess.getPreference("auto_hide"));
            ScribblesAccess.getDefaultPrefsEditor().putBoolean("swc_save", (Boolean) ScribblesAccess.getPreference("save"));

            // One commit for all the puts above, so the settings values are written together.
            ScribblesAccess.getDefaultPrefsEditor().commit();
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "refreshSettings", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * On KitKat and later, hides the status and navigation bars in sticky immersive mode and keeps
     * them hidden. Older versions fall back to the window fullscreen flag on MainActivity, which
     * needs that activity to exist; otherwise the call throws and only an error is logged.
     */
    public static void hideDecorView(final View container) {
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "hideDecorView", ""), TAG);

            // LAYOUT_STABLE with the two LAYOUT_* flags keeps content laid out as if the bars were
            // absent, so the layout does not jump when they appear or disappear.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                container.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                // When the system clears SYSTEM_UI_FLAG_FULLSCREEN, for example after a swipe, the
                // full flag set is applied again. The listener stays on the view for as long as
                // the view lives.
                container.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // Se le barre riappaiono, le nascondo di nuovo
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            container.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LOW_PROFILE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                        }
                    }
                });
            } else {
                MainActivity.getInstance().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "hideDecorView", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Only forwards to changeBannerImage, with its own logging and exception guard around the
     * call.
     */
    public static void adjustPage() {
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "aggiustaPagina", ""), TAG);

            changeBannerImage();
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "aggiustaPagina", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Looks up the fragment hosted in R.id.fragmentBanner and calls adjustBanner only when it is a
     * visible BannerFragment. A missing, hidden or different fragment is just logged. It throws if
     * MainActivity.getInstance() is null, and that is caught and logged.
     */
    public static void changeBannerImage() {
        AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "changeBannerImage", ""), TAG);
        try {
            android.support.v4.app.Fragment mainFragment = MainActivity.getInstance().getSupportFragmentManager().findFragmentById(R.id.fragmentBanner);

            if (mainFragment != null) {
                if (mainFragment.isVisible() && mainFragment instanceof BannerFragment) {

                    ((BannerFragment) mainFragment).adjustBanner();
                } else {
                    AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "changeBannerImage", "Current Fragment: Not Visible"), TAG);
                }
            } else {
                AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "changeBannerImage", "Current Fragment: Null"), TAG);
            }

        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "changeBannerImage", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Decides whether the current background is dark. Preset backgrounds are the indices below
     * num_sfondi - 1, and only index 0 or lower counts as dark. The last index selects the custom
     * colour, judged by its luma. Any failure returns true.
     */
    public static boolean isDarkBackground() {
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "getColorforBackGround", ""), TAG);

            // Example: with num_sfondi = 5, indices 0 to 3 are presets. Index 0 returns true,
            // index 2 returns false, and index 4 goes on to the custom colour check.
            if ((int) ScribblesAccess.getPreference("sfondo") < (int) ScribblesAccess.getPreference("num_sfondi") - 1) {
                return (int) ScribblesAccess.getPreference("sfondo") <= 0;
            }

            int sfondoCustomColor = (int) ScribblesAccess.getPreference("color_picker_back");

            // Darkness is 1 minus the Rec. 601 weighted luma scaled to 0..1. Black gives 1.0 and
            // white gives 0.0. Mid grey (128,128,128) gives about 0.498, which is not above 0.5,
            // so it counts as light.
            double darkness = (1.0 - (0.299 * Color.red(sfondoCustomColor) + 0.587 * Color.green(sfondoCustomColor) + 0.114 * Color.blue(sfondoCustomColor)) / 255);

            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "getColorforBackGround", "luminance: " + String.valueOf(darkness)), TAG);

            return darkness > 0.5;

        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "getColorforBackGround", "Errore: " + e.getMessage()), (short) 0);
        }
        return true;
    }

    /**
     * The width matches the ring layout drawn by buildFramePicture: dim_frame outer rings plus
     * dim_frame inner rings, each one dp wide, minus half a dp. Example: density 3 gives dimension
     * 3; with dim_frame 4 the result is 4*3*2 - 3/2 = 24 - 1 = 23 px, because the division is
     * integer.
     */
    public static int getFrameWidth() {
        // Larghezza in pixel del cornicione
        int dimension = dpToPx(1);

        if ((Boolean) ScribblesAccess.getPreference("frame")) {
            // The casts need "frame" stored as Boolean and "dim_frame" as Integer. Anything else
            // throws out of this method, since there is no try block here.
            return ((Integer) ScribblesAccess.getPreference("dim_frame") * dimension * 2) - (dimension / 2);
        } else {
            return 0;
        }
    }

    /**
     * Records a bevelled frame as a Picture the size of containerLayout. It draws 2*dim_frame
     * nested rectangles one dp apart, each stroked with a diagonal gradient. If recording fails,
     * the Picture created so far is still returned (possibly empty); null is returned only if the
     * Picture constructor was never reached.
     */
    public static Picture buildFramePicture() {
        Picture pictureBorder = null;

        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "getPicture", ""), TAG);

            pictureBorder = new Picture();
            Paint paintRail = new Paint();
            paintRail.setFilterBitmap(true);
            paintRail.setAntiAlias(true);
            paintRail.setDither(true);
            paintRail.setStyle(Paint.Style.STROKE);
            // Each ring is one dp thick, and the same value is the inset step. That keeps the
            // rings touching without overlap, since the stroke width equals the step.
            int dimension = ScribblesHelper.dpToPx(1);
            paintRail.setStrokeWidth(dimension);

            // containerLayout must already be laid out. With zero width or height the recording is
            // empty and the rectangles collapse or invert.
            Canvas canvas = pictureBorder.beginRecording(MainActivity.getInstance().containerLayout.getWidth(),
                    MainActivity.getInstance().containerLayout.getHeight());

            // Starting one step outside the bounds means the first loop pass, which adds one step
            // before drawing, puts the outermost rectangle exactly on the container edge.
            int left = -dimension;
            int top = -dimension;
            int right = MainActivity.getInstance().containerLayout.getWidth() + dimension;
            int bottom = MainActivity.getInstance().containerLayout.getHeight() + dimension;

            // Colori di inizio e fine di ogni anello, riusati per la parte interna
            List<Integer> listStart = new ArrayList<>();
            List<Integer> listEnd = new ArrayList<>();

            // Outer half: ring i gets colour factor 0.4 + 0.6*i/dim_frame applied to
            // R.color.frame. The outermost ring is the darkest and the rings get lighter inward.
            // Example with dim_frame 3: factors 0.4, 0.6 and 0.8.
            for (int i = 0; i < (int) ScribblesAccess.getPreference("dim_frame"); i++) {
                left += dimension;
                top += dimension;
                right -= dimension;
                bottom -= dimension;

                // Integer dim_frame but float 0.6f, so this is a float division. When dim_frame is
                // 0 both loops are skipped and nothing is drawn.
                float p = (0.6f / (int) ScribblesAccess.getPreference("dim_frame")) * i;

                int china_sbiancato = ScribblesHelper.dimColor(ContextCompat.getColor(Scribbles.getAppContext(), R.color.frame), p + 0.4f);
                listStart.add(china_sbiancato);
                // The end colour of each gradient is the start colour dimmed to 80%, which gives
                // each ring its own shading from top-left to bottom-right.
                int china_scurito = ScribblesHelper.dimColor(china_sbiancato, 0.8f);
                listEnd.add(china_scurito);

                paintRail.setShader(new LinearGradient(left, top, right, bottom, china_sbiancato, china_scurito, LinearGradient.TileMode.CLAMP));
                canvas.drawRect(left, top, right, bottom, paintRail);
            }

            // Inner half: the colours stored above are replayed in reverse, so the innermost ring
            // matches the outermost. The bevel then reads symmetrically from both edges. Both
            // lists hold exactly dim_frame entries, so index i - 1 stays in range.
            for (int i = (int) ScribblesAccess.getPreference("dim_frame"); i > 0; i--) {
                left += dimension;
                top += dimension;
                right -= dimension;
                bottom -= dimension;

                paintRail.setShader(new LinearGradient(left, top, right, bottom,
                        listStart.get(i - 1), listEnd.get(i - 1), LinearGradient.TileMode.CLAMP));
                canvas.drawRect(left, top, right, bottom, paintRail);
            }

            pictureBorder.endRecording();
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "getPicture", "Errore: " + e.getMessage()), (short) 0);
        }

        return pictureBorder;
    }

    /**
     * Restyles a button whose background state is a GradientDrawable. The stroke is one dp: the
     * accept colour when selected, otherwise colore. The fill changes only when newbtncolor is not
     * Integer.MAX_VALUE, which acts as the "keep current fill" value. Other background types fail
     * the cast and only log an error.
     */
    public static void styleButton(View btn, boolean selected, int newbtncolor, int colore) {
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "PaletteBtn", ""), TAG);

            if (btn.getBackground() != null) {
                // mutate() gives this view its own drawable state, so changing stroke or fill does
                // not alter other views that share the same background resource.
                GradientDrawable gradientDrawable = (GradientDrawable) btn.getBackground().getCurrent().mutate();
                if (gradientDrawable != null) {
                    AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "PaletteBtn", "gradientDrawable!=null"), TAG);

                    if (selected) {
                        gradientDrawable.setStroke(dpToPx(1), ContextCompat.getColor(Scribbles.getAppContext(), R.color.acceptbordoCustomToast));
                    } else {
                        // colore is first treated as a colour resource id. If the lookup throws
                        // because it is not a valid resource, the catch below uses the value as an
                        // ARGB colour.
                        try {
                            gradientDrawable.setStroke(dpToPx(1), ContextCompat.getColor(Scribbles.getAppContext(), colore));
                        } catch (Exception e) {
                            // colore non è una risorsa: lo uso come valore diretto
                            gradientDrawable.setStroke(dpToPx(1), colore);
                        }
                    }

                    if (newbtncolor != Integer.MAX_VALUE) {
                        gradientDrawable.setColor(newbtncolor);
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "PaletteBtn", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Makes a BitmapDrawable background tile in both directions. When applyFilter is set, it first
     * tints the background by multiplying with sfondiARGB at the "sfondo_back" index. Non-bitmap
     * backgrounds are left untouched.
     */
    public static void fixBackgroundRepeat(View view, boolean applyFilter) {
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "fixBackgroundRepeat", ""), TAG);
            Drawable background = view.getBackground();
            if (background != null && background instanceof BitmapDrawable) {
                if (applyFilter) {
                    int sfondoBack = (int) ScribblesAccess.getPreference("sfondo_back");
                    // LightingColorFilter multiplies each channel by the chosen colour and then
                    // adds 1. White keeps the bitmap as it is, and red keeps only its red channel.
                    background.setColorFilter(new LightingColorFilter(sfondiARGB[sfondoBack], 1));
                }
                BitmapDrawable bitmapDrawable = (BitmapDrawable) background;
                // mutate() comes before setTileModeXY so the repeat mode applies to this view's
                // copy of the drawable state and not to every user of the same resource.
                bitmapDrawable.mutate();
                bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "fixBackgroundRepeat", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Shows or hides MainActivity.popUpView and shades overlayLayout to match: R.color.overlay
     * while the popup is VISIBLE, transparent for INVISIBLE or GONE.
     */
    public static void manageView(int visibility) {
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "manageView", ""), TAG);

            MainActivity.getInstance().popUpView.setVisibility(visibility);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                MainActivity.getInstance().overlayLayout.setBackgroundColor(visibility == View.VISIBLE ? ContextCompat.getColor(Scribbles.getAppContext(), R.color.overlay) : ContextCompat.getColor(Scribbles.getAppContext(), R.color.trasparente));
            }
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "manageView", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Fades a VISIBLE view to alpha 0 over 200 ms and sets it GONE when the animation ends. Views
     * that are INVISIBLE or already GONE are left alone. Before API 12 it hides at once.
     */
    public static void fadeOutView(final View view) {
        if (view.getVisibility() == View.VISIBLE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                // The listener stays attached to the view's ViewPropertyAnimator after this
                // animation. That is why fadeInView clears it before fading back in.
                view.animate().alpha(0.0f).setDuration(200L).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.GONE);
                    }
                });
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only acts on GONE views. It sets them VISIBLE and animates alpha to 1 over 200 ms. After
     * fadeOutView the alpha is 0, so this fades in from nothing; a view made GONE some other way
     * keeps its alpha and shows at once.
     */
    public static void fadeInView(View view) {
        if (view.getVisibility() == View.GONE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                view.setVisibility(View.VISIBLE);
                // setListener(null) drops the listener left by fadeOutView. Without it, the end of
                // this fade-in would run onAnimationEnd and set the view GONE again.
                view.animate().alpha(1.0f).setDuration(200L).setListener(null);
            } else {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hides the soft keyboard using the window token of the given view, or of the currently
     * focused view when view is null. Each case tries flag 0 first and retries with
     * HIDE_NOT_ALWAYS when the first call reports nothing hidden. It returns quietly when
     * MainActivity has no instance.
     */
    public static void hideKeyboard(View view) {
        AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "hideKeyboard", ""), TAG);
        try {
            if (MainActivity.getInstance() == null) {
                return;
            }
            MainActivity activity = MainActivity.getInstance();
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            boolean hidden;
            if (view != null) {
                AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "hideKeyboard", "View Valorizzata"), TAG);
                hidden = inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                if (!hidden) {
                    hidden = inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            } else if (MainActivity.getInstance().getCurrentFocus() == null) {
                hidden = false;
            } else {
                AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "hideKeyboard", "focusedField Valorizzato"), TAG);
                View focusedField = MainActivity.getInstance().getCurrentFocus();
                hidden = inputManager.hideSoftInputFromWindow(focusedField.getWindowToken(), 0);
                if (!hidden) {
                    hidden = inputManager.hideSoftInputFromWindow(focusedField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "hideKeyboard", "Esito chiusura tastiera: " + hidden), TAG);
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "hideKeyboard", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Hides the keyboard for the focused view, or through the null path of hideKeyboard when
     * nothing is focused. The view's focus itself is not changed here.
     */
    public static void clearFocus() {
        AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "clearFocus", ""), TAG);
        try {
            if (MainActivity.getInstance() != null) {
                View currentFocus = MainActivity.getInstance().getCurrentFocus();
                if (currentFocus != null) {
                    AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "clearFocus", "Elimino il Focus: Id=" + currentFocus.getId()), TAG);
                    AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "clearFocus", "Focus Eliminato"), TAG);
                    hideKeyboard(currentFocus);
                } else {
                    hideKeyboard(null);
                }
            }
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "clearFocus", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Greys out and disables undo and redo when their stacks on the current page are empty;
     * otherwise it tints them with the selected colour and enables them. It does nothing during a
     * multi-touch gesture or when MainActivity has no instance.
     */
    public static void updateUndoRedoIcons() {
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "aggiustaIconeUndoRedo", ""), TAG);

            if (ScribblesAccess.isMultiTouch()) {
                return;
            }

            Activity activita = MainActivity.getInstance();
            if (activita != null) {
                ImageButton undoBtn = activita.findViewById(R.id.btnUndo);
                ImageButton redoBtn = activita.findViewById(R.id.btnRedo);

                // SRC_IN paints the icon's opaque pixels in the chosen colour and keeps its
                // transparency, so only the glyph changes colour.
                undoBtn.setColorFilter(ScribblesAccess.getUndoCount(ScribblesAccess.getCurrentIndex()) == 0 ? ContextCompat.getColor(Scribbles.getAppContext(), R.color.background_scuro) : ContextCompat.getColor(Scribbles.getAppContext(), R.color.picture_selected), PorterDuff.Mode.SRC_IN);
                redoBtn.setColorFilter(ScribblesAccess.getRedoCount(ScribblesAccess.getCurrentIndex()) == 0 ? ContextCompat.getColor(Scribbles.getAppContext(), R.color.background_scuro) : ContextCompat.getColor(Scribbles.getAppContext(), R.color.picture_selected), PorterDuff.Mode.SRC_IN);

                undoBtn.setEnabled(ScribblesAccess.getUndoCount(ScribblesAccess.getCurrentIndex()) > 0);
                redoBtn.setEnabled(ScribblesAccess.getRedoCount(ScribblesAccess.getCurrentIndex()) > 0);
            }
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "aggiustaUndoRedo", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Resets the licence data when the data store check fails or the stored app_version differs
     * from 2, the value that resetLicense writes. After a successful reset, isVersionChanged
     * returns false on later starts.
     */
    public static void checkDataBase() {
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "checkDataBase", ""), TAG);

            if (!ScribblesAccess.getDataStore().checkDataBase() || ScribblesHelper.isVersionChanged()) {
                ScribblesHelper.resetLicense(false);
            }

        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "checkDataBase", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Rebuilds the page stacks from saved preferences, resets the zoom scale to 1.0, and then
     * refreshes the undo and redo buttons so they reflect the restored stacks.
     */
    public static void refreshBlackBoard() {
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "refreshBlackBoard", ""), TAG);

            ScribblesHelper.restorePaths();
            ScribblesAccess.setScale(1.0f);
            ScribblesHelper.updateUndoRedoIcons();

        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "refreshBlackBoard", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Deletes the four preference keys written by readFile and read by restorePaths, so saved
     * drawing data is applied once. Returns true only when all four removals ran without throwing.
     */
    public static boolean clearDrawingMemo() {
        boolean esito = false;
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "pulisciMemoDisegno", ""), TAG);
            ScribblesAccess.getPreferencesEditor().remove("immagineUNDO").commit();
            ScribblesAccess.getPreferencesEditor().remove("immagineREDO").commit();
            ScribblesAccess.getPreferencesEditor().remove("pulizia").commit();
            ScribblesAccess.getPreferencesEditor().remove("lastClean").commit();
            esito = true;
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "pulisciMemoDisegno", "Errore: " + e.getMessage()), (short) 0);
        }
        return esito;
    }

    /**
     * Drops the snapshot and every page, then makes sure one empty page exists and is selected.
     * Returns false if any step throws.
     */
    public static boolean clearLists() {
        boolean esito = false;
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "pulisciListe", ""), TAG);
            ScribblesAccess.setSnapshot(null);
            ScribblesAccess.getLayers().clear();
            // After clearing, the layer list is expected to be empty. Adding one page and
            // selecting index 0 gives callers the valid current page they rely on.
            if (ScribblesAccess.getLayerCount() == 0) {
                ScribblesAccess.addLayer();
                ScribblesAccess.selectLayer(0);
            }
            esito = true;
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "pulisciListe", "Errore: " + e.getMessage()), (short) 0);
        }
        return esito;
    }

    /**
     * Restores drawing history from preferences only when memory holds at most one page and page 0
     * has no undo or redo entries, so work already in memory is never replaced. The stored keys
     * are removed at the end in either case. Returns false on any exception, and then the keys
     * stay in place.
     */
    public static boolean restorePaths() {
        boolean esito = true;
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "getPaths", ""), TAG);
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "getPaths", "Pagine Size: " + ScribblesAccess.getLayerCount()), TAG);

            if (ScribblesAccess.getLayerCount() <= 1 && ScribblesAccess.getUndoCount(0) == 0 && ScribblesAccess.getRedoCount(0) == 0) {
                clearLists();
                // Undo must be recovered before Redo: the Undo pass creates one extra page for
                // each '!' segment after the first, and the Redo pass only pushes into pages that
                // already exist.
                if (recoverPaths(ScribblesAccess.getPreferences().getString("immagineUNDO", ""), "Undo")
                        && recoverPaths(ScribblesAccess.getPreferences().getString("immagineREDO", ""), "Redo")) {
                    // "pulizia" holds each page's marker stack: pages are separated by '!' and
                    // entries by '_'. Example: "2_5!0" pushes 2 then 5 onto page 0 and 0 onto page
                    // 1. An empty or non-numeric entry makes parseInt throw, so the method returns
                    // false.
                    String pulizia = ScribblesAccess.getPreferences().getString("pulizia", "");
                    if (!pulizia.equalsIgnoreCase("")) {
                        List<String> pagine = new ArrayList<>(Arrays.asList(pulizia.split("!", -1)));
                        for (int pagina = 0; pagina < pagine.size(); pagina++) {
                            List<String> segni = new ArrayList<>(Arrays.asList(pagine.get(pagina).split("_", -1)));
                            for (int segno = 0; segno < segni.size(); segno++) {
                                ScribblesAccess.pushLayerInt(pagina, Integer.parseInt(segni.get(segno)));
                            }
                        }
                    }

                    // "lastClean" holds one layer mark per page, separated by '!'. Example: "5!-1"
                    // sets page 0's mark to 5 and page 1's mark to -1. renderImage then starts
                    // replaying each page just after its mark.
                    String lastClean = ScribblesAccess.getPreferences().getString("lastClean", "");
                    if (!lastClean.equalsIgnoreCase("")) {
                        List<String> pagine = new ArrayList<>(Arrays.asList(lastClean.split("!", -1)));
                        for (int pagina = 0; pagina < pagine.size(); pagina++) {
                            ScribblesAccess.setLayerMark(pagina, Integer.parseInt(pagine.get(pagina)));
                        }
                    }
                }
            }
            // Cleared even when restoring was skipped because memory already had content, so stale
            // saved data cannot be applied on a later call.
            clearDrawingMemo();
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "getPaths", "Errore: " + e.getMessage()), (short) 0);
            esito = false;
        }
        return esito;
    }

    // Formato: pagine separate da '!', azioni separate da '_'
    public static boolean recoverPaths(String paths, String type) {
        // Parses one serialized history string and pushes a DrawElement for each action onto the
        // Undo or Redo stack of the matching page. type is compared ignoring case for adding
        // pages, but exactly ("Undo" or "Redo") when pushing. Any other type parses but stores
        // nothing. An empty string is treated as success, and any parse error returns false with
        // the actions already pushed left in place.
        boolean esito;
        try {
            esito = true;
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "recoveryPaths", ""), TAG);

            if (!paths.equalsIgnoreCase("")) {
                List<String> pagine = new ArrayList<>(Arrays.asList(paths.split("!", -1)));
                for (int pagina = 0; pagina < pagine.size(); pagina++) {
                    // Page 0 is assumed to exist already, as clearLists provides. Each later page
                    // gets a new layer, but only during the Undo pass.
                    if (type.equalsIgnoreCase("Undo") && pagina > 0) {
                        ScribblesAccess.addLayer();
                    }
                    if (!pagine.get(pagina).equalsIgnoreCase("")) {
                        List<String> azioni = new ArrayList<>(Arrays.asList(pagine.get(pagina).split("_", -1)));
                        for (int a = 0; a < azioni.size(); a++) {
                            // Each action starts with a fresh path and a rounded, antialiased
                            // paint. Only the stored commands below change it, so unlisted paint
                            // properties keep these defaults.
                            RecordingPath path = new RecordingPath();
                            RecordingPaint paint = new RecordingPaint();
                            paint.setFilterBitmap(true);
                            paint.setAntiAlias(true);
                            paint.setDither(true);
                            paint.setStrokeJoin(Paint.Join.ROUND);
                            paint.setStrokeCap(Paint.Cap.ROUND);

                            String azione = azioni.get(a);
                            // Drops the first character and the last two, collapses every "]]"
                            // into "]", then splits on ",[" into a field list and up to two
                            // bracketed command groups. The split keeps empty trailing parts
                            // because the limit is -1.
                            String[] parti = azione.substring(1, azione.length() - 2).replace("]]", "]").split(",\\[", -1);
                            String[] campi;
                            String[] comandiPaint;
                            String[] comandiPath;
                            // Two parts means fields plus paint commands; three means fields, then
                            // path commands, then paint commands. Any other count keeps only the
                            // fields, giving an element with an empty path and default paint.
                            switch (parti.length) {
                                case 2:
                                    campi = parti[0].split(",", -1);
                                    comandiPaint = parti[1].substring(1, parti[1].length() - 1).split("]\\[");
                                    comandiPath = null;
                                    break;
                                case 3:
                                    campi = parti[0].split(",", -1);
                                    comandiPath = parti[1].substring(1, parti[1].length() - 1).split("]\\[");
                                    comandiPaint = parti[2].substring(1, parti[2].length() - 1).split("]\\[");
                                    break;
                                default:
                                    campi = parti[0].split(",", -1);
                                    comandiPaint = null;
                                    comandiPath = null;
                                    break;
                            }

                            // The shape sets the base paint style before stored commands run:
                            // strokes for drawing and eraser, a 2-pixel stroke for filler, fill
                            // for text. Shapes handle only the shader, and other types keep the
                            // defaults. valueOf throws on an unknown name, which ends the whole
                            // recovery.
                            switch (DrawElement.ShapeType.valueOf(campi[5]).name().toLowerCase()) {
                                case "drawing":
                                case "eraser":
                                    paint.setShader(null);
                                    paint.setStyle(Paint.Style.STROKE);
                                    break;
                                case "shape":
                                    paint.setShader(null);
                                    break;
                                case "filler":
                                    paint.setShader(null);
                                    paint.setStyle(Paint.Style.STROKE);
                                    paint.setStrokeWidth(2.0f);
                                    break;
                                case "text":
                                    paint.setShader(null);
                                    paint.setStyle(Paint.Style.FILL);
                                    break;
                                default:
                                    break;
                            }

                            // Paint commands run before path commands on purpose. The "text" path
                            // command below builds glyph outlines from this paint, so it needs the
                            // restored text size and typeface first.
                            if (comandiPaint != null) {
                                for (int c = 0; c < comandiPaint.length; c++) {
                                    String[] argomenti = comandiPaint[c].split(",", -1);
                                    switch (argomenti[0]) {
                                        case "setStyle":
                                            paint.setStyle(Paint.Style.valueOf(argomenti[1]));
                                            break;
                                        case "setXfermode":
                                            paint.setXfermode(argomenti[1].equalsIgnoreCase("C")
                                                    ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
                                            break;
                                        case "setShader":
                                            // Textured shaders are rebuilt only for DRAWING
                                            // elements; every other shape gets no shader. For a
                                            // token containing ':', parts [1] and [2] give the
                                            // tint colour and the texture resource id passed to
                                            // tintedBitmapFromResource in SRC_IN mode.
                                            if (DrawElement.ShapeType.valueOf(campi[5]) == DrawElement.ShapeType.DRAWING) {
                                                String[] texture;
                                                BitmapShader shader;
                                                if (argomenti[1].contains(":") && (texture = argomenti[1].split(":")).length > 0) {
                                                    shader = new BitmapShader(tintedBitmapFromResource(Integer.parseInt(texture[2]), 2,
                                                            Integer.parseInt(texture[1])), Shader.TileMode.REPEAT,
                                                            Shader.TileMode.REPEAT);
                                                } else {
                                                    shader = null;
                                                }
                                                // A shader built above is kept only when the token
                                                // also contains "G"; otherwise the paint is left
                                                // without a shader.
                                                if (!argomenti[1].contains("G")) {
                                                    shader = null;
                                                }
                                                paint.setShader(shader);
                                                break;
                                            }
                                            paint.setShader(null);
                                            break;
                                        case "setAlpha":
                                            paint.setAlpha(Integer.parseInt(argomenti[1]));
                                            break;
                                        case "setColor":
                                            paint.setColor(Integer.parseInt(argomenti[1]));
                                            break;
                                        case "setStrokeWidth":
                                            paint.setStrokeWidth(Float.parseFloat(argomenti[1]));
                                            break;
                                        case "setTextSize":
                                            paint.setTextSize(Float.parseFloat(argomenti[1]));
                                            break;
                                        case "setTypeface":
                                            Typeface typeface;
                                            // The stored int is a Typeface style constant, and
                                            // each style is applied to the "Arial" family. Unknown
                                            // values fall back to the normal style.
                                            switch (Integer.parseInt(argomenti[1])) {
                                                case Typeface.NORMAL:
                                                    typeface = Typeface.create("Arial", Typeface.NORMAL);
                                                    break;
                                                case Typeface.BOLD:
                                                    typeface = Typeface.create("Arial", Typeface.BOLD);
                                                    break;
                                                case Typeface.ITALIC:
                                                    typeface = Typeface.create("Arial", Typeface.ITALIC);
                                                    break;
                                                case Typeface.BOLD_ITALIC:
                                                    typeface = Typeface.create("Arial", Typeface.BOLD_ITALIC);
                                                    break;
                                                default:
                                                    typeface = Typeface.create("Arial", Typeface.NORMAL);
                                                    break;
                                            }
                                            paint.setTypeface(typeface);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }

                            // Path commands are replayed in stored order onto the same path, so
                            // offsets and transforms apply only to geometry added before them.
                            if (comandiPath != null) {
                                for (int c = 0; c < comandiPath.length; c++) {
                                    String[] argomenti = comandiPath[c].split(",", -1);
                                    switch (argomenti[0]) {
                                        case "clearAll":
                                            path.reset();
                                            path.recordClear();
                                            break;
                                        case "text": {
                                            // Text outlines start at the origin stored in fields
                                            // [3] and [4]. Each line of field [11] is placed one
                                            // font spacing below the previous one: line r sits at
                                            // y + fontSpacing * r. The result is appended to the
                                            // element path.
                                            Point point = new Point(Integer.parseInt(campi[3]), Integer.parseInt(campi[4]));
                                            String[] righe = campi[11].split("\n");
                                            for (int r = 0; r < righe.length; r++) {
                                                RecordingPath rigaPath = new RecordingPath();
                                                paint.getTextPath(righe[r], 0, righe[r].length(),
                                                        point.x, point.y + paint.getFontSpacing() * r, rigaPath);
                                                path.appendPath(rigaPath);
                                            }
                                            // The raw text is recorded on the path along with its
                                            // outlines, so later serialization can write the
                                            // "text" command again.
                                            path.recordText(campi[11]);
                                            break;
                                        }
                                        case "transform": {
                                            // Skips the first 11 characters of the command and
                                            // parses the rest as comma-separated floats.
                                            // Matrix.setValues needs at least nine values; fewer
                                            // throw and end the recovery.
                                            String[] valori = comandiPath[c].substring(11).split(",", -1);
                                            float[] fs = new float[valori.length];
                                            Matrix matrix = new Matrix();
                                            for (int v = 0; v < valori.length; v++) {
                                                fs[v] = Float.parseFloat(valori[v]);
                                            }
                                            matrix.setValues(fs);
                                            path.transform(matrix);
                                            break;
                                        }
                                        case "offset":
                                            path.offset(Float.parseFloat(argomenti[1]), Float.parseFloat(argomenti[2]));
                                            break;
                                        case "moveTo":
                                            path.moveTo(Float.parseFloat(argomenti[1]), Float.parseFloat(argomenti[2]));
                                            break;
                                        case "quadTo":
                                            path.quadTo(Float.parseFloat(argomenti[1]), Float.parseFloat(argomenti[2]),
                                                    Float.parseFloat(argomenti[3]), Float.parseFloat(argomenti[4]));
                                            break;
                                        case "lineTo":
                                            path.lineTo(Float.parseFloat(argomenti[1]), Float.parseFloat(argomenti[2]));
                                            break;
                                        case "addRect":
                                            path.addRect(Float.parseFloat(argomenti[1]), Float.parseFloat(argomenti[2]),
                                                    Float.parseFloat(argomenti[3]), Float.parseFloat(argomenti[4]),
                                                    Path.Direction.valueOf(argomenti[5]));
                                            break;
                                        case "addOval":
                                            path.addOval(Float.parseFloat(argomenti[1]), Float.parseFloat(argomenti[2]),
                                                    Float.parseFloat(argomenti[3]), Float.parseFloat(argomenti[4]),
                                                    Path.Direction.valueOf(argomenti[5]));
                                            break;
                                        case "addCircle":
                                            path.addCircle(Float.parseFloat(argomenti[1]), Float.parseFloat(argomenti[2]),
                                                    Float.parseFloat(argomenti[3]), Path.Direction.valueOf(argomenti[4]));
                                            break;
                                        case "close":
                                            path.close();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }

                            // Fields map as follows: [1] orientation, [2] rotation, [3] and [4]
                            // origin, [5] shape, [6] dashed, [7] filled, [8] hidden, [9] start
                            // index, [10] end index, [11] text, [12] scale. Flags are non-zero
                            // ints. Origin, shape and the three flags are skipped when empty,
                            // while orientation, rotation, indices and scale must parse.
                            DrawElement element = new DrawElement(path, paint);
                            element.setOrientation(Integer.parseInt(campi[1]));
                            element.setRotation(Integer.parseInt(campi[2]));
                            if (!campi[3].equalsIgnoreCase("")) {
                                element.setOrigin(new Point(Integer.parseInt(campi[3]), Integer.parseInt(campi[4])));
                            }
                            if (!campi[5].equalsIgnoreCase("")) {
                                element.setShape(DrawElement.ShapeType.valueOf(campi[5]));
                            }
                            if (!campi[6].equalsIgnoreCase("")) {
                                element.setDashed(Integer.parseInt(campi[6]) != 0);
                            }
                            if (!campi[7].equalsIgnoreCase("")) {
                                element.setFilled(Integer.parseInt(campi[7]) != 0);
                            }
                            if (!campi[8].equalsIgnoreCase("")) {
                                element.setHidden(Integer.parseInt(campi[8]) != 0);
                            }
                            element.setStartIndex(Integer.parseInt(campi[9]));
                            element.setEndIndex(Integer.parseInt(campi[10]));
                            element.setText(campi[11]);
                            element.setScale(Float.parseFloat(campi[12]));

                            // The page index comes from the position of the '!' segment, so pushes
                            // land on the page created for that segment during the Undo pass.
                            switch (type) {
                                case "Undo":
                                    ScribblesAccess.pushUndo(pagina, element);
                                    break;
                                case "Redo":
                                    ScribblesAccess.pushRedo(pagina, element);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "recoveryPaths", "Errore: " + e.getMessage()), (short) 0);
            esito = false;
        }
        return esito;
    }

    /**
     * Loads a saved drawing file (UTF-8) into the four preference keys that restorePaths reads.
     * Blocks end with a line ending in '|'. The first four blocks map in order to immagineUNDO,
     * immagineREDO, pulizia and lastClean, and later blocks are counted but ignored.
     */
    public static void readFile(String path) {
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "readFile", "path: " + path), TAG);
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "utf-8"));
            StringBuilder builder = new StringBuilder();
            int blocco = 0;
            String riga;
            // Lines in the same block are joined without any separator, so line breaks inside a
            // block are not kept.
            while ((riga = reader.readLine()) != null) {
                // Ogni blocco termina con '|'
                if (riga.endsWith("|")) {
                    // Every '|' in the closing line is removed, not only the final one, so block
                    // content cannot itself contain '|'.
                    builder.append(riga.replace("|", ""));
                    SharedPreferences.Editor editor;
                    switch (blocco) {
                        case 0:
                            editor = ScribblesAccess.getPreferencesEditor();
                            editor.putString("immagineUNDO", builder.toString());
                            break;
                        case 1:
                            editor = ScribblesAccess.getPreferencesEditor();
                            editor.putString("immagineREDO", builder.toString());
                            break;
                        case 2:
                            editor = ScribblesAccess.getPreferencesEditor();
                            editor.putString("pulizia", builder.toString());
                            break;
                        case 3:
                            editor = ScribblesAccess.getPreferencesEditor();
                            editor.putString("lastClean", builder.toString());
                            break;
                        default:
                            break;
                    }
                    // Example: lines "a", "b|", "c|", "d|", "e" give immagineUNDO="ab",
                    // immagineREDO="c", pulizia="d", and then "e" is left in the builder for the
                    // check after the loop.
                    blocco++;
                    builder = new StringBuilder();
                    continue;
                }
                builder.append(riga);
            }
            reader.close();
            // L'ultimo blocco (lastClean) non termina con '|'
            if (blocco == 3) {
                // Stores the trailing text as lastClean only when exactly three blocks were
                // closed. If four closed blocks were read, lastClean was already set inside the
                // loop and any trailing text is dropped.
                ScribblesAccess.getPreferencesEditor().putString("lastClean", builder.toString());
            }
            // Nothing is committed when reading fails part-way, because the exception skips this
            // line.
            ScribblesAccess.getPreferencesEditor().commit();
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "readFile", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Creates a uniquely named temp file with prefix "tempImage" plus a timestamp in
     * yyyyMMdd_HHmmss form. ".jpg" files go to the public Pictures directory and ".txt" files to
     * the public Notifications directory. Other extensions pass a null directory, which
     * File.createTempFile maps to the default temporary directory. Returns null if creation fails.
     */
    public static File createImageFile(String estensione) {
        File image = null;
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "createImageFile", ""), TAG);

            // The timestamp only has one-second resolution, but createTempFile adds its own random
            // part, so two calls in the same second still get different names.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "createImageFile", "timeStamp: " + timeStamp), TAG);
            String imageFileName = "tempImage" + timeStamp;
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "createImageFile", "imageFileName: " + imageFileName), TAG);

            File storageDir = null;
            switch (estensione) {
                case ".jpg":
                    storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    break;
                case ".txt":
                    storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);
                    break;
            }

            image = File.createTempFile(imageFileName, estensione, storageDir);
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "createImageFile", "Errore: " + e.getMessage()), (short) 0);
        }
        return image;
    }

    /**
     * Writes the bitmap as a full-quality JPEG into a new Pictures temp file and opens a send
     * intent for it through MainActivity with request code 1778. On Android N and later the file
     * is exposed through the app's FileProvider authority, because plain file URIs cannot be
     * shared with other apps there.
     */
    public static void shareBitmap(Bitmap bitmap) {

        AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "shareBitmap", ""), TAG);
        try {
            File fileImmagine = createImageFile(".jpg");
            if (fileImmagine != null) {
                FileOutputStream out = new FileOutputStream(fileImmagine);
                if (bitmap != null) {

                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();
                    // Makes the file writable by everyone, not only the owner, since the second
                    // argument is false.
                    fileImmagine.setWritable(true, false);
                    Uri shareUri;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "shareBitmap", "Utilizzo il Provider per ottenere URI"), TAG);
                        shareUri = FileProvider.getUriForFile(Scribbles.getAppContext(), "it.velvitra.scribbles.fileprovider", fileImmagine);
                    } else {
                        AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "shareBitmap", "Ottengo URI direttamente"), TAG);
                        shareUri = Uri.fromFile(fileImmagine);
                    }

                    if (shareUri != null) {
                        AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "shareBitmap", "Passo URI come parametro EXTRA"), TAG);

                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                        shareIntent.setType("image/jpg");

                        Intent trasferimento = new Intent(Scribbles.getAppContext(), ConnectivityReceiver.class);
                        PendingIntent.getBroadcast(Scribbles.getAppContext(), 1778, trasferimento, PendingIntent.FLAG_UPDATE_CURRENT);

                        // The share only starts when MainActivity exists; otherwise the JPEG stays
                        // on disk and nothing is shown.
                        if (MainActivity.getInstance() != null) {
                            MainActivity.getInstance().startActivityForResult(shareIntent, 1778);
                        }

                    } else {
                        // Reached only when no URI could be built. The file is removed and an
                        // error message is shown instead of starting the share.
                        fileImmagine.delete();
                        AppLogger.showMessage(Scribbles.getAppContext(), Scribbles.getAppContext().getString(R.string.saveImg_KO), AppLogger.LogLevel.ERROR);
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "shareBitmap", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Renders the current drawing with renderImage and shares it. A null render is only logged, so
     * nothing is shared.
     */
    public static void shareImage(int pageIndex) {
        AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "shareImmagine", ""), TAG);
        try {
            Bitmap bitmap = renderImage(pageIndex);
            if (bitmap != null) {
                AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "shareImmagine", "Condivido Immagine"), TAG);
                shareBitmap(bitmap);
            } else {
                AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "shareImmagine", "Nessun file da Condividere"), TAG);
            }
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "shareImmagine", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Draws a drawable resource at its intrinsic size into a new ARGB bitmap. tintMode 1
     * multiplies by colore (LightingColorFilter), tintMode 2 replaces every colour with colore and
     * keeps the alpha (SRC_IN), and any other value draws the drawable unchanged.
     */
    public static Bitmap tintedBitmapFromResource(int id, int tintMode, int colore) {

        // mutate() keeps the colour filter on this drawable instance, so other users of the same
        // resource are not tinted.
        Drawable drawable = ContextCompat.getDrawable(Scribbles.getAppContext(), id).mutate();
        Canvas canvas = new Canvas();
        // Drawables without an intrinsic size report -1, and createBitmap throws for that. Callers
        // need a bitmap-like resource with real dimensions.
        Bitmap colorizedBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(colorizedBitmap);
        ColorFilter filter;

        switch (tintMode) {
            case 1:
                filter = new LightingColorFilter(colore, 1);
                drawable.setColorFilter(filter);
                break;
            case 2:
                filter = new PorterDuffColorFilter(colore, PorterDuff.Mode.SRC_IN);
                drawable.setColorFilter(filter);
                break;
            default:
                break;
        }

        // Bounds are set to the bitmap size so the drawable fills the whole bitmap exactly once.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);

        return colorizedBitmap;
    }

    /**
     * Builds a flat bitmap of the current page. Base layer: the container background when
     * "save_background" is on, otherwise a transparent canvas-sized bitmap. Then
     * ScribblesAccess.getBitmap(), then strokes replayed from the undo stack. Returns null on any
     * exception.
     */
    public static Bitmap renderImage(int pageIndex) {
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "getImage", ""), TAG);

            // Strokes are replayed on their own transparent bitmap. Eraser strokes using CLEAR
            // then cut holes only in the strokes, and the background drawn into the result below
            // stays intact.
            Bitmap destBitmap = Bitmap.createBitmap(ScribblesAccess.getCanvasWidth(), ScribblesAccess.getCanvasHeight(), Bitmap.Config.ARGB_8888);
            Canvas strokeCanvas = new Canvas(destBitmap);

            int f = ScribblesAccess.getCurrentIndex();

            Bitmap risultato;
            // Copies the background bitmap so drawing onto the result never changes the bitmap
            // returned by getBackGround. If no background is available the result is null, the
            // Canvas constructor below throws, and the method returns null.
            if ((boolean) ScribblesAccess.getPreference("save_background")) {
                Bitmap diponibile = getBackGround(MainActivity.getInstance().containerLayout);
                if (diponibile != null) {
                    risultato = Bitmap.createBitmap(diponibile);
                } else {
                    risultato = null;
                }

            } else {
                risultato = Bitmap.createBitmap(ScribblesAccess.getCanvasWidth(), ScribblesAccess.getCanvasHeight(), Bitmap.Config.ARGB_8888);
            }

            RecordingPaint paint = new RecordingPaint();
            paint.setFilterBitmap(true);
            paint.setAntiAlias(true);
            paint.setDither(true);
            Canvas resultCanvas = new Canvas(risultato);
            // The page's stored bitmap goes onto the base before the stroke layer, so replayed
            // strokes cover it.
            resultCanvas.drawBitmap(ScribblesAccess.getBitmap(), 0f, 0f, paint);

            // Replay starts just after the page's layer mark, the index of the last clear action,
            // so nothing erased by that clear comes back. Example: mark 4 and undo count 9 replay
            // entries 5 to 8; mark -1 replays from 0.
            for (int i = ScribblesAccess.getLayerMark(f) + 1; i < ScribblesAccess.getUndoCount(f); i++) {
                if (ScribblesAccess.getUndoStack(f) != null && ScribblesAccess.getUndoStateAt(f, i) != null) {

                    DrawElement action = new DrawElement(ScribblesAccess.getUndoStateAt(f, i).getPath(), ScribblesAccess.getUndoStateAt(f, i).getPaint());
                    action.setOrientation(ScribblesAccess.getUndoStateAt(f, i).getOrientation());
                    action.setRotation(ScribblesAccess.getUndoStateAt(f, i).getRotation());
                    action.setFilled(ScribblesAccess.getUndoStateAt(f, i).getFilled());
                    action.setDashed(ScribblesAccess.getUndoStateAt(f, i).getDashed());
                    action.setHidden(ScribblesAccess.getUndoStateAt(f, i).getHidden());
                    action.setShape(ScribblesAccess.getUndoStateAt(f, i).getShape());
                    action.setStartIndex(ScribblesAccess.getUndoStateAt(f, i).getStartIndex());
                    action.setEndIndex(ScribblesAccess.getUndoStateAt(f, i).getEndIndex());
                    action.setText(ScribblesAccess.getUndoStateAt(f, i).getText());
                    action.setOrigin(ScribblesAccess.getUndoStateAt(f, i).getOrigin());

                    // Only entries with start index -1 carry a preview, so the preview is copied
                    // only for those.
                    if (ScribblesAccess.getUndoStateAt(f, i).getStartIndex() == -1) {
                        action.setPreview(ScribblesAccess.getUndoStateAt(f, i).getPreview());
                    }

                    action.setScale(ScribblesAccess.getUndoStateAt(f, i).getScale());

                    if (!action.getHidden()) {
                        // PICTURE elements never count as clears, even with an empty path, and
                        // they are not drawn onto the stroke layer below.
                        if (action.getPath().isEmpty() && !action.getShape().equals(DrawElement.ShapeType.PICTURE)) {
                            // Path vuoto: è stato premuto clearDrawing
                            strokeCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        } else {

                            // Adeguo l'azione alla rotazione attuale dello schermo
                            int[] misure = getScreenOrientation();

                            // The element was recorded at another display rotation. Its path is
                            // rotated about its own centre by (current - stored) * -90 degrees,
                            // then translated so it lands where a rotation of the whole canvas
                            // would put it.
                            if (misure[1] != action.getRotation()) {
                                RectF rettangolo = new RectF();
                                RectF rettangolo2 = new RectF();
                                final Matrix matrice = new Matrix();
                                action.getPath().computeBounds(rettangolo, true);

                                // Example: stored rotation 0 and current rotation 1 give (1 - 0) *
                                // -90 = -90 degrees. Stored 3 and current 0 give 270, which the
                                // switch treats the same way as -90.
                                matrice.postRotate((misure[1] - action.getRotation()) * (-90), rettangolo.centerX(), rettangolo.centerY());
                                action.getPath().transform(matrice);
                                action.getPath().computeBounds(rettangolo2, true);
                                matrice.reset();

                                // Rotation differences other than the listed multiples of 90, such
                                // as 360 or 0, match no case, so no translation is applied after
                                // the rotation.
                                switch ((misure[1] - action.getRotation()) * (-90)) {
                                    case -90:
                                    case 270:
                                        // For -90 or 270 the rotated bounds are moved so their
                                        // right edge sits at the old bottom and their bottom edge
                                        // at canvas height minus the old left. This is the mapping
                                        // x' = y, y' = H - x.
                                        matrice.postTranslate(-rettangolo2.right + rettangolo.bottom, -rettangolo2.bottom + ScribblesAccess.getCanvasHeight() - rettangolo.left);
                                        action.getPath().transform(matrice);
                                        break;
                                    case -180:
                                    case 180:
                                        // For 180 the new right edge becomes canvas width minus
                                        // the old left, and the new bottom becomes canvas height
                                        // minus the old top. This mirrors the element through the
                                        // canvas centre.
                                        matrice.postTranslate(-rettangolo2.right + rettangolo.width() + ScribblesAccess.getCanvasWidth() - rettangolo.right, -rettangolo2.bottom + rettangolo.height() + ScribblesAccess.getCanvasHeight() - rettangolo.bottom);
                                        action.getPath().transform(matrice);
                                        break;
                                    case -270:
                                    case 90:
                                        // For 90 or -270 the new left edge becomes canvas width
                                        // minus the old bottom, and the new bottom becomes the old
                                        // right. This is the mapping x' = W - y, y' = x.
                                        matrice.postTranslate(-rettangolo2.right + ScribblesAccess.getCanvasWidth() - rettangolo.bottom + rettangolo2.width(), -rettangolo2.bottom + rettangolo.right);
                                        action.getPath().transform(matrice);
                                        break;
                                }
                            }

                            if (!action.getShape().equals(DrawElement.ShapeType.PICTURE)) {
                                strokeCanvas.drawPath(action.getPath(), action.getPaint());
                            }
                        }
                    }
                }
            }

            // The stroke layer is composited over the base only after every action is replayed, so
            // clears and erasures inside the replay affect strokes alone.
            resultCanvas.drawBitmap(destBitmap, 0f, 0f, paint);

            return risultato;
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "getImage", "Errore: " + e.getMessage()), (short) 0);
            return null;
        }
    }

    /**
     * Starts classe with up to two extras. Only String and Boolean values are added; other types
     * and nulls are skipped. With a null activity nothing starts, and finish() runs only after a
     * successful start.
     */
    public static void startActivityWithExtras(Activity instance, Boolean terminaActivity, Class classe, String nomeValore1, Object valore1, String nomeValore2, Object valore2) {
        try {
            Intent intent = new Intent(Scribbles.getAppContext(), classe);

            if (valore1 instanceof String) {
                intent.putExtra(nomeValore1, valore1.toString());
            } else if (valore1 instanceof Boolean) {
                intent.putExtra(nomeValore1, Boolean.parseBoolean(valore1.toString()));
            }

            if (valore2 instanceof String) {
                intent.putExtra(nomeValore2, valore2.toString());
            } else if (valore2 instanceof Boolean) {
                intent.putExtra(nomeValore2, Boolean.parseBoolean(valore2.toString()));
            }

            if (instance != null) {
                instance.startActivity(intent);
                if (terminaActivity) {
                    AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "start_Activity", "Chiudo vecchia activity"), TAG);
                    instance.finish();
                }
            }
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "start_Activity", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Single-extra variant that also accepts byte arrays. Other value types are silently not
     * added, and the intent is still started.
     */
    public static void startActivityWithExtra(Activity callerActivity, Boolean killPreviousActivity, Class targetClass, String extraName, Object extraValue) {
        AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "start_Activity", ""), TAG);
        try {

            Intent intent = new Intent(Scribbles.getAppContext(), targetClass);

            if (extraValue instanceof String) {
                intent.putExtra(extraName, extraValue.toString());
            } else if (extraValue instanceof Boolean) {
                intent.putExtra(extraName, Boolean.parseBoolean(extraValue.toString()));
            } else if (extraValue instanceof byte[]) {
                intent.putExtra(extraName, (byte[]) extraValue);
            }

            if (callerActivity != null) {
                callerActivity.startActivity(intent);
                if (killPreviousActivity) {
                    AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "start_Activity", "Chiudo vecchia activity"), TAG);
                    callerActivity.finish();
                }
            }
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "start_Activity", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Starts targetClass from callerActivity, optionally finishing the caller afterwards. A null
     * caller does nothing.
     */
    public static void startActivity(Activity callerActivity, Boolean killPreviousActivity, Class targetClass) {
        try {

            Intent intent = new Intent(Scribbles.getAppContext(), targetClass);

            if (callerActivity != null) {
                callerActivity.startActivity(intent);

                if (killPreviousActivity) {

                    AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "start_Activity", "Chiudo vecchia activity"), TAG);
                    callerActivity.finish();
                }
            }

        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "start_Activity", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Starts the intent from the application context and returns false only when no activity can
     * handle it. Other exceptions are not caught here. Callers starting from this context need
     * FLAG_ACTIVITY_NEW_TASK, as rateApp sets.
     */
    public static boolean startIntentSafely(Intent intenti) {
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "MyStartActivity", ""), TAG);
            Scribbles.getAppContext().startActivity(intenti);
            return true;
        } catch (ActivityNotFoundException e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "MyStartActivity", "Errore: " + e.getMessage()), (short) 0);
        }

        return false;
    }

    /**
     * Builds a mail intent with a single recipient and prefixes the body with a "From:" line. It
     * opens a chooser from MainActivity with request code 1978, or does nothing when MainActivity
     * is absent.
     */
    public static void sendEmail(String from, String to, String subject, String body, String extra) {
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "sendEmail", ""), TAG);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, "From: " + from + System.getProperty("line.separator") + body);
            // The message/rfc822 type limits the chooser to apps that handle email rather than
            // every share target.
            intent.setType("message/rfc822");
            if (MainActivity.getInstance() != null) {
                MainActivity.getInstance().startActivityForResult(Intent.createChooser(intent, "Scegli un Programma di Posta:"), 1978);
            }
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "sendEmail", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Days to wait after date_first_launch before the launch-count rating prompt may show.
     * checkRatingDialog uses it through isExpired.
     */
    public static int getDaysBeforeRating() {
        AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "getDaysBeforeRating", ""), TAG);
        return (int) ScribblesAccess.getPreference("days_before_rating");
    }

    /**
     * Builds a multi-line debug summary of the rating-prompt state: prompt date, launches and
     * clicks against their thresholds, and the "don't show again" flag. On failure it returns
     * whatever lines were built before the exception.
     */
    public static String getRatingDescription() {
        String rating = "";
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "getRatingDescr", ""), TAG);
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

            int launch_count = (int) ScribblesAccess.getPreference("launch_count");
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "checkRatingDialog", "launch_count: " + String.valueOf(launch_count)), TAG);
            int click_count = (int) ScribblesAccess.getPreference("click_count");
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "checkRatingDialog", "click_count: " + String.valueOf(click_count)), TAG);
            Long date_firstlaunch = (Long) ScribblesAccess.getPreference("date_first_launch");
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "checkRatingDialog", "date_firstlaunch: " + format.format(date_firstlaunch)), TAG);

            // The prompt date is date_first_launch plus days_before_rating. Example: a first
            // launch at day 0 with 5 days gives day 5.
            rating = "Scadenza Popup: " + format.format(ScribblesHelper.addDays(new Date(date_firstlaunch), getDaysBeforeRating()));
            rating = rating + "\n" + "Numero Avii: " + launch_count + " su " + getLaunchCountRating();
            rating = rating + "\n" + "Numero Click: " + click_count + " su " + getClickCountRating();
            rating = rating + "\n" + "Non Mostrare Più: " + ((boolean) ScribblesAccess.getPreference("dontshowagain"));

        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "getRatingDescr", "Errore: " + e.getMessage()), (short) 0);
        }

        return rating;
    }

    /**
     * Launch-count threshold that checkRatingDialog compares launch_count against; resetRating
     * also uses it.
     */
    public static int getLaunchCountRating() {
        AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "getLaunchCountRating", ""), TAG);
        return (int) ScribblesAccess.getPreference("launch_count_rating");
    }

    /**
     * Click-count threshold for the rating prompt, compared against click_count after each
     * increment.
     */
    public static int getClickCountRating() {
        AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "getClickCountRating", ""), TAG);
        return (int) ScribblesAccess.getPreference("click_count_rating");
    }

    /**
     * Uses the first matching device account email as the payload. It returns an empty string when
     * no account is readable, because get(0) on an empty list throws and is caught.
     */
    public static String getDeveloperPayload() {
        String developerPayload = "";

        AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "getDeveloperPayload", ""), TAG);
        try {
            // Legato all'indirizzo email del proprietario del dispositivo
            developerPayload = getAccountEmails().get(0);
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "getDeveloperPayload", "Errore: " + e.getMessage()), (short) 0);
        }

        AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "getDeveloperPayload", "developerPayload: " + developerPayload), TAG);
        return developerPayload;
    }

    /**
     * True only when the purchase payload equals getDeveloperPayload(). When no accounts are
     * readable the expected value is the empty string, and a null purchase payload throws and
     * returns false.
     */
    public static boolean verifyDeveloperPayload(Purchase purchase) {
        boolean esito = false;
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "verifyDeveloperPayload", ""), TAG);
            esito = purchase.getDeveloperPayload().equals(getDeveloperPayload());
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "verifyDeveloperPayload", "Esito: " + esito), TAG);
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "verifyDeveloperPayload", "Errore: " + e.getMessage()), (short) 0);
        }
        return esito;
    }

    /**
     * Maps the licence level to a label. Level 2 falls through into the level 3 branch on purpose:
     * "Free User " is kept, since desc is no longer empty, and both get the trial end date, or
     * "(No Playstore)" when buying is disabled. Unknown levels return an empty string.
     */
    public static String getUserDescription() {
        String desc = "";
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "getUserDescr", ""), TAG);

            switch (getLicenseLevel()) {
                case -1:
                    desc = "Free User Expired - No Market";
                    break;
                case 0:
                    desc = "Forced Free User Expired";
                    break;
                case 1:
                    desc = "Free User Expired";
                    break;
                case 2:
                    desc = "Free User ";
                case 3:
                    if (desc.isEmpty()) {
                        desc = "Forced Free User ";
                    }
                    SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    Long data_installazione = (Long) ScribblesAccess.getPreference("install_date");
                    Date data_scad = ScribblesHelper.addDays(new Date(data_installazione), Integer.valueOf(getTrialDays()));
                    boolean enabled_buy = (boolean) ScribblesAccess.getPreference("enable_buy");
                    // Trial end is install_date plus days_trial. Example: an install at day 0 with
                    // 30 trial days shows day 30.
                    desc = desc + (enabled_buy ? "(Scadenza: " + format.format(data_scad) + ")" : "(No Playstore)");
                    break;
                case 4:
                    desc = "Licenced User";
                    break;
                case 5:
                    desc = "Forced Licenced User";
                    break;
                case 6:
                    desc = "Super User";
                    break;
            }

        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "getUserDescr", "Errore: " + e.getMessage()), (short) 0);
        }
        return desc;
    }

    /**
     * Number of trial days, counted from install_date by getFreeLicenseStatus, getUserDescription
     * and setTrialDays.
     */
    public static int getTrialDays() {
        AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "getTrialDays", ""), TAG);
        return (int) ScribblesAccess.getPreference("days_trial");
    }

    /**
     * Returns the stored purchase flag, or false when it is missing or not a boolean. levelUser
     * uses it to choose level 4 over 2.
     */
    public static boolean isLicensed() {
        boolean licenza = false;
        try {
            licenza = (boolean) ScribblesAccess.getPreference("licenza_scribbles");
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "getLicenza", "Errore: " + e.getMessage()), (short) 0);
        }
        return licenza;
    }

    /**
     * Runs the data store export and shows an OK or error message to match its result.
     */
    public static void exportDatabase() {
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "export_db", "Lancio exportDB"), TAG);
            boolean esito = ScribblesAccess.getDataStore().exportDB();
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "export_db", "Esito exportDB: " + esito), TAG);

            if (esito) {
                AppLogger.showMessage(Scribbles.getAppContext(), Scribbles.getAppContext().getString(R.string.OK), AppLogger.LogLevel.ACCEPT);
            } else {
                AppLogger.showMessage(Scribbles.getAppContext(), Scribbles.getAppContext().getString(R.string.errore), AppLogger.LogLevel.ERROR);
            }

        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "export_db", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * True when an active network is connected or still connecting. No active network, or any
     * failure reading it, gives false.
     */
    public static boolean isNetworkAvailable() {
        AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "isNetworkAvailable", ""), TAG);
        boolean check = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) Scribbles.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            check = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "isNetworkAvailable", "Errore: " + e.getMessage()), (short) 0);
        }
        return check;
    }

    /**
     * Compares the stored app_version with the value 2 that resetLicense writes. A missing or
     * non-int value throws and reports false, meaning no change.
     */
    public static boolean isVersionChanged() {
        boolean changed = false;
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "isChangedVersion", ""), TAG);

            int registeredVersion = ((int) ScribblesAccess.getPreference("app_version"));
            changed = registeredVersion != 2;

            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "isChangedVersion", "registeredVersion: " + registeredVersion), TAG);
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "isChangedVersion", "currentVersion: " + String.valueOf(2)), TAG);
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "isChangedVersion", "Errore: " + e.getMessage()), (short) 0);
        }

        return changed;
    }

    /**
     * Returns true as soon as any Google account email on the device equals one of the fixed
     * entries listed in the switch. No readable accounts gives false.
     */
    public static boolean isSuperUser() {
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "checkSuperUser", ""), TAG);

            List<String> listaEmails = getAccountEmails();

            for (String userId : listaEmails) {
                AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "checkSuperUser", "userid: " + userId), TAG);
                switch (userId) {
                    case "owner@mail.example":
                    case "tester@mail.example":
                    case "reviewer@mail.example":
                        return true;
                }
            }
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "checkSuperUser", "Errore: " + e.getMessage()), (short) 0);
        }
        return false;
    }

    /**
     * True for screen size buckets LARGE and XLARGE, since those constants sort after NORMAL and
     * SMALL under the mask.
     */
    public static boolean isLargeDevice() {
        boolean tabletSize = false;
        try {
            tabletSize = (Scribbles.getAppContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "isLargeDevice", "Errore: " + e.getMessage()), (short) 0);
        }
        AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "isLargeDevice", "Risultato: " + tabletSize), TAG);
        return tabletSize;
    }

    /**
     * Reports whether the orientation value from getScreenOrientation differs from the stored one,
     * and stores the new value. The first check, when the stored value is -1 or lower, only sets
     * "isFrameChanged" and reports no change.
     */
    public static boolean isChangedOrientation() {
        boolean changed = false;
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "isChangedOrientation", ""), TAG);

            int oldScreenOrientation = ScribblesAccess.getLastOrientation();
            int[] misure = getScreenOrientation();

            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "isChangedOrientation", "screenOrientation: " + misure), TAG);
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "isChangedOrientation", "oldScreenOrientation: " + oldScreenOrientation), TAG);

            if (oldScreenOrientation != misure[0]) {
                changed = true;

                // The first reading after start-up has nothing to compare with. It flags the frame
                // for rebuilding instead of treating the launch as a rotation.
                if (oldScreenOrientation <= -1) {
                    ScribblesAccess.getPreferencesEditor().putBoolean("isFrameChanged", true).apply();
                    changed = false;
                }

                // Stored in every changed case, including the first reading, so the next call
                // compares against the current orientation.
                ScribblesAccess.setLastOrientation(misure[0]);
            }
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "isChangedOrientation", "Errore: " + e.getMessage()), (short) 0);
        }
        AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "isChangedOrientation", "Orientation: " + String.valueOf(changed)), TAG);
        return changed;
    }

    // Restituisce {orientamento, rotazione del display}
    public static int[] getScreenOrientation() {
        // Orientation is 1 when the display is taller than wide, otherwise 0. Rotation is the raw
        // Surface.ROTATION_* value from 0 to 3. On failure orientation defaults to 1, and rotation
        // keeps any value read before the error.
        int orientation;
        int rotation = 0;
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "getScreenOrientation", ""), TAG);
            rotation = MainActivity.getInstance().getWindowManager().getDefaultDisplay().getRotation();

            DisplayMetrics dm = new DisplayMetrics();
            MainActivity.getInstance().getWindowManager().getDefaultDisplay().getMetrics(dm);
            int w = dm.widthPixels;
            int h = dm.heightPixels;

            // The first branch covers devices whose natural orientation is portrait. Example: at
            // ROTATION_0 with h > w the result is 1; at ROTATION_90 with w > h it is 0. The else
            // branch handles natural landscape. Either way the result follows the current width
            // and height; only at ROTATION_90 or 270 with equal sides does it give 1.
            if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && h > w)
                    || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && w > h)) {

                switch (rotation) {
                    case Surface.ROTATION_90:
                    case Surface.ROTATION_270:
                        orientation = 0;
                        break;
                    default:
                        orientation = 1;
                        break;
                }
            } else {
                switch (rotation) {
                    case Surface.ROTATION_90:
                    case Surface.ROTATION_270:
                        orientation = 1;
                        break;
                    default:
                        orientation = 0;
                        break;
                }
            }
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "getScreenOrientation", "Errore: " + e.getMessage()), (short) 0);
            orientation = 1;
        }
        AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "getScreenOrientation", "orientation: " + orientation), TAG);
        return new int[]{orientation, rotation};
    }

    /**
     * Rotates a copy of the bitmap by angle degrees with filtering. The canvas grows to fit the
     * rotated bounds, so 90 degrees swaps width and height. An angle of 0, or a failure, returns
     * the original object.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float angle) {
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "RotateBitmap", ""), TAG);

            if (angle != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(angle);

                return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "RotateBitmap", "Errore: " + e.getMessage()), (short) 0);
        }
        return bitmap;
    }

    /**
     * Lists device accounts of type "com.google" whose names match the platform email pattern.
     * Both GET_ACCOUNTS and READ_CONTACTS must be granted; otherwise the list is empty. It never
     * returns null.
     */
    public static List<String> getAccountEmails() {
        List<String> emails = new ArrayList<>();
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;

        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "getUserid", ""), TAG);

            Account[] accounts;
            int permissionCheck = ContextCompat.checkSelfPermission(Scribbles.getAppContext(), Manifest.permission.GET_ACCOUNTS);
            int permissionCheck2 = ContextCompat.checkSelfPermission(Scribbles.getAppContext(), Manifest.permission.READ_CONTACTS);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED && permissionCheck2 == PackageManager.PERMISSION_GRANTED) {
                accounts = AccountManager.get(Scribbles.getAppContext()).getAccountsByType("com.google");
                for (Account account : accounts) {
                    if (emailPattern.matcher(account.name).matches()) {
                        String userId = account.name;
                        emails.add(userId);
                    }
                }
            }
        } catch (SecurityException e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "getUserid", "SecurityException - Errore: " + e.getMessage()), (short) 0);
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "getUserid", "Errore: " + e.getMessage()), (short) 0);
        }
        return emails;
    }

    /**
     * Converts HTML to styled text. On Android N and later it uses compact mode with single line
     * breaks after blocks, headings, lists and list items. Empty or null input returns null.
     */
    public static Spanned fromHtml(String html) {
        Spanned text = null;

        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "stripHtml", ""), TAG);
            if (!TextUtils.isEmpty(html)) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    text = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE | Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV | Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM);
                } else {
                    text = Html.fromHtml(html);
                }

            }
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "stripHtml", "Errore: " + e.getMessage()), (short) 0);
        }
        return text;
    }

    /**
     * Validates with a fixed regex: dot-separated runs of letters, digits, '_' or '-' before '@',
     * then alphanumeric labels, ending in a dot and at least two letters. A domain without a dot,
     * or with a one-letter final label, fails. Null input throws and is reported as false.
     */
    public static boolean isValidEmail(String email) {
        boolean check = false;

        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "emailValidator", ""), TAG);

            String EMAIL_PATTERN = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
            Pattern pattern = Pattern.compile(EMAIL_PATTERN);
            Matcher matcher = pattern.matcher(email);
            check = matcher.matches();

        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "emailValidator", "Errore: " + e.getMessage()), (short) 0);
        }

        return check;
    }

    /**
     * Current licence level from the "license" preference, or -1 when it is missing or unreadable.
     * Values run from -1 (no market) through 6 (super user), as listed in getUserDescription.
     */
    public static int getLicenseLevel() {
        int level = -1;
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "getLevelUser", ""), TAG);
            level = (int) ScribblesAccess.getPreference("license");
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "getLevelUser", "Errore: " + e.getMessage()), (short) 0);
        }
        return level;
    }

    /**
     * Persists the level and returns putPreference's result, or 0 if writing threw.
     */
    public static int setLevelUser(int val_livello) {
        int esito = 0;
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "setLevelUser", ""), TAG);
            esito = ScribblesAccess.putPreference("license", val_livello);
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "setLevelUser", "Errore: " + e.getMessage()), (short) 0);
        }
        return esito;
    }

    /**
     * Derives the licence level from "force_level_user", the purchase flag, enable_buy and the
     * trial status, then stores it and refreshes both banners. Forced level 2 means "automatic": 4
     * when licensed, otherwise 2 and evaluated against the trial.
     */
    public static void levelUser() {
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "levelUser", ""), TAG);
            int livello = (int) ScribblesAccess.getPreference("force_level_user");
            boolean enabled_buy = (boolean) ScribblesAccess.getPreference("enable_buy");
            int livelloDefault = isLicensed() ? 4 : 2;
            if (livello == 2) {
                livello = livelloDefault;
            }
            // Forced 0 and 1 become 3 and 2 when buying is disabled, since an expired state makes
            // no sense without a store. Forced 2 (unlicensed) becomes -1 for a non-market install,
            // or 1 once the trial is over while buying is enabled. Licensed 4 and forced 4, 5 and
            // 6 are kept as they are.
            switch (livello) {
                case 0:
                    if (!enabled_buy) {
                        livello = 3;
                    }
                    break;
                case 1:
                    if (!enabled_buy) {
                        livello = 2;
                    }
                    break;
                case 2:
                    // Status 0 means the current time has reached install date plus trial days;
                    // status 1 means it has not. Example: installed at day 0 with 30 trial days,
                    // day 31 gives 0, so with buying enabled the level drops to 1.
                    switch (getFreeLicenseStatus()) {
                        case -1:
                            livello = -1;
                            break;
                        case 0:
                            if (enabled_buy) {
                                livello = 1;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    // Forced 3 is a free trial granted by setTrialDays. Once that trial ends with
                    // buying enabled, the override itself is rewritten to 0, so later calls stay
                    // at the expired forced level.
                    switch (getFreeLicenseStatus()) {
                        case -1:
                            livello = -1;
                            break;
                        case 0:
                            if (enabled_buy) {
                                ScribblesAccess.putPreference("force_level_user", 0);
                                livello = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            // Banners 0 and 1 are refreshed only after the new level is stored, so they read the
            // updated value.
            setLevelUser(livello);
            if (MainActivity.getInstance() != null) {
                MainActivity.getInstance().adjustBanner(0);
                MainActivity.getInstance().adjustBanner(1);
            }
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "levelUser", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Stores the purchase flag read by isLicensed and returns putPreference's result, or 0 on
     * failure. A null argument throws while the log message is built and returns 0.
     */
    public static int setLicense(Boolean esito) {
        int valore = 0;
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "setLicenza", "Esito: " + (esito ? "true" : "false")), TAG);

            valore = ScribblesAccess.putPreference("licenza_scribbles", esito);
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "setLicenza", "Errore: " + e.getMessage()), (short) 0);
        }
        return valore;
    }

    /**
     * Rebuilds the licence database and keeps the original install date. The date is read from the
     * public copy of the licence file first, then from the private one. When neither exists the
     * current time is written to the private copy. After a successful resetDB the stored version
     * becomes 2 and install_date is restored.
     */
    public static void resetLicense(boolean showMSg) {
        try {

            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "reset", ""), TAG);
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            int tipoAccesso = 0;
            // The same file name is looked up in two places with access types 2 and 0. The empty
            // string returned when a copy is absent is the only signal used to try the next
            // source.
            String install_date = AppLogger.readFile(Scribbles.getAppContext(), "/.B&B/.files/", "calabrisella.lic", 2);
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "reset", "install_date (on Public Nas): " + install_date), TAG);

            if (install_date.equalsIgnoreCase("")) {
                install_date = AppLogger.readFile(Scribbles.getAppContext(), "/", "calabrisella.lic", tipoAccesso);
                AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "reset", "install_date (on Private App Folder): " + install_date), TAG);
            }

            if (install_date.equalsIgnoreCase("")) {
                // Non trovato da nessuna parte: scrivo la data attuale nella cartella privata dell'app
                install_date = format.format(new Date(System.currentTimeMillis()));
                AppLogger.writeFile(Scribbles.getAppContext(), install_date, "/", "calabrisella.lic", tipoAccesso);

                AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "reset", "install_date Not Found (Write on Private App Folder Current Time) "), TAG);
            }

            // The date must match "dd/MM/yyyy HH:mm:ss". A malformed value makes parse throw, so
            // the database is not reset and only an error is logged.
            Long data_installazione = (install_date.equalsIgnoreCase("")) ? 0 : format.parse(install_date).getTime();

            // app_version is written only after resetDB succeeds. A failed reset therefore leaves
            // isVersionChanged true, and checkDataBase retries on the next call.
            if (ScribblesAccess.getDataStore().resetDB()) {
                ScribblesAccess.putPreference("app_version", 2);

                if (!(data_installazione == 0)) {
                    ScribblesAccess.putPreference("install_date", data_installazione);
                }

                AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "reset", "data_installazione (on DB): " + data_installazione), TAG);

                MainActivity.getInstance();
                ScribblesAccess.getPreferencesEditor().putBoolean("ask_reset", false).commit();

                AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "reset", "Completato con Succcesso"), TAG);
                if (showMSg) {
                    AppLogger.showMessage(Scribbles.getAppContext(), Scribbles.getAppContext().getString(R.string.OK), AppLogger.LogLevel.ACCEPT);
                }
            } else {

                AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "reset", "In Errore"), TAG);
                AppLogger.showMessage(Scribbles.getAppContext(), Scribbles.getAppContext().getString(R.string.errore), AppLogger.LogLevel.ERROR);
            }
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "reset", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Returns -1 when market checking is on and the installer is missing, "adb" or one of the
     * package installers; 1 while the current time is before install_date plus trial days; 0 after
     * that. Any exception leaves the default of 0.
     */
    public static int getFreeLicenseStatus() {
        int status = 0;

        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "isLicenzaFreeExpired", ""), TAG);
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            Long data_installazione;

            PackageManager packageManager = Scribbles.getAppContext().getPackageManager();
            PackageInfo info = packageManager.getPackageInfo(Scribbles.getAppContext().getPackageName(), 0);
            String securityApp = packageManager.getInstallerPackageName(Scribbles.getAppContext().getPackageName());
            String updateDate, installDate;

            updateDate = format.format(new Date(info.lastUpdateTime));

            data_installazione = (Long) ScribblesAccess.getPreference("install_date");
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "isLicenzaFreeExpired", "install_date: " + format.format(data_installazione)), TAG);

            // An install_date of 0 means none has been recorded. It is filled from the package's
            // first install time, or the current time when that is 0, and persisted so later calls
            // measure the trial from the same point.
            if (data_installazione == 0) {

                data_installazione = (info.firstInstallTime == 0) ? System.currentTimeMillis() : info.firstInstallTime;
                ScribblesAccess.putPreference("install_date", data_installazione);
            }

            installDate = format.format(new Date(data_installazione));

            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "isLicenzaFreeExpired", "installDate: " + installDate), TAG);
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "isLicenzaFreeExpired", "updateDate: " + updateDate), TAG);

            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "isLicenzaFreeExpired", "Non ho Esaurito il periodo di Prova"), TAG);
            boolean check_market = (boolean) ScribblesAccess.getPreference("check_market");

            // The check_market flag gates the installer test, so with market checking off no
            // install is classed as -1. Example: check_market true and installer "adb" gives -1.
            if (check_market && (!check_market || securityApp == null || TextUtils.equals(securityApp, "adb") || TextUtils.equals(securityApp, "com.google.android.packageinstaller") || TextUtils.equals(securityApp, "com.android.packageinstaller"))) {
                // Installazione non proveniente da un market
                status = -1;
            } else if (isExpired(new Date(data_installazione), Integer.valueOf(getTrialDays()))) {
                status = 1;
            } else {
                status = 0;
            }

            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "isLicenzaFreeExpired", "Market Type: " + (securityApp == null ? "Nessun Market. Software crackato!" : securityApp)), TAG);
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "isLicenzaFreeExpired", "Errore: " + e.getMessage()), (short) 0);
        }
        return status;
    }

    /**
     * Returns true while the current time is before data1 plus giorni days, and false from that
     * moment on or on failure. Example: data1 at day 0 and giorni 30 give true on day 10 and false
     * on day 31.
     */
    public static boolean isExpired(Date data1, Integer giorni) {
        SimpleDateFormat check = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        boolean check2 = false;
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "expired", ""), TAG);

            Date currentDate = new Date();
            Date data_scad = ScribblesHelper.addDays(data1, giorni);
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "expired", "currentDate: " + check.format(currentDate)), TAG);
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "expired", "data_scad: " + check.format(data_scad)), TAG);
            check2 = currentDate.before(data_scad);
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "expired", "Errore: " + e.getMessage()), (short) 0);
        }
        AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "expired", "esito: " + String.valueOf(check2)), TAG);
        return check2;
    }

    /**
     * Returns true when the licence level is below 2 (levels -1, 0 and 1). In that case it can
     * open ShoppingCart and optionally finish the caller. A null activity falls back to
     * MainActivity. Any exception leaves the result true.
     */
    public static boolean trialExpired(Activity instance_a, boolean startSC, boolean interrompiActivity) {
        boolean trialExp = true;
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "trialExpired", ""), TAG);
            if (instance_a == null) {
                instance_a = MainActivity.getInstance();
            }

            // Levels 2 and above are free trial, licensed or super user, so only they skip the
            // shopping cart.
            if (getLicenseLevel() < 2) {
                if (startSC) {
                    instance_a.startActivity(new Intent(Scribbles.getAppContext(), ShoppingCart.class));
                    if (interrompiActivity) {
                        instance_a.finish();
                    }
                }
            } else {
                trialExp = false;
            }
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "trialExpired", "Errore: " + e.getMessage()), (short) 0);
        }
        return trialExp;
    }

    /**
     * Adds one to the stored click count. checkRatingDialog calls it first, so each check counts
     * as a click.
     */
    public static void incrementClickCount() {
        AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "incrementClickCount", ""), TAG);

        try {
            int click_count = (int) ScribblesAccess.getPreference("click_count");
            click_count++;
            ScribblesAccess.putPreference("click_count", click_count);
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "incrementClickCount", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Extends the trial by giorni days on top of the stored value and grants a free level: 3
     * (forced) when the current level is 0, otherwise 2. Example: 30 stored days plus 7 gives 37.
     * Both banners are refreshed and an OK message is shown.
     */
    public static void setTrialDays(int giorni) {
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "setTrialDays", "days: " + String.valueOf(giorni)), TAG);

            ScribblesAccess.putPreference("days_trial", getTrialDays() + giorni);

            int freeLicence = getLicenseLevel();
            int nuovoLivello = 3;
            // Level 0 is the expired forced state. Setting force_level_user to 3 makes levelUser
            // evaluate the new trial as a forced free user rather than fall back to automatic
            // rules.
            if (freeLicence != 0) {
                nuovoLivello = 2;
            } else {
                ScribblesAccess.putPreference("force_level_user", 3);
            }

            setLevelUser(nuovoLivello);

            if (MainActivity.getInstance() != null) {
                MainActivity.getInstance().adjustBanner(0);
                MainActivity.getInstance().adjustBanner(1);
            }

            AppLogger.showMessage(Scribbles.getAppContext(), Scribbles.getAppContext().getString(R.string.OK), AppLogger.LogLevel.ACCEPT);
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "setTrialDays", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Adds days through Calendar, so month and year rollovers are handled. Negative values move
     * backwards, and the argument Date is not modified.
     */
    public static Date addDays(Date data1, Integer giorni) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(data1);
        cal.add(Calendar.DATE, giorni);
        data1 = cal.getTime();
        return data1;
    }

    /**
     * Re-arms the rating prompt. It restarts the day count from now, clears "don't show again",
     * and sets both counters one above their thresholds. The next checkRatingDialog increments
     * clicks to threshold + 2 and so shows the prompt.
     */
    public static void resetRating() {
        AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "resetRating", ""), TAG);

        ScribblesAccess.putPreference("date_first_launch", System.currentTimeMillis());
        ScribblesAccess.putPreference("dontshowagain", false);
        ScribblesAccess.putPreference("launch_count", getLaunchCountRating() + 1);
        ScribblesAccess.putPreference("click_count", getClickCountRating() + 1);

        AppLogger.showMessage(Scribbles.getAppContext(), Scribbles.getAppContext().getString(R.string.OK), AppLogger.LogLevel.ACCEPT);
    }

    /**
     * Clears the "don't show again" flag for update prompts so they can appear again.
     */
    public static void resetUpdate() {
        AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "resetUpdate", ""), TAG);
        ScribblesAccess.putPreference("dontshowagain_update", false);
        AppLogger.showMessage(Scribbles.getAppContext(), Scribbles.getAppContext().getString(R.string.OK), AppLogger.LogLevel.ACCEPT);
    }

    /**
     * Copies the debug flag from the app's private preferences into the default preferences used
     * by the settings screen. A missing flag copies false.
     */
    public static void applyDebugSetting() {
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "applyDebugSetting", ""), TAG);
            // Il flag di debug di MyPref passa nelle preferenze della schermata Impostazioni
            ScribblesAccess.getDefaultPrefsEditor().putBoolean("chk_Debug", ScribblesAccess.getPreferences().getBoolean("chk_Debug", false)).commit();
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "applyDebugSetting", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Decides on each call whether to open AppRater with Step "1". It returns false when "don't
     * show again" is set. It shows once clicks reach their threshold, or once launches reach
     * theirs and days_before_rating have passed since date_first_launch. Counters are reset
     * whenever it shows.
     */
    public static boolean checkRatingDialog() {
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "checkRatingDialog", ""), TAG);

            // Incremented before the opt-out check, so clicks keep counting even after the user
            // opts out.
            incrementClickCount();
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HH:mm:ss");

            if ((boolean) ScribblesAccess.getPreference("dontshowagain")) {
                return false;
            }

            int launch_count = (int) ScribblesAccess.getPreference("launch_count");
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "checkRatingDialog", "launch_count: " + String.valueOf(launch_count)), TAG);
            int click_count = (int) ScribblesAccess.getPreference("click_count");
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "checkRatingDialog", "click_count: " + String.valueOf(click_count)), TAG);
            Long date_firstlaunch = (Long) ScribblesAccess.getPreference("date_first_launch");
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "checkRatingDialog", "date_firstlaunch: " + format.format(date_firstlaunch)), TAG);

            // A first-launch time of 0 means none has been stored yet. It is set to now so the day
            // wait starts from this call.
            if (date_firstlaunch == 0) {
                date_firstlaunch = System.currentTimeMillis();
                ScribblesAccess.putPreference("date_first_launch", date_firstlaunch);
            }

            // The click path ignores the day wait and keeps date_first_launch. Example: threshold
            // 10 and a stored count of 9 become 10 after the increment, so the prompt shows.
            if (click_count >= getClickCountRating()) {
                ScribblesAccess.putPreference("launch_count", 0);
                ScribblesAccess.putPreference("click_count", 0);

                startActivityWithExtra(MainActivity.getInstance(), false, AppRater.class, "Step", "1");

                return true;
            }

            if (launch_count >= getLaunchCountRating()) {
                AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "checkRatingDialog", "launch_count >= LAUNCHES_UNTIL_PROMPT"), TAG);

                // isExpired returns false once now is at or past date_first_launch plus
                // days_before_rating, so this branch runs only after the wait. The start date is
                // reset so the next launch-based prompt waits the full period again.
                if (!isExpired(new Date(date_firstlaunch), getDaysBeforeRating())) {

                    AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "checkRatingDialog", "Parte il Rate Dialog"), TAG);

                    ScribblesAccess.putPreference("launch_count", 0);
                    ScribblesAccess.putPreference("click_count", 0);
                    ScribblesAccess.putPreference("date_first_launch", System.currentTimeMillis());

                    startActivityWithExtra(MainActivity.getInstance(), false, AppRater.class, "Step", "1");

                    return true;
                }
            }
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "checkRatingDialog", "Errore: " + e.getMessage()), (short) 0);
        }
        return false;
    }

    /**
     * Adds one to the stored launch count that checkRatingDialog compares with its launch
     * threshold.
     */
    public static void incrementLaunchCount() {
        AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "incrementLaunchCount", ""), TAG);
        try {
            int launch_count = (int) ScribblesAccess.getPreference("launch_count");
            launch_count++;
            ScribblesAccess.putPreference("launch_count", launch_count);
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "incrementLaunchCount", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Requests the Play in-app review flow and launches it on MainActivity. If the request fails,
     * or launching the review fails, it falls back to rateApp. A request that completes
     * unsuccessfully without reaching the failure listener shows nothing.
     */
    public static void startReview() {

        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "startReview", ""), TAG);
            if (MainActivity.getInstance() != null) {

                final ReviewManager manager = ReviewManagerFactory.create(MainActivity.getInstance());

                manager.requestReviewFlow().addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                    @Override
                    public void onComplete(Task<ReviewInfo> task) {
                        // getResult is called only after a successful task; calling it on a failed
                        // task would throw.
                        if (task.isSuccessful()) {
                            ReviewInfo reviewInfo = task.getResult();

                            manager.launchReviewFlow(MainActivity.getInstance(), reviewInfo).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "startReview", "Rating Failed"), TAG);

                                    rateApp();
                                }
                            }).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> flowTask) {
                                    AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "startReview", "Review Completed, Thank You!"), TAG);
                                }
                            });

                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Se la richiesta in-app fallisce apro la pagina dello store
                        AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "startReview", "In-App Request Failed"), TAG);

                        rateApp();
                    }
                });
            }
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "startReview", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Opens the store listing through the market scheme and falls back to the web listing. When
     * neither can be handled, a warning message asks the user to install the store app.
     */
    public static void rateApp() {
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "rateApp", ""), TAG);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Started from the application context, which needs a new task
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=it.velvitra.scribbles"));
            if (!startIntentSafely(intent)) {
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=it.velvitra.scribbles"));
                if (!startIntentSafely(intent)) {
                    AppLogger.showMessage(Scribbles.getAppContext(), "Could not open Android market, please install the market app.", AppLogger.LogLevel.WARNING);
                }
            }
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "rateApp", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Scales by the same factor on both axes, truncating to whole pixels without filtering.
     * Example: 1000x800 at 0.5 gives 500x400. A factor small enough to give 0 pixels throws, and
     * the original bitmap is returned.
     */
    public static Bitmap resizeBitmap(Bitmap img, float scale) {
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "resizeBitmap", ""), TAG);

            Bitmap scaledImg = null;
            int newWidth = (int) (img.getWidth() * scale);
            int newHeight = (int) (img.getHeight() * scale);
            scaledImg = Bitmap.createScaledBitmap(img, newWidth, newHeight, false);

            if (scaledImg != null) {
                return scaledImg;
            }
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "resizeBitmap", "Errore: " + e.getMessage()), (short) 0);
        }
        return img;
    }

    /**
     * Uses the system display density, not a context's resources. Math.rint rounds to the nearest
     * integer and ties to the even one. Example: 1 dp at 2.625 gives 3 px, and 4 dp at 2.625 gives
     * 10.5, which rounds to 10.
     */
    public static int dpToPx(int dp) {
        int pixels = 0;
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "dpToPx", ""), TAG);
            pixels = (int) Math.rint(dp * Resources.getSystem().getDisplayMetrics().density);
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "dpToPx", "Errore: " + e.getMessage()), (short) 0);
        }
        return pixels;
    }

    /**
     * Scales the red, green and blue channels by rapport and keeps alpha. Values above 255 are
     * clamped, so a factor above 1 brightens. Example: (200,100,50) at 0.8 gives (160,80,40); at
     * 1.5 it gives (255,150,75).
     */
    public static int dimColor(int chinacolor, float rapport) {
        int alpha = Color.alpha(chinacolor);
        int red = Math.round(Color.red(chinacolor) * rapport);
        int green = Math.round(Color.green(chinacolor) * rapport);
        int blue = Math.round(Color.blue(chinacolor) * rapport);
        return Color.argb(alpha, Math.min(red, 255), Math.min(green, 255), Math.min(blue, 255));
    }

    /**
     * Turns the element's path into place for a new display rotation, using the same
     * rotate-then-translate mapping as renderImage but with the snapshot's size as canvas bounds.
     * The path is changed in place, and the return value is null.
     */
    public static Bitmap adjustRotation(int newRotation, DrawElement azione) {
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "aggiustaRotazione", ""), TAG);
            RectF rettangolo1 = new RectF();
            RectF rettangolo2 = new RectF();
            final Matrix matrice = new Matrix();
            azione.getShape().name().hashCode();

            if (newRotation != azione.getRotation()) {
                azione.getPath().computeBounds(rettangolo1, true);

                matrice.postRotate((newRotation - azione.getRotation()) * (-90), rettangolo1.centerX(), rettangolo1.centerY());
                azione.getPath().transform(matrice);
                azione.getPath().computeBounds(rettangolo2, true);
                matrice.reset();

                // Example: element rotation 0 and newRotation 3 give (3 - 0) * -90 = -270, handled
                // with 90. A snapshot that has not been created makes these lookups throw, which
                // is caught after the rotation has already been applied.
                switch ((newRotation - azione.getRotation()) * (-90)) {
                    case -90:
                    case 270:
                        matrice.postTranslate(-rettangolo2.right + rettangolo1.bottom, -rettangolo2.bottom + ScribblesAccess.getSnapshot().getHeight() - rettangolo1.left);
                        azione.getPath().transform(matrice);
                        break;
                    case -180:
                    case 180:
                        matrice.postTranslate(-rettangolo2.right + rettangolo1.width() + ScribblesAccess.getSnapshot().getWidth() - rettangolo1.right, -rettangolo2.bottom + rettangolo1.height() + ScribblesAccess.getSnapshot().getHeight() - rettangolo1.bottom);
                        azione.getPath().transform(matrice);
                        break;
                    case -270:
                    case 90:
                        matrice.postTranslate(-rettangolo2.right + ScribblesAccess.getSnapshot().getWidth() - rettangolo1.bottom + rettangolo2.width(), -rettangolo2.bottom + rettangolo1.right);
                        azione.getPath().transform(matrice);
                        break;
                }
                matrice.reset();
            }
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "aggiustaRotazione", "Errore: " + e.getMessage()), (short) 0);
        }

        return null;
    }

    /**
     * Draws the view's background drawable into a canvas-sized ARGB bitmap. The drawable keeps its
     * own bounds, so only the part inside the canvas size is captured. If the view has no
     * background, the call throws and the blank bitmap is returned rather than null.
     */
    public static Bitmap getBackGround(View v) {
        Bitmap bitmap = null;
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "getBackGround", ""), TAG);
            bitmap = Bitmap.createBitmap(ScribblesAccess.getCanvasWidth(), ScribblesAccess.getCanvasHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            v.getBackground().draw(canvas);
            return bitmap;
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "getBackGround", "Errore: " + e.getMessage()), (short) 0);
        }
        return bitmap;

    }

    /**
     * Builds a new DrawElement from the undo entry at pathC on the current page, passing that
     * entry's path and paint and copying every other property. The preview is copied only for
     * entries with start index -1. Returns null when the stack or the entry is missing.
     */
    public static DrawElement createAction(int pathC) {
        DrawElement ctmp = null;
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "creaAction", ""), TAG);

            if (ScribblesAccess.getUndoStack(ScribblesAccess.getCurrentIndex()) != null
                    && ScribblesAccess.getUndoStateAt(ScribblesAccess.getCurrentIndex(), pathC) != null) {

                ctmp = new DrawElement(ScribblesAccess.getUndoStateAt(ScribblesAccess.getCurrentIndex(), pathC).getPath(), ScribblesAccess.getUndoStateAt(ScribblesAccess.getCurrentIndex(), pathC).getPaint());

                ctmp.setOrientation(ScribblesAccess.getUndoStateAt(ScribblesAccess.getCurrentIndex(), pathC).getOrientation());
                ctmp.setRotation(ScribblesAccess.getUndoStateAt(ScribblesAccess.getCurrentIndex(), pathC).getRotation());
                ctmp.setFilled(ScribblesAccess.getUndoStateAt(ScribblesAccess.getCurrentIndex(), pathC).getFilled());
                ctmp.setDashed(ScribblesAccess.getUndoStateAt(ScribblesAccess.getCurrentIndex(), pathC).getDashed());
                ctmp.setHidden(ScribblesAccess.getUndoStateAt(ScribblesAccess.getCurrentIndex(), pathC).getHidden());
                ctmp.setShape(ScribblesAccess.getUndoStateAt(ScribblesAccess.getCurrentIndex(), pathC).getShape());
                ctmp.setStartIndex(ScribblesAccess.getUndoStateAt(ScribblesAccess.getCurrentIndex(), pathC).getStartIndex());
                ctmp.setEndIndex(ScribblesAccess.getUndoStateAt(ScribblesAccess.getCurrentIndex(), pathC).getEndIndex());
                ctmp.setText(ScribblesAccess.getUndoStateAt(ScribblesAccess.getCurrentIndex(), pathC).getText());
                ctmp.setOrigin(ScribblesAccess.getUndoStateAt(ScribblesAccess.getCurrentIndex(), pathC).getOrigin());
                if (ScribblesAccess.getUndoStateAt(ScribblesAccess.getCurrentIndex(), pathC).getStartIndex() == -1) {
                    ctmp.setPreview(ScribblesAccess.getUndoStateAt(ScribblesAccess.getCurrentIndex(), pathC).getPreview());
                }
                ctmp.setScale(ScribblesAccess.getUndoStateAt(ScribblesAccess.getCurrentIndex(), pathC).getScale());
            }
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "creaAction", "Errore: " + e.getMessage()), (short) 0);
        }
        return ctmp;
    }

    /**
     * Clears the page at the current index through clearPage, which then selects page 0.
     */
    public static void clearCurrentPage() {
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "clearCurrentPage", ""), TAG);
            ScribblesHelper.clearPage(ScribblesAccess.getCurrentIndex());
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "clearCurrentPage", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Moves the newest undo entry of the current page onto its redo stack, then clears the
     * snapshot so the page is redrawn. An empty path marks a clear action: popping it also pops
     * the marker stack and moves the layer mark back to the previous clear, or -1 when none is
     * left.
     */
    public static void undo(View v) {
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "undo", ""), TAG);

            if (!ScribblesAccess.isUndoEmpty(ScribblesAccess.getCurrentIndex())) {
                boolean restoreEraser = false;
                // When the eraser is active the brush is put back into normal drawing state for
                // the duration and returned to eraser state afterwards, so the tool in use stays
                // the same.
                if (ScribblesAccess.getTextElement().getResourceName().equalsIgnoreCase("eraser")) {
                    // Esco temporaneamente dalla modalità cancellino
                    restoreEraser = true;
                    startDraw(v);
                }

                AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "undo", "size: " + ScribblesAccess.getUndoCount(ScribblesAccess.getCurrentIndex())), TAG);

                DrawElement azioneDaElimare = ScribblesAccess.popUndo(ScribblesAccess.getCurrentIndex());

                if (azioneDaElimare.getPath().isEmpty()) {

                    if (!ScribblesAccess.isIntStackEmpty(ScribblesAccess.getCurrentIndex())) {
                        ScribblesAccess.popIntStack(ScribblesAccess.getCurrentIndex());
                    }

                    // Example: marker stack [3, 8] with the clear at 8 undone becomes [3], so the
                    // mark becomes 3. Undoing the clear at 3 leaves the stack empty and sets -1,
                    // so replay starts from entry 0.
                    int t = !ScribblesAccess.isIntStackEmpty(ScribblesAccess.getCurrentIndex()) ?
                            ScribblesAccess.peekIntStack(ScribblesAccess.getCurrentIndex()) : -1;
                    ScribblesAccess.setLayerMark(ScribblesAccess.getCurrentIndex(), t);
                }

                ScribblesAccess.pushRedo(ScribblesAccess.getCurrentIndex(), azioneDaElimare);

                // The snapshot is replaced with a blank bitmap because the popped action may
                // already be drawn into it. The next redraw then has to rebuild the page from the
                // remaining undo entries.
                clearCache();

                if (restoreEraser) {
                    startEraser(v);
                }
            }

            updateUndoRedoIcons();
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "undo", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Records a clear action: the shared path is emptied and flagged as a clear, and saveUndoState
     * stores it and moves the layer mark. The cache is then blanked, and the "invalidate" command
     * is written for whatever watches that preference.
     */
    public static void clearDrawing() {
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "clearDrawing", ""), TAG);
            ScribblesAccess.getPath().reset();
            ScribblesAccess.getPath().recordClear();
            // UNDEFINED with dashed true is what marks this entry as a clear, together with its
            // empty path.
            ScribblesHelper.saveUndoState(DrawElement.ShapeType.UNDEFINED, true);
            clearCache();

            ScribblesAccess.getPreferencesEditor().putString("comando", "invalidate").apply();
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "clearDrawing", "Errore: " + e.getMessage()), (short) 0);
        }

    }

    /**
     * Pushes the shared path and brush paint as a new undo entry on the current page, stamped with
     * the current orientation and rotation, and clears the redo history. An empty path records a
     * clear and moves the layer mark. A non-empty path is drawn straight onto the shared canvas so
     * it shows without a full replay.
     */
    public static void saveUndoState(DrawElement.ShapeType shape, boolean dashed) {
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "aggiustaUndoRedo", ""), TAG);
            DrawElement action = new DrawElement(ScribblesAccess.getPath(), ScribblesAccess.getBrushPaint());
            action.setShape(shape);
            action.setDashed(dashed);
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "aggiustaUndoRedo", "path da salvare: " + (action.getPath().isEmpty() ? "Vuoto" : "Pieno")), TAG);

            int[] misure = getScreenOrientation();
            action.setOrientation(misure[0]);
            action.setRotation(misure[1]);

            // The mark is the undo count before the push, which is the index the clear entry is
            // about to take. Example: with 5 entries the clear lands at index 5, mark 5 is pushed
            // on the marker stack, and renderImage replays from index 6.
            if (action.getPath().isEmpty()) {
                ScribblesAccess.setLayerMark(ScribblesAccess.getCurrentIndex(), ScribblesAccess.getUndoCount(ScribblesAccess.getCurrentIndex()));
                ScribblesAccess.pushLayerInt(ScribblesAccess.getCurrentIndex(), ScribblesAccess.getLayerMark(ScribblesAccess.getCurrentIndex()));
            } else {
                ScribblesAccess.getCanvas().drawPath(ScribblesAccess.getPath(), ScribblesAccess.getBrushPaint());
            }

            ScribblesAccess.pushUndo(ScribblesAccess.getCurrentIndex(), action);
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "aggiustaUndoRedo", "testo salvato: " + action.getText()), TAG);
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "aggiustaUndoRedo", "size: " + ScribblesAccess.getUndoCount(ScribblesAccess.getCurrentIndex())), TAG);
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "aggiustaUndoRedo", "path salvato: "
                    + (ScribblesAccess.getUndoStateAt(ScribblesAccess.getCurrentIndex(), ScribblesAccess.getUndoCount(ScribblesAccess.getCurrentIndex()) - 1).getPath().isEmpty() ? "Vuoto" : "Pieno")), TAG);

            // A new action makes the redo entries unreachable, so they are dropped after the push.
            ScribblesAccess.clearRedoHistory(Scribbles.getAppContext(), ScribblesAccess.getCurrentIndex());
            updateUndoRedoIcons();
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "aggiustaUndoRedo", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Moves the newest redo entry back to the undo stack of the current page and blanks the
     * snapshot. A restored clear action sets the mark and pushes the marker exactly as
     * saveUndoState does, so undo and redo keep the marker stack consistent.
     */
    public static void redo(View v) {
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "redo", ""), TAG);

            if (!ScribblesAccess.isRedoEmpty(ScribblesAccess.getCurrentIndex())) {
                boolean restoreEraser = false;
                if (ScribblesAccess.getTextElement().getResourceName().equalsIgnoreCase("eraser")) {
                    // Esco temporaneamente dalla modalità cancellino
                    restoreEraser = true;
                    startDraw(v);
                }

                AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "redo", "size: " + ScribblesAccess.getRedoCount(ScribblesAccess.getCurrentIndex())), TAG);
                DrawElement azioneDaRipristinare = ScribblesAccess.popRedo(ScribblesAccess.getCurrentIndex());
                clearCache();

                // The mark is taken before the push, matching the index the restored clear will
                // occupy. Example: 4 undo entries put the clear at 4 and set the mark to 4.
                if (azioneDaRipristinare.getPath().isEmpty()) {
                    ScribblesAccess.setLayerMark(ScribblesAccess.getCurrentIndex(), ScribblesAccess.getUndoCount(ScribblesAccess.getCurrentIndex()));
                    ScribblesAccess.pushLayerInt(ScribblesAccess.getCurrentIndex(), ScribblesAccess.getLayerMark(ScribblesAccess.getCurrentIndex()));
                }

                ScribblesAccess.pushUndo(ScribblesAccess.getCurrentIndex(), azioneDaRipristinare);

                if (restoreEraser) {
                    startEraser(v);
                }
            }

            updateUndoRedoIcons();

        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "redo", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Removes the page at index, keeps at least one page, and selects page 0 whichever page was
     * removed. It then blanks the cache, refreshes the buttons and asks for a redraw. Returns
     * false on any exception, such as an out-of-range index.
     */
    public static boolean clearPage(int index) {
        boolean esito = false;
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "clearPage", ""), TAG);

            ScribblesAccess.removeLayerAt(index);

            if (ScribblesAccess.getLayerCount() == 0) {
                ScribblesAccess.addLayer();
            }
            ScribblesAccess.selectLayer(0);

            clearCache();
            updateUndoRedoIcons();

            ScribblesAccess.getPreferencesEditor().putString("comando", "invalidate").apply();
            esito = true;
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "clearPage", "Errore: " + e.getMessage()), (short) 0);
        }

        return esito;
    }

    /**
     * Removes every page and leaves a single empty page selected, then blanks the cache, refreshes
     * the buttons and requests a redraw.
     */
    public static boolean clearAllPages() {
        boolean esito = false;
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "clearAllPages", ""), TAG);

            ScribblesAccess.getLayers().clear();
            ScribblesAccess.addLayer();
            ScribblesAccess.selectLayer(0);

            clearCache();
            updateUndoRedoIcons();
            ScribblesAccess.getPreferencesEditor().putString("comando", "invalidate").apply();
            esito = true;
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "clearAllPages", "Errore: " + e.getMessage()), (short) 0);
        }
        return esito;
    }

    /**
     * Replaces the snapshot with a blank bitmap of the current canvas size and points the shared
     * canvas at it, then resets the drawing flags. While the canvas size is still 0, nothing
     * happens, not even the flag reset.
     */
    public static void clearCache() {
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "clearCache", ""), TAG);

            if (ScribblesAccess.getCanvasWidth() > 0 && ScribblesAccess.getCanvasHeight() > 0) {
                ScribblesAccess.setSnapshot(Bitmap.createBitmap(ScribblesAccess.getCanvasWidth(), ScribblesAccess.getCanvasHeight(), Bitmap.Config.ARGB_8888));

                if (ScribblesAccess.getCanvas() != null) {
                    // Rebinding matters because drawing done through the shared canvas, as in
                    // saveUndoState, must land in the new snapshot and not in the discarded one.
                    ScribblesAccess.getCanvas().setBitmap(ScribblesAccess.getSnapshot());
                }

                ScribblesHelper.resetDrawingFlags();
            }
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "clearCache", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Ends any gesture in progress: no multi-touch, not drawing, zero pointers, and an empty
     * shared path. It is called after every tool switch and cache reset.
     */
    public static void resetDrawingFlags() {
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "resetFlag", ""), TAG);

            ScribblesAccess.setMultiTouch(false);
            ScribblesAccess.setDrawing(false);
            ScribblesAccess.setPointerCount(0);
            ScribblesAccess.getPath().reset();
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "resetFlag", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Resolves the selected tool's resource name to a string resource id and configures the brush.
     * Chalk, highlighter and pen use pen setup, eraser uses eraser setup, filler uses filler
     * setup. Names that do not resolve give id 0 and leave the brush unchanged.
     */
    public static void startTool(View v) {
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "startStrumento", ""), TAG);
            TextElement drawTool = ScribblesAccess.getTextElement();

            switch (Scribbles.getAppContext().getResources().getIdentifier(drawTool.getResourceName(), "string", Scribbles.getAppContext().getPackageName())) {
                case R.string.chalk:
                case R.string.highlighter:
                case R.string.pen:
                    startDraw(v);
                    configurePen();
                    break;
                case R.string.eraser:
                    startEraser(v);
                    break;
                case R.string.filler:
                    startDraw(v);
                    configureFiller();
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "startStrumento", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Puts the view on a software layer and returns the brush to normal painting: full alpha and
     * no transfer mode, undoing what startEraser sets. It then resets the gesture state.
     */
    public static void startDraw(View v) {
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "startDraw", ""), TAG);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            ScribblesAccess.getBrushPaint().setAlpha(255);
            ScribblesAccess.getBrushPaint().setXfermode(null);
            resetDrawingFlags();
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "startDraw", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Sets the shared brush for stroke tools from the selected text element. Highlighter uses its
     * colour at alpha 150 of 255. Chalk advances to the next texture and tints it with the colour
     * through SRC_IN. Pen uses the plain colour. Width is the element size in dp.
     */
    public static void configurePen() {
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "startDisegna", ""), TAG);

            ScribblesAccess.getBrushPaint().setStyle(Paint.Style.STROKE);
            BitmapShader shader = null;

            switch (Scribbles.getAppContext().getResources().getIdentifier(ScribblesAccess.getTextElement().getResourceName(), "string", Scribbles.getAppContext().getPackageName())) {

                case R.string.highlighter:
                    ScribblesAccess.getBrushPaint().setColor(ColorUtils.setAlphaComponent(ScribblesAccess.getTextElement().getColor(), 150));
                    break;
                case R.string.chalk:
                    ScribblesAccess.getBrushPaint().setColor(ScribblesAccess.getTextElement().getColor());
                    // The texture is advanced before the shader is built, so each chalk activation
                    // uses a new texture tinted in the current brush colour.
                    ScribblesAccess.getBrushPaint().nextTexture();
                    shader = new BitmapShader(tintedBitmapFromResource(ScribblesAccess.getBrushPaint().getCurrentTexture(), 2, ScribblesAccess.getBrushPaint().getColor()), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    break;
                case R.string.pen:
                    ScribblesAccess.getBrushPaint().setColor(ScribblesAccess.getTextElement().getColor());
                    break;
            }

            ScribblesAccess.getBrushPaint().setStrokeWidth(dpToPx(ScribblesAccess.getTextElement().getSize()));
            // Only chalk builds a shader; the other tools pass null here, so no texture from
            // earlier chalk use stays on the brush.
            ScribblesAccess.getBrushPaint().setTextureShader(shader, ScribblesAccess.getTextElement().getColor());
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "startDisegna", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Gives the eraser a stroke style and a width equal to the selected element's size in dp.
     * Transparency and the CLEAR mode come from startEraser.
     */
    public static void configureEraser() {
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "startCancellino", ""), TAG);

            ScribblesAccess.getBrushPaint().setStyle(Paint.Style.STROKE);
            ScribblesAccess.getBrushPaint().setStrokeWidth(dpToPx(ScribblesAccess.getTextElement().getSize()));
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "startCancellino", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * The filler paints with a plain 2-pixel stroke in the element colour and no shader, matching
     * how recoverPaths rebuilds filler paints.
     */
    public static void configureFiller() {
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "startFiller", ""), TAG);

            ScribblesAccess.getBrushPaint().setShader(null);
            ScribblesAccess.getBrushPaint().setStyle(Paint.Style.STROKE);
            ScribblesAccess.getBrushPaint().setColor(ScribblesAccess.getTextElement().getColor());
            ScribblesAccess.getBrushPaint().setStrokeWidth(2.0f);
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "startFiller", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Turns the shared brush into an eraser: fully transparent colour with the CLEAR transfer
     * mode, so its strokes remove pixels where they are drawn. The gesture state is reset and the
     * eraser width applied.
     */
    public static void startEraser(View v) {
        try {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "startEraser", ""), TAG);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            ScribblesAccess.getBrushPaint().setAlpha(0);
            ScribblesAccess.getBrushPaint().setColor(Color.TRANSPARENT);
            ScribblesAccess.getBrushPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            resetDrawingFlags();
            configureEraser();
        } catch (Exception e) {
            AppLogger.log(Scribbles.getAppContext(), AppLogger.formatMessage("StaticClass", "startEraser", "Errore: " + e.getMessage()), (short) 0);
        }
    }
}
