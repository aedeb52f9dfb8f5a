/*
 * Each operation calls InAppBillingService directly on the caller's thread. It turns the response
 * code and the purchase JSON into IabResult, Inventory and Purchase objects and hands them to a
 * listener. The only state the calls share is setupDone: startSetup sets it, dispose clears it,
 * and it gates the inventory and purchase calls. JSON that cannot be parsed never escapes as an
 * exception and is always reported through the result.
 */
package it.velvitra.scribbles.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import it.velvitra.scribbles.AppLogger;

/**
 * Talks to the store's in-app billing service (API 3). Setup checks that the store supports
 * billing, the inventory holds the in-app purchases the store reports as owned, and the purchase
 * flow asks the store to buy one SKU with the developer payload. Every listener gets an IabResult
 * with the store's response code. The setup and inventory listeners run on the main thread after
 * the call has returned. The other calls need a successful setup and throw IllegalStateException
 * before it and after dispose().
 */
public class BillingHelper {

    /**
     * Passed to every service call and stored in each Purchase, so only in-app items are queried
     * or bought.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    /** Response code for purchase data that cannot be read. */
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    /**
     * Sent with every service call, and startSetup checks that the store supports this version for
     * in-app items.
     */
    private static final int API_VERSION = 3;

    private final Context context;
    /**
     * Bound to the main looper, so a posted listener runs on the UI thread whichever thread made
     * the call.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final short logLevel;
    /**
     * True only between a startSetup that got BILLING_RESPONSE_RESULT_OK and the next dispose. A
     * later startSetup that fails sets it false again.
     */
    private boolean setupDone = false;

    public interface SetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface PurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * base64PublicKey is the app's licence key from the store console, which checks the store's
     * signatures on purchase data. The store this build talks to (a stand-in) signs nothing, so
     * the key is not used.
     */
    public BillingHelper(Context ctx, String base64PublicKey) {
        // The application context is kept instead of ctx, so the helper does not hold on to an
        // activity passed in.
        context = ctx.getApplicationContext();
        logLevel = AppLogger.getLogLevel(context, "BillingHelper");
    }

    public void startSetup(final SetupFinishedListener listener) {
        AppLogger.log(context, AppLogger.formatMessage("BillingHelper", "startSetup", ""), logLevel);
        int response = InAppBillingService.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
        // Any code other than OK leaves the helper unusable, even after an earlier successful
        // setup.
        setupDone = response == InAppBillingService.BILLING_RESPONSE_RESULT_OK;
        final IabResult result = new IabResult(response, setupDone ? "Billing disponibile" : "Billing non supportato");
        // Posting instead of calling means the listener never runs inside startSetup, even on the
        // main thread, so the caller returns before the listener runs.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(result);
            }
        });
    }

    /** Reads the owned in-app purchases. The callers ask for no SKU details (querySkuDetails false). */
    public void queryInventoryAsync(boolean querySkuDetails, final QueryInventoryListener listener) {
        AppLogger.log(context, AppLogger.formatMessage("BillingHelper", "queryInventoryAsync", ""), logLevel);
        // Throws before the service is reached; the exception goes to the caller, not the
        // listener.
        checkSetupDone("queryInventoryAsync");
        Inventory inv = null;
        IabResult result;
        Bundle owned = InAppBillingService.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
        int response = owned.getInt(InAppBillingService.RESPONSE_CODE);
        // On a non-OK code inv stays null, so a listener must check the result before using the
        // inventory.
        if (response != InAppBillingService.BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Errore nella lettura degli acquisti");
        } else {
            try {
                inv = new Inventory();
                // Each JSON entry becomes one Purchase, and a repeated SKU replaces the earlier
                // one in the Inventory map.
                for (String json : owned.getStringArrayList(InAppBillingService.RESPONSE_INAPP_PURCHASE_DATA_LIST)) {
                    inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, json));
                }
                result = new IabResult(response, "Acquisti letti");
            } catch (JSONException e) {
                inv = null;
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Dati di acquisto illeggibili: " + e.getMessage());
            }
        }
        // The copies are needed because result and inv are assigned in several branches, so they
        // are not effectively final and the Runnable cannot capture them.
        final IabResult queryResult = result;
        final Inventory queryInv = inv;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(queryResult, queryInv);
            }
        });
    }

    /**
     * Asks the store to buy sku for act, with developerPayload stored in the purchase. requestCode
     * is the code the store's purchase screen answers act with; the store reports the end of the
     * flow to the listener, with the purchase when it was paid.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   final PurchaseFinishedListener listener, String developerPayload) {
        AppLogger.log(context, AppLogger.formatMessage("BillingHelper", "launchPurchaseFlow", "sku: " + sku), logLevel);
        checkSetupDone("launchPurchaseFlow");
        // The service calls this listener when the flow ends. Unlike the setup and inventory
        // listeners, it is not posted through mainHandler, so it runs on whatever thread the
        // service uses.
        InAppBillingService.launchPurchase(act, context.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload,
                new InAppBillingService.PurchaseListener() {
                    @Override
                    public void onPurchaseFinished(int response, String purchaseData) {
                        Purchase purchase = null;
                        IabResult result;
                        // On a non-OK code purchase stays null. On OK with unreadable data the
                        // code becomes the bad-response code and purchase is still null. So a
                        // non-null purchase always comes with a successful result.
                        if (response != InAppBillingService.BILLING_RESPONSE_RESULT_OK) {
                            result = new IabResult(response, "Acquisto non concluso");
                        } else {
                            try {
                                purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData);
                                result = new IabResult(response, "Acquisto concluso");
                            } catch (JSONException e) {
                                result = new IabResult(IABHELPER_BAD_RESPONSE, "Dati di acquisto illeggibili: " + e.getMessage());
                            }
                        }
                        AppLogger.log(context, AppLogger.formatMessage("BillingHelper", "launchPurchaseFlow", result.toString()), logLevel);
                        listener.onIabPurchaseFinished(result, purchase);
                    }
                });
    }

    public void dispose() {
        AppLogger.log(context, AppLogger.formatMessage("BillingHelper", "dispose", ""), logLevel);
        // Only the flag is cleared; inventory and purchase calls then throw until startSetup
        // succeeds again.
        setupDone = false;
    }

    private void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("BillingHelper non pronto: " + operation);
        }
    }
}
