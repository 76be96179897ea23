// Stand-in for Google Play Billing 3's Purchase (outside code that can't be had here): a purchased item,
// made only by BillingClient for a purchase a test queued; its original JSON is built from its values.
package com.android.billingclient.api;

import org.json.JSONObject;

public class Purchase {
    private final String mOrderId;
    private final String mSku;
    private final String mPurchaseToken;
    private final String mOriginalJson;

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    Purchase(String orderId, String sku, String purchaseToken) {
        mOrderId = orderId;
        mSku = sku;
        mPurchaseToken = purchaseToken;
        mOriginalJson = "{\"orderId\":" + JSONObject.quote(orderId) + ",\"productId\":" + JSONObject.quote(sku)
                + ",\"purchaseState\":0,\"purchaseToken\":" + JSONObject.quote(purchaseToken) + "}";
    }

    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    /**
     * Fixed here; Play Billing reads it from the JSON, possibly PENDING.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }
}
