package it.velvitra.scribbles;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Log lines (Android log, and the debug log file on external storage while "chk_Debug" is on),
 * messages to the user (toasts) and the small text files of the licence.
 * Never reads the database or ScribblesAccess: DatabaseHandler logs through it while it opens.
 */
public class AppLogger {

    public enum LogLevel { ERROR, WARNING, INFO, ACCEPT }

    private static final String TAG = "Scribbles";
    /** Level of the detail lines of a class chosen for the log (DrawView, which never looks it up, stays at 9). */
    private static final short LIVELLO_DETTAGLIO = 9;
    /** Level of the detail lines of a class left out of "memory_log": above every "level_log" choice. */
    private static final short LIVELLO_ESCLUSO = 10;
    /** Separator of the values MultiSelectListPreference stores. */
    private static final String SEPARATORE = "\u0001\u0007\u001d\u0007\u0001";
    private static final String CARTELLA_LOG = "/.B&B/.files/";
    private static final String FILE_LOG = "scribbles.log";
    private static final Object lock = new Object();

    // ---- level lookup ----

    /**
     * The level of the class's detail lines: 9 when no choice was made in "memory_log" or the class
     * is among those chosen, otherwise 10, so only its errors and lifecycle lines reach the log file.
     */
    public static short getLogLevel(Context context, String classe) {
        try {
            String scelte = PreferenceManager.getDefaultSharedPreferences(getContext(context)).getString("memory_log", null);
            if (scelte != null && !(SEPARATORE + scelte + SEPARATORE).contains(SEPARATORE + classe + SEPARATORE)) {
                return LIVELLO_ESCLUSO;
            }
        } catch (Exception e) {
            // nessun contesto o valore illeggibile: livello di dettaglio
        }
        return LIVELLO_DETTAGLIO;
    }

    // ---- message builder ----

    public static String formatMessage(String classe, String metodo, String testo) {
        return classe + "." + metodo + ((testo == null || testo.length() == 0) ? "" : ": " + testo);
    }

    // ---- log write ----

    /**
     * Writes the line to the Android log; with "chk_Debug" on it is also appended to the log file,
     * when its level is within the "level_log" setting (0 errors, 2 lifecycle, 9 everything).
     */
    public static void log(Context context, String messaggio, short livello) {
        try {
            Log.println(livello == 0 ? Log.ERROR : Log.DEBUG, TAG, String.valueOf(messaggio));

            Context ctx = getContext(context);
            if (ctx == null) {
                return;
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            if (!prefs.getBoolean("chk_Debug", false)) {
                return;
            }
            int soglia = LIVELLO_DETTAGLIO;
            try {
                soglia = Integer.parseInt(prefs.getString("level_log", String.valueOf(LIVELLO_DETTAGLIO)));
            } catch (Exception e) {
                // valore non numerico: registro tutto
            }
            if (livello <= soglia) {
                synchronized (lock) {
                    File file = getFile(ctx, CARTELLA_LOG, FILE_LOG, 2);
                    file.getParentFile().mkdirs();
                    FileWriter writer = new FileWriter(file, true);
                    try {
                        writer.write(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS").format(new Date())
                                + " " + livello + " " + messaggio + "\n");
                    } finally {
                        writer.close();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "AppLogger.log: Errore: " + e.getMessage());
        }
    }

    public static void clearLog(Context context, boolean showMsg) {
        try {
            synchronized (lock) {
                File file = getFile(getContext(context), CARTELLA_LOG, FILE_LOG, 2);
                if (file.exists()) {
                    new FileWriter(file, false).close();
                }
            }
            if (showMsg) {
                showMessage(context, getContext(context).getString(R.string.OK), LogLevel.ACCEPT);
            }
        } catch (Exception e) {
            log(context, formatMessage("AppLogger", "clearLog", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    // ---- messages to the user ----

    /** Shows the text as a toast bordered in the colour of its level; callable from any thread. */
    public static void showMessage(Context context, final String testo, final LogLevel livello) {
        log(context, formatMessage("AppLogger", "showMessage", livello + " " + testo), (short) (livello == LogLevel.ERROR ? 0 : 2));
        final Context ctx = getContext(context);
        if (ctx == null) {
            return;
        }
        Runnable mostra = new Runnable() {
            @Override
            public void run() {
                try {
                    int bordo;
                    switch (livello) {
                        case ACCEPT:
                            bordo = R.color.acceptbordoCustomToast;
                            break;
                        case ERROR:
                            bordo = android.R.color.holo_red_light;
                            break;
                        case WARNING:
                            bordo = android.R.color.holo_orange_light;
                            break;
                        default:
                            bordo = android.R.color.holo_blue_light;
                            break;
                    }
                    GradientDrawable sfondo = new GradientDrawable();
                    sfondo.setColor(ContextCompat.getColor(ctx, R.color.backgroundToast));
                    sfondo.setStroke(4, ContextCompat.getColor(ctx, bordo));
                    sfondo.setCornerRadius(16);

                    TextView tvText = new TextView(ctx);
                    tvText.setText(testo);
                    tvText.setTextColor(Color.WHITE);
                    tvText.setPadding(32, 24, 32, 24);
                    tvText.setBackground(sfondo);

                    Toast toast = Toast.makeText(ctx, testo, Toast.LENGTH_LONG);
                    toast.setView(tvText);
                    toast.show();
                } catch (Exception e) {
                    log(ctx, formatMessage("AppLogger", "showMessage", "Errore: " + e.getMessage()), (short) 0);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mostra.run();
        } else {
            new Handler(Looper.getMainLooper()).post(mostra);
        }
    }

    // ---- files ----

    /**
     * Returns the text of the file (trimmed), or "" when it is missing or unreadable.
     * accessType 0: the app's private files folder; 2: external storage.
     */
    public static String readFile(Context context, String cartella, String nome, int accessType) {
        try {
            File file = getFile(getContext(context), cartella, nome, accessType);
            if (file == null || !file.isFile()) {
                return "";
            }
            StringBuilder testo = new StringBuilder();
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try {
                String riga;
                while ((riga = reader.readLine()) != null) {
                    testo.append(testo.length() > 0 ? "\n" : "").append(riga);
                }
            } finally {
                reader.close();
            }
            return testo.toString().trim();
        } catch (Exception e) {
            log(context, formatMessage("AppLogger", "readFile", "Errore: " + e.getMessage()), (short) 0);
            return "";
        }
    }

    /** Writes (overwrites) the file, creating the folders it needs; accessType as in readFile. */
    public static void writeFile(Context context, String contenuto, String cartella, String nome, int accessType) {
        try {
            File file = getFile(getContext(context), cartella, nome, accessType);
            if (file == null) {
                return;
            }
            file.getParentFile().mkdirs();
            FileWriter writer = new FileWriter(file, false);
            try {
                writer.write(contenuto);
            } finally {
                writer.close();
            }
        } catch (Exception e) {
            log(context, formatMessage("AppLogger", "writeFile", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    private static File getFile(Context ctx, String cartella, String nome, int accessType) {
        if (accessType == 2) {
            return new File(Environment.getExternalStorageDirectory() + cartella + nome);
        }
        if (accessType == 0 && ctx != null) {
            return new File(ctx.getFilesDir() + cartella + nome);
        }
        return null;
    }

    private static Context getContext(Context context) {
        return context != null ? context : Scribbles.getAppContext();
    }
}
