/*
 * Screen that sells the full license of the app and, as an alternative, offers a rewarded video
 * ad. onCreate hides every panel, caps the height of the subscriptions list once it has been laid
 * out, and starts billing setup. A successful setup queries the inventory, and inventoryListener
 * then decides the license, refreshes the level through ScribblesHelper, and reveals the matching
 * panels and label. btnBuy first asks for any missing account or contact permission; the
 * permission result calls btnBuy again, which then starts the purchase flow whose outcome reaches
 * purchaseListener. The static instance is the logging context used by callbacks and by other code
 * through getInstance.
 */
package it.velvitra.scribbles;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import it.velvitra.scribbles.billing.BillingHelper;
import it.velvitra.scribbles.billing.IabResult;
import it.velvitra.scribbles.billing.Inventory;
import it.velvitra.scribbles.billing.Purchase;

import java.util.ArrayList;
import java.util.Date;

public class ShoppingCart extends android.support.v7.app.AppCompatActivity {

    /**
     * Null until onCreate creates it. Every billing callback returns early, or falls back to level
     * 2, when it is null.
     */
    BillingHelper billingHelper;
    private ScrollView subscriptionsScroll;
    private Button buyButton;
    private Button videoButton;
    public LinearLayout prorogaLayout;
    private LinearLayout noMarketLayout;
    private LinearLayout buyLayout;
    /**
     * Starts at 9 and is replaced in onCreate by the configured level. Lifecycle messages pass
     * Math.min(logLevel, 2), so they never go out above level 2; errors always use level 0.
     */
    private short logLevel = 9;
    /**
     * Assigned only in onCreate, so getInstance returns null until the first onCreate runs and
     * afterwards returns the most recently created screen.
     */
    private static ShoppingCart instance = null;
    public TextView versionLabel = null;

    public static ShoppingCart getInstance() {
        return instance;
    }

    /**
     * Shows the rewarded video ad only when one exists and has finished loading. The screen closes in
     * every case, including when no ad is shown.
     */
    public void bannerClick(View view) {
        try {
            AppLogger.log(this, AppLogger.formatMessage("ShoppingCart", "bannerClick", ""), this.logLevel);
            // The ad instance is fetched again for each check and for show, so all three calls
            // rely on the same object being returned.
            if ((ScribblesAccess.getAdInstance() != null) && (ScribblesAccess.getAdInstance().isLoaded()))
                ScribblesAccess.getAdInstance().show();
            // Reached whether or not an ad was shown, so a tap always leaves the screen unless an
            // exception skips it.
            this.finish();
        } catch (Exception ex) {
            AppLogger.log(this, AppLogger.formatMessage("ShoppingCart", "bannerClick", "Errore: " + ex.getMessage()), (short) 0);
        }
    }

