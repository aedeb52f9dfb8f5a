/*
 * Gathers the helpers a drawing screen calls: a menu dispatcher, activity launchers, broadcast
 * receiver registration, one reusable modal progress dialog, and four background jobs (flood fill,
 * opening a saved drawing, exporting to pdf, path file or jpg, and saving the drawing state into
 * preferences). Each job is an AsyncTask kept in its own field, and a new one is refused while the
 * previous one is not FINISHED. Each job posts a delayed message with its own code to timerHandler
 * and removes it when done, so the handler cancels only work that outlasts its delay. The fill,
 * open and save-image jobs show the shared dialog in onPreExecute and hide it in onPostExecute or
 * onCancelled. timerHandler is bound to the Looper of the thread that runs the constructor, and
 * its messages are handled there.
 */
package it.velvitra.scribbles;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UtilityDialogs {
    /**
     * Context supplied by the caller; every launch, receiver registration, dialog and string
     * lookup goes through it, and findActivity unwraps it to reach the Activity that can start and
     * finish screens.
     */
    private Context context;
    private boolean isBusy = false;
    /**
     * Public so callers can post codes through startTimer and stopTimer. Codes 1 to 5 cancel the
     * job held in the matching field; codes 6 and 7 fade the palette view in or out.
     */
    public Handler timerHandler;

    public String pathText = "";
    /**
     * Level given to AppLogger.log for routine messages. It starts at 9 and the constructor
     * replaces it with the value AppLogger.getLogLevel returns for "Utility"; errors are always
     * logged at level 0.
     */
    private short logLevel = 9;
    /**
     * Code of the action the confirm dialog asks about. showConfirmDialog sets it and the button
     * listeners read it only when clicked, so a later showConfirmDialog call before the click
     * changes what the earlier dialog's buttons act on.
     */
    private String pendingAction;
    /**
     * Created on the first startHomeWatcher call and kept, so later registrations reuse the same
     * object.
     */
    private HomeKeyReceiver homeKeyReceiver;
    /**
     * Created on the first startConnReceiver call and kept for later registrations, like
     * homeKeyReceiver.
     */
    private ConnectivityReceiver connReceiver;
    private AsyncTask<Void, Void, Void> pendingTask;
    /**
     * Created lazily by fillRegion and reused for every fill; its task field holds the current
     * fill job, the one timer code 2 cancels.
     */
    private FloodFillTool fillController;
    /**
     * Paint used only with drawBitmap, to composite the stroke bitmap onto the background in the
     * pdf and jpg exports and to draw the shared bitmap in the jpg export.
     */
    private RecordingPaint paint;
    /**
     * Current save-to-preferences job; timer code 3 cancels it and savePaths checks its status
     * before starting another.
     */
    private AsyncTask<Void, Void, Boolean> savePathsTask;
    /**
     * Current export job; timer code 4 cancels it and saveImage refuses a new export while it is
     * not FINISHED.
     */
    private AsyncTask<String, Void, Boolean> saveImageTask;
    /**
     * Built once by buildProgressDialog and shared by the fill, open and save-image jobs.
     */
    private AlertDialog progressDialog;
    /**
     * Current load job; timer code 5 cancels it and openImage checks its status first.
     */
    private AsyncTask<String, Void, Boolean> openImageTask;

    /**
     * Order matters: logLevel is read before anything else so every later log call here uses the
     * configured level, and the dialog and timer handler the jobs depend on are created last.
     */
    public UtilityDialogs(Context context) {
        this.context = context;
        logLevel = AppLogger.getLogLevel(context, "Utility");
        // The creation message goes out at level min(logLevel, 2): with a configured level of 9 it
        // is logged at 2, with 1 it stays at 1.
        AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "onCreate", ""), (short) Math.min(logLevel, 2));

        // Filtering, antialiasing and dithering smooth bitmaps drawn with this paint; alpha 0xFF
        // keeps the paint from lowering the alpha of the bitmaps it draws.
        this.paint = new RecordingPaint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setShader(null);
        paint.setAlpha(0xFF);
        paint.setColor(Color.MAGENTA);

        buildProgressDialog();
        timerHandler = createTimerHandler();
    }

    /**
     * Builds the Handler behind the job timeouts. A job posts its code with a delay and removes it
     * when it ends; if the message fires first, handleMessage calls cancel(true) on that job,
     * which interrupts its worker thread and makes AsyncTask run onCancelled instead of
     * onPostExecute. If building the anonymous Handler throws, the error is logged and null is
     * returned.
     */
    @SuppressLint("HandlerLeak")
    private Handler createTimerHandler() {
        Handler handler = null;
        try {
            AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "timerInterrupt", ""), logLevel);
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    AsyncTask task;
                    super.handleMessage(msg);
                    // Codes 1 to 5 each map to one job field, and tasks already cancelled are
                    // skipped. Codes with no case fall through the switch and do nothing.
                    switch (msg.what) {
                        case 1:
                            if (pendingTask != null && !pendingTask.isCancelled()) {
                                AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "timerInterrupt", "Timeout"), logLevel);
                                task = pendingTask;
                                task.cancel(true);
                            }
                            break;
                        case 2:
                            // This reads fillController.task directly, so code 2 is meant to be
                            // posted only after fillRegion has created that task, as fillRegion's
                            // own background work does.
                            if (fillController != null && !fillController.task.isCancelled()) {
                                AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "timerInterrupt", "Timeout"), logLevel);
                                task = fillController.task;
                                task.cancel(true);
                            }
                            break;
                        case 3:
                            if (savePathsTask != null && !savePathsTask.isCancelled()) {
                                AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "timerInterrupt", "Timeout"), logLevel);
                                task = savePathsTask;
                                task.cancel(true);
                            }
                            break;
                        case 4:
                            if (saveImageTask != null && !saveImageTask.isCancelled()) {
                                AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "timerInterrupt", "Timeout"), logLevel);
                                task = saveImageTask;
                                task.cancel(true);
                            }
                            break;
                        case 5:
                            if (openImageTask != null && !openImageTask.isCancelled()) {
                                AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "timerInterrupt", "Timeout"), logLevel);
                                task = openImageTask;
                                task.cancel(true);
                            }
                            break;
                        // Codes 6 and 7 cancel nothing: they fade the running MainActivity's
                        // palette view in and out, so startTimer(7, 3000) hides the palette three
                        // seconds later.
                        case 6:
                            ScribblesHelper.fadeInView(MainActivity.getInstance().paletteView);
                            break;
                        case 7:
                            ScribblesHelper.fadeOutView(MainActivity.getInstance().paletteView);
                            break;
                    }
                }
            };
        } catch (Exception e) {
            AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "timerInterrupt", "Errore: " + e.getMessage()), (short) 0);
        }
        return handler;
    }

    /**
     * Dispatches a menu choice identified by its string resource id. Actions that write files
     * first check WRITE_EXTERNAL_STORAGE and, when it is missing, only request it with a request
     * code specific to that action and do nothing else on this call. Every path, including unknown
     * ids and caught exceptions, returns Integer.MAX_VALUE, so callers cannot learn from the
     * result whether anything ran.
     */
    public int chooseMenuItem(int menuItem) {
        Class classe;
        try {
            AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "scegliMenu", ""), logLevel);
            String key = null;
            String value = null;
            switch (menuItem) {
                case R.string.open:
                    // While trialExpired returns true the action is skipped. Open, save,
                    // share, pdf and the toggles are gated this way, but jpg export is not.
                    if (!ScribblesHelper.trialExpired(null, true, false)) {
                        // The permission check runs only after the trial check passes, so an
                        // expired trial never triggers a permission prompt.
                        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(MainActivity.getInstance(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 30);
                        } else {
                            key = "FileOpen";
                            value = "path";
                            classe = SimpleFileDialog.class;
                            // SimpleFileDialog receives Operazione=FileOpen and Suffix=path;
                            // closeFlag false keeps the drawing screen on the back stack, and this
                            // method does not wait for the chosen file.
                            launchActivityWithExtras(false, classe, "Operazione", key, "Suffix", value);
                        }
                    } else {
                        // Both branches return the same value, so the early return changes nothing
                        // for the caller.
                        return Integer.MAX_VALUE;
                    }
                    return Integer.MAX_VALUE;

                case R.string.save:
                    if (!ScribblesHelper.trialExpired(null, true, false)) {
                        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(MainActivity.getInstance(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 31);
                        } else {
                            key = "FileSave";
                            value = "path";
                            classe = SimpleFileDialog.class;
                            // Same dialog as open, but with Operazione=FileSave; the jpg and pdf
                            // items below differ from this one only in the Suffix extra.
                            launchActivityWithExtras(false, classe, "Operazione", key, "Suffix", value);
                        }
                    } else {
                        return Integer.MAX_VALUE;
                    }
                    return Integer.MAX_VALUE;

                case R.string.settings:
                    // Settings are refreshed before the settings screen starts, and closeFlag true
                    // finishes the current activity once the new one is started.
                    ScribblesHelper.refreshSettings();
                    classe = ConfigurazioniActivity.class;
                    launchActivity(true, classe);
                    return Integer.MAX_VALUE;

                case R.string.share:
                    if (!ScribblesHelper.trialExpired(null, true, false)) {
                        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(MainActivity.getInstance(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 201);
                        } else {
                            // Shares the image for the current index; share has no else branch,
                            // but returns the same value either way.
                            ScribblesHelper.shareImage(ScribblesAccess.getCurrentIndex());
                        }
                    }
                    return Integer.MAX_VALUE;

                case R.string.jpg:
                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(MainActivity.getInstance(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 33);
                    } else {
                        key = "FileSave";
                        value = "jpg";
                        classe = SimpleFileDialog.class;
                        // Suffix jpg is the only difference from the save item, and this request
                        // code differs from the pdf one.
                        launchActivityWithExtras(false, classe, "Operazione", key, "Suffix", value);
                    }
                    return Integer.MAX_VALUE;

                case R.string.pdf:
                    if (!ScribblesHelper.trialExpired(null, true, false)) {
                        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(MainActivity.getInstance(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 32);
                        } else {
                            key = "FileSave";
                            value = "pdf";
                            classe = SimpleFileDialog.class;
                            launchActivityWithExtras(false, classe, "Operazione", key, "Suffix", value);
                        }
                    } else {
                        return Integer.MAX_VALUE;
                    }
                    return Integer.MAX_VALUE;

                case R.string.trash_page:
                    // Clears at once with no confirmation step; the eraser_board item below calls
                    // a different helper that clears the drawing.
                    ScribblesHelper.clearCurrentPage();
                    return Integer.MAX_VALUE;

                case R.string.licenza_full:
                    classe = ShoppingCart.class;
                    launchActivity(false, classe);
                    return Integer.MAX_VALUE;

                case R.string.eraser_board:
                    ScribblesHelper.clearDrawing();
                    return Integer.MAX_VALUE;

                case R.string.amministrazione:
                    // Same behaviour as the settings item: refresh, start ConfigurazioniActivity,
                    // finish the current activity.
                    ScribblesHelper.refreshSettings();
                    classe = ConfigurazioniActivity.class;
                    launchActivity(true, classe);
                    return Integer.MAX_VALUE;

                // The on and off ids both flip the stored boolean rather than set a value, so
                // picking on_on_exit while saving is already on turns it off. If getPreference
                // returns null or a non-Boolean, the cast or unboxing throws and the catch below
                // logs it.
                case R.string.on_on_exit:
                case R.string.off_on_exit:
                    if (!ScribblesHelper.trialExpired(null, true, false)) {
                        ScribblesAccess.putPreference("save", !(Boolean) ScribblesAccess.getPreference("save"));
                    } else {
                        return Integer.MAX_VALUE;
                    }
                    return Integer.MAX_VALUE;

                case R.string.info:
                    classe = Info.class;
                    launchActivity(false, classe);
                    return Integer.MAX_VALUE;

                case R.string.clearlog:
                    AppLogger.clearLog(getContext(), false);
                    return Integer.MAX_VALUE;

                // Same flip-not-set rule as the exit toggle, applied to the "auto_hide"
                // preference.
                case R.string.on_palette:
                case R.string.off_palette:
                    if (!ScribblesHelper.trialExpired(null, true, false)) {
                        ScribblesAccess.putPreference("auto_hide", !(Boolean) ScribblesAccess.getPreference("auto_hide"));
                    } else {
                        return Integer.MAX_VALUE;
                    }
                    return Integer.MAX_VALUE;

                case R.string.on_frame:
                case R.string.off_frame:
                    if (!ScribblesHelper.trialExpired(null, true, false)) {
                        ScribblesAccess.putPreference("frame", !(Boolean) ScribblesAccess.getPreference("frame"));
                        // isFrameChanged is raised and setBackground is called at once, so the new
                        // frame setting takes effect without waiting for a restart.
                        ScribblesAccess.getPreferencesEditor().putBoolean("isFrameChanged", true).apply();
                        MainActivity.getInstance().setBackground();
                    }
                    return Integer.MAX_VALUE;

                case R.string.quit:
                    MainActivity.getInstance().btnQuit(null);
                    // quit breaks out of the switch instead of returning, and ends at the final
                    // return below with the same value.
                    break;
            }
        } catch (Exception e) {
            AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "scegliMenu", "Errore: " + e.getMessage()), (short) 0);
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Unwraps ContextWrapper layers recursively until an Activity is found. Activity is tested
     * first because an Activity is itself a ContextWrapper. A null context, or a chain whose
     * innermost base is not an Activity (an application context, for example), gives null.
     */
    public Activity findActivity(Context context) {
        if (context == null) {
            return null;
        }
        if (context instanceof Activity) {
            return (Activity) context;
        }
        if (context instanceof ContextWrapper) {
            return findActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Posts code what after timeout milliseconds unless a message with that code is already
     * queued, so repeated calls neither stack nor restart the countdown: calling startTimer(6,
     * 3000) and again one second later still fires once, three seconds after the first call.
     */
    public void startTimer(int what, int timeout) {
        try {
            AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "startTimer", ""), logLevel);
            if (timerHandler != null && !timerHandler.hasMessages(what)) {
                timerHandler.sendEmptyMessageDelayed(what, timeout);
            }
        } catch (Exception e) {
            AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "startTimer", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Runs floodFill off the UI thread and, on success, replaces the shared current path with the
     * filled region and records it as a FILLER undo state. A call while the previous fill is
     * pending or running is logged and ignored. The timeout is a fixed 1500 ms under code 2, not
     * the timeout preference; a longer fill is cancelled and the user is told the region is too
     * large.
     */
    public void fillRegion(Bitmap originalBitmap, Point tapLocation, int targetColor, int selectedColor) {
        try {
            AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "fillRegion", ""), logLevel);
            if (fillController == null) {
                fillController = new FloodFillTool(getContext());
            }
            // Starting from FINISHED lets the first call, before any task exists, pass the check
            // below.
            AsyncTask.Status status = AsyncTask.Status.FINISHED;
            if (fillController.task != null) {
                status = fillController.task.getStatus();
            }
            if (status != AsyncTask.Status.FINISHED) {
                AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "fillRegion", "task in Corso non faccio il FILL (" + status.ordinal() + ")"), logLevel);
                return;
            }

            // A new AsyncTask is built for every fill because an AsyncTask instance can execute
            // only once.
            fillController.task = new AsyncTask<Void, Void, RecordingPath>() {
                @Override
                protected RecordingPath doInBackground(Void... params) {
                    AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "fillRegion", "doInBackground"), logLevel);
                    // The tolerance set on the tool is always 10. targetColor goes to floodFill()
                    // as the colour to replace.
                    fillController.setTolerance(10);
                    // cancel(true) interrupts this worker thread; whether floodFill stops early
                    // depends on floodFill itself, but after cancellation onCancelled runs instead
                    // of onPostExecute either way.
                    timerHandler.sendEmptyMessageDelayed(2, 1500);
                    RecordingPath filledPath = fillController.floodFill(originalBitmap, tapLocation, targetColor, selectedColor);
                    // Removing the message after a normal return keeps a fill that ends at 1400 ms
                    // from being cancelled 100 ms later.
                    timerHandler.removeMessages(2);
                    return filledPath;
                }

                @Override
                protected void onCancelled(RecordingPath resultPath) {
                    try {
                        AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "fillRegion", "onCancelled"), logLevel);
                        hideProgressDialog();
                        ScribblesAccess.getPath().reset();
                        AppLogger.showMessage(getContext(), context.getString(R.string.region_too_large), AppLogger.LogLevel.WARNING);
                    } catch (Exception e) {
                        AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "fillRegion", "onCancelled - Errore: " + e.getMessage()), (short) 0);
                    }
                }

                @Override
                protected void onPostExecute(RecordingPath resultPath) {
                    try {
                        AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "fillRegion", "onPostExecute"), logLevel);
                        hideProgressDialog();
                        if (!resultPath.isEmpty()) {
                            ScribblesAccess.getPath().reset();
                            ScribblesAccess.getPath().setFromRecorded(resultPath);
                            ScribblesHelper.saveUndoState(DrawElement.ShapeType.FILLER, true);
                            ScribblesAccess.getPreferencesEditor().putString("comando", "invalidate").apply();
                        }
                    } catch (Exception e) {
                        AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "fillRegion", "onPostExecute - Errore: " + e.getMessage()), (short) 0);
                    }
                }

                @Override
                protected void onPreExecute() {
                    try {
                        AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "fillRegion", "onPreExecute"), logLevel);
                        showProgressDialog();
                    } catch (Exception e) {
                        AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "fillRegion", "onPreExecute - Errore: " + e.getMessage()), (short) 0);
                    }
                }
            };
            fillController.task.execute();
        } catch (Exception e) {
            AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "fillRegion", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Starts classe from the Activity found behind the context and, when closeFlag is true,
     * finishes that Activity after starting the new one so it leaves the back stack. If no
     * Activity is found nothing starts at all. closeFlag is a boxed Boolean, so a null value
     * throws on unboxing once an Activity is found and the catch logs it.
     */
    public void launchActivity(Boolean closeFlag, Class classe) {
        try {
            Intent intent = new Intent(getContext(), classe);
            Activity activityToBeClosed = findActivity(getContext());
            if (activityToBeClosed != null) {
                activityToBeClosed.startActivity(intent);
                if (closeFlag) {
                    AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "start_Activity", "Chiudo vecchia activity"), logLevel);
                    activityToBeClosed.finish();
                }
            }
        } catch (Exception e) {
            AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "start_Activity", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Like launchActivity with one extra. Only String, Boolean and byte[] values are put; a value
     * of any other type is left out while the activity still starts. The Boolean passes through
     * toString and parseBoolean, which yields the same value.
     */
    public void launchActivityWithExtra(Boolean closeFlag, Class classe, String parametro1, Object valore1) {
        AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "start_Activity", ""), logLevel);
        try {
            Intent intent = new Intent(getContext(), classe);
            Activity activityToBeClosed = findActivity(getContext());
            if (valore1 instanceof String) {
                intent.putExtra(parametro1, valore1.toString());
            }
            if (valore1 instanceof Boolean) {
                intent.putExtra(parametro1, Boolean.parseBoolean(valore1.toString()));
            }
            if (valore1 instanceof byte[]) {
                intent.putExtra(parametro1, (byte[]) valore1);
            }

            // As in launchActivity, no Activity behind the context means nothing is started.
            if (activityToBeClosed != null) {
                activityToBeClosed.startActivity(intent);
                if (closeFlag) {
                    AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "start_Activity", "Chiudo vecchia activity"), logLevel);
                    activityToBeClosed.finish();
                }
            }
        } catch (Exception e) {
            AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "start_Activity", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Two extras, each String or Boolean; a byte[] or other type is left out. Unlike the other
     * launchers this starts the activity from the stored context itself, so it can start even when
     * findActivity finds no Activity; only the finishing step needs one.
     */
    public void launchActivityWithExtras(Boolean closeFlag, Class classe, String parametro1, Object valore1, String parametro2, Object valore2) {
        try {
            Intent intent = new Intent(getContext(), classe);
            Activity activityToBeClosed = findActivity(getContext());
            if (valore1 instanceof String) {
                intent.putExtra(parametro1, valore1.toString());
            } else if (valore1 instanceof Boolean) {
                intent.putExtra(parametro1, Boolean.parseBoolean(valore1.toString()));
            }
            if (valore2 instanceof String) {
                intent.putExtra(parametro2, valore2.toString());
            } else if (valore2 instanceof Boolean) {
                intent.putExtra(parametro2, Boolean.parseBoolean(valore2.toString()));
            }

            getContext().startActivity(intent);
            AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "start_Activity", "Classe lanciata: " + classe.getSimpleName()), logLevel);
            if (activityToBeClosed != null) {
                if (closeFlag) {
                    AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "start_Activity", "Activity da chiudere: " + activityToBeClosed.getClass().getSimpleName()), logLevel);
                    activityToBeClosed.finish();
                }
            }
        } catch (Exception e) {
            AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "start_Activity", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Loads a saved drawing from imageFileName in the background: readFile, then clearLists, then
     * restorePaths. Refused while a previous load is not FINISHED. The timeout comes from the
     * "timeout" preference in seconds under code 5, so a value of 10 posts the cancel 10000 ms
     * later.
     */
    public void openImage(String imageFileName) {
        AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "openImage", ""), logLevel);
        AsyncTask.Status status = AsyncTask.Status.FINISHED;
        if (openImageTask != null) {
            status = openImageTask.getStatus();
        }
        if (status != AsyncTask.Status.FINISHED) {
            AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "savePaths", "task in Corso non faccio openImage (" + status.ordinal() + ")"), logLevel);
            return;
        }

        openImageTask = new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... uri) {
                boolean isOK = false;
                try {
                    AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "openImage", "doInBackground"), logLevel);
                    // getPreference must return an Integer here, since the cast to int unboxes it;
                    // anything else throws and the catch leaves isOK false.
                    timerHandler.sendEmptyMessageDelayed(5, ((int) ScribblesAccess.getPreference("timeout") * 1000));
                    // execute passes imageFileName alone, so one argument arrives; a null name
                    // skips the loading steps and leaves isOK false.
                    if (uri.length == 1) {
                        String file = uri[0];
                        if (file != null) {
                            ScribblesHelper.readFile(file);
                            ScribblesHelper.clearLists();
                            ScribblesHelper.restorePaths();
                            isOK = true;
                        }
                    } else {
                        AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "openImage - doInBackground", "Parametri errati"), logLevel);
                    }
                } catch (Exception e) {
                    AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "openImage", "Errore: " + e.getMessage()), (short) 0);
                } finally {
                    // In finally, so the timeout message is removed after an exception too, and a
                    // finished load cannot be cancelled later by a late code 5.
                    timerHandler.removeMessages(5);
                }
                return isOK;
            }

            @Override
            protected void onCancelled(Boolean isOK) {
                try {
                    AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "openImage", "onCancelled"), logLevel);
                    ScribblesHelper.clearLists();
                    ScribblesHelper.clearDrawingMemo();
                    ScribblesAccess.selectLayer(0);
                    ScribblesHelper.clearCache();
                    ScribblesAccess.setScale(1.0f);
                    ScribblesHelper.updateUndoRedoIcons();
                    ScribblesAccess.getPreferencesEditor().putString("comando", "build_cache").apply();
                    hideProgressDialog();
                    AppLogger.showMessage(getContext(), context.getString(R.string.errore), AppLogger.LogLevel.WARNING);
                } catch (Exception e) {
                    AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "openImage", "onCancelled - Errore: " + e.getMessage()), (short) 0);
                }
            }

            @Override
            protected void onPostExecute(Boolean isOK) {
                try {
                    AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "openImage", "onPostExecute"), logLevel);
                    hideProgressDialog();
                    if (!isOK) {
                        ScribblesHelper.clearLists();
                        ScribblesHelper.clearDrawingMemo();
                    }
                    ScribblesAccess.selectLayer(0);
                    ScribblesHelper.clearCache();
                    ScribblesAccess.setScale(1.0f);
                    ScribblesHelper.updateUndoRedoIcons();
                    ScribblesAccess.getPreferencesEditor().putString("comando", "build_cache").apply();
                    if (isOK) {
                        AppLogger.showMessage(getContext(), context.getString(R.string.OK), AppLogger.LogLevel.ACCEPT);
                    } else {
                        AppLogger.showMessage(getContext(), context.getString(R.string.errore), AppLogger.LogLevel.WARNING);
                    }
                } catch (Exception e) {
                    AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "openImage", "onPostExecute - Errore: " + e.getMessage()), (short) 0);
                }
            }

            @Override
            protected void onPreExecute() {
                try {
                    AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "openImage", "onPreExecute"), logLevel);
                    showProgressDialog();
                } catch (Exception e) {
                    AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "openImage", "onPreExecute - Errore: " + e.getMessage()), (short) 0);
                }
            }
        }.execute(imageFileName);
    }

    /**
     * Shows a non-cancelable Ok/cancel dialog with codice stored in pendingAction. On Ok, "update"
     * opens the store through MainActivity and "reset" resets the license, raises isFrameChanged
     * and restarts MainActivity while finishing the current activity; every other listed code, and
     * any code on cancel, just closes the dialog. codice must not be null, because switching on a
     * null String throws when a button is pressed.
     */
    public void showConfirmDialog(String question, String codice) {
        AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "dialogBox", ""), logLevel);
        pendingAction = codice;
        AlertDialog.Builder questionDialog = new AlertDialog.Builder(getContext());
        questionDialog.setMessage(question);
        AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "dialogBox", "Preparo i Pulsanti"), logLevel);
        questionDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                switch (pendingAction) {
                    case "update":
                        MainActivity.getInstance().openStoreAndFinish();
                        break;
                    case "downloadSfondi":
                    case "uploadSfondi":
                    case "deleteSfondi":
                        break;
                    case "clearPage":
                        break;
                    case "reset":
                        ScribblesHelper.resetLicense(true);
                        ScribblesAccess.getPreferencesEditor().putBoolean("isFrameChanged", true).apply();
                        launchActivity(true, MainActivity.class);
                        break;
                    case "restore":
                        break;
                    case "clear":
                        break;
                }
            }
        });

        questionDialog.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                switch (pendingAction) {
                    case "update":
                        break;
                    case "clearPage":
                        break;
                    case "reset":
                        break;
                    case "restore":
                        break;
                    case "clear":
                        break;
                }
            }
        });

        AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "dialogBox", "Visualizzo il Dialogo"), logLevel);
        // setCancelable(false) stops the back key and outside touches from dismissing it, so one
        // of the two buttons must be pressed.
        questionDialog.setCancelable(false).show();
        AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "dialogBox", "Dialogo Visualizzato"), logLevel);
    }

    /**
     * Registers for ACTION_CLOSE_SYSTEM_DIALOGS. The receiver object is reused across calls, and
     * each registration has to be balanced by stopHomeWatcher on the same context.
     */
    public void startHomeWatcher() {
        try {
            AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "startHomeWatcher", ""), logLevel);
            // Avvio il ricevitore per i pulsanti Home/Task
            if (homeKeyReceiver == null) {
                homeKeyReceiver = new HomeKeyReceiver();
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            getContext().registerReceiver(homeKeyReceiver, filter);
        } catch (Exception e) {
            AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "startHomeWatcher", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Chooses where back leads. From ConfigurazioniActivity it returns to MainActivity with extra
     * onStart=true and finishes the settings screen; from any other screen it calls MainActivity's
     * btnQuit. parametro1 and valore1 are passed on only when the target is not MainActivity.
     */
    public void handleBackButton(String parametro1, String valore1) {
        Class nextActivity = null;
        try {
            AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "backButton", ""), logLevel);
            Activity currentActivity = findActivity(getContext());
            // Without an Activity behind the context nothing happens, not even the quit path.
            if (currentActivity == null) {
                return;
            }
            // The name is taken from the stored context's own class, not from currentActivity, so
            // it matches "ConfigurazioniActivity" only when that context is the Activity object
            // itself and not a wrapper around it.
            String activityName = getContext().getClass().getSimpleName();
            AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "backButton", "activityName: " + activityName), logLevel);
            switch (activityName) {
                case "ConfigurazioniActivity":
                    nextActivity = MainActivity.class;
                    break;

            }
            if (nextActivity != null) {
                AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "backButton", "nextActivity: " + nextActivity.getSimpleName()), logLevel);
                if (nextActivity.getSimpleName().equalsIgnoreCase("MainActivity")) {
                    launchActivityWithExtra(true, MainActivity.class, "onStart", true);
                } else {
                    if (parametro1 == null) {
                        launchActivity(true, nextActivity);
                    } else {
                        launchActivityWithExtra(true, nextActivity, parametro1, valore1);
                    }
                }
            } else {
                AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "backButton", "nextActivity: MainActivity"), logLevel);
                MainActivity.getInstance().btnQuit(null);
            }
        } catch (Exception e) {
            AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "backButton", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Removes any pending message with that code and returns true only if one was queued, so true
     * means the timeout had not fired yet.
     */
    public boolean stopTimer(int what) {
        boolean isTimerInterrupted = false;
        try {
            AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "stopTimer", ""), logLevel);
            if (timerHandler != null && timerHandler.hasMessages(what)) {
                timerHandler.removeMessages(what);
                isTimerInterrupted = true;
            }
        } catch (Exception e) {
            AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "stopTimer", "Errore: " + e.getMessage()), (short) 0);
        }
        return isTimerInterrupted;
    }

    /**
     * Unregisters the receiver but keeps the object so a later startHomeWatcher reuses it.
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which the
     * catch logs.
     */
    public void stopHomeWatcher() {
        try {
            AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "stopHomeWatcher", ""), logLevel);
            // Chiudo il ricevitore per i pulsanti Home/Task
            if (homeKeyReceiver != null) {
                getContext().unregisterReceiver(homeKeyReceiver);
            }
        } catch (Exception e) {
            AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "stopHomeWatcher", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Exports in the background by type: "pdf" renders every layer to its own page, "path" writes
     * the serialized undo, redo, int stacks and layer marks as text, "jpg" renders the current
     * layer over the background. type and fileName are joined with ";" and split again in
     * doInBackground, so a fileName containing ";" is cut there. Timeout is the "timeout"
     * preference under code 4; an unknown type writes nothing yet reports success.
     */
    public void saveImage(String type, String fileName) {
        AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "saveImage", ""), logLevel);
        AsyncTask.Status status = AsyncTask.Status.FINISHED;
        if (saveImageTask != null) {
            status = saveImageTask.getStatus();
        }
        if (status != AsyncTask.Status.FINISHED) {
            AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "savePaths", "task in Corso non faccio saveImage (" + status.ordinal() + ")"), logLevel);
            return;
        }

        saveImageTask = new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... uri) {
                FileOutputStream stream = null;
                boolean isOK = false;
                try {
                    AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "saveImage", "doInBackground"), logLevel);
                    timerHandler.sendEmptyMessageDelayed(4, ((int) ScribblesAccess.getPreference("timeout") * 1000));
                    // execute passes the single joined string, so this branch is the one taken.
                    if (uri.length == 1) {
                        String percorso = uri[0];
                        // split drops trailing empty strings: "pdf;" gives only ["pdf"], so
                        // reading index 1 throws and the catch reports failure.
                        String[] divido_stringa = percorso.split(";");
                        if (divido_stringa[1] != null) {
                            Canvas canvasImmagine;
                            switch (divido_stringa[0]) {
                                case "pdf":
                                    // PdfDocument exists from API 19; on older versions this case
                                    // writes nothing, yet isOK still becomes true below.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        File file = new File(divido_stringa[1]);
                                        if (!file.exists()) {
                                            file.createNewFile();
                                        }
                                        // open a new Stream to write
                                        stream = new FileOutputStream(file);
                                        PdfDocument printPDF = new PdfDocument();
                                        // Pre-incremented in PageInfo.Builder, so pages are
                                        // numbered from 1: three layers give pages 1, 2 and 3.
                                        int pageCount = 0;
                                        // Every page bitmap is getCanvasWidth() wide and
                                        // getCanvasHeight() high, the same size used for the jpg
                                        // export.
                                        for (int i = 0; i < ScribblesAccess.getLayerCount(); i++) {
                                            // A fresh transparent bitmap per layer, so strokes of
                                            // one layer never reach another layer's page.
                                            Bitmap mkBitmap = Bitmap.createBitmap(ScribblesAccess.getCanvasWidth(), ScribblesAccess.getCanvasHeight(), Bitmap.Config.ARGB_8888);
                                            canvasImmagine = new Canvas(mkBitmap);
                                            Bitmap mkBackground;
                                            // With save_background on, the page base is a copy of
                                            // the container's background bitmap; otherwise it is a
                                            // blank transparent bitmap of canvas size.
                                            if ((Boolean) ScribblesAccess.getPreference("save_background")) {
                                                Bitmap backgroundImage = ScribblesHelper.getBackGround(MainActivity.getInstance().containerLayout);
                                                if (backgroundImage != null) {
                                                    mkBackground = Bitmap.createBitmap(backgroundImage);
                                                } else {
                                                    mkBackground = null;
                                                }
                                            } else {
                                                mkBackground = Bitmap.createBitmap(ScribblesAccess.getCanvasWidth(), ScribblesAccess.getCanvasHeight(), Bitmap.Config.ARGB_8888);
                                            }
                                            // Pictures are drawn onto this background canvas and
                                            // strokes onto mkBitmap, which is laid over the
                                            // background after the loop, so on each page every
                                            // stroke ends up above every picture whatever their
                                            // order in the stack.
                                            Canvas canvasBackground = new Canvas(mkBackground);
                                            // Only elements after the layer mark are drawn. For
                                            // example, mark 3 and undo count 7 draw indices 4 to
                                            // 6. A mark of -1 starts at index 0.
                                            for (int j = (ScribblesAccess.getLayerMark(i)) + 1; j < ScribblesAccess.getUndoCount(i); j++) {
                                                if (ScribblesAccess.getUndoStack(i) != null && ScribblesAccess.getUndoStateAt(i, j) != null) {
                                                    // The stored state's path, paint and attributes are
                                                    // copied into a new DrawElement, which the rotation
                                                    // and drawing below work on.
                                                    DrawElement elem = new DrawElement(ScribblesAccess.getUndoStateAt(i, j).getPath(), ScribblesAccess.getUndoStateAt(i, j).getPaint());
                                                    elem.setOrientation(ScribblesAccess.getUndoStateAt(i, j).getOrientation());
                                                    elem.setRotation(ScribblesAccess.getUndoStateAt(i, j).getRotation());
                                                    elem.setDashed(ScribblesAccess.getUndoStateAt(i, j).getDashed());
                                                    elem.setFilled(ScribblesAccess.getUndoStateAt(i, j).getFilled());
                                                    elem.setHidden(ScribblesAccess.getUndoStateAt(i, j).getHidden());
                                                    elem.setShape(ScribblesAccess.getUndoStateAt(i, j).getShape());
                                                    elem.setStartIndex(ScribblesAccess.getUndoStateAt(i, j).getStartIndex());
                                                    elem.setEndIndex(ScribblesAccess.getUndoStateAt(i, j).getEndIndex());
                                                    elem.setText(ScribblesAccess.getUndoStateAt(i, j).getText());
                                                    elem.setOrigin(ScribblesAccess.getUndoStateAt(i, j).getOrigin());
                                                    // Only a state with startIndex -1 carries its own
                                                    // preview; the others get their bitmap by following
                                                    // the chain further down.
                                                    if (ScribblesAccess.getUndoStateAt(i, j).getStartIndex() == -1) {
                                                        elem.setPreview(ScribblesAccess.getUndoStateAt(i, j).getPreview());
                                                    }
                                                    elem.setScale(ScribblesAccess.getUndoStateAt(i, j).getScale());
                                                    if (!elem.getHidden()) {
                                                        // An empty non-picture path marks a clear: every
                                                        // stroke drawn on this layer's bitmap so far is
                                                        // wiped to transparent, so only elements after it
                                                        // stay visible.
                                                        if (elem.getPath().isEmpty() && !elem.getShape().equals(DrawElement.ShapeType.PICTURE)) {
                                                            canvasImmagine.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                                                        } else {
                                                            // Element 1 of getScreenOrientation is compared with
                                                            // the rotation stored on the element; each unit of
                                                            // difference is -90 degrees, so current 1 and stored
                                                            // 0 give -90, current 0 and stored 1 give 90.
                                                            int[] screenOrientation = ScribblesHelper.getScreenOrientation();
                                                            if (screenOrientation[1] != elem.getRotation()) {
                                                                RectF oldRect = new RectF();
                                                                RectF newRect = new RectF();
                                                                Matrix currMat = new Matrix();
                                                                elem.getPath().computeBounds(oldRect, true);
                                                                // The path turns about the centre of its own bounds.
                                                                // The translation below then moves the rotated
                                                                // bounds into place using the canvas size, with
                                                                // getCanvasWidth() as the width and getCanvasHeight()
                                                                // as the height. In Android's y-down coordinates a
                                                                // positive angle turns clockwise.
                                                                currMat.postRotate((screenOrientation[1] - elem.getRotation()) * -90, oldRect.centerX(), oldRect.centerY());
                                                                elem.getPath().transform(currMat);
                                                                elem.getPath().computeBounds(newRect, true);
                                                                currMat.reset();
                                                                // Equivalent angles share a translation (90 and
                                                                // -270, -90 and 270, 180 and -180); any other angle,
                                                                // such as 360, leaves the path only rotated about
                                                                // its centre.
                                                                switch ((screenOrientation[1] - elem.getRotation()) * -90) {
                                                                    case 90:
                                                                        // After this shift the rotated bounds have left =
                                                                        // canvas width minus old bottom and bottom = old
                                                                        // right, the mapping of (x, y) to (W - y, x). With
                                                                        // width 1000 and old bounds left 100, top 200, right
                                                                        // 300, bottom 250, they end with left 750 and bottom
                                                                        // 300.
                                                                        currMat.postTranslate(ScribblesAccess.getCanvasWidth() - oldRect.bottom + newRect.width() - newRect.right, -newRect.bottom + oldRect.right);
                                                                        elem.getPath().transform(currMat);
                                                                        break;
                                                                    case -270:
                                                                        currMat.postTranslate(ScribblesAccess.getCanvasWidth() - oldRect.bottom + newRect.width() - newRect.right, -newRect.bottom + oldRect.right);
                                                                        elem.getPath().transform(currMat);
                                                                        break;
                                                                    case 270:
                                                                        // After this shift right = old bottom and bottom =
                                                                        // canvas height minus old left, the mapping of (x,
                                                                        // y) to (y, H - y'), here (x, y) to (y, H - x). With
                                                                        // height 2000 and old left 100, bottom 250, the
                                                                        // bounds end with right 250 and bottom 1900.
                                                                        currMat.postTranslate(oldRect.bottom - newRect.right, -newRect.bottom + ScribblesAccess.getCanvasHeight() - oldRect.left);
                                                                        elem.getPath().transform(currMat);
                                                                        break;
                                                                    case -90:
                                                                        currMat.postTranslate(oldRect.bottom - newRect.right, -newRect.bottom + ScribblesAccess.getCanvasHeight() - oldRect.left);
                                                                        elem.getPath().transform(currMat);
                                                                        break;
                                                                    case 180:
                                                                        // After this shift right = canvas width minus old
                                                                        // left and bottom = canvas height minus old top, the
                                                                        // mapping of (x, y) to (W - x, H - y). With width
                                                                        // 1000, height 2000 and old left 100, top 200, the
                                                                        // bounds end with right 900 and bottom 1800.
                                                                        currMat.postTranslate(oldRect.width() - newRect.right + ScribblesAccess.getCanvasWidth() - oldRect.right, -newRect.bottom + oldRect.height() + ScribblesAccess.getCanvasHeight() - oldRect.bottom);
                                                                        elem.getPath().transform(currMat);
                                                                        break;
                                                                    case -180:
                                                                        currMat.postTranslate(oldRect.width() - newRect.right + ScribblesAccess.getCanvasWidth() - oldRect.right, -newRect.bottom + oldRect.height() + ScribblesAccess.getCanvasHeight() - oldRect.bottom);
                                                                        elem.getPath().transform(currMat);
                                                                        break;
                                                                }
                                                            }
                                                            // Pictures are not drawn from their path: the bitmap
                                                            // comes from this state's preview or, when
                                                            // startIndex points back, from the first state in
                                                            // that chain whose startIndex is -1.
                                                            if (elem.getShape().equals(DrawElement.ShapeType.PICTURE)) {
                                                                HashMap<Integer, Bitmap> undoBackup = new HashMap<>();
                                                                Bitmap rebuiltPicture = elem.getPreview();
                                                                int previousIndex = elem.getStartIndex();
                                                                if (previousIndex != -1) {
                                                                    // risale la catena fino all'elemento che contiene l'immagine originale
                                                                    while (true) {
                                                                        // Each step follows startIndex back within layer i;
                                                                        // the loop stops only when it reaches an entry whose
                                                                        // startIndex is -1.
                                                                        if (ScribblesAccess.getUndoStateAt(i, previousIndex).getStartIndex() == -1) {
                                                                            break;
                                                                        } else {
                                                                            previousIndex = ScribblesAccess.getUndoStateAt(i, previousIndex).getStartIndex();
                                                                        }
                                                                    }
                                                                    rebuiltPicture = ScribblesAccess.getUndoStateAt(i, previousIndex).getPreview();
                                                                }
                                                                // The map only ever holds this one entry. So the key
                                                                // read back as pictureIndex is previousIndex, and
                                                                // the bitmap is rebuiltPicture.
                                                                undoBackup.put(previousIndex, rebuiltPicture);
                                                                int pictureIndex = undoBackup.keySet().iterator().next();
                                                                Bitmap transformedPicture = undoBackup.get(pictureIndex);
                                                                // A null bitmap is skipped, so such a picture leaves
                                                                // no mark on the page.
                                                                if (transformedPicture != null) {
                                                                    // Scaling comes before rotation, and both happen
                                                                    // only on this copy: a picture at scale 0.5 with a
                                                                    // 90-degree difference is halved, then turned; the
                                                                    // origin it is drawn at is not adjusted.
                                                                    if (screenOrientation[1] != elem.getRotation()) {
                                                                        if (elem.getScale() != 1.0f) {
                                                                            transformedPicture = ScribblesHelper.resizeBitmap(transformedPicture, elem.getScale());
                                                                        }
                                                                        transformedPicture = ScribblesHelper.rotateBitmap(transformedPicture, ((screenOrientation[1] - elem.getRotation()) * -90));
                                                                        canvasBackground.drawBitmap(transformedPicture, elem.getOrigin().x, elem.getOrigin().y, elem.getPaint());
                                                                    } else {
                                                                        if (elem.getScale() != 1.0f) {
                                                                            transformedPicture = ScribblesHelper.resizeBitmap(transformedPicture, elem.getScale());
                                                                        }
                                                                        canvasBackground.drawBitmap(transformedPicture, elem.getOrigin().x, elem.getOrigin().y, elem.getPaint());
                                                                    }
                                                                }
                                                            } else {
                                                                // Strokes go onto the layer bitmap, not the
                                                                // background, so an empty-path clear later in the
                                                                // stack can still erase them.
                                                                canvasImmagine.drawPath(elem.getPath(), elem.getPaint());
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            // The stroke bitmap is laid over the background in one
                                            // pass, after all elements of the layer are drawn.
                                            canvasBackground.drawBitmap(mkBitmap, 0, 0, paint);

                                            // The page is as large as the bitmap, one PDF point
                                            // per pixel: a 1080 by 1920 canvas gives a 1080 by
                                            // 1920 point page.
                                            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(mkBitmap.getWidth(), mkBitmap.getHeight(), ++pageCount).create();
                                            PdfDocument.Page currentPage = printPDF.startPage(pageInfo);
                                            Canvas canvas = currentPage.getCanvas();
                                            canvas.scale(1, 1);
                                            // mkBackground now holds both pictures and strokes, so
                                            // it is the only bitmap drawn on the page.
                                            canvas.drawBitmap(mkBackground, 0, 0, new Paint());
                                            printPDF.finishPage(currentPage);
                                        }
                                        // write the document content
                                        printPDF.writeTo(stream);
                                        stream.close();
                                        printPDF.close();
                                    }
                                    break;
                                // The "path" file has four sections joined by "|\n". The first
                                // holds getUndoStateAt elements, the second getRedoStateAt
                                // elements, the third the int stacks, and the fourth the layer
                                // marks. Inside each section layers are joined by "!" and elements
                                // by "_". For example, two layers where layer 0 holds A and B and
                                // layer 1 is empty give "A_B!" as the first section. Splitting it
                                // back is only unambiguous if serialize() never emits "_", "!" or
                                // "|".
                                case "path":
                                    // Copio la immagineUNDO
                                    List<String> immaginiUNDO = new ArrayList<>();
                                    List<String> immaginiREDO = new ArrayList<>();
                                    List<String> immaginiClean = new ArrayList<>();
                                    List<String> ultimaPulizia = new ArrayList<>();
                                    // Created if missing; FileOutputStream truncates an existing
                                    // file, so the previous content is replaced entirely.
                                    File file = new File(divido_stringa[1]);
                                    if (!file.exists()) {
                                        file.createNewFile();
                                    }
                                    // open a new Stream to write
                                    stream = new FileOutputStream(file);
                                    // A layer with no entries still adds an empty string, so the
                                    // "!" separators keep every later layer at its index: layers
                                    // holding [A], [] and [C] give "A!!C".
                                    for (int i = 0; i < ScribblesAccess.getLayerCount(); i++) {
                                        List<String> elementi = new ArrayList<>();
                                        for (int j = 0; j < ScribblesAccess.getUndoCount(i); j++) {
                                            elementi.add(ScribblesAccess.getUndoStateAt(i, j).serialize());
                                        }
                                        if (elementi.size() > 0) {
                                            immaginiUNDO.add(TextUtils.join("_", elementi));
                                        } else {
                                            // reset del layer
                                            immaginiUNDO.add("");
                                        }
                                    }
                                    // With zero layers every section is empty, but the three "|\n"
                                    // separators are still written.
                                    String immagine = immaginiUNDO.size() > 0 ? TextUtils.join("!", immaginiUNDO) : "";
                                    for (int i = 0; i < ScribblesAccess.getLayerCount(); i++) {
                                        List<String> elementi = new ArrayList<>();
                                        for (int j = 0; j < ScribblesAccess.getRedoCount(i); j++) {
                                            elementi.add(ScribblesAccess.getRedoStateAt(i, j).serialize());
                                        }
                                        if (elementi.size() > 0) {
                                            immaginiREDO.add(TextUtils.join("_", elementi));
                                        } else {
                                            // reset del layer
                                            immaginiREDO.add("");
                                        }
                                    }
                                    immagine += "|\n";
                                    immagine += immaginiREDO.size() > 0 ? TextUtils.join("!", immaginiREDO) : "";
                                    for (int i = 0; i < ScribblesAccess.getLayerCount(); i++) {
                                        List<String> elementi = new ArrayList<>();
                                        // Each int is written in decimal: a layer holding 2 and 5
                                        // gives "2_5".
                                        for (int j = 0; j < ScribblesAccess.getIntStackSize(i); j++) {
                                            elementi.add(String.valueOf(ScribblesAccess.getIntAt(i, j)));
                                        }
                                        if (elementi.size() > 0) {
                                            immaginiClean.add(TextUtils.join("_", elementi));
                                        } else {
                                            // reset del layer
                                            immaginiClean.add("");
                                        }
                                    }
                                    immagine += "|\n";
                                    immagine += immaginiClean.size() > 0 ? TextUtils.join("!", immaginiClean) : "";
                                    // One mark per layer, so this section always has as many
                                    // entries as there are layers; a mark of -1 is written as
                                    // "-1".
                                    for (int i = 0; i < ScribblesAccess.getLayerCount(); i++) {
                                        ultimaPulizia.add(String.valueOf(ScribblesAccess.getLayerMark(i)));
                                    }
                                    immagine += "|\n";
                                    immagine += ultimaPulizia.size() > 0 ? TextUtils.join("!", ultimaPulizia) : "";

                                    // getBytes uses the platform default charset, which on Android
                                    // is UTF-8.
                                    stream.write((immagine).getBytes());
                                    stream.close();
                                    break;
                                // Only one layer is exported: getCurrentIndex() is used as the
                                // layer index.
                                case "jpg":
                                    File filex = new File(divido_stringa[1]);
                                    // Every stack lookup in this case uses this single layer
                                    // index.
                                    int maxPile = ScribblesAccess.getCurrentIndex();
                                    if (!filex.exists()) {
                                        filex.createNewFile();
                                    }
                                    // open a new Stream to write
                                    stream = new FileOutputStream(filex);
                                    int width = ScribblesAccess.getCanvasWidth();
                                    int height = ScribblesAccess.getCanvasHeight();
                                    Bitmap mkBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                    canvasImmagine = new Canvas(mkBitmap);
                                    Bitmap mkBackground;
                                    // The same background choice as the pdf case: a copy of the
                                    // container's background, or a blank bitmap of canvas size.
                                    if ((Boolean) ScribblesAccess.getPreference("save_background")) {
                                        Bitmap backgroundImage = ScribblesHelper.getBackGround(MainActivity.getInstance().containerLayout);
                                        if (backgroundImage != null) {
                                            mkBackground = Bitmap.createBitmap(backgroundImage);
                                        } else {
                                            mkBackground = null;
                                        }
                                    } else {
                                        mkBackground = Bitmap.createBitmap(ScribblesAccess.getCanvasWidth(), ScribblesAccess.getCanvasHeight(), Bitmap.Config.ARGB_8888);
                                    }
                                    Canvas canvasBackground = new Canvas(mkBackground);
                                    // Unlike pdf, the shared bitmap from getBitmap goes onto the
                                    // background first; the current layer's elements after its
                                    // mark are then composed above it.
                                    canvasBackground.drawBitmap(ScribblesAccess.getBitmap(), 0, 0, paint);
                                    for (int i = (ScribblesAccess.getLayerMark(maxPile)) + 1; i < ScribblesAccess.getUndoCount(maxPile); i++) {
                                        if (ScribblesAccess.getUndoStack(maxPile) != null && ScribblesAccess.getUndoStateAt(maxPile, i) != null) {
                                            DrawElement elem = new DrawElement(ScribblesAccess.getUndoStateAt(maxPile, i).getPath(), ScribblesAccess.getUndoStateAt(maxPile, i).getPaint());
                                            elem.setOrientation(ScribblesAccess.getUndoStateAt(maxPile, i).getOrientation());
                                            elem.setRotation(ScribblesAccess.getUndoStateAt(maxPile, i).getRotation());
                                            elem.setDashed(ScribblesAccess.getUndoStateAt(maxPile, i).getDashed());
                                            elem.setFilled(ScribblesAccess.getUndoStateAt(maxPile, i).getFilled());
                                            elem.setHidden(ScribblesAccess.getUndoStateAt(maxPile, i).getHidden());
                                            elem.setShape(ScribblesAccess.getUndoStateAt(maxPile, i).getShape());
                                            elem.setStartIndex(ScribblesAccess.getUndoStateAt(maxPile, i).getStartIndex());
                                            elem.setEndIndex(ScribblesAccess.getUndoStateAt(maxPile, i).getEndIndex());
                                            elem.setText(ScribblesAccess.getUndoStateAt(maxPile, i).getText());
                                            elem.setOrigin(ScribblesAccess.getUndoStateAt(maxPile, i).getOrigin());
                                            if (ScribblesAccess.getUndoStateAt(maxPile, i).getStartIndex() == -1) {
                                                elem.setPreview(ScribblesAccess.getUndoStateAt(maxPile, i).getPreview());
                                            }
                                            elem.setScale(ScribblesAccess.getUndoStateAt(maxPile, i).getScale());
                                            if (!elem.getHidden()) {
                                                if (elem.getPath().isEmpty() && !elem.getShape().equals(DrawElement.ShapeType.PICTURE)) {
                                                    canvasImmagine.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                                                } else {
                                                    int[] screenOrientation = ScribblesHelper.getScreenOrientation();
                                                    if (screenOrientation[1] != elem.getRotation()) {
                                                        RectF oldRect = new RectF();
                                                        RectF newRect = new RectF();
                                                        Matrix currMat = new Matrix();
                                                        elem.getPath().computeBounds(oldRect, true);
                                                        currMat.postRotate((screenOrientation[1] - elem.getRotation()) * -90, oldRect.centerX(), oldRect.centerY());
                                                        elem.getPath().transform(currMat);
                                                        elem.getPath().computeBounds(newRect, true);
                                                        currMat.reset();
                                                        // Same translations as in the pdf case for each
                                                        // angle pair.
                                                        switch ((screenOrientation[1] - elem.getRotation()) * -90) {
                                                            case 90:
                                                                currMat.postTranslate(ScribblesAccess.getCanvasWidth() - oldRect.bottom + newRect.width() - newRect.right, -newRect.bottom + oldRect.right);
                                                                elem.getPath().transform(currMat);
                                                                break;
                                                            case -270:
                                                                currMat.postTranslate(ScribblesAccess.getCanvasWidth() - oldRect.bottom + newRect.width() - newRect.right, -newRect.bottom + oldRect.right);
                                                                elem.getPath().transform(currMat);
                                                                break;
                                                            case 270:
                                                                currMat.postTranslate(oldRect.bottom - newRect.right, -newRect.bottom + ScribblesAccess.getCanvasHeight() - oldRect.left);
                                                                elem.getPath().transform(currMat);
                                                                break;
                                                            case -90:
                                                                currMat.postTranslate(oldRect.bottom - newRect.right, -newRect.bottom + ScribblesAccess.getCanvasHeight() - oldRect.left);
                                                                elem.getPath().transform(currMat);
                                                                break;
                                                            case 180:
                                                                currMat.postTranslate(oldRect.width() - newRect.right + ScribblesAccess.getCanvasWidth() - oldRect.right, -newRect.bottom + oldRect.height() + ScribblesAccess.getCanvasHeight() - oldRect.bottom);
                                                                elem.getPath().transform(currMat);
                                                                break;
                                                            case -180:
                                                                currMat.postTranslate(oldRect.width() - newRect.right + ScribblesAccess.getCanvasWidth() - oldRect.right, -newRect.bottom + oldRect.height() + ScribblesAccess.getCanvasHeight() - oldRect.bottom);
                                                                elem.getPath().transform(currMat);
                                                                break;
                                                        }
                                                    }
                                                    // Unlike the pdf case, pictures are not drawn from
                                                    // the undo states here.
                                                    if (!elem.getShape().equals(DrawElement.ShapeType.PICTURE)) {
                                                        canvasImmagine.drawPath(elem.getPath(), elem.getPaint());
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    canvasBackground.drawBitmap(mkBitmap, 0, 0, paint);
                                    // Quality 100 is the highest JPEG setting; the JPEG format
                                    // keeps no alpha channel.
                                    mkBackground.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                    stream.close();
                                    break;
                            }
                            // Reached for every type, including unknown ones and pdf below API 19,
                            // once the file path part exists.
                            isOK = true;
                        } else {
                            isOK = false;
                        }
                    } else {
                        AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "saveImage - doInBackground", "Parametri errati"), logLevel);
                    }
                } catch (Exception e) {
                    AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "saveImage", "Errore: " + e.getMessage()), (short) 0);
                    isOK = false;
                } finally {
                    // The timeout message is removed however the work ends, so a finished save
                    // cannot be cancelled later by a pending code 4. The file is closed too when
                    // the work stopped before its own close.
                    timerHandler.removeMessages(4);
                    try {
                        if (stream != null) stream.close();
                    } catch (Exception ignored) {
                    }
                }
                return isOK;
            }

            @Override
            protected void onCancelled(Boolean isOK) {
                try {
                    AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "saveImage", "onCancelled"), logLevel);
                    hideProgressDialog();
                    AppLogger.showMessage(getContext(), context.getString(R.string.errore), AppLogger.LogLevel.WARNING);
                } catch (Exception e) {
                    AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "saveImage", "onCancelled - Errore: " + e.getMessage()), (short) 0);
                }
            }

            @Override
            protected void onPostExecute(Boolean isOK) {
                try {
                    AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "saveImage", "onPostExecute"), logLevel);
                    hideProgressDialog();
                    if (isOK) {
                        AppLogger.showMessage(getContext(), context.getString(R.string.OK), AppLogger.LogLevel.ACCEPT);
                    } else {
                        AppLogger.showMessage(getContext(), context.getString(R.string.errore), AppLogger.LogLevel.WARNING);
                    }
                } catch (Exception e) {
                    AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "saveImage", "onCancelled - Errore: " + e.getMessage()), (short) 0);
                }
            }

            @Override
            protected void onPreExecute() {
                try {
                    AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "saveImage", "onPreExecute"), logLevel);
                    showProgressDialog();
                } catch (Exception e) {
                    AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "saveImage", "onPreExecute - Errore: " + e.getMessage()), (short) 0);
                }
            }
        }.execute(type + ";" + fileName);
    }

    /**
     * Registers for CONNECTIVITY_ACTION broadcasts; like the home watcher it reuses one receiver
     * object and needs a matching stopConnReceiver on the same context.
     */
    public void startConnReceiver() {
        try {
            AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "startConnReceiver", ""), logLevel);
            if (connReceiver == null) {
                connReceiver = new ConnectivityReceiver();
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            getContext().registerReceiver(connReceiver, filter);
        } catch (Exception e) {
            AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "startConnReceiver", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Keeps the receiver object for reuse; unregistering one that is not registered throws
     * IllegalArgumentException, which the catch logs.
     */
    public void stopConnReceiver() {
        try {
            AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "stopConnReceiver", ""), logLevel);
            if (connReceiver != null) {
                getContext().unregisterReceiver(connReceiver);
            }
        } catch (Exception e) {
            AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "stopConnReceiver", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Does nothing if the dialog was never built or is already visible, so overlapping jobs do not
     * show it twice. After show, the window is sized to WRAP_CONTENT so it shrinks to the spinner
     * and text, and its decor view is passed to hideDecorView.
     */
    public void showProgressDialog() {
        try {
            AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "showProgressDialog", ""), logLevel);
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
                Window window = progressDialog.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                    params.copyFrom(progressDialog.getWindow().getAttributes());
                    params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    progressDialog.getWindow().setAttributes(params);
                    ScribblesHelper.hideDecorView(window.getDecorView());
                }
            }
        } catch (Exception e) {
            AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "showProgressDialog", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Because the dialog is shared, the first job to finish or be cancelled hides it even while
     * another job is still running.
     */
    public void hideProgressDialog() {
        try {
            AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "hideProgressDialog", ""), logLevel);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "hideProgressDialog", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Builds, without showing, a non-cancelable dialog with an indeterminate spinner and the
     * wait_please text side by side; the same instance is shown and hidden by every job. Paddings
     * are raw pixels, while setTextSize(20) is in scaled pixels.
     */
    public void buildProgressDialog() {
        try {
            AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "setProgressDialog", ""), logLevel);

            LinearLayout parentLayout = new LinearLayout(getContext());
            parentLayout.setOrientation(LinearLayout.HORIZONTAL);
            parentLayout.setPadding(30, 30, 30, 30);
            parentLayout.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            parentLayout.setLayoutParams(params);

            final ProgressBar progressBar = new ProgressBar(getContext());
            progressBar.setIndeterminate(true);
            progressBar.setPadding(0, 0, 30, 0);
            // The spinner shares the parent's params object; a new one is made for the text view
            // so changing one does not change the other.
            progressBar.setLayoutParams(params);

            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;

            TextView tvText = new TextView(getContext());
            tvText.setText(context.getString(R.string.wait_please));
            tvText.setTextColor(ContextCompat.getColor(getContext(), R.color.backgroundToast));
            tvText.setTextSize(20);
            tvText.setLayoutParams(params);

            parentLayout.addView(progressBar);
            parentLayout.addView(tvText);

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(false);
            builder.setView(parentLayout);

            this.progressDialog = builder.create();
        } catch (Exception e) {
            AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "setProgressDialog", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Writes the same four sections as the path export, but into four preferences instead of a
     * file: immagineUNDO, immagineREDO, pulizia and lastClean. Refused while a previous save is
     * not FINISHED; the timeout is code 3. It shows no dialog or message and only logs its
     * outcome.
     */
    public void savePaths() {
        try {
            AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "savePaths", ""), logLevel);
            AsyncTask.Status status = AsyncTask.Status.FINISHED;
            if (savePathsTask != null) {
                status = savePathsTask.getStatus();
            }
            if (status != AsyncTask.Status.FINISHED) {
                AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "savePaths", "task in Corso non faccio savePaths (" + status.ordinal() + ")"), logLevel);
                return;
            }

            savePathsTask = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    boolean isOK = false;
                    try {
                        AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "savePaths", "doInBackground"), logLevel);
                        // The same seconds-to-milliseconds timeout as the other jobs: a "timeout"
                        // of 5 posts code 3 after 5000 ms.
                        timerHandler.sendEmptyMessageDelayed(3, ((int) ScribblesAccess.getPreference("timeout") * 1000));
                        // Copio la immagineUNDO
                        List<String> immaginiUNDO = new ArrayList<>();
                        List<String> immaginiREDO = new ArrayList<>();
                        List<String> immaginiClean = new ArrayList<>();
                        List<String> ultimaPulizia = new ArrayList<>();
                        // The four keys are removed first, so a section that comes out empty stays
                        // absent instead of keeping its old value.
                        ScribblesAccess.getPreferencesEditor().remove("immagineUNDO").commit();
                        ScribblesAccess.getPreferencesEditor().remove("immagineREDO").commit();
                        ScribblesAccess.getPreferencesEditor().remove("pulizia").commit();
                        ScribblesAccess.getPreferencesEditor().remove("lastClean").commit();
                        for (int i = 0; i < ScribblesAccess.getLayerCount(); i++) {
                            List<String> elementi = new ArrayList<>();
                            for (int j = 0; j < ScribblesAccess.getUndoCount(i); j++) {
                                elementi.add(ScribblesAccess.getUndoStateAt(i, j).serialize());
                            }
                            if (elementi.size() > 0) {
                                immaginiUNDO.add(TextUtils.join("_", elementi));
                            } else {
                                // reset del layer
                                immaginiUNDO.add("");
                            }
                        }
                        String immagineUNDO = "";
                        if (immaginiUNDO.size() > 0) {
                            immagineUNDO = TextUtils.join("!", immaginiUNDO);
                        }
                        for (int i = 0; i < ScribblesAccess.getLayerCount(); i++) {
                            List<String> elementi = new ArrayList<>();
                            for (int j = 0; j < ScribblesAccess.getRedoCount(i); j++) {
                                elementi.add(ScribblesAccess.getRedoStateAt(i, j).serialize());
                            }
                            if (elementi.size() > 0) {
                                immaginiREDO.add(TextUtils.join("_", elementi));
                            } else {
                                // reset del layer
                                immaginiREDO.add("");
                            }
                        }
                        String immagineREDO = "";
                        if (immaginiREDO.size() > 0) {
                            immagineREDO = TextUtils.join("!", immaginiREDO);
                        }
                        for (int i = 0; i < ScribblesAccess.getLayerCount(); i++) {
                            List<String> elementi = new ArrayList<>();
                            for (int j = 0; j < ScribblesAccess.getIntStackSize(i); j++) {
                                elementi.add(String.valueOf(ScribblesAccess.getIntAt(i, j)));
                            }
                            if (elementi.size() > 0) {
                                immaginiClean.add(TextUtils.join("_", elementi));
                            } else {
                                // reset del layer
                                immaginiClean.add("");
                            }
                        }
                        String immagineClean = "";
                        if (immaginiClean.size() > 0) {
                            immagineClean = TextUtils.join("!", immaginiClean);
                        }
                        for (int i = 0; i < ScribblesAccess.getLayerCount(); i++) {
                            ultimaPulizia.add(String.valueOf(ScribblesAccess.getLayerMark(i)));
                        }
                        String ultimaPuliziaString = "";
                        if (ultimaPulizia.size() > 0) {
                            ultimaPuliziaString = TextUtils.join("!", ultimaPulizia);
                        }
                        // An empty section string is not written: with zero layers no key is
                        // stored at all, and one layer with no entries also joins to "" and is
                        // left absent.
                        if (!immagineUNDO.equalsIgnoreCase("")) {
                            // commit blocks until the write is done, which happens on the worker
                            // thread here.
                            ScribblesAccess.getPreferencesEditor().putString("immagineUNDO", immagineUNDO).commit();
                        }
                        if (!immagineREDO.equalsIgnoreCase("")) {
                            ScribblesAccess.getPreferencesEditor().putString("immagineREDO", immagineREDO).commit();
                        }
                        if (!immagineClean.equalsIgnoreCase("")) {
                            ScribblesAccess.getPreferencesEditor().putString("pulizia", immagineClean).commit();
                        }
                        if (!ultimaPuliziaString.equalsIgnoreCase("")) {
                            ScribblesAccess.getPreferencesEditor().putString("lastClean", ultimaPuliziaString).commit();
                        }
                        isOK = true;
                    } catch (Exception e) {
                        AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "savePaths", "Errore: " + e.getMessage()), (short) 0);
                    } finally {
                        timerHandler.removeMessages(3);
                    }
                    return isOK;
                }

                @Override
                protected void onCancelled(Boolean isOK) {
                    AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "savePaths", "onCancelled"), logLevel);
                }

                @Override
                protected void onPostExecute(Boolean isOK) {
                    AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "savePaths", "onPostExecute"), logLevel);
                }
            }.execute();
        } catch (Exception e) {
            AppLogger.log(getContext(), AppLogger.formatMessage("Utility", "savePaths", "Errore: " + e.getMessage()), (short) 0);
        }
    }
}
