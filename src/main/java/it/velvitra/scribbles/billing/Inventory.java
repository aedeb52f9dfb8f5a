/*
 * Filled only by BillingHelper through the package-private addPurchase. Callers read it by SKU,
 * and getPurchase gives null for a SKU that is not owned.
 */
package it.velvitra.scribbles.billing;

import java.util.HashMap;
import java.util.Map;

/** The purchases the store reports as owned, by SKU. */
public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<>();

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
