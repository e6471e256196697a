// Stand-in for Play Billing's purchases listener.
package billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchasesUpdateCallback {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
