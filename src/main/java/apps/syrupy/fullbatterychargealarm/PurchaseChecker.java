/*
 * Asks the Play billing library whether the user holds subscriptions, stores them through
 * PurchaseVerifier, and acknowledges unacknowledged ones. connect builds the client, starts the
 * connection and blocks on a one-count latch. The setup callback queries subscriptions,
 * handleSubscriptions stores and validates them, and consumePurchases tallies the acknowledgement
 * responses. The path that ends sets result to OK_STATUS or ERROR_STATUS and counts the latch
 * down, so result is meaningful once connect returns.
 */
package apps.syrupy.fullbatterychargealarm;

import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class PurchaseChecker {
    Context context;

    public PurchaseChecker(Context context) {
        this.context = context;
    }

    /**
     * Values for result. 0 means no outcome, as when subscriptions are unsupported and connect
     * returns early.
     */
    static int OK_STATUS = 1;
    static int ERROR_STATUS = -1;

    // "None", OK_STATUS, ERROR_STATUS
    int result = 0;
    // wait for this until it is known whether the user
    // has a subscription (the result is returned to result field)
    CountDownLatch latch;

    BillingClient billingClient;
    PurchasesUpdatedListener purchasesListener;

    /**
     * Set by consumePurchases. pendingQueries counts responses still awaited, and pendingConsumes
     * counts acknowledgements not yet confirmed OK.
     */
    private int pendingQueries = 0;
    private int pendingConsumes = 0;

    /**
     * The latch has a count of 1, so the first finish releases the waiting connect call.
     */
    private void finishWithSuccess() {
        result = OK_STATUS;
        latch.countDown();
    }

    private void finishWithError() {
        result = ERROR_STATUS;
        latch.countDown();
    }

    /**
     * Stored purchases are cleared first, so after an OK response the store holds exactly the
     * PURCHASED and PENDING entries returned. Acknowledgement goes ahead only if the stored
     * signature check passes; otherwise the store is cleared and the check ends with an error. A
     * non-OK response ends with an error without touching stored purchases. With nothing to
     * acknowledge, the connection closes with success.
     */
    private void handleSubscriptions(BillingResult billingResult, List purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (purchases.size() > 0) {
                // user has at least one subscription

                List<Purchase> purchasesToConsume = new ArrayList<>();

                // clear stored purchases before storing the current ones
                PurchaseVerifier.clearPurchase(context);

                for(Object obj: purchases) {
                    Purchase purchase = (Purchase) obj;
                    // Only PURCHASED entries whose isAcknowledged() is false are acknowledged.
                    // PENDING entries are stored but never acknowledged.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
                         purchase.isAcknowledged() == false) {
                        purchasesToConsume.add(purchase);
                    }

                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                            || purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        PurchaseVerifier.storePurchase(context, purchase);
                    }
                }

                if (purchasesToConsume.size() > 0) {
                    // there are purchases to consume.
                    if (PurchaseVerifier.isPurchaseSignatureValid(context)) {
                        consumePurchases(purchasesToConsume);
                        return;
                    } else {
                        PurchaseVerifier.clearPurchase(context);
                        disconnect();
                        finishWithError();
                        return;
                    }
                }

            } else {
                // no subscriptions
                PurchaseVerifier.clearPurchase(context);
            }

        } else {
            disconnect();
            finishWithError();
            return;
        }

        disconnect();
        finishWithSuccess();
    }

    private void querySubscriptions() {
        QueryPurchasesParams queryParams =
                QueryPurchasesParams.newBuilder()
                        .setProductType("subs")
                        .build();
        billingClient.queryPurchasesAsync(
                queryParams, (billingResult, purchases) -> {
                    handleSubscriptions(billingResult, purchases);
                }
        );
    }

    private void disconnect() {
        if (billingClient != null) {
            try {
                billingClient.endConnection();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * One listener is shared by all requests, and only the last response finishes the check. With
     * three purchases where two acknowledgements return OK and one fails, pendingQueries reaches 0
     * on the third response while pendingConsumes is 1, so the check ends with an error.
     */
    private void consumePurchases(List purchases) {
        // Acknowledge the given purchases

        pendingQueries = purchases.size();
        pendingConsumes = purchases.size();

        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                pendingQueries = pendingQueries - 1;
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    pendingConsumes = pendingConsumes - 1;
                }

                // When all events have been received
                if (pendingQueries == 0) {
                    if (pendingConsumes == 0) {
                        disconnect();
                        finishWithSuccess();
                    } else {
                        disconnect();
                        finishWithError();
                    }
                }
            }

        };

        for (Object object : purchases) {
            Purchase purchase = (Purchase) object;

            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);

        }

    }

    /**
     * The calling thread waits on the latch until a billing callback finishes, so those callbacks
     * have to be delivered on a different thread. If subscriptions are unsupported, it returns at
     * once with result still 0.
     */
    public void connect() {
        // Updates delivered to this listener are ignored; only the query results decide the
        // outcome.
        purchasesListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            }
        };

        PendingPurchasesParams params = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();

        billingClient = BillingClient.newBuilder(context)
                .setListener(purchasesListener)
                .enablePendingPurchases(params)
                .build();

        String type = BillingClient.FeatureType.SUBSCRIPTIONS;
        // Check if subscriptions are supported
        BillingResult featureSupportedResult = billingClient.isFeatureSupported(type);
        if (featureSupportedResult.getResponseCode() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
            // subscriptions are not supported on this device
            return;
        }

        // Created only after the feature check, so latch stays null when connect returned early.
        latch = new CountDownLatch(1);

        billingClient.startConnection(
                new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                            querySubscriptions();

                        } else {
                            finishWithError();
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        // Billing service disconnection.
                    }
                });

        // An interrupt ends the wait, possibly with result still 0.
        try {
            latch.await();
        } catch (InterruptedException ex) {

        }
    }



}
