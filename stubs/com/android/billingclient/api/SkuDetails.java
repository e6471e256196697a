// Stand-in for Play Billing's product details, read from their JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String originalJson;
    final String sku;

    public SkuDetails(String originalJson) throws JSONException {
        this.originalJson = originalJson;
        sku = new JSONObject(originalJson).getString("productId");
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
