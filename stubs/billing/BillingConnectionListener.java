// Stand-in for Play Billing's connection listener.
package billing;

import com.android.billingclient.api.BillingResult;

public interface BillingConnectionListener {
    void onDisconnected();

    void onSetupFinished(BillingResult billingResult);
}
