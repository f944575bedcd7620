// Stand-in for Google Play in-app billing: one paid purchase, with the purchase data JSON and
// its signature as the store would hand them over.
package com.ralnevan.ww.android.bank.iab;

public class Purchase {
    final String sku;
    private final String originalJson;
    private final String signature;

    /**
     * Unlike the library, the JSON goes unparsed.
     */
    Purchase(String sku, String originalJson, String signature) {
        this.sku = sku;
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "Purchase(" + sku + "): " + originalJson;
    }
}
