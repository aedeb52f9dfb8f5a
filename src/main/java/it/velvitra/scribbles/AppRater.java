/*
 * Runs a three-step app-rating prompt as a dialog-sized activity, where the "Step" intent extra
 * picks the texts and button behaviour. In step 1 the user picks stars, and the activity
 * relaunches itself with step 3 (rating 4 or more) or step 2 (below 4), passing the rating as a
 * string, then finishes. Steps 2 and 3 show that rating read-only. The first button sets
 * "dontshowagain" to true and, for steps 2 and 3, also opens feedback or a review. The second
 * button resets "launch_count" and "click_count" to 0.
 */
package it.velvitra.scribbles;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

/**
 * This activity shows three dialogs, depending on the user's interaction with them.
 */
public class AppRater extends AppCompatActivity {

    /**
     * Shared by all instances and replaced in each onCreate by the value from
     * AppLogger.getLogLevel. Lifecycle messages pass Math.min(logLevel, 2), so they never log
     * above 2.
     */
    private static short logLevel = 9;
    /**
     * Points to the most recently created AppRater, assigned in onCreate. It is null until the
     * first onCreate runs.
     */
    private static AppRater instance;


    public static AppRater getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Window features must be requested before content is added, so this call has to come
            // before super.onCreate and setContentView.
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            ScribblesHelper.hideDecorView(getWindow().getDecorView());
            setContentView(R.layout.rating_bar_dialog);
            // Set before the rating listener exists, so the listener's getInstance() call already
            // returns this activity.
            instance = this;
            logLevel = AppLogger.getLogLevel(this, "AppRater");
            AppLogger.log(this, AppLogger.formatMessage("AppRater", "onCreate", ""), (short) Math.min(logLevel, 2));
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Worked example: a 1080 px wide non-large device in portrait gets 1080 * 0.95 = 1026
            // px. A large device 1920 px wide in landscape gets 1920 * 0.4 = 768 px. The cast
            // truncates the result.
            int dialogWidth = 0;

            // Dialog width as a fraction of the screen width, by device size and orientation
            if (ScribblesHelper.isLargeDevice()){
                // Only the first element of the array returned by getScreenOrientation is
                // compared.
                if (ScribblesHelper.getScreenOrientation()[0] == Configuration.ORIENTATION_PORTRAIT) {
                    dialogWidth = (int) (dm.widthPixels * 0.6);
                } else {
                    dialogWidth = (int) (dm.widthPixels * 0.4);
                }
            } else {
                if (ScribblesHelper.getScreenOrientation()[0] == Configuration.ORIENTATION_PORTRAIT) {
                    dialogWidth = (int) (dm.widthPixels * 0.95);
                } else {
                    dialogWidth = (int) (dm.widthPixels * 0.6);
                }
            }
            // The width is fixed to the computed value and the height follows the layout content.
            getWindow().setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
            getWindow().setBackgroundDrawableResource(R.drawable.sfondo_smussato);

            TextView text = (TextView) findViewById(R.id.rank_dialog_text);
            Button btn1 = (Button) findViewById(R.id.btn1);
            Button btn2 = (Button) findViewById(R.id.btn2);
            final RatingBar ratingBar = (RatingBar) findViewById(R.id.dialog_ratingbar);

