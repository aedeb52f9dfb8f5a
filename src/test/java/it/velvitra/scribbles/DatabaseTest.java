/*
 * Robolectric tests of ScribblesHelper.checkDataBase and of the stored tool choice. Each test
 * starts MainActivity first so that the database and the preferences exist. The first test alters
 * the database file through SQLiteDatabase and checks which preference values survive each check.
 * The second test selects tools on the palette and reads the stored text element back.
 */
package it.velvitra.scribbles;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** Rules of the settings database (issue 4): the start-up check and the selected tool. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity start() {
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A database with a table too many, or from an older app version, is replaced by the asset at start; the install date stays. */
    @Test
    public void startUpCheckReplacesAStrangeDatabaseAndKeepsInstallDate() {
        start();
        Object installed = ScribblesAccess.getPreference("install_date");

        // 45 differs from the asset's 30, so a check that keeps the database also keeps 45, while
        // a replacement shows as 30.
        ScribblesAccess.putPreference("days_trial", 45);
        ScribblesHelper.checkDataBase();
        // An untouched database passes the check and keeps the changed value.
        assertEquals(45, ScribblesAccess.getPreference("days_trial"));

        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("scribbles.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Adding one table is enough for the check to replace the whole database with the asset.
        db.execSQL("CREATE TABLE altro (x INTEGER)");
        db.close();
        ScribblesHelper.checkDataBase();
        assertEquals(30, ScribblesAccess.getPreference("days_trial"));
        // The install date is carried over the replacement, so resetting the database does not
        // restart the trial.
        assertEquals(installed, ScribblesAccess.getPreference("install_date"));

        ScribblesAccess.putPreference("days_trial", 45);
        // An app_version of 1 makes the check replace the database; afterwards it reads 2, the
        // asset's value.
        ScribblesAccess.putPreference("app_version", 1);
        ScribblesHelper.checkDataBase();
        assertEquals(30, ScribblesAccess.getPreference("days_trial"));
        assertEquals(2, ScribblesAccess.getPreference("app_version"));
        assertEquals(installed, ScribblesAccess.getPreference("install_date"));
    }

    /** One family and one tool are selected at a time, and the choice is read back after a restart. */
    @Test
    public void chosenToolIsTheOnlySelectedAndIsKept() {
        MainActivity a = start();
        a.paletteView.selectTool("highlighter");
        assertEquals("highlighter", ScribblesAccess.getTextElement().getResourceName());
        a.paletteView.selectTool("eraser");
        assertEquals("eraser", ScribblesAccess.getTextElement().getResourceName());

        // resetTextElement reloads the tool from storage, so reading eraser shows that the last
        // choice was saved.
        ScribblesAccess.resetTextElement();
        assertEquals("eraser", ScribblesAccess.getTextElement().getResourceName());
        assertEquals(-1, ScribblesAccess.getTextElement().getFontIndex());
    }
}
