// Stand-in for Google Play Billing 3's SkuDetails (outside code that can't be had here): made only by
// BillingClient for a sku a test queued; title is the sku, the other texts are empty.
package com.android.billingclient.api;

public class SkuDetails {
    private final String mSku;
    private final String mType;

    SkuDetails(String sku, String type) {
        mSku = sku;
        mType = type;
    }

    public String getSku() {
        return mSku;
    }

    public String getType() {
        return mType;
    }

    public String getTitle() {
        return mSku;
    }

    public String getDescription() {
        return "";
    }

    public String getFreeTrialPeriod() {
        return "";
    }

    /**
     * Empty here, unlike Play Billing's formatted price.
     */
    public String getPrice() {
        return "";
    }
}
