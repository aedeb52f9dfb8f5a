/*
 * Shows a popup window with a build label, a license description and buttons that open a privacy
 * page, a rating flow and a reviews screen. onCreate sizes the window for the device and
 * orientation, binds the views, fills the labels and shows the three buttons only when the network
 * is available at creation time. btnBackDoor and onRequestPermissionsResult work as a pair: the
 * first requests two account and contact permissions under request code 10, and the second calls
 * it again once both are granted. The four click handlers and onCreate catch any Exception and log
 * its message at level 0 rather than letting it propagate.
 */
package it.velvitra.scribbles;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

public class Info extends AppCompatActivity {

    /**
     * Static reference to the last Info whose onCreate reached the assignment; lifecycle logging
     * reads it through getInstance, and it stays null until then.
     */
    private static Info instance;

    public static Info getInstance() {return instance;}

    private TextView lbl_Build;
    private TextView lbl_Versione;

    private Button btnPrivacy;
    private Button btnValutazioni;
    private Button btnRating;

    /**
     * Stays 9 until onCreate replaces it with AppLogger.getLogLevel for "Info"; lifecycle messages
     * pass Math.min(logLevel, 2), so they never log above 2, while click messages use logLevel
     * unchanged.
     */
    private short logLevel = 9;

    /**
     * Gathers whichever of GET_ACCOUNTS and READ_CONTACTS are not yet granted and requests them
     * together; the message is shown only when none are missing and ScribblesHelper.isSuperUser()
     * is true. onRequestPermissionsResult calls this with a null view, so view must stay unused
     * here.
     */
    public void btnBackDoor(View view){
        AppLogger.log(this, AppLogger.formatMessage("Info", "btnBackDoor", ""), logLevel);
        try{
            ArrayList<String> aryListPermissions = new ArrayList<>();
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {aryListPermissions.add(Manifest.permission.GET_ACCOUNTS);}
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {aryListPermissions.add(Manifest.permission.READ_CONTACTS);}
            if (!aryListPermissions.isEmpty()){
                // With both permissions missing the array has two entries; code 10 must match the
                // case in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, aryListPermissions.toArray(new String[aryListPermissions.size()]), 10);
            }else{
                if (ScribblesHelper.isSuperUser()){
                    AppLogger.showMessage(this, getString(R.string.backdoor), AppLogger.LogLevel.INFO);
                }
            }
        } catch (Exception e) {
            AppLogger.log(this, AppLogger.formatMessage("Info", "btnBuy", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    public void btnPrivacy(View view){
        try{
            AppLogger.log(this, AppLogger.formatMessage("Info", "btnPrivacyClick", ""), logLevel);
            // The network is checked before firing the browser intent; offline, the conn_KO
            // warning is shown instead, the same pattern as the other two buttons.
            if(ScribblesHelper.isNetworkAvailable()){
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://app-maker.example/html/privacypolicy.html"));
                startActivity(browserIntent);
            }else{
                AppLogger.showMessage(this, getString(R.string.conn_KO), AppLogger.LogLevel.WARNING);
            }
        } catch (Exception e) {
            AppLogger.log(this, AppLogger.formatMessage("Info", "btnPrivacy", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    public void btnRating(View view){
        try{
            AppLogger.log(this, AppLogger.formatMessage("Info", "btnRating", ""), logLevel);
            if(ScribblesHelper.isNetworkAvailable()){
                // AppRater receives the extra "Step" as the string "1", not an int.
                ScribblesHelper.startActivityWithExtra(this, true, AppRater.class, "Step", "1");
            }else{
                AppLogger.showMessage(this, getString(R.string.conn_KO), AppLogger.LogLevel.WARNING);
            }
        } catch (Exception e) {
            AppLogger.log(this, AppLogger.formatMessage("Info", "btnRating", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    public void btnValutazioni(View view){
        try{
            AppLogger.log(this, AppLogger.formatMessage("Info", "btnValutazioni", ""), logLevel);
            if(ScribblesHelper.isNetworkAvailable()){
                ScribblesHelper.startActivity(this, true, ValutazioniActivity.class);
            }else{
                AppLogger.showMessage(this, getString(R.string.conn_KO), AppLogger.LogLevel.WARNING);
            }
        } catch (Exception e) {
            AppLogger.log(this, AppLogger.formatMessage("Info", "btnValutazioni", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    @Override
    public void onBackPressed() {
        AppLogger.log(Info.getInstance(), AppLogger.formatMessage("Info", "onBackPressed", ""), (short) Math.min(logLevel, 2));
        // Calls finish directly instead of super.onBackPressed.
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int v_Width;
        try {
            // A window feature must be requested before any content is set; calling this after
            // setContentView would throw.
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            ScribblesHelper.hideDecorView(getWindow().getDecorView());
            setContentView(R.layout.activity_info);
            instance = this;
            logLevel = AppLogger.getLogLevel(this, "Info");

            AppLogger.log(this, AppLogger.formatMessage("Info", "onCreate", ""), (short) Math.min(logLevel, 2));

            /*
             * dimensioni
             */

            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Large devices wrap content; other devices fill the width in portrait and use 60% of
            // the screen width otherwise, e.g. 1920 px gives 1152 and 1333 px gives 799.8,
            // truncated to 799 by the cast.
            if (ScribblesHelper.isLargeDevice()) {
                v_Width = WindowManager.LayoutParams.WRAP_CONTENT;
            } else {
                if (ScribblesHelper.getScreenOrientation()[0] == Configuration.ORIENTATION_PORTRAIT) {
                    v_Width = WindowManager.LayoutParams.MATCH_PARENT;
                } else {
                    v_Width = (int) (dm.widthPixels * 0.60);
                }
            }

            // Height always wraps content whatever width was chosen.
            getWindow().setLayout(v_Width, WindowManager.LayoutParams.WRAP_CONTENT);

            getWindow().setBackgroundDrawableResource(R.drawable.sfondo_popup);

            lbl_Build = (TextView) findViewById(R.id.lbl_Build);
            lbl_Versione = (TextView) findViewById(R.id.lbl_Versione);

            btnPrivacy = (Button) findViewById(R.id.btnPrivacy);
            btnValutazioni = (Button) findViewById(R.id.btnValutazioni);
            btnRating = (Button) findViewById(R.id.btnRating);

            // A null transformation removes the button's default all-caps transform, so labels
            // show exactly as in the resources.
            btnPrivacy.setTransformationMethod(null);
            btnValutazioni.setTransformationMethod(null);
            btnRating.setTransformationMethod(null);

            // Appends to the text the layout already holds, so the label reads layout text plus "
            // 1.0.2".
            lbl_Build.setText(lbl_Build.getText() + " 1.0.2");

            // Level -1 and any value outside -1..6 show the no-market text; 0–1 show trial
            // expired, 2–3 trial, 4–6 full.
            switch (ScribblesHelper.getLicenseLevel()) {
                case -1:
                    lbl_Versione.setText(getString(R.string.licenza_No_Market));
                    break;
                case 0:
                case 1:
                    lbl_Versione.setText(getString(R.string.licenza_TRIAL_Expired));
                    break;
                case 2:
                case 3:
                    lbl_Versione.setText(getString(R.string.licenza_TRIAL));
                    break;
                case 4:
                case 5:
                case 6:
                    lbl_Versione.setText(getString(R.string.licenza_full));
                    break;
                default:
                    lbl_Versione.setText(getString(R.string.licenza_No_Market));
                    break;
            }

            // INVISIBLE keeps the buttons' space so the popup keeps its size; since this check
            // runs only at creation, each handler checks the network again.
            if (ScribblesHelper.isNetworkAvailable()){
                btnPrivacy.setVisibility(View.VISIBLE);
                btnValutazioni.setVisibility(View.VISIBLE);
                btnRating.setVisibility(View.VISIBLE);
            }else{
                btnPrivacy.setVisibility(View.INVISIBLE);
                btnValutazioni.setVisibility(View.INVISIBLE);
                btnRating.setVisibility(View.INVISIBLE);
            }

        } catch (Exception e) {
            AppLogger.log(this, AppLogger.formatMessage("Info", "onCreate", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    @Override
    public void onDestroy() {
        AppLogger.log(Info.getInstance(), AppLogger.formatMessage("Info", "onDestroy", ""), (short) Math.min(logLevel, 2));
        super.onDestroy();
    }

    @Override
    public void onPause() {
        AppLogger.log(Info.getInstance(), AppLogger.formatMessage("Info", "onPause", ""), (short) Math.min(logLevel, 2));
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        AppLogger.log(this, AppLogger.formatMessage("Info", "onRequestPermissionsResult", ""), (short) Math.min(logLevel, 2));

        // Only request code 10 is handled; results for any other code are ignored.
        switch (requestCode) {
            case 10: {
                // Starts true so an empty grantResults, as with a cancelled request, counts as a
                // failure; once results exist it turns true again only if GET_ACCOUNTS or
                // READ_CONTACTS was denied. E.g. GET_ACCOUNTS granted and READ_CONTACTS denied
                // gives true, so btnBackDoor is not retried.
                boolean somethingBad = true;
                if (grantResults.length > 0) {
                    somethingBad = false;
                    for (int i = 0; i < grantResults.length; i++) {
                        // permissions and grantResults are read with the same index, one result
                        // per requested permission.
                        String permission = permissions[i];
                        AppLogger.log(this, AppLogger.formatMessage("Info", "onRequestPermissionsResult", "permission: " + permission), logLevel);
                        if (Manifest.permission.GET_ACCOUNTS.equals(permission)) {
                            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                                somethingBad = true;
                            }
                        }
                        if (Manifest.permission.READ_CONTACTS.equals(permission)) {
                            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                                somethingBad = true;
                            }
                        }
                    }
                }
                if(!somethingBad){
                    // The retry now finds both permissions granted and goes straight to the
                    // superuser check instead of requesting again.
                    btnBackDoor(null);
                }
                return;
            }
        }
    }

    @Override
    public void onResume() {
        // Only delegates; the start-time work lives in onStart.
        super.onResume();
    }

    @Override
    public void onStart() {
        AppLogger.log(Info.getInstance(), AppLogger.formatMessage("Info", "onStart", ""), (short) Math.min(logLevel, 2));
        super.onStart();
        try {
            AppLogger.log(this, AppLogger.formatMessage("Info", "onResume", ""), (short) Math.min(logLevel, 2));
            // Runs on every start, not just the first, with false as its flag.
            ScribblesHelper.checkIsBackground(this, false);
        } catch (Exception e) {
            AppLogger.log(this, AppLogger.formatMessage("Info", "onResume", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    @Override
    public void onStop() {
        AppLogger.log(this, AppLogger.formatMessage("Info", "onStop", ""), (short) Math.min(logLevel, 2));
        super.onStop();
    }
}
