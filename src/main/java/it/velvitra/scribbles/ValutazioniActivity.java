/*
 * Shows a popup screen with no title bar, holding an address field and a message field, and fills
 * the address with the first account address that ScribblesHelper reports. The send button checks
 * the trimmed address, passes both fields to ScribblesHelper.sendEmail and closes the screen.
 * onCreate reads the log level that the two button handlers use. Any exception in onCreate or
 * while sending is logged at level 0 and does not reach the framework.
 */
package it.velvitra.scribbles;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import java.util.List;

/**
 * Feedback screen, opened by Info and by step 2 of AppRater: the sender's address and a message,
 * sent to the owner through the mail chooser.
 */
public class ValutazioniActivity extends AppCompatActivity {

    /**
     * Holds this default only until onCreate replaces it with the level configured for this class.
     */
    private short logLevel = 9;

    private EditText txtEmail;
    private EditText txtMessaggio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The no-title feature must be requested before setContentView, or the framework
            // rejects the request.
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            ScribblesHelper.hideDecorView(getWindow().getDecorView());
            setContentView(R.layout.activity_valutazioni);
            logLevel = AppLogger.getLogLevel(this, "ValutazioniActivity");
            // Math.min passes at most 2 as this entry's level, whatever level the class has.
            AppLogger.log(this, AppLogger.formatMessage("ValutazioniActivity", "onCreate", ""), (short) Math.min(logLevel, 2));

            getWindow().setBackgroundDrawableResource(R.drawable.sfondo_popup);

            txtEmail = (EditText) findViewById(R.id.txtEmail);
            txtMessaggio = (EditText) findViewById(R.id.txtMessaggio);

            // Propone l'indirizzo dell'account del dispositivo, se c'è
            List<String> emails = ScribblesHelper.getAccountEmails();
            // With no account the field stays empty, and the user types an address.
            if (!emails.isEmpty()) {
                txtEmail.setText(emails.get(0));
            }
        } catch (Exception e) {
            AppLogger.log(this, AppLogger.formatMessage("ValutazioniActivity", "onCreate", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    public void btnInvia(View view) {
        try {
            AppLogger.log(this, AppLogger.formatMessage("ValutazioniActivity", "btnInvia", ""), logLevel);
            String email = txtEmail.getText().toString().trim();
            // A trimmed address that fails isValidEmail shows a warning and returns, so the screen
            // stays open for a correction.
            if (!ScribblesHelper.isValidEmail(email)) {
                AppLogger.showMessage(this, getString(R.string.email_KO), AppLogger.LogLevel.WARNING);
                return;
            }
            // The user's address comes first and the subject comes from resources. finish() runs
            // only if sendEmail returns without throwing, so a failure leaves the screen open and
            // is only logged.
            ScribblesHelper.sendEmail(email, "owner@mail.example", getString(R.string.valutazioni_oggetto), txtMessaggio.getText().toString(), "");
            finish();
        } catch (Exception e) {
            AppLogger.log(this, AppLogger.formatMessage("ValutazioniActivity", "btnInvia", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    public void btnAnnulla(View view) {
        AppLogger.log(this, AppLogger.formatMessage("ValutazioniActivity", "btnAnnulla", ""), logLevel);
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        AppLogger.log(this, AppLogger.formatMessage("ValutazioniActivity", "onStart", ""), (short) Math.min(logLevel, 2));
        ScribblesHelper.checkIsBackground(this, false);
    }
}
