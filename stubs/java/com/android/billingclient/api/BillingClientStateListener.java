// Stand-in for Google Play Billing 3's BillingClientStateListener (outside code that can't be had here).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
