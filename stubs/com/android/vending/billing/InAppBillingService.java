/*
 * Stand-in for the Google Play Store in-app billing service (IInAppBillingService, billing API 3),
 * which this build cannot reach. It answers unpaid: billing is supported, nothing is owned, and
 * every purchase flow ends without payment (its listener gets BILLING_RESPONSE_RESULT_USER_CANCELED
 * and no purchase data). Only a test's own call to recordPurchase adds an owned purchase.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class InAppBillingService {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";

    /** Gets the end of a purchase flow: the response code and, when paid, the purchase as JSON. */
    public interface PurchaseListener {
        void onPurchaseFinished(int responseCode, String purchaseData);
    }

    /** Owned purchases, as the store reports them. */
    private static final ArrayList<JSONObject> ownedPurchases = new ArrayList<>();

    public static int isBillingSupported(int apiVersion, String packageName, String type) {
        // Ignores its arguments and always answers OK, whereas the Play service answers per API
        // version and item type and can report billing as unavailable.
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** The owned purchases of packageName, under RESPONSE_INAPP_PURCHASE_DATA_LIST. */
    public static Bundle getPurchases(int apiVersion, String packageName, String type) {
        ArrayList<String> data = new ArrayList<>();
        for (JSONObject purchase : ownedPurchases) {
            // A null packageName throws NullPointerException here. The bundle holds only the data
            // list, without the item list, signature list or continuation token that the Play
            // service adds.
            if (packageName.equals(purchase.optString("packageName"))) data.add(purchase.toString());
        }
        Bundle owned = new Bundle();
        owned.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        owned.putStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST, data);
        return owned;
    }

    /** The purchase screen: here no payment is ever made. */
    public static void launchPurchase(Activity act, String packageName, String sku, String type,
                                      String developerPayload, PurchaseListener listener) {
        listener.onPurchaseFinished(BILLING_RESPONSE_RESULT_USER_CANCELED, null);
    }

    /** For tests only: records sku as owned by packageName, bought with developerPayload. */
    public static void recordPurchase(String packageName, String sku, String developerPayload) throws JSONException {
        JSONObject purchase = new JSONObject()
                .put("orderId", "GPA.0000-" + System.nanoTime())
                .put("packageName", packageName)
                .put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", developerPayload)
                .put("autoRenewing", false);
        ownedPurchases.add(purchase);
    }

    /** For tests only: forgets every recorded purchase. */
    public static void clearPurchases() {
        ownedPurchases.clear();
    }
}
