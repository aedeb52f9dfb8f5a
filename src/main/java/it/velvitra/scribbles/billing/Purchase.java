/*
 * Parses one purchase JSON string in the package-private constructor into fields that never change
 * afterwards, read through plain getters.
 */
package it.velvitra.scribbles.billing;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the store reports it (its JSON purchase data). */
public class Purchase {

    private final String itemType;
    private final String orderId;
    private final String sku;
    private final long purchaseTime;
    private final int purchaseState;
    private final String developerPayload;
    private final boolean autoRenewing;

    Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        this.itemType = itemType;
        this.orderId = o.optString("orderId");
        // productId is the only required key: getString throws JSONException when it is missing,
        // and BillingHelper reports that as unreadable data. The other keys use the opt methods,
        // which fall back to their defaults (0 or false for the numbers and the flag).
        this.sku = o.getString("productId");
        this.purchaseTime = o.optLong("purchaseTime");
        this.purchaseState = o.optInt("purchaseState");
        this.developerPayload = o.optString("developerPayload");
        this.autoRenewing = o.optBoolean("autoRenewing");
    }

    public String getItemType() {
        return itemType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }
}
