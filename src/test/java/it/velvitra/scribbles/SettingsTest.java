/*
 * Robolectric tests cover the settings database made at first start, the admin settings screen
 * reached through the "amministrazione" menu row, Info, the rating steps and the feedback screen.
 * superUser grants the account permissions and adds an account through the shadow AccountManager,
 * which makes the menu offer the admin row, while the installer package decides the licence level.
 * Preferences on the settings screen are driven by calling their listeners directly, and results
 * are read back through ScribblesAccess, toasts, dialogs and the started intents. Intents are
 * popped one at a time in the order they were started, so each test consumes them in sequence.
 */
package it.velvitra.scribbles;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The settings database, the Settings screen, Info, the rating prompt and feedback (issues 4 and 8). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Installer package that the tests treat as the store; starting with it gives licence level 2,
     * while null gives the "No Market" level.
     */
    private static final String STORE = "com.android.vending";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sets the installer before the build, so start-up computes the licence level from it.
     */
    private MainActivity start(String installer) {
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), installer);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The device holds the owner's account, so the menu offers "amministrazione". */
    private void superUser() {
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS);
        shadowOf(AccountManager.get(app)).addAccount(new Account("owner@mail.example", "com.google"));
    }

    /** Opens the palette menu and taps its entries in turn (string-resource names). */
    private static void menu(MainActivity a, String... entries) {
        a.findViewById(R.id.btnMenu).performClick();
        for (String entry : entries) {
            AdapterView<?> list = a.findViewById(R.id.listaPopup);
            Adapter rows = list.getAdapter();
            int row = -1;
            for (int i = 0; i < rows.getCount(); i++) {
                if (entry.equals(rows.getItem(i))) row = i;
            }
            if (row < 0) fail("Voce di menu assente: " + entry);
            rows.getView(row, null, list).performClick();
        }
        // Idles only once, after the last tap, so work posted by the taps runs together at the
        // end.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * The settings screen is built from the intent the menu row started, so any extras it carries
     * reach the screen.
     */
    private ConfigurazioniActivity openSettings(MainActivity a) {
        menu(a, "amministrazione");
        Intent intent = next();
        assertEquals(ConfigurazioniActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ConfigurazioniActivity.class, intent).setup().get();
    }

    private static void click(ConfigurazioniActivity s, String key) {
        Preference p = s.findPreference(key);
        // Calls the preference's click listener directly instead of going through a rendered list,
        // then runs what it posted.
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets a preference as its switch or dialog does: the change listener first, then the value. */
    private static boolean enter(ConfigurazioniActivity s, String key, Object value) {
        Preference p = s.findPreference(key);
        // As with a real preference, a listener that returns false stops the value from being
        // written. List and text preferences take strings and switches take a Boolean; a wrong
        // type fails at the cast.
        if (!p.getOnPreferenceChangeListener().onPreferenceChange(p, value)) return false;
        if (p instanceof ListPreference) ((ListPreference) p).setValue((String) value);
        else if (p instanceof TwoStatePreference) ((TwoStatePreference) p).setChecked((Boolean) value);
        else ((EditTextPreference) p).setText((String) value);
        return true;
    }

    private static String summary(ConfigurazioniActivity s, String key) {
        return String.valueOf(s.findPreference(key).getSummary());
    }

    private static Object setting(String key) {
        return ScribblesAccess.getPreference(key);
    }

    // ---- issue 4: the database and its start-up ----

    @Test
    public void firstStartCopiesDatabaseAndNamesTheLevel() {
        start(STORE);
        // The database file must exist with some content after the first start, and the handler's
        // own check must accept it.
        assertTrue(app.getDatabasePath("scribbles.db").length() > 0);
        assertTrue(ScribblesAccess.getDataStore().checkDataBase());
        assertEquals(2, setting("app_version"));
        assertNotEquals(0L, setting("install_date"));
        // With the store installer and an untouched trial, the level is 2 and the description
        // carries an expiry in its "Scadenza" part.
        assertEquals(2, ScribblesHelper.getLicenseLevel());
        assertTrue(ScribblesHelper.getUserDescription().startsWith("Free User (Scadenza: "));
        // the tools: pen of the drawing family
        assertEquals("pen", ScribblesAccess.getTextElement().getResourceName());
    }

    @Test
    public void storedValueSurvivesRestart() {
        start(STORE);
        Object installed = setting("install_date");
        ScribblesAccess.putPreference("days_trial", 45);

        // next start: the start-up check, then a new handler reading the file
        ScribblesHelper.checkDataBase();
        // Dropping the cache makes the next reads go to the database file, so the values are shown
        // to have been persisted; the fresh DatabaseHandler reads the file directly.
        ScribblesAccess.setCache(null);
        assertEquals(45, setting("days_trial"));
        assertEquals(installed, setting("install_date"));
        assertEquals(45, new DatabaseHandler(app).getSettings().get("days_trial"));
    }

    @Test
    public void resetDatabaseBringsDefaultsAndKeepsInstallDate() {
        superUser();
        MainActivity a = start(STORE);
        Object installed = setting("install_date");
        ConfigurazioniActivity s = openSettings(a);
        // The string "45" from the text dialog is stored as the integer 45.
        assertTrue(enter(s, "days_trial", "45"));
        assertEquals(45, setting("days_trial"));

        click(s, "reset_db");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Resetting asks first; only the positive button of the confirm dialog resets.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // days_trial comes back to its default of 30, while install_date keeps the first value;
        // the screen then says OK and restarts the main activity.
        assertEquals(30, setting("days_trial"));
        assertEquals(installed, setting("install_date"));
        assertEquals(app.getString(R.string.OK), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void exportCopiesDatabaseAndSaysOk() {
        superUser();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ConfigurazioniActivity s = openSettings(start(STORE));
        click(s, "exportDB");
        // The export copy is placed at the root of external storage and must match the database in
        // byte length.
        File copy = new File(Environment.getExternalStorageDirectory(), "scribbles.db");
        assertEquals(app.getDatabasePath("scribbles.db").length(), copy.length());
        assertEquals(app.getString(R.string.OK), ShadowToast.getTextOfLatestToast());
    }

    // ---- issue 8: Settings, Info, rating, feedback ----

    @Test
    public void settingsShowsSummariesAndStoresValues() {
        superUser();
        ConfigurazioniActivity s = openSettings(start(STORE));
        assertTrue(summary(s, "levelUser").startsWith("Free User (Scadenza: "));
        assertTrue(summary(s, "ratingSituation").contains("Numero Click: "));

        // frame size: stored, frame redrawn, summary
        assertTrue(enter(s, "dim_frame", "6"));
        assertEquals(6, setting("dim_frame"));
        assertTrue(ScribblesAccess.getPreferences().getBoolean("isFrameChanged", false));
        // The summary is the string resource followed by the value and a closing parenthesis.
        assertEquals(app.getString(R.string.pref_summary_dim_frame) + "6)", summary(s, "dim_frame"));

        // trial days and forced level recompute the level
        assertTrue(enter(s, "days_trial", "0"));
        // With 0 trial days the level drops from 2 to 1.
        assertEquals(1, ScribblesHelper.getLicenseLevel());
        assertEquals("Free User Expired", summary(s, "levelUser"));
        // Forcing "3" gives level 0, and the description gains the "Forced" prefix.
        assertTrue(enter(s, "force_level_user", "3"));
        assertEquals(0, ScribblesHelper.getLicenseLevel());
        assertEquals("Forced Free User Expired", summary(s, "levelUser"));
    }

    /** The class list that Settings saves keeps the detail lines of every class that asks for its log level. */
    @Test
    public void classesSavedBySettingsWriteTheirDetailLines() throws Exception {
        // Debug and log level "9" are committed before any start, so the classes read them when
        // they ask for their log level.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("chk_Debug", true).putString("level_log", "9").commit();
        superUser();
        openSettings(start(STORE));
        File log = new File(Environment.getExternalStorageDirectory(), ".B&B/.files/scribbles.log");
        // Deleting the old log ensures every line checked below was written by this test.
        log.delete();

        // Each step that follows is expected to log one line: the menu tap, the home-key
        // broadcast, the file dialog start, the feedback cancel and the shopping cart start.
        menu(start(STORE), "delete");
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        Robolectric.buildActivity(SimpleFileDialog.class).setup();
        Robolectric.buildActivity(ValutazioniActivity.class).setup().get().btnAnnulla(null);
        Robolectric.buildActivity(ShoppingCart.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        String lines = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        for (String line : new String[]{"MenuAdapter.onItemClick", "HomeKeyReceiver.onReceive: Pulsante",
                "SimpleFileDialog.aggiorna", "ValutazioniActivity.btnAnnulla", "BillingHelper.startSetup"}) {
            assertTrue(line, lines.contains(line));
        }
    }

    @Test
    public void resetRatingMakesNextPopupPrompt() {
        superUser();
        ConfigurazioniActivity s = openSettings(start(STORE));
        click(s, "resetRating");
        // Leaving the settings screen starts the main activity; building it from that intent
        // replays the way back.
        s.onBackPressed();
        Intent back = next();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());

        MainActivity a = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        // After the reset, the first menu press starts the rater at step 1.
        a.findViewById(R.id.btnMenu).performClick();
        Intent rater = next();
        assertEquals(AppRater.class.getName(), rater.getComponent().getClassName());
        assertEquals("1", rater.getStringExtra("Step"));
    }

    @Test
    public void infoShowsBuildAndLicenceAndOpensRating() {
        MainActivity a = start(STORE);
        menu(a, "info");
        // Info is built from the intent the menu row started.
        Info info = Robolectric.buildActivity(Info.class, next()).setup().get();
        assertEquals(app.getString(R.string.info_build) + " 1.0.2", ((TextView) info.findViewById(R.id.lbl_Build)).getText().toString());
        assertEquals(app.getString(R.string.licenza_TRIAL), ((TextView) info.findViewById(R.id.lbl_Versione)).getText().toString());

        info.findViewById(R.id.btnRating).performClick();
        Intent rater = next();
        assertEquals(AppRater.class.getName(), rater.getComponent().getClassName());
        // Opening the rater also finishes Info.
        assertTrue(info.isFinishing());
    }

    @Test
    public void infoOfflineHidesButtonsAndSaysSo() {
        MainActivity a = start(STORE);
        // With no active network the app counts as offline: the rating button is hidden, and
        // calling its handler directly only shows the conn_KO toast.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        menu(a, "info");
        Info info = Robolectric.buildActivity(Info.class, next()).setup().get();
        assertEquals(View.INVISIBLE, info.findViewById(R.id.btnValutazioni).getVisibility());
        info.btnValutazioni(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.conn_KO), ShadowToast.getTextOfLatestToast());
        assertNull(next());
    }

    private AppRater rate(float stars) {
        AppRater step1 = Robolectric.buildActivity(AppRater.class,
                new Intent(app, AppRater.class).putExtra("Step", "1")).setup().get();
        ((RatingBar) step1.findViewById(R.id.dialog_ratingbar)).setRating(stars);
        assertTrue(step1.isFinishing());
        return Robolectric.buildActivity(AppRater.class, next()).setup().get();
    }

    @Test
    public void highRatingLeadsToStoreWithoutReviewService() {
        start(STORE);
        AppRater step3 = rate(5f);
        assertEquals(app.getString(R.string.ratetext3), ((TextView) step3.findViewById(R.id.rank_dialog_text)).getText().toString());
        step3.findViewById(R.id.btn1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The store step opens a view intent for this package's store page and sets dontshowagain,
        // so that no further prompt appears.
        Intent store = next();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=it.velvitra.scribbles", store.getDataString());
        assertEquals(true, setting("dontshowagain"));
    }

    @Test
    public void lowRatingLeadsToFeedbackAndSendOpensMailChooser() {
        MainActivity a = start(STORE);
        AppRater step2 = rate(2f);
        assertEquals(app.getString(R.string.ratetext2), ((TextView) step2.findViewById(R.id.rank_dialog_text)).getText().toString());
        step2.findViewById(R.id.btn1).performClick();
        Intent feedback = next();
        assertEquals(ValutazioniActivity.class.getName(), feedback.getComponent().getClassName());

        ValutazioniActivity v = Robolectric.buildActivity(ValutazioniActivity.class, feedback).setup().get();
        ((EditText) v.findViewById(R.id.txtEmail)).setText("utente@example.com");
        ((EditText) v.findViewById(R.id.txtMessaggio)).setText("Manca la gomma grande");
        v.findViewById(R.id.btnInvia).performClick();

        // The mail chooser is started for a result from the main activity, with the mail intent
        // wrapped in EXTRA_INTENT.
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The recipient is expected to be the same address that superUser adds, although this test
        // never calls superUser; the body carries both the sender address and the message.
        assertEquals("owner@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("utente@example.com"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Manca la gomma grande"));
        assertTrue(v.isFinishing());
    }
    // ---- rules the jobs rest on ----

    /** The Settings switches are gated: at the no-market level the change is refused and the cart opens; switching the market check off (as the screen does) recomputes the level and lets it through. */
    @Test
    public void settingsSwitchesFollowTheLicenceGate() {
        superUser();
        ConfigurazioniActivity s = openSettings(start(null));
        // With no installer the level is "No Market". The frame switch is refused, "frame" stays
        // true and the cart opens.
        assertEquals("Free User Expired - No Market", summary(s, "levelUser"));
        assertFalse(enter(s, "swc_frame", false));
        assertEquals(true, setting("frame"));
        assertEquals(ShoppingCart.class.getName(), next().getComponent().getClassName());

        // Turning the market check off recomputes the level to 2, after which the same switch goes
        // through and marks the frame as changed.
        assertTrue(enter(s, "check_market", false));
        assertEquals(2, ScribblesHelper.getLicenseLevel());
        assertTrue(summary(s, "levelUser").startsWith("Free User (Scadenza: "));
        assertTrue(enter(s, "swc_frame", false));
        assertEquals(false, setting("frame"));
        assertTrue(ScribblesAccess.getPreferences().getBoolean("isFrameChanged", false));
        assertNull(next());
    }

    /** Storage permission answers: debug refused turns the switch off and reopens the screen; export waits for the grant. */
    @Test
    public void debugAndExportFollowThePermissionAnswer() {
        superUser();
        ConfigurazioniActivity s = openSettings(start(STORE));
        String[] write = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        ((TwoStatePreference) s.findPreference("chk_Debug")).setChecked(true);
        click(s, "chk_Debug");
        ShadowActivity.PermissionsRequest asked = shadowOf(s).getLastRequestedPermission();
        assertEquals(10, asked.requestCode);
        // A refusal for code 10 turns chk_Debug off in the default preferences and starts the
        // settings screen again.
        s.onRequestPermissionsResult(10, write, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("chk_Debug", true));
        assertEquals(ConfigurazioniActivity.class.getName(), next().getComponent().getClassName());

        File copy = new File(Environment.getExternalStorageDirectory(), "scribbles.db");
        click(s, "exportDB");
        // Export asks with code 20. A refusal copies nothing, and a later grant under the same
        // code performs the copy.
        assertEquals(20, shadowOf(s).getLastRequestedPermission().requestCode);
        s.onRequestPermissionsResult(20, write, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(copy.exists());
        s.onRequestPermissionsResult(20, write, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(copy.length() > 0);
    }

    /** Each prompt restarts the counts; "remind" restarts them too; "don't ask again" stops the prompts. */
    @Test
    public void ratingPromptCountsAndDontAskAgain() {
        MainActivity a = start(STORE);
        // Setting the count to the threshold makes the next menu press prompt, and the prompt sets
        // the count back to 0.
        ScribblesAccess.putPreference("click_count", ScribblesHelper.getClickCountRating());
        a.findViewById(R.id.btnMenu).performClick();
        Intent rater = next();
        assertEquals("1", rater.getStringExtra("Step"));
        assertEquals(0, setting("click_count"));

        AppRater step1 = Robolectric.buildActivity(AppRater.class, rater).setup().get();
        ScribblesAccess.putPreference("click_count", 7);
        // btn2 on step 1 sets the count back to 0 as well and closes the step.
        step1.findViewById(R.id.btn2).performClick();
        assertEquals(0, setting("click_count"));
        assertTrue(step1.isFinishing());

        step1 = Robolectric.buildActivity(AppRater.class, rater).setup().get();
        // btn1 on step 1 stops the prompts: with the count at the threshold again, two menu
        // presses start nothing.
        step1.findViewById(R.id.btn1).performClick();
        ScribblesAccess.putPreference("click_count", ScribblesHelper.getClickCountRating());
        a.findViewById(R.id.btnMenu).performClick();
        a.findViewById(R.id.btnMenu).performClick();
        assertNull(next());
    }

    /** The feedback screen proposes the device account and refuses an invalid sender address. */
    @Test
    public void feedbackRefusesInvalidAddress() {
        superUser();
        MainActivity a = start(STORE);
        ValutazioniActivity v = Robolectric.buildActivity(ValutazioniActivity.class).setup().get();
        EditText email = v.findViewById(R.id.txtEmail);
        // The sender field starts filled with the address of the account that superUser added.
        assertEquals("owner@mail.example", email.getText().toString());

        email.setText("non-un-indirizzo");
        v.findViewById(R.id.btnInvia).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // An invalid address shows email_KO, starts no chooser and keeps the screen open.
        assertEquals(app.getString(R.string.email_KO), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertFalse(v.isFinishing());
    }

    /** The back door asks for the account permissions, then greets the super user. */
    @Test
    public void infoBackDoorGreetsSuperUser() {
        MainActivity a = start(STORE);
        menu(a, "info");
        Info info = Robolectric.buildActivity(Info.class, next()).setup().get();
        info.findViewById(R.id.btnBackDoor).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(info).getLastRequestedPermission();
        // The back door asks for permissions under code 10, and the answer below grants both of
        // them.
        assertEquals(10, asked.requestCode);

        // The account is added before the answer arrives, so the check that follows finds a super
        // user and shows the greeting.
        superUser();
        info.onRequestPermissionsResult(10, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.backdoor), ShadowToast.getTextOfLatestToast());
    }
}
