// Stand-in for Play Billing's client: Play's store is not on these machines.
// It answers unpaid: it owns no purchase and knows no product until a test's own call gives it one.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
    private static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_NOT_OWNED = 8;

    private static final Map<String, SkuDetails> products = new HashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static boolean nextFlowPaid = false;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesListener;
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public interface SkuDetailsResponseListener {
        void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
    }

    // Test only: the store learns a product
    public static synchronized void addProductForTest(String skuDetailsJson) throws JSONException {
        SkuDetails details = new SkuDetails(skuDetailsJson);
        products.put(details.sku, details);
    }

    // Test only: the next billing flow is paid
    public static synchronized void payNextFlowForTest() {
        nextFlowPaid = true;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always succeeds and never connects to a service; Play Billing connects to the Play Store and
     * can report a failed setup or a disconnection.
     */
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(OK)));
    }

    public void endConnection() {
        ready = false;
    }

    public void queryPurchasesAsync(String type, PurchasesUpdatedListener listener) {
        List<Purchase> purchases;
        synchronized (BillingClient.class) {
            purchases = new ArrayList<>(owned);
        }
        mainHandler.post(() -> listener.onPurchasesUpdated(new BillingResult(OK), purchases));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> known = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String sku : params.skus) {
                if (products.containsKey(sku)) {
                    known.add(products.get(sku));
                }
            }
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(new BillingResult(OK), known));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.getPurchaseToken();
        boolean consumed;
        synchronized (BillingClient.class) {
            consumed = owned.removeIf(purchase -> purchase.getPurchaseToken().equals(token));
        }
        mainHandler.post(() -> listener.onConsumeResponse(new BillingResult(consumed ? OK : ITEM_NOT_OWNED), token));
    }

    /**
     * No purchase screen is shown: the flow ends at once, as a purchase only after
     * payNextFlowForTest and otherwise with code 3, while Play Billing shows its screen and
     * returns OK.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase purchase = null;
        synchronized (BillingClient.class) {
            String sku = params.skuDetails.sku;
            if (nextFlowPaid && products.containsKey(sku)) {
                nextFlowPaid = false;
                String token = UUID.randomUUID().toString();
                purchase = new Purchase("{\"productId\":" + JSONObject.quote(sku) + ",\"purchaseToken\":\"" + token + "\"}", token);
                owned.add(purchase);
            }
        }
        BillingResult result = new BillingResult(purchase != null ? OK : BILLING_UNAVAILABLE);
        List<Purchase> purchases = purchase != null ? List.of(purchase) : null;
        mainHandler.post(() -> purchasesListener.onPurchasesUpdated(result, purchases));
        return result;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds even with no listener or without enablePendingPurchases; Play Billing's build
         * throws in both cases.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
