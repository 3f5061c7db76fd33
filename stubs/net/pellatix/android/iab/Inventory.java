// Stand-in for the in-app billing library (a Google Play billing wrapper), which is not served
// here: the purchases the user owns, by sku. The stand-in's inventory is always empty.
package net.pellatix.android.iab;

import java.util.HashMap;
import java.util.Map;

/**
 * Owned purchases by sku.
 */
public class Inventory {

    protected final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    /**
     * The purchase of the sku, or null when it is not owned.
     */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    /**
     * Forgets the purchase of the sku, e.g. after it was consumed.
     */
    public void erasePurchase(String sku) {
        purchases.remove(sku);
    }
}
