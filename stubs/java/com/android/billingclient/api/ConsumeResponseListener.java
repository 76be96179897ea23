// Stand-in for Google Play Billing 3's ConsumeResponseListener (outside code that can't be had here).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