            // With no "Step" extra, or a value other than "1" to "3", the layout's default texts
            // stay and no listener is attached.
            if (getIntent().getStringExtra("Step") != null) {
                switch (getIntent().getStringExtra("Step")) {
                    case "1": //Primo step -------------------------------------------------------------------
                        // If any of the four views is missing, this step leaves the dialog
                        // untouched instead of failing.
                        if (btn1 != null && btn2 != null && text != null && ratingBar != null) {
                            btn1.setText(getString(R.string.dontAskAgain));
                            btn2.setText(getString(R.string.remind));
                            text.setText(getString(R.string.ratetext1));
                            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                                @Override
                                public void onRatingChanged(RatingBar rb, float rating, boolean fromUser) {
                                    // The threshold is inclusive: 4.0 goes to step 3, while 3.5
                                    // goes to step 2. String.valueOf turns a rating of 4 into
                                    // "4.0", which steps 2 and 3 parse back.
                                    if (rating >= 4.0f) {
                                        // The static instance, not this, is passed as the context
                                        // for starting the next step.
                                        ScribblesHelper.startActivityWithExtras(getInstance(), false, AppRater.class, "Step", "3", "Rating", String.valueOf(rating));
                                    } else {
                                        ScribblesHelper.startActivityWithExtras(getInstance(), false, AppRater.class, "Step", "2", "Rating", String.valueOf(rating));
                                    }
                                    // Finishing here keeps the step-1 dialog from staying on the
                                    // back stack under the next step.
                                    finish();
                                }
                            });
                        }
                        break;
                    case "2":  //Rating negativo... si può fare di meglio ---------------------------------------------------------------------
                        if (btn1 != null && btn2 != null && text != null && ratingBar != null) {
                            btn1.setText(getString(R.string.feedbackSend));
                            btn2.setText(getString(R.string.quit));
                            text.setText(getString(R.string.ratetext2));
                            // Disabled so the carried-over rating is only shown and can't be
                            // changed.
                            ratingBar.setEnabled(false);
                            if (getIntent().getStringExtra("Rating") != null) {
                                AppLogger.log(this, AppLogger.formatMessage("AppRater", "onCreate", "Rating Ricevuto - Valore: " + getIntent().getStringExtra("Rating")), logLevel);
                                // A value that Float.parseFloat can't read throws
                                // NumberFormatException, which the outer catch logs at level 0.
                                ratingBar.setRating(Float.parseFloat(getIntent().getStringExtra("Rating")));
                            }
                        }
                        break;
                    case "3":  //Thanks -------------------------------------------------------------------
                        if (btn1 != null && btn2 != null && text != null && ratingBar != null) {
                            btn1.setText(getString(R.string.rate_ok));
                            btn2.setText(getString(R.string.quit));
                            text.setText(getString(R.string.ratetext3));
                            ratingBar.setEnabled(false);
                            if (getIntent().getStringExtra("Rating") != null) {
                                AppLogger.log(this, AppLogger.formatMessage("AppRater", "onCreate", "Rating Ricevuto - Valore: " + getIntent().getStringExtra("Rating")), logLevel);
                                ratingBar.setRating(Float.parseFloat(getIntent().getStringExtra("Rating")));
                            }
                        }
                        break;
                }
            }
        } catch (Exception e) {
            // Any exception during setup is logged at level 0 and swallowed, so the activity stays
            // open with whatever was set up before the failure.
            AppLogger.log(this, AppLogger.formatMessage("AppRater", "onCreate", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    @Override
    public void onBackPressed() {
        AppLogger.log(this, AppLogger.formatMessage("AppRater", "onBackPressed", ""), logLevel);
        // Back press changes no preferences, so "dontshowagain" and the counters keep their
        // values.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Each known step sets "dontshowagain" to true before its own action. A missing "Step" extra
     * does nothing and leaves the dialog open.
     */
    public void btn1Click(View v) {
        try {
            if (getIntent().getStringExtra("Step") != null) {
                AppLogger.log(this, AppLogger.formatMessage("AppRater", "btn1Click", "Step: " + getIntent().getStringExtra("Step")), logLevel);
                switch (getIntent().getStringExtra("Step")) {
                    case "1": //Dont ask again --------------------------------------------------------------------
                        ScribblesAccess.putPreference("dontshowagain", true);
                        break;
                    case "2":  //Feedback Mandato -------------------------------------------------------
                        ScribblesAccess.putPreference("dontshowagain", true);
                        // In step 2 (a rating below 4), the first button leads to
                        // ValutazioniActivity instead of a store review.
                        ScribblesHelper.startActivity(this,false,ValutazioniActivity.class);
                        break;
                    case "3":  // Thanks ------------------------------------------------------------------------
                        ScribblesAccess.putPreference("dontshowagain", true);
                        // Only a rating of 4 or more reaches this branch, which starts the review
                        // flow.
                        ScribblesHelper.startReview();
                        break;
                    default:
                        // An unrecognised step returns early, skipping finish(), so the dialog
                        // stays visible.
                        return;
                }
                finish();
            }
        } catch (Exception e) {
            AppLogger.log(this, AppLogger.formatMessage("AppRater", "btn1Click", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Each of the three steps resets both counters to 0, so the counting behind the prompt starts
     * over. The early return and missing-extra cases match btn1Click.
     */
    public void btn2Click(View v) {
        try {
            if (getIntent().getStringExtra("Step") != null) {
                AppLogger.log(this, AppLogger.formatMessage("AppRater", "btn2Click", "Step: " + getIntent().getStringExtra("Step")), logLevel);
                switch (getIntent().getStringExtra("Step")) {
                    case "1": //Remind me --------------------------------------------------------------------
                        ScribblesAccess.putPreference("launch_count", 0);
                        ScribblesAccess.putPreference("click_count", 0);
                        break;
                    case "2":  //Quit
                        ScribblesAccess.putPreference("launch_count", 0);
                        ScribblesAccess.putPreference("click_count", 0);
                        break;
                    case "3":  //Quit
                        ScribblesAccess.putPreference("launch_count", 0);
                        ScribblesAccess.putPreference("click_count", 0);
                        break;
                    default:
                        return;
                }
                finish();
            }
        } catch (Exception e) {
            AppLogger.log(this, AppLogger.formatMessage("AppRater", "btn2Click", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The same cap of 2 as in onCreate applies to start and stop messages.
        AppLogger.log(this, AppLogger.formatMessage("AppRater", "onStart", ""), (short) Math.min(logLevel, 2));
        ScribblesHelper.checkIsBackground(this, false);
    }

    @Override
    public void onStop() {
        AppLogger.log(this, AppLogger.formatMessage("AppRater", "onStop", ""), (short) Math.min(logLevel, 2));
        super.onStop();
    }

}
