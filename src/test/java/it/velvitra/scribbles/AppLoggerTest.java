/*
 * Robolectric tests that start MainActivity and check what the logger and the start-up code leave
 * behind. One test covers the debug log file on external storage, filtered by the level_log and
 * memory_log preferences. The other covers the date file in the app's files directory, which a
 * confirmed database reset reads back into install_date. The preferences are committed before each
 * start so that the activity sees them.
 */
package it.velvitra.scribbles;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log lines, messages to the user and the licence-date file (issue 3). */
@RunWith(RobolectricTestRunner.class)
public class AppLoggerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File logFile = new File(Environment.getExternalStorageDirectory(), ".B&B/.files/scribbles.log");

    /**
     * Deleting the file first means the returned text holds only the lines of this one start.
     * readAllBytes throws, failing the test, if that start wrote no file.
     */
    private String startAndReadLog() throws Exception {
        logFile.delete();
        Robolectric.buildActivity(MainActivity.class).setup();
        return new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
    }

    /** With "Log su file" on, the file gets the lines up to the chosen level, details only of the chosen classes. */
    @Test
    public void debugLogFileFollowsLevelAndClassChoice() throws Exception {
        // commit, unlike apply, writes synchronously, so the values are in place before the
        // activity is built and reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("chk_Debug", true).putString("level_log", "2").commit();
        String log = startAndReadLog();
        assertTrue(log.contains("MainActivity.onCreate"));
        assertFalse(log.contains("MainActivity.setBackground"));

        // At level 9 with memory_log naming only PaletteView, PaletteView's detail lines appear
        // while MainActivity keeps onCreate but still lacks setBackground. So the class choice,
        // not the level, removes that line.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("level_log", "9").putString("memory_log", "PaletteView").commit();
        log = startAndReadLog();
        assertTrue(log.contains("PaletteView.initView"));
        assertTrue(log.contains("MainActivity.onCreate"));
        assertFalse(log.contains("MainActivity.setBackground"));
    }

    /** The first start writes the install date; the database reset reads it back and says OK. */
    @Test
    public void installDateFileSurvivesDatabaseReset() throws Exception {
        // The date format of the file; parsing with it throws, failing the test, if the first
        // start wrote a date in any other form.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        File lic = new File(app.getFilesDir(), "calabrisella.lic");
        // The parse is only a check that the first start wrote a readable date; its value is not
        // used.
        format.parse(new String(Files.readAllBytes(lic.toPath()), StandardCharsets.UTF_8).trim());

        // Installed ten days ago.
        String installed = format.format(System.currentTimeMillis() - 10L * 24 * 60 * 60 * 1000);
        // Overwrites the file with a known date. The format keeps whole seconds only, so the later
        // assertion parses this string instead of reusing the millisecond timestamp.
        try (FileWriter w = new FileWriter(lic)) {
            w.write(installed);
        }

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The confirmation Settings > reset database asks (ConfigurazioniActivity's reset_db).
        a.dialogHelper.showConfirmDialog(a.getString(R.string.reset_default), "reset");
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The click confirms the reset, and idling the main looper runs what it queued before the
        // assertions read the result.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The preference is a Long, and the double cast unboxes it so that assertEquals(long,
        // long) is chosen.
        assertEquals(format.parse(installed).getTime(), (long) (Long) ScribblesAccess.getPreference("install_date"));
        assertEquals(app.getString(R.string.OK), ShadowToast.getTextOfLatestToast());
    }
}
