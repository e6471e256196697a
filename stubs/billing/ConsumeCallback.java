// Stand-in for Play Billing's consume listener: the result and the consumed purchase token.
package billing;

import com.android.billingclient.api.BillingResult;

public interface ConsumeCallback {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
