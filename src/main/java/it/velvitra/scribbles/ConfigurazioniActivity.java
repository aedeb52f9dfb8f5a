/*
 * Settings screen built on PreferenceActivity that always shows pref_general as one list, because
 * isSinglePane returns true, so onBuildHeaders adds no headers and onIsMultiPane is false.
 * onPostCreate inflates the list and binds summaries to stored values. It then attaches one shared
 * change listener that copies each edited value into ScribblesAccess, refreshes dependent
 * summaries and can reject trial-gated changes. It also wires click handlers for reset, debug
 * logging, database export and rating resets. The permission requests from the debug and export
 * handlers come back to onRequestPermissionsResult by request code. The static instance and
 * logLevel fields are how the static summary listener and the click handlers reach the activity
 * and its log level.
 */
package it.velvitra.scribbles;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;

import java.util.List;

/**
 * A {@link PreferenceActivity} that presents a set of application settings
 * as a single list.
 */
public class ConfigurazioniActivity extends PreferenceActivity {
    /**
     * Dialog, navigation and home-watcher helper. onPostCreate creates it; onResume recreates it
     * if it is still null. onBackPressed, onStop and the reset_db handler use it without a null
     * check.
     */
    private UtilityDialogs helper;
    private boolean loaded = false;
    /**
     * Points to the running activity once onPostCreate sets it. The static summaryChangeListener
     * logs through it, and the chk_Debug and exportDB handlers check and request permissions
     * through it, so it is null before the first onPostCreate.
     */
    private static ConfigurazioniActivity instance;
    /**
     * Starts at 9 and is replaced by AppLogger.getLogLevel in onPostCreate, or in onResume when
     * helper had to be rebuilt. Being static, the value is shared by every instance of this
     * activity and by the static summary listener.
     */
    private static short logLevel = 9;

    public static ConfigurazioniActivity getInstance() {
        return instance;
    }

    /**
     * Returns true for any context. onBuildHeaders therefore adds nothing, onIsMultiPane is false
     * and setupSimplePreferencesScreen always adds pref_general directly.
     */
    private static boolean isSinglePane(Context context) {
        // Decido di usare sempre una finestra sola
        return true;
    }

