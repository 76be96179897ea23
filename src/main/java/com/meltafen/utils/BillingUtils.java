/*
 * Google Play in-app billing for single SKUs. Call order: construct, set the three result
 * listeners, startConnect, and once connected call BuyInApp. BuyInApp queries the SKU and launches
 * the purchase flow. Play then calls the client's purchase listener, which reports each bought
 * purchase and consumes it through consumeAsync. The consume result goes to its own listener.
 * dismiss ends the connection.
 */
package com.meltafen.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Google Play in-app billing for one purchase screen: connect, query the SKU, launch the purchase
 * flow, report the outcome and consume what was bought. Results come back through the listeners.
 */
public class BillingUtils {
    private static final String TAG = "BillingUtils";

    /**
     * Must be an Activity for BuyInApp, which casts it to launch the flow.
     */
    private Context mContext;
    private BillingClient mBillingClient;
    /**
     * Called from Play callbacks with no null check, so it must be set before BuyInApp.
     */
    private onBillingResult mBillingResult;
    /**
     * Must be set before BuyInApp, since the query result is always reported here.
     */
    private onQueryResult mQueryResult;
    /**
     * Must be set before any purchase completes, because success triggers a consume.
     */
    private onConsumeResult mConsumeResult;

    /**
     * Whether the Play Store app, which provides billing, is installed.
     */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        try {
            // Throws NameNotFoundException when the Play Store package is absent.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public BillingUtils(Context context) {
        mContext = context;
        // Play calls this listener for every purchase update, including failed and cancelled
        // flows.
        mBillingClient = BillingClient.newBuilder(context)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                        int code = billingResult.getResponseCode();
                        Log.i(TAG, "=== SDK Log ===: onPurchasesUpdated code=" + code + " " + billingResult.getDebugMessage());
                        // Any non-OK code, such as a user cancel, or a null list ends in
                        // onPurchaseFail with that code.
                        if (code != BillingClient.BillingResponseCode.OK || purchases == null) {
                            mBillingResult.onPurchaseFail(code);
                            return;
                        }
                        for (Purchase purchase : purchases) {
                            // Only PURCHASED purchases are reported as success and consumed; a
                            // pending one is reported to onPurchaseError with its state.
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                mBillingResult.onPurchaseSuccess(purchase);
                                // Consuming right away makes each SKU purchasable again.
                                consumeAsync(purchase.getPurchaseToken());
                            } else {
                                mBillingResult.onPurchaseError(purchase.getPurchaseState(), "purchase pending");
                            }
                        }
                    }
                })
                .enablePendingPurchases()
                .build();
    }

    public void startConnect(final onConnectResult listener) {
        // The result is reported once through onBillingSetupFinished; a later disconnect is only
        // logged, with no reconnect.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.i(TAG, "=== SDK Log ===: onBillingSetupFinished code=" + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Only response code OK counts as connected; any other code reaches
                    // onConnectError.
                    listener.onConnectSuccess();
                } else {
                    listener.onConnectError();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.i(TAG, "=== SDK Log ===: onBillingServiceDisconnected");
            }
        });
    }

    public void setBillingResult(onBillingResult listener) {
        mBillingResult = listener;
    }

    public void setQueryResult(onQueryResult listener) {
        mQueryResult = listener;
    }

    public void setConsumeResult(onConsumeResult listener) {
        mConsumeResult = listener;
    }

    /**
     * Queries the SKU, then opens the purchase flow for it. A SKU that Play does not list ends as
     * a failed purchase with ITEM_UNAVAILABLE.
     */
    public void BuyInApp(final String sku) {
        // A query for just this one SKU, as an in-app (not subscription) product.
        List<String> skuList = new ArrayList<>();
        skuList.add(sku);
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP)
                .build();
        mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                int code = billingResult.getResponseCode();
                // A failed query reports only to the query listener; the purchase listener is not
                // called.
                if (code != BillingClient.BillingResponseCode.OK || list == null) {
                    mQueryResult.onQueryFail(code);
                    return;
                }
                // The query listener sees the full list before any flow starts.
                mQueryResult.onQuerySuccess(BillingClient.SkuType.INAPP, list);
                for (SkuDetails details : list) {
                    // Matches by exact SKU string; when a match launches the flow, the method
                    // returns there.
                    if (details.getSku().equals(sku)) {
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(details).build();
                        // A flow that cannot start is also reported to onPurchasesUpdated.
                        BillingResult result = mBillingClient.launchBillingFlow((Activity) mContext, flowParams);
                        Log.i(TAG, "=== SDK Log ===: launchBillingFlow " + sku + " code=" + result.getResponseCode());
                        return;
                    }
                }
                Log.i(TAG, "=== SDK Log ===: sku not listed " + sku);
                // Reached when the query succeeded but no returned item matched the SKU.
                mBillingResult.onPurchaseFail(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);
            }
        });
    }

    public void consumeAsync(String purchaseToken) {
        // The token comes from a PURCHASED purchase in the listener above, or from a caller.
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        mBillingClient.consumeAsync(params, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String token) {
                // OK goes to onConsumeSuccess with the token; any other code goes to
                // onConsumeFail.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mConsumeResult.onConsumeSuccess(token);
                } else {
                    mConsumeResult.onConsumeFail(billingResult.getResponseCode());
                }
            }
        });
    }

    public void dismiss() {
        // After this, a new BillingUtils is needed to connect again.
        mBillingClient.endConnection();
    }

    public interface onConnectResult {
        void onConnectSuccess();

        void onConnectError();
    }

    public interface onBillingResult {
        void onPurchaseSuccess(Purchase purchase);

        void onPurchaseFail(int responseCode);

        void onPurchaseError(int code, String msg);
    }

    public interface onQueryResult {
        void onQuerySuccess(String skuType, List<SkuDetails> list);

        void onQueryFail(int responseCode);
    }

    public interface onConsumeResult {
        void onConsumeSuccess(String purchaseToken);

        void onConsumeFail(int responseCode);
    }
}