    /**
     * The View argument is never read, which lets onRequestPermissionsResult call this with null
     * to resume the purchase.
     */
    public void btnBuy(View view) {
        AppLogger.log(this, AppLogger.formatMessage("ShoppingCart", "btnBuy", ""), this.logLevel);
        // With no helper, for example when onCreate failed before creating it, the user only sees
        // the retry warning.
        if (this.billingHelper != null) {
            AppLogger.log(this, AppLogger.formatMessage("ShoppingCart", "btnBuy", "Prima di launchPurchaseFlow"), this.logLevel);
            try {
                ArrayList<String> lstPermissionsNeeded = new ArrayList<>();
                // Each permission not yet granted is collected, so the request below covers only
                // the missing ones: 0, 1 or 2 entries.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                    lstPermissionsNeeded.add(Manifest.permission.GET_ACCOUNTS);
                }
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    lstPermissionsNeeded.add(Manifest.permission.READ_CONTACTS);
                }
                if (!lstPermissionsNeeded.isEmpty()) {
                    // Request code 10 must match the case in onRequestPermissionsResult, which
                    // calls btnBuy again once both are granted. No purchase starts on this pass.
                    ActivityCompat.requestPermissions(this, lstPermissionsNeeded.toArray(new String[lstPermissionsNeeded.size()]), 10);
                } else {
                    // An empty payload stops the purchase and shows the permission_KO message
                    // instead of opening the flow.
                    String developerPayLoad = ScribblesHelper.getDeveloperPayload();
                    if (!developerPayLoad.equalsIgnoreCase("")) {
                        // The SKU must match the one that inventoryListener and purchaseListener
                        // check. The outcome arrives in purchaseListener, and 10001 is the request
                        // code handed to the helper.
                        this.billingHelper.launchPurchaseFlow(this,
                                "it.velvitra.scribbles.full",
                                10001,
                                purchaseListener,
                                developerPayLoad);
                    } else
                        AppLogger.showMessage(this, this.getString(R.string.permission_KO), AppLogger.LogLevel.ERROR);
                }
            } catch (Exception ex) {
                AppLogger.log(this, AppLogger.formatMessage("ShoppingCart", "btnBuy", "Errore: " + ex.getMessage()), (short) 0);
                AppLogger.showMessage(this, this.getString(R.string.riprovare), AppLogger.LogLevel.WARNING);
                // After any exception here the helper is disposed, while billingHelper keeps its
                // reference, so the null check above still passes on the next tap.
                this.billingHelper.dispose();
            }
        } else
            AppLogger.showMessage(this, this.getString(R.string.riprovare), AppLogger.LogLevel.WARNING);
    }

    /**
     * Sets the visibility of the rewarded-video panel from the license level. Levels 0-1 show it
     * only when an ad is loaded. Levels 2-3 also require trialExpired to return true. Levels
     * -1 and 4-6 hide it. Any other level leaves the current visibility. With no network the panel
     * is always hidden, whatever the switch chose.
     */
    public void adjustVideo() {
        try {
            AppLogger.log(this, AppLogger.formatMessage("ShoppingCart", "aggiustaVideo", ""), this.logLevel);
            // Null only before onCreate has looked up the view; in that case the method changes
            // nothing.
            if (this.prorogaLayout != null) {
                switch (ScribblesHelper.getLicenseLevel()) {
                    case -1:
                        AppLogger.log(this, AppLogger.formatMessage("ShoppingCart", "aggiustaVideo", "Stato Bottone Proroga: GONE"), this.logLevel);
                        this.prorogaLayout.setVisibility(LinearLayout.GONE);
                        break;
                    case 0:
                    case 1:
                        if (ScribblesAccess.getAdInstance() != null) {
                            if (ScribblesAccess.getAdInstance().isLoaded()) {
                                AppLogger.log(this, AppLogger.formatMessage("ShoppingCart", "aggiustaVideo", "Stato Bottone Proroga: VISIBLE"), this.logLevel);
                                this.prorogaLayout.setVisibility(LinearLayout.VISIBLE);
                            } else {
                                AppLogger.log(this, AppLogger.formatMessage("ShoppingCart", "aggiustaVideo", "Stato Bottone Proroga: GONE"), this.logLevel);
                                this.prorogaLayout.setVisibility(LinearLayout.GONE);
                            }
                        } else {
                            AppLogger.log(this, AppLogger.formatMessage("ShoppingCart", "aggiustaVideo", "Errore - Stato Bottone Proroga: GONE"), this.logLevel);
                            this.prorogaLayout.setVisibility(LinearLayout.GONE);
                        }
                        break;
                    case 2:
                    case 3:
                        // Both flags are passed as false; only a true result can make the panel
                        // visible for levels 2 and 3.
                        if (ScribblesHelper.trialExpired(this, false, false) == true) {
                            if (ScribblesAccess.getAdInstance() != null) {
                                if (ScribblesAccess.getAdInstance().isLoaded()) {
                                    AppLogger.log(this, AppLogger.formatMessage("ShoppingCart", "aggiustaVideo", "Stato Bottone Proroga: VISIBLE"), this.logLevel);
                                    this.prorogaLayout.setVisibility(LinearLayout.VISIBLE);
                                } else {
                                    AppLogger.log(this, AppLogger.formatMessage("ShoppingCart", "aggiustaVideo", "Stato Bottone Proroga: GONE"), this.logLevel);
                                    this.prorogaLayout.setVisibility(LinearLayout.GONE);
                                }
                            } else {
                                AppLogger.log(this, AppLogger.formatMessage("ShoppingCart", "aggiustaVideo", "Errore - Stato Bottone Proroga: GONE"), this.logLevel);
                                this.prorogaLayout.setVisibility(LinearLayout.GONE);
                            }
                        } else {
                            AppLogger.log(this, AppLogger.formatMessage("ShoppingCart", "aggiustaVideo", "Stato Bottone Proroga: GONE"), this.logLevel);
                            this.prorogaLayout.setVisibility(LinearLayout.GONE);
                        }
                        break;
                    case 4:
                    case 5:
                        AppLogger.log(this, AppLogger.formatMessage("ShoppingCart", "aggiustaVideo", "Stato Bottone Proroga: GONE"), this.logLevel);
                        this.prorogaLayout.setVisibility(LinearLayout.GONE);
                        break;
                    case 6:
                        AppLogger.log(this, AppLogger.formatMessage("ShoppingCart", "aggiustaVideo", "Stato Bottone Proroga: GONE"), this.logLevel);
                        this.prorogaLayout.setVisibility(LinearLayout.GONE);
                        break;
                }

                if (ScribblesHelper.isNetworkAvailable() == false) {
                    AppLogger.log(this, AppLogger.formatMessage("ShoppingCart", "aggiustaVideo", "Stato Bottone Proroga: GONE"), this.logLevel);
                    this.prorogaLayout.setVisibility(LinearLayout.GONE);
                }
            }
        } catch (Exception ex) {
            // An exception stops the method midway, so the panel keeps whatever visibility had
            // been set before the failure, and the network check may be skipped.
            AppLogger.log(this, AppLogger.formatMessage("ShoppingCart", "aggiustaVideo", "Errore: " + ex.getMessage()), (short) 0);
        }
    }

    /**
     * Finishes directly instead of calling the superclass, so back always closes this screen.
     */
    public void onBackPressed() {
        AppLogger.log(getInstance(), AppLogger.formatMessage("ShoppingCart", "onBackPressed", ""), (short) Math.min(this.logLevel, 2));
        this.finish();
    }

    protected void onCreate(Bundle savedInstanceState) {

        try {
            // The no-title feature has to be requested before any content is added to the window,
            // which is why it comes before super.onCreate and setContentView.
            this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

            super.onCreate(savedInstanceState);
            ScribblesHelper.hideDecorView(this.getWindow().getDecorView());
            setContentView(R.layout.activity_shopping_cart);

            // Set before the listeners below are registered, because they log through getInstance.
            instance = this;
            logLevel = AppLogger.getLogLevel(this, "ShoppingCart");
            AppLogger.log(this, AppLogger.formatMessage("ShoppingCart", "onCreate", ""), (short) Math.min(this.logLevel, 2));

            this.getWindow().setBackgroundDrawableResource(R.drawable.sfondo_popup);
            versionLabel = (TextView) findViewById(R.id.lbl_Versione);

            buyButton = (Button) findViewById(R.id.btnBuy);
            // A null transformation method turns off the default all-caps rendering, so the button
            // text appears exactly as written in the resources.
            buyButton.setTransformationMethod(null);
            videoButton = (Button) findViewById(R.id.btnVideo);
            videoButton.setTransformationMethod(null);
            subscriptionsScroll = (ScrollView) findViewById(R.id.layoutAbbonamenti);
            prorogaLayout = (LinearLayout) findViewById(R.id.layoutProroga);
            noMarketLayout = (LinearLayout) findViewById(R.id.layoutNoMarket);
            buyLayout = (LinearLayout) findViewById(R.id.layoutBuy);

            // All three panels start hidden. In this file only inventoryListener makes them
            // visible, so if setup fails they stay hidden.
            noMarketLayout.setVisibility(LinearLayout.GONE);
            buyLayout.setVisibility(LinearLayout.GONE);
            prorogaLayout.setVisibility(LinearLayout.GONE);

            TextView textWebBuy = (TextView) findViewById(R.id.webBuy);
            TextView textWebProroga = (TextView) findViewById(R.id.webProroga);
            TextView textWebNoMarket = (TextView) findViewById(R.id.webNoMarket);

            // The three texts are HTML string resources, rendered into styled text by fromHtml.
            textWebBuy.setText(ScribblesHelper.fromHtml(this.getString(R.string.acquisto)));
            textWebProroga.setText(ScribblesHelper.fromHtml(this.getString(R.string.video_ads)));
            textWebNoMarket.setText(ScribblesHelper.fromHtml(this.getString(R.string.no_market)));

            // Runs after layout, when the real height of the list is known, and caps it. Example:
            // in portrait on a 1920 px tall screen the cap is 640; a measured height of 800
            // becomes 640, while 500 becomes WRAP_CONTENT.
            subscriptionsScroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {
                        AppLogger.log(getInstance(), AppLogger.formatMessage("ShoppingCart", "onGlobalLayout", ""), logLevel);
                        ViewTreeObserver obs = subscriptionsScroll.getViewTreeObserver();
                        int newH;
                        DisplayMetrics metrics = getResources().getDisplayMetrics();
                        ViewGroup.LayoutParams lp = subscriptionsScroll.getLayoutParams();

                        // Large devices never get a cap; the list always wraps its content.
                        if (ScribblesHelper.isLargeDevice()) {
                            newH = ViewGroup.LayoutParams.WRAP_CONTENT;
                        } else {
                            // Only ROTATION_0 uses a third of the screen height. Any other
                            // rotation uses half; with 1080 px that is 540.
                            if (ScribblesHelper.getScreenOrientation()[0] == Surface.ROTATION_0) {
                                if (subscriptionsScroll.getHeight() <= metrics.heightPixels / 3)
                                    newH = ViewGroup.LayoutParams.WRAP_CONTENT; //dimensione minore di un terzo dell'altezza dello schermo
                                else
                                    newH = metrics.heightPixels / 3;
                            } else {
                                if (subscriptionsScroll.getHeight() <= metrics.heightPixels / 2)
                                    newH = ViewGroup.LayoutParams.WRAP_CONTENT; //dimensione minore della metà dell'altezza dello schermo
                                else
                                    newH = metrics.heightPixels / 2;
                            }
                        }
                        // Setting new layout params causes another layout pass, which would call
                        // this listener again if it stayed registered.
                        lp.height = newH;
                        subscriptionsScroll.setLayoutParams(lp);

                        // The listener removes itself so the resize happens once.
                        // removeOnGlobalLayoutListener exists only from Jelly Bean, so older
                        // systems use the earlier name of the same call.
                        if (obs != null) {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                                obs.removeOnGlobalLayoutListener(this);
                            else
                                obs.removeGlobalOnLayoutListener(this);
                        }
                    } catch (Exception ex) {
                        // An exception before removal leaves the listener registered, so it runs
                        // again on the next layout.
                        AppLogger.log(getInstance(), AppLogger.formatMessage("ShoppingCart", "onGlobalLayout", "Errore: " + ex.getMessage()), (short) 0);
                    }
                }
            });

            // Created before startSetup, and before any button can call btnBuy, so the listeners
            // and btnBuy find the field already set.
            billingHelper = new BillingHelper(this,
                    "YOUR_BASE64_ENCODED_PUBLIC_KEY"
            );

            // Setup completes asynchronously. Only a successful result continues to the inventory
            // query.
            billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    try {
                        if (result.isSuccess() == false) {
                            // A failed setup disables buying and skips the query, so the license
                            // panels keep the hidden state set above.
                            buyButton.setEnabled(false);
                            AppLogger.log(getInstance(), AppLogger.formatMessage("ShoppingCart", "OnIabSetupFinishedListener(onIabSetupFinished)", "Errore: " + result), logLevel);
                            return;
                        }
                        if (billingHelper == null) return;

                        AppLogger.log(getApplicationContext(), AppLogger.formatMessage("ShoppingCart", "onIabSetupFinished", "prima di queryInventoryAsync"), logLevel);
                        // The answer arrives in inventoryListener, which sets the license and all
                        // visible state of this screen.
                        billingHelper.queryInventoryAsync(false, inventoryListener);

                    } catch (Exception ex) {
                        AppLogger.log(getInstance(), AppLogger.formatMessage("ShoppingCart", "OnIabSetupFinishedListener(onIabSetupFinished)", "Errore: " + ex.getMessage()), (short) 0);
                    }
                }
            });
        } catch (Exception ex) {
            AppLogger.log(this, AppLogger.formatMessage("ShoppingCart", "onCreate", "Errore: " + ex.getMessage()), (short) 0);
        }
    }

    /**
     * Decides the license from the inventory. The level is 4 only when the full product is owned
     * and verifyDeveloperPayload accepts it. A failed query, a null inventory, a missing purchase or a
     * failed verification all give 2. setLicense then receives false, not the previous state.
     */
    BillingHelper.QueryInventoryListener inventoryListener = new BillingHelper.QueryInventoryListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {

            AppLogger.log(getInstance(), AppLogger.formatMessage("ShoppingCart", "QueryInventoryFinishedListener(onQueryInventoryFinished)", ""), logLevel);
            try {
                int level;
                // A query failure counts as no purchase and gives level 2, the same as an
                // inventory without the full product.
                if ((billingHelper == null) || (result.isFailure())) {
                    AppLogger.log(getInstance(), AppLogger.formatMessage("ShoppingCart", "QueryInventoryFinishedListener(onQueryInventoryFinished)", "Errore: " + result), logLevel);
                    level = 2;
                } else {
                    AppLogger.log(getInstance(), AppLogger.formatMessage("ShoppingCart", "QueryInventoryFinishedListener(onQueryInventoryFinished)", "Prima di Aggiustare i pulsanti"), logLevel);
                    //verifico se esiste il purchase full, in tal caso verifico la validità ed aggiorno la licenza e lo stato dei pulsanti
                    if (inv != null) {
                        if (inv.hasPurchase("it.velvitra.scribbles.full")) {
                            Purchase full = inv.getPurchase("it.velvitra.scribbles.full");
                            if ((full != null) && (ScribblesHelper.verifyDeveloperPayload(full) == true)) {
                                // The lines up to level 4 only log details of the verified
                                // purchase and do not affect the result.
                                AppLogger.log(getInstance(), AppLogger.formatMessage("ShoppingCart", "onQueryInventoryFinished", "Order Id: " + full.getOrderId()), logLevel);
                                Date date = new Date(full.getPurchaseTime());
                                AppLogger.log(getInstance(), AppLogger.formatMessage("ShoppingCart", "onQueryInventoryFinished", "PurchaseTime (millis): " + full.getPurchaseTime()), logLevel);
                                AppLogger.log(getInstance(), AppLogger.formatMessage("ShoppingCart", "onQueryInventoryFinished", "PurchaseTime: " + date.toString()), logLevel);
                                AppLogger.log(getInstance(), AppLogger.formatMessage("ShoppingCart", "onQueryInventoryFinished", "ItemType: " + full.getItemType()), logLevel);
                                AppLogger.log(getInstance(), AppLogger.formatMessage("ShoppingCart", "onQueryInventoryFinished", "Stato ordine: " + full.getPurchaseState()), logLevel);
                                AppLogger.log(getInstance(), AppLogger.formatMessage("ShoppingCart", "onQueryInventoryFinished", "IsAutoRenewing: " + full.isAutoRenewing()), logLevel);
                                AppLogger.log(getInstance(), AppLogger.formatMessage("ShoppingCart", "onQueryInventoryFinished", "Start purchaseRefunded"), logLevel);
                                level = 4; //Full
                            } else level = 2;
                        } else level = 2;
                    } else level = 2;
                }

                // Only a verified full purchase sets the license to true. Every other path passes
                // false, even if a full license was recorded earlier.
                ScribblesHelper.setLicense(level == 4); // In caso level sia 4 la licenza è full
                ScribblesHelper.levelUser();
                // Called after levelUser so that the panel uses the refreshed level.
                adjustVideo();

                // Reread after levelUser, so everything below uses the level that ScribblesHelper
                // now reports, not the local 2 or 4 computed above.
                level = ScribblesHelper.getLicenseLevel();
                // Any level below 4, including -1, shows the buy button; 4 and above hide it but
                // keep its space.
                buyButton.setVisibility(level < 4 ? Button.VISIBLE : Button.INVISIBLE);
                // Levels 0-1, 2-3 and 4-6 each pick a label. -1 and any value not listed show the
                // no-market label.
                switch (level) {
                    case 0:
                    case 1:
                        versionLabel.setText(getString(R.string.licenza_TRIAL_Expired));
                        break;
                    case 2:
                    case 3:
                        versionLabel.setText(getString(R.string.licenza_TRIAL));
                        break;
                    case 4:
                    case 5:
                    case 6:
                        versionLabel.setText(getString(R.string.licenza_full));
                        break;
                    case -1:
                    default:
                        versionLabel.setText(getString(R.string.licenza_No_Market));
                        break;
                }

                // Applied after the level check, so with no network the button is hidden whatever
                // the level is.
                if (ScribblesHelper.isNetworkAvailable() == false) buyButton.setVisibility(Button.INVISIBLE);

                // Only level -1 or lower shows the no-market panel, and then the buy panel is
                // hidden. Example: at level 2 the buy panel is shown and the no-market panel stays
                // hidden.
                noMarketLayout.setVisibility(level > -1 ? LinearLayout.GONE : LinearLayout.VISIBLE);
                buyLayout.setVisibility(level > -1 ? LinearLayout.VISIBLE : LinearLayout.GONE);

            } catch (Exception ex) {
                AppLogger.log(getInstance(), AppLogger.formatMessage("ShoppingCart", "QueryInventoryFinishedListener(onQueryInventoryFinished)", "Errore: " + ex.getMessage()), (short) 0);
            }
        }
    };

    /**
     * Grants the license only when the result succeeded, verifyDeveloperPayload accepts the purchase, and
     * the SKU is the full product. Every other path returns and leaves the license unchanged.
     */
    BillingHelper.PurchaseFinishedListener purchaseListener = new BillingHelper.PurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            AppLogger.log(getInstance(), AppLogger.formatMessage("ShoppingCart", "OnIabPurchaseFinishedListener(onIabPurchaseFinished)", ""), logLevel);
            try {
                // Returns without feedback to the user, as does the failure branch below; the
                // license stays unchanged.
                if (billingHelper == null) return;
                if (result.isFailure()) {
                    AppLogger.log(getInstance(), AppLogger.formatMessage("ShoppingCart", "OnIabPurchaseFinishedListener(onIabPurchaseFinished)", "Errore: " + result), logLevel);
                    return;
                }

                if (ScribblesHelper.verifyDeveloperPayload(purchase) == false) {
                    AppLogger.log(getInstance(), AppLogger.formatMessage("ShoppingCart", "onIabPurchaseFinished", "Errore : verifyDeveloperPayload"), logLevel);
                    return;
                }

                // The null check comes after verifyDeveloperPayload, which has already received the
                // purchase as it is.
                if ((purchase != null) && (purchase.getSku().equals("it.velvitra.scribbles.full"))) {
                    // Updates the license and level and hides the button. Unlike
                    // inventoryListener, this path does not refresh the video panel, the label or
                    // the other panels.
                    ScribblesHelper.setLicense(true);
                    ScribblesHelper.levelUser();
                    buyButton.setVisibility(Button.INVISIBLE);
                }
            } catch (Exception ex) {
                AppLogger.log(getInstance(), AppLogger.formatMessage("ShoppingCart", "OnIabPurchaseFinishedListener(onIabPurchaseFinished)", "Errore: " + ex.getMessage()), (short) 0);
            }
        }
    };

    /**
     * Logging is wrapped so that a logging failure cannot skip super.onDestroy, which Android
     * requires.
     */
    public void onDestroy() {
        try {
            AppLogger.log(getInstance(), AppLogger.formatMessage("ShoppingCart", "onDestroy", ""), (short) Math.min(this.logLevel, 2));
        } catch (Exception ex) {
            AppLogger.log(this, AppLogger.formatMessage("ShoppingCart", "onDestroy", "Errore: " + ex.getMessage()), (short) 0);
        }

        super.onDestroy();
    }

    /**
     * As in onDestroy, super.onPause always runs, even if logging throws.
     */
    public void onPause() {
        try {
            AppLogger.log(getInstance(), AppLogger.formatMessage("ShoppingCart", "onPause", ""), (short) Math.min(this.logLevel, 2));
        } catch (Exception ex) {
            AppLogger.log(this, AppLogger.formatMessage("ShoppingCart", "onPause", "Errore: " + ex.getMessage()), (short) 0);
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        AppLogger.log(this, AppLogger.formatMessage("ShoppingCart", "onRequestPermissionsResult", ""), (short) Math.min(this.logLevel, 2));
        // Only request code 10, sent by btnBuy, is handled; other codes are ignored.
        switch (requestCode) {
            case 10: {
                // If request is cancelled, the result arrays are empty.
                boolean permissionsOK;
                // A cancelled request returns empty arrays, giving false, so the purchase is not
                // retried and no message is shown.
                permissionsOK = grantResults.length > 0;

                if (permissionsOK) {
                    // Walks the results by index and pairs each with the permission at the same
                    // index. A denial of either of the two permissions clears the flag; other
                    // permissions are ignored.
                    for (int i = 0; i < grantResults.length; i++) {
                        String permission = permissions[i];
                        AppLogger.log(this, AppLogger.formatMessage("ShoppingCart", "onRequestPermissionsResult", "permission: " + permission), logLevel);
                        if (Manifest.permission.GET_ACCOUNTS.equals(permission) && grantResults[i] != PackageManager.PERMISSION_GRANTED) permissionsOK = false;
                        if (Manifest.permission.READ_CONTACTS.equals(permission) && grantResults[i] != PackageManager.PERMISSION_GRANTED) permissionsOK = false;
                    }
                }
                // btnBuy checks the permissions again. With both granted it finds none missing and
                // goes on to the payload check and the purchase flow.
                if (permissionsOK) btnBuy(null);
                break;
            }
        }
    }

    public void onResume() {
        super.onResume();
    }

    public void onStart() {
        AppLogger.log(getInstance(), AppLogger.formatMessage("ShoppingCart", "onStart", ""), (short) Math.min(this.logLevel, 2));
        super.onStart();

        try {
            AppLogger.log(this, AppLogger.formatMessage("ShoppingCart", "onStart", ""), (short) Math.min(this.logLevel, 2));
            // Runs after super.onStart. An exception from this check is logged and does not stop
            // the screen from starting.
            ScribblesHelper.checkIsBackground(this, false);

        } catch (Exception ex) {
            AppLogger.log(this, AppLogger.formatMessage("ShoppingCart", "onStart", "Errore: " + ex.getMessage()), (short) 0);
        }
    }

    public void onStop() {
        AppLogger.log(this, AppLogger.formatMessage("ShoppingCart", "onStop", ""), (short) Math.min(this.logLevel, 2));
        super.onStop();
    }
}