    /**
     * Helper method to determine if the device has an extra-large screen. For
     * example, 10" tablets are extra-large.
     */
    private static boolean isXLargeTablet(Context context) {
        // Masks the size bits (SCREENLAYOUT_SIZE_MASK, 0x0f) out of screenLayout and compares them
        // with SCREENLAYOUT_SIZE_XLARGE (4). A large screen (3) gives false; an xlarge screen (4)
        // gives true.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #summaryChangeListener
     */
    private static void bindPreferenceSummary(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(summaryChangeListener);

        // Trigger the listener immediately with the preference's
        // current value.
        summaryChangeListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));

    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener summaryChangeListener = new Preference.OnPreferenceChangeListener() {
        // Runs in two ways: at once from bindPreferenceSummary with the stored string, and later
        // on user edits. It returns true in every branch, so it accepts every change. For
        // days_trial and force_level_user it only sets the first summary, because onPostCreate
        // later installs a different listener on those two and a Preference keeps one change
        // listener.
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();
            AppLogger.log(ConfigurazioniActivity.getInstance()
                    , AppLogger.formatMessage("ConfigurazioniActivity"
                            , "OnPreferenceChangeListener"
                            , "Nuovo Valore:" + stringValue)
                    , ConfigurazioniActivity.logLevel);
            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 when no entry value matches, and the summary is then
                // cleared to null. For example, value "2" with entry values {"1","2","3"} gives
                // index 1, and the second entry text becomes the summary.
                int index = listPreference.findIndexOfValue(stringValue);
                // Set the summary to reflect the new value.
                String valOld = listPreference.getValue().toString();
                // getValue still holds the previous value here, because the change listener runs
                // before the preference stores the new one. In the immediate call from
                // bindPreferenceSummary, the old and new values logged are the same.
                AppLogger.log(ConfigurazioniActivity.getInstance()
                        , AppLogger.formatMessage("ConfigurazioniActivity"
                                , "OnPreferenceChangeListener"
                                , "Vecchio Valore:" + valOld)
                        , ConfigurazioniActivity.logLevel);

                preference
                        .setSummary(
                                index >= 0 ? listPreference.getEntries()[index]
                                        : null);
            } else if (preference instanceof RingtonePreference) {
                // For ringtone preferences, look up the correct display value
                // using RingtoneManager.
                // Empty values correspond to 'silent' (no ringtone) and leave
                // the summary unchanged.
                if (!TextUtils.isEmpty(stringValue)) {
                    Ringtone ringtone = RingtoneManager.getRingtone(
                            preference.getContext(), Uri.parse(stringValue));
                    if (ringtone == null) {
                        // Clear the summary if there was a lookup error.
                        preference.setSummary(null);
                    } else {
                        // Set the summary to reflect the new ringtone display
                        // name.
                        preference.setSummary(ringtone.getTitle(preference.getContext()));
                    }
                }
            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the default finish on back does not happen here.
        // What back does is left to UtilityDialogs.handleBackButton, which gets two null
        // arguments.
        this.helper.handleBackButton(null, null);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onBuildHeaders(List<Header> target) {
        // With isSinglePane always true, the target list is left empty.
        if (!isSinglePane(this)) {
            loadHeadersFromResource(R.xml.pref_headers, target);
        }
    }

    @Override
    public void onDestroy() {
        // Lifecycle messages use logLevel capped at 2. With the default 9 they are logged at level
        // 2; with a configured level of 1 they are logged at 1. Errors in onPostCreate and
        // onResume use level 0.
        AppLogger.log(this
                , AppLogger.formatMessage("ConfigurazioniActivity"
                        , "onDestroy"
                        , "")
                , (short) Math.min(ConfigurazioniActivity.logLevel, 2));
        super.onDestroy();
    }

    @Override
    public boolean onIsMultiPane() {
        // Always false whatever the screen size, because isSinglePane returns true.
        return isXLargeTablet(this) && !isSinglePane(this);
    }

    @Override
    public void onPause() {
        AppLogger.log(this
                , AppLogger.formatMessage("ConfigurazioniActivity"
                        , "onPause"
                        , "")
                , (short) Math.min(ConfigurazioniActivity.logLevel, 2));
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The whole setup is in one try block. The first exception, for example a
        // NullPointerException when findPreference returns null for a key absent from
        // pref_general, is logged at level 0 and skips every step after it, so later listeners are
        // never attached.
        try {

            // Must come before setupSimplePreferencesScreen: the immediate summaryChangeListener
            // calls made there log through getInstance().
            ConfigurazioniActivity.instance = this;

            // Recupero il livello di Log
            ConfigurazioniActivity.logLevel = AppLogger.getLogLevel(this, "ConfigurazioniActivity");

            AppLogger.log(this
                    , AppLogger.formatMessage("ConfigurazioniActivity"
                            , "onPostCreate"
                            , "")
                    , (short) Math.min(ConfigurazioniActivity.logLevel, 2));

            // onResume rebuilds helper only if an exception stopped this method before this line.
            helper = new UtilityDialogs(this);


            // Adds pref_general to the activity; every findPreference call below depends on it
            // having run first.
            setupSimplePreferencesScreen();

            // Must run before ScribblesAccess.getPreference("dim_frame") below.
            ScribblesHelper.checkIsBackground(this, true);
            // Appends the stored frame size and a closing parenthesis to the summary from the XML;
            // a stored 12 appends "12)". The value is cast to Integer, so ScribblesAccess must
            // hold an Integer under dim_frame.
            findPreference("dim_frame").setSummary(findPreference("dim_frame")
                    .getSummary() + String.valueOf(((Integer) ScribblesAccess.getPreference("dim_frame")).intValue()) + ")");

            // Effettuo l'Handler di tutte le preferenze
            Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener() {
                // Shared by the thirteen keys registered below, each of which has its own case.
                // Each case writes the new value into ScribblesAccess and refreshes the summaries
                // that depend on it. The return value decides whether the Preference keeps the
                // change, and only the four trial-gated cases can make it false.
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Stays false for every key that is not checked with trialExpired, so those
                    // changes are always accepted.
                    boolean doRisk = false;
                    switch (preference.getKey()) {
                        case "cache_icon":
                            ScribblesAccess.putPreference("cache_icon", (Boolean) newValue);
                            break;
                        case "draw_cache":
                            // The value arrives as text and is stored as an int. Integer.parseInt
                            // throws NumberFormatException on non-numeric text. The try in
                            // onPostCreate does not cover it, because this listener runs later, on
                            // user edits.
                            ScribblesAccess.putPreference("draw_cache"
                                    , Integer.parseInt(newValue.toString()));
                            preference.setSummary(newValue.toString());
                            break;
                        case "check_market":
                            ScribblesAccess.putPreference("check_market", (Boolean) newValue);
                            // The user level is recomputed, and the levelUser summary refreshed,
                            // only below license level 4. At level 4 or above, enable_buy,
                            // check_market and days_trial are stored without recalculation.
                            if (ScribblesHelper.getLicenseLevel() < 4) {
                                ScribblesHelper.levelUser();
                                findPreference("levelUser").setSummary(ScribblesHelper.getUserDescription());
                            }
                            break;
                        case "enable_buy":
                            ScribblesAccess.putPreference("enable_buy", (Boolean) newValue);
                            if (ScribblesHelper.getLicenseLevel() < 4) {
                                ScribblesHelper.levelUser();
                                findPreference("levelUser").setSummary(ScribblesHelper.getUserDescription());
                            }
                            break;
                        case "swc_auto_hide":
                            // trialExpired(null, true, false) decides whether the change is
                            // blocked. When it returns true nothing is stored, and the false
                            // return makes the preference keep its old state.
                            doRisk = ScribblesHelper.trialExpired(null
                                    , true
                                    , false);
                            if (!doRisk) {
                                // The preference key swc_auto_hide is stored under auto_hide;
                                // swc_save and swc_frame map the same way to save and frame.
                                ScribblesAccess.putPreference("auto_hide"
                                        , (Boolean) newValue);
                            }
                            break;
                        case "swc_save":
                            doRisk = ScribblesHelper.trialExpired(null
                                    , true
                                    , false);
                            if (!doRisk) {
                                ScribblesAccess.putPreference("save"
                                        , (Boolean) newValue);
                            }
                            break;
                        case "swc_frame":
                            doRisk = ScribblesHelper.trialExpired(null
                                    , true
                                    , false);
                            if (!doRisk) {
                                ScribblesAccess.putPreference("frame", (Boolean) newValue);
                                // Raises isFrameChanged through the preferences editor along with
                                // the frame value; the dim_frame case raises the same flag after a
                                // size change.
                                ScribblesAccess
                                        .getPreferencesEditor()
                                        .putBoolean("isFrameChanged", true)
                                        .apply();
                            }
                            break;
                        case "dim_frame":
                            doRisk = ScribblesHelper.trialExpired(null
                                    , true
                                    , false);
                            if (!doRisk) {
                                // Order: store the size, refresh the picture, raise
                                // isFrameChanged, then rebuild the summary. The summary reads the
                                // size back from ScribblesAccess rather than from newValue, so a
                                // stored 12 appends "12)" to the XML summary.
                                ScribblesAccess.putPreference("dim_frame"
                                        , Integer.parseInt(newValue
                                                .toString()));
                                ScribblesAccess.refreshPicture();
                                ScribblesAccess
                                        .getPreferencesEditor()
                                        .putBoolean("isFrameChanged", true)
                                        .apply();
                                // The XML summary again, not the current one that already ends in
                                // the old size.
                                preference.setSummary(getString(R.string.pref_summary_dim_frame)
                                        + String.valueOf(((Integer) ScribblesAccess.getPreference("dim_frame")).intValue()) + ")");
                            }
                            break;
                        case "days_trial":
                            ScribblesAccess.putPreference("days_trial"
                                    , Integer.parseInt(newValue
                                            .toString()));
                            // The summary is set here because this listener replaced
                            // summaryChangeListener on days_trial, so that listener no longer
                            // updates it after the first binding.
                            preference.setSummary(newValue
                                    .toString());
                            if (ScribblesHelper.getLicenseLevel() < 4) {
                                ScribblesHelper.levelUser();
                                findPreference("levelUser").setSummary(ScribblesHelper.getUserDescription());
                            }
                            break;
                        case "force_level_user":
                            ScribblesAccess.putPreference("force_level_user"
                                    , Integer.parseInt(newValue.toString()));
                            // For list preferences, look up the correct display value in
                            // the preference's 'entries' list.
                            ListPreference listPreference = (ListPreference) preference;
                            // Repeats summaryChangeListener's list lookup for the same reason as
                            // days_trial: an unmatched value gives index -1 and a null summary.
                            // Unlike enable_buy, check_market and days_trial, this case recomputes
                            // the user level whatever the current license level.
                            int index = listPreference.findIndexOfValue(newValue.toString());
                            // Set the summary to reflect the new value.
                            preference
                                    .setSummary(
                                            index >= 0 ? listPreference.getEntries()[index]
                                                    : null);

                            ScribblesHelper.levelUser();
                            findPreference("levelUser").setSummary(ScribblesHelper.getUserDescription());
                            break;
                        case "click_count_rating":
                            // Each of the three rating counters is stored as an int and then
                            // refreshes the ratingSituation summary from
                            // ScribblesHelper.getRatingDescription, so the summary reflects the
                            // value just stored.
                            ScribblesAccess.putPreference("click_count_rating"
                                    , Integer.parseInt(newValue.toString()));
                            findPreference("ratingSituation").setSummary(ScribblesHelper.getRatingDescription());
                            break;
                        case "launch_count_rating":
                            ScribblesAccess.putPreference("launch_count_rating"
                                    , Integer.parseInt(newValue.toString()));
                            findPreference("ratingSituation").setSummary(ScribblesHelper.getRatingDescription());
                            break;
                        case "days_before_rating":
                            ScribblesAccess.putPreference("days_before_rating"
                                    , Integer.parseInt(newValue.toString()));
                            findPreference("ratingSituation").setSummary(ScribblesHelper.getRatingDescription());
                            break;
                    }

                    // Il cambio viene rifiutato se bloccato
                    return !doRisk;
                }
            };

            findPreference("swc_auto_hide").setOnPreferenceChangeListener(listener);
            findPreference("swc_save").setOnPreferenceChangeListener(listener);
            findPreference("swc_frame").setOnPreferenceChangeListener(listener);
            findPreference("dim_frame").setOnPreferenceChangeListener(listener);
            findPreference("cache_icon").setOnPreferenceChangeListener(listener);
            findPreference("draw_cache").setOnPreferenceChangeListener(listener);
            findPreference("enable_buy").setOnPreferenceChangeListener(listener);
            findPreference("check_market").setOnPreferenceChangeListener(listener);
            findPreference("days_trial").setOnPreferenceChangeListener(listener);
            findPreference("force_level_user").setOnPreferenceChangeListener(listener);
            findPreference("click_count_rating").setOnPreferenceChangeListener(listener);
            findPreference("launch_count_rating").setOnPreferenceChangeListener(listener);
            findPreference("days_before_rating").setOnPreferenceChangeListener(listener);

            // Initial text for the two computed entries. Afterwards, the change listener cases and
            // the resetRating click keep them current.
            findPreference("levelUser").setSummary(ScribblesHelper.getUserDescription());
            findPreference("ratingSituation").setSummary(ScribblesHelper.getRatingDescription());

            // Chiede conferma per il reset del database
            findPreference("reset_db").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Only MainActivity's static instance is used, for the string lookup, so this
                    // click needs that activity to have been created. The confirmation dialog
                    // itself comes from helper, with the tag "reset".
                    MainActivity activity = MainActivity.getInstance();
                    helper.showConfirmDialog(activity.getString(R.string.reset_default), "reset");
                    return true;
                }
            });

            // Richiede il permesso di scrittura per il debug
            findPreference("chk_Debug").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Mi assicuro di avere i permessi in scrittura
                    if (ActivityCompat
                            .checkSelfPermission(ConfigurazioniActivity.getInstance()
                                    , android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {

                        // No abbiamo richiesto il permesso, e lo recuperiamo
                        String [] permissions = new String[]
                                { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
                        // Request code 10 routes the answer to the chk_Debug case of
                        // onRequestPermissionsResult. When the permission is already held, the
                        // click does nothing more.
                        ActivityCompat
                                .requestPermissions(ConfigurazioniActivity.getInstance()
                                        , permissions
                                        , 10);
                    }
                    return true;
                }
            });

            // Esporta il DB
            findPreference("exportDB").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Mi assicuro di avere i permessi in scrittura
                    if (ActivityCompat
                            .checkSelfPermission(ConfigurazioniActivity.getInstance()
                                    , android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {

                        // No abbiamo richiesto il permesso, e lo recuperiamo
                        String [] permissions = new String[]
                                { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
                        // Request code 20 defers the export to onRequestPermissionsResult, which
                        // exports only if the permission is granted; with the permission already
                        // held, the export runs at once below.
                        ActivityCompat
                                .requestPermissions(ConfigurazioniActivity.getInstance()
                                        , permissions
                                        , 20);
                    } else {
                        ScribblesHelper.exportDatabase();
                    }
                    return true;
                }
            });

            findPreference("resetRating").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ScribblesHelper.resetRating();
                    findPreference("ratingSituation").setSummary(ScribblesHelper.getRatingDescription());
                    return true;
                }
            });

            findPreference("resetUpdate").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ScribblesHelper.resetUpdate();
                    return true;
                }
            });

            // Runs after every lookup above, so those calls still find the amministrazione
            // preference and anything under it before it is removed from the settings category for
            // users who are not super users.
            if (!ScribblesHelper.isSuperUser()) {
                Preference el = findPreference("amministrazione");
                PreferenceCategory  cat = (PreferenceCategory) findPreference("settings");
                cat.removePreference(el);

            }

        } catch (Exception e) {
            AppLogger.log(this
                    , AppLogger.formatMessage("ConfigurazioniActivity"
                            , "onPostCreate"
                            , "Errore: " + e.getMessage())
                    , (short) 0);
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        super.onPreferenceTreeClick(preferenceScreen, preference);
        // For a nested PreferenceScreen, getDialog returns the dialog that shows its contents, and
        // the activity window's background is copied onto that dialog's root view. newDrawable
        // builds a separate Drawable from the shared ConstantState, so one Drawable object is not
        // attached to two views. The method returns false in every case.
        if (preference!=null && preference instanceof PreferenceScreen) {
            if (((PreferenceScreen)preference).getDialog() != null) {
                View rootView = ((PreferenceScreen)preference).getDialog()
                        .getWindow().getDecorView();
                rootView.setBackgroundDrawable(this.getWindow()
                        .getDecorView().getBackground().getConstantState()
                        .newDrawable());
                }
        }
        return false;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode
            , String permissions[]
            , int[] grantResults) {

        AppLogger.log(this
                , AppLogger.formatMessage("ConfigurazioniActivity"
                        , "onRequestPermissionsResult"
                        , "")
                , (short) Math.min(ConfigurazioniActivity.logLevel, 2));

        // The codes match the requests sent by the chk_Debug (10) and exportDB (20) click
        // handlers; any other code is ignored.
        switch (requestCode) {
            case 10:
                // Identifica il risultato
                boolean isTurnOff = false;

                // A denied WRITE_EXTERNAL_STORAGE entry writes chk_Debug as false through the
                // editor. An empty result array, which Android delivers when the request is
                // interrupted, sets isTurnOff without that write.
                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i++) {
                        // permissions and grantResults are read with the same index because the
                        // two arrays are parallel.
                        String permission = permissions[i];
                        AppLogger.log(this
                                , AppLogger.formatMessage("ConfigurazioniActivity"
                                        , "onRequestPermissionsResult"
                                        , "permission: " + permission)
                                , ConfigurazioniActivity.logLevel);
                        if (android.Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)
                                && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            //Retro-menu del controllo
                            ScribblesAccess.getPreferencesEditor()
                                    .putBoolean("chk_Debug", false)
                                    .apply();
                            isTurnOff = true;
                        }
                    }
                } else {
                    // Non ricevo dati, spengo il flag
                    isTurnOff = true;
                }

                // On a denial or an empty result, the debug setting is applied again and helper
                // launches this settings activity once more.
                if (isTurnOff) {

                    // Ritorno alla preferences
                    ScribblesHelper.applyDebugSetting();
                    helper.launchActivity(true
                            , ConfigurazioniActivity.class);

                }
                break;
            case 20:
                // Identifica il risultato
                boolean isCompleted = true;

                // The export runs only when results arrived and none of them denies
                // WRITE_EXTERNAL_STORAGE. Results for other permissions do not block it.
                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i++) {
                        String permission = permissions[i];
                        AppLogger.log(this
                                , AppLogger.formatMessage("ConfigurazioniActivity"
                                        , "onRequestPermissionsResult"
                                        , "permission: " + permission)
                                , ConfigurazioniActivity.logLevel);
                        if (android.Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)
                                && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            isCompleted = false;
                        }
                    }
                } else {
                    // Non ricevo dati, annullo l'operazione
                    isCompleted = false;
                }

                if (isCompleted) {
                    ScribblesHelper.exportDatabase();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // helper is null here only if onPostCreate threw before creating it, and in that case
            // the log level is reloaded as well.
            if (helper == null) {
                helper = new UtilityDialogs(this);
                ConfigurazioniActivity.logLevel = AppLogger.getLogLevel(this, "ConfigurazioniActivity");
            }
            AppLogger.log(this
                    , AppLogger.formatMessage("ConfigurazioniActivity"
                            , "onResume"
                            , "")
                    , (short) Math.min(ConfigurazioniActivity.logLevel, 2));

            // Runs on every resume, as in onPostCreate, before the home watcher starts.
            ScribblesHelper.checkIsBackground(this, true);

            helper.startHomeWatcher();
        } catch (Exception e) {
            AppLogger.log(this
                    , AppLogger.formatMessage("ConfigurazioniActivity"
                            , "onResume"
                            , "Errore: " + e.getMessage())
                    , (short) 0);
        }
    }

    @Override
    public void onStop() {
        AppLogger.log(this
                , AppLogger.formatMessage("ConfigurazioniActivity"
                        , "onStop"
                        , "")
                , (short) Math.min(ConfigurazioniActivity.logLevel, 2));
        super.onStop();

        // Pairs with startHomeWatcher in onResume, so the watcher runs from resume to stop.
        helper.stopHomeWatcher();
    }

    /**
     * Shows the single-pane settings UI when it is in use.
     */
    @SuppressWarnings("deprecation")
    private void setupSimplePreferencesScreen() {
        if (!isSinglePane(this)) {
            return;
        }

        // In the simplified UI, fragments are not used at all and we instead
        // use the older PreferenceActivity APIs.

        // Add 'general' preferences.
        addPreferencesFromResource(R.xml.pref_general);

        // Bind the summaries of EditText/List/Dialog/Ringtone preferences to
        // their values. When their values change, their summaries are
        // updated to reflect the new value, per the Android Design
        // guidelines.
        bindPreferenceSummary(findPreference("memory_log"));
        bindPreferenceSummary(findPreference("level_log"));
        bindPreferenceSummary(findPreference("days_trial"));
        bindPreferenceSummary(findPreference("force_level_user"));
    }

    /**
     * This fragment shows general preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        /**
         * Builds the same pref_general list and summary bindings as setupSimplePreferencesScreen,
         * but without the listeners onPostCreate adds. In this fragment, days_trial and
         * force_level_user therefore keep summaryChangeListener.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);

            // Bind the summaries of EditText/List/Dialog/Ringtone preferences to
            // their values. When their values change, their summaries are
            // updated to reflect the new value, per the Android Design
            // guidelines.
            bindPreferenceSummary(findPreference("memory_log"));
            bindPreferenceSummary(findPreference("level_log"));
            bindPreferenceSummary(findPreference("days_trial"));
            bindPreferenceSummary(findPreference("force_level_user"));
        }
    }
}
