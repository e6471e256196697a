// Stand-in for Play Billing's purchase, made by the billing stand-in from its JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String originalJson;
    private final String purchaseToken;

    Purchase(String originalJson) throws JSONException {
        this.originalJson = originalJson;
        purchaseToken = new JSONObject(originalJson).getString("purchaseToken");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
