// Plain stand-in for the real Play Billing library (no Play services here): answers at once, unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    // Purchases every client reports; only a test's own call fills it.
    private static List<Purchase> heldPurchases = new ArrayList<>();
    private static PurchasesUpdatedListener lastListener;
    // Response codes a test set per call ("feature", "setup", "query", "launch", "ack", "details"); others answer OK.
    private static final Map<String, Integer> codes = new HashMap<>();

    private final PurchasesUpdatedListener listener;
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: the purchases queryPurchasesAsync reports from now on (null or empty = unpaid). */
    public static void setPurchasesForTest(List<Purchase> purchases) {
        heldPurchases = purchases == null ? new ArrayList<Purchase>() : new ArrayList<>(purchases);
        codes.clear();
    }

    /** For tests only: the code the named call answers with until the next setPurchasesForTest. */
    public static void setResponseCodeForTest(String call, int code) {
        codes.put(call, code);
    }

    /** For tests only: hands a purchase update to the listener of the client built last. */
    public static void deliverPurchaseUpdateForTest(BillingResult result, List<Purchase> purchases) {
        if (lastListener != null) {
            lastListener.onPurchasesUpdated(result, purchases);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * The feature name is ignored, so every feature answers OK unless a test set the "feature"
     * code; the real client answers by what the device supports.
     */
    public BillingResult isFeatureSupported(String feature) {
        return ok("feature");
    }

    /**
     * Setup finishes on the calling thread before this returns, and onBillingServiceDisconnected
     * is never called; the real client connects in the background and can drop the connection
     * later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        BillingResult result = ok("setup");
        ready = result.getResponseCode() == BillingResponseCode.OK;
        stateListener.onBillingSetupFinished(result);
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    // Opens no payment screen: the purchase listener is never called from here.
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return ok("launch");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        for (Purchase purchase : heldPurchases) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                purchase.acknowledged = true;
            }
        }
        responseListener.onAcknowledgePurchaseResponse(ok("ack"));
    }

    /**
     * The product type in the params is never read, so subscriptions and one-time purchases come
     * back together; the real client returns only purchases of the asked type.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        responseListener.onQueryPurchasesResponse(ok("query"), new ArrayList<>(heldPurchases));
    }

    /**
     * Every requested id gets details, even one that does not exist; the real client leaves out
     * products it cannot find.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            details.add(new ProductDetails(product.productId));
        }
        responseListener.onProductDetailsResponse(ok("details"), new QueryProductDetailsResult(details));
    }

    private static BillingResult ok(String call) {
        Integer code = codes.get(call);
        return BillingResult.newBuilder().setResponseCode(code == null ? BillingResponseCode.OK : code).build();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /**
         * Builds without checking that a listener was set or pending purchases enabled, both of
         * which the real builder requires.
         */
        public BillingClient build() {
            lastListener = listener;
            return new BillingClient(listener);
        }
    }
}
