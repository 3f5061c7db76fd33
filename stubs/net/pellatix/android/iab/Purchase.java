// Stand-in for the in-app billing library (a Google Play billing wrapper), which is not served
// here: one purchase as the store reports it. The stand-in itself never makes one.
package net.pellatix.android.iab;

/**
 * A bought sku with the store's signed JSON receipt and its signature.
 */
public class Purchase {

    private final String sku;
    private final String originalJson;
    private final String signature;

    public Purchase(String sku, String originalJson, String signature) {
        this.sku = sku;
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getSku() {
        return sku;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
