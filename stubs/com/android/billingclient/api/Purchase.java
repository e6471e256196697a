// Stand-in for Play Billing's purchase: its JSON and its token.
package com.android.billingclient.api;

public class Purchase {
    private final String originalJson;
    private final String purchaseToken;

    /**
     * The second argument is the token; Play Billing reads the token from the JSON.
     */
    Purchase(String originalJson, String purchaseToken) {
        this.originalJson = originalJson;
        this.purchaseToken = purchaseToken;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
