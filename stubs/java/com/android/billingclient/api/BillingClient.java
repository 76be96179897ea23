// Stand-in for Google Play Billing 3's BillingClient (outside code that can't be had here): answers unpaid.
// Connection OK; SKU queries find no details; consume OK; a purchase flow ends without a purchase
// (BILLING_UNAVAILABLE). Only a test's own queuePurchaseForTest(sku) lets the next query for that sku find
// it and the next flow for it deliver one purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Each callback is posted to the main looper, so it runs after the calling method returns. All
 * clients share one static queued sku, and a later queuePurchaseForTest replaces an earlier one.
 */
public class BillingClient {
    private static final String TAG = "BillingClient";
    private static String sQueuedSku = null;

    private final PurchasesUpdatedListener mListener;
    private final Handler mMain = new Handler(Looper.getMainLooper());

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
    }

    /** Test hook: the next query for sku finds it, and the next purchase flow for it delivers one purchase. */
    public static synchronized void queuePurchaseForTest(String sku) {
        sQueuedSku = sku;
    }

    private static synchronized boolean isQueued(String sku) {
        return sku.equals(sQueuedSku);
    }

    private static synchronized boolean takeQueued(String sku) {
        if (!isQueued(sku)) return false;
        sQueuedSku = null;
        return true;
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener listener) {
        Log.i(TAG, "startConnection");
        mMain.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        Log.i(TAG, "querySkuDetailsAsync " + params.skus + " type=" + params.type);
        final List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) {
            if (isQueued(sku)) found.add(new SkuDetails(sku, params.type));
        }
        mMain.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final String sku = params.skuDetails.getSku();
        Log.i(TAG, "launchBillingFlow " + sku);
        if (takeQueued(sku)) {
            String token = UUID.randomUUID().toString();
            final Purchase purchase = new Purchase("GPA.TEST-" + token.substring(0, 8), sku, token);
            mMain.post(() -> mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""),
                    Collections.singletonList(purchase)));
        } else {
            mMain.post(() -> mListener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "no billing service here"), null));
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.purchaseToken;
        Log.i(TAG, "consumeAsync " + token);
        mMain.post(() -> listener.onConsumeResponse(new BillingResult(BillingResponseCode.OK, ""), token));
    }

    /**
     * Only logs in this stub, whereas the library closes the connection so that later calls fail
     * until startConnection is called again.
     */
    public void endConnection() {
        Log.i(TAG, "endConnection");
    }

    public static final class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * Does nothing in this stub, whereas in the library build() throws
         * IllegalArgumentException when this was not called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }
}
