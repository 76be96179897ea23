// Stand-in for Google Play Billing 3's PurchasesUpdatedListener (outside code that can't be had here).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
