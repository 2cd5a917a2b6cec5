/*
 * Checks the user's subscriptions through the billing client and sends them to the right screen.
 * Each resume opens a fresh billing connection. Once connected, it queries purchases of type
 * "subs", stores them through PurchaseVerifier, and acknowledges any purchased but unacknowledged
 * ones before running the query again. If purchases remain it opens SubscriptionManageActivity; if
 * there are none it loads offer details for PurchaseVerifier.AD_FREE_SKUS and opens
 * SubscriptionGetActivity. Failures show a dialog that offers a retry or navigation up to the
 * parent screen, and the static loadToken marks which query acknowledgement callbacks still belong
 * to.
 */
package apps.syrupy.fullbatterychargealarm;

import app.attrs.ActivityInitializer;
import app.attrs.WindowThemeHelper;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionLoadingActivity extends AppCompatActivity {

    /**
     * Replaced on every startBillingConnection call, after the previous client's connection is
     * ended.
     */
    private BillingClient billingClient = null;
    /**
     * Static, so it is shared by every instance. Each startPurchaseQuery overwrites it, and the
     * store and cancel paths of promptRetry set it to 0. An acknowledgement callback only acts
     * while it equals its own activity's loadStartedAt.
     */
    private static long loadToken = -1;
    /**
     * Start time of this instance's latest purchase query. It starts at 0 and loadToken starts at
     * -1, so they differ until a query begins.
     */
    private long loadStartedAt = 0;

    private PurchasesUpdatedListener purchasesListener;
    /**
     * Acknowledgements not yet confirmed OK, counted down in acknowledgePurchases' listener.
     */
    private int unacknowledgedCount = 0;
    /**
     * Acknowledgement responses still outstanding. Once it reaches 0, unacknowledgedCount decides
     * between a new query and a retry prompt.
     */
    private int pendingCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings.applyDynamicColors(this);
        WindowThemeHelper.apply(this, this.getWindow());
        ActivityInitializer.initialize(this);
        setContentView(R.layout.activity_subscription_loading);
        // The close button just finishes the activity, even if billing work is still in flight.
        findViewById(R.id.sub_check_close_button).setOnClickListener(v -> onCloseClicked(v));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, not just on create, so returning to this screen repeats the whole
        // check.
        startBillingConnection();
    }

    private void startBillingConnection() {

        // The listener ignores purchase updates. Results come only from queryPurchasesAsync.
        purchasesListener =
                new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
                    }
                };

        if (billingClient != null) {
            // Ends the connection of the client this call is replacing. Any exception is swallowed
            // so the new client is built anyway.
            try { billingClient.endConnection(); } catch (Exception e) {}
        }

        billingClient = BillingClient.newBuilder(this)
                .setListener(purchasesListener).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();

        // Only an explicit FEATURE_NOT_SUPPORTED takes the dialog path. Any other response code
        // goes on to connect.
        if (billingClient.isFeatureSupported("subscriptions").getResponseCode() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {

            showBillingUnavailableDialog();

        } else {

            billingClient.startConnection(
                    new BillingClientStateListener() {
                        @Override
                        public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                            // A non-OK setup result shows the retry dialog instead of querying.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                                startPurchaseQuery();

                            } else {
                                promptRetry();
                            }
                        }

                        @Override
                        public void onBillingServiceDisconnected() {
                        }
                    });
        }
    }

    private void startPurchaseQuery() {
        // The same timestamp goes into the instance field and the static token. This is how later
        // acknowledgement responses are matched to this query.
        loadStartedAt = System.currentTimeMillis();
        loadToken = loadStartedAt;
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType("subs").build(),
                this::onPurchasesQueried);
    }

    private void onPurchasesQueried(BillingResult billingResult, List<Purchase> list) {

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

            // An empty list means no subscription. The stored purchase is cleared and the offers
            // screen is loaded instead.
            if (list.size() > 0) {

                List<Purchase> unacknowledged = new ArrayList<Purchase>();

                // Clears the stored data first, so that only purchases from this query are stored
                // by the loop below.
                PurchaseVerifier.clearPurchase(getApplicationContext());

                for(Purchase p : list) {

                    // Only PURCHASED entries need acknowledging. PENDING ones are stored by the
                    // next check but never acknowledged here.
                    if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !p.isAcknowledged()) {

                        unacknowledged.add(p);
                    }

                    if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED || p.getPurchaseState() == Purchase.PurchaseState.PENDING) {

                        PurchaseVerifier.storePurchase(getApplicationContext(), p);
                    }
                }

                // If every entry is already acknowledged, or only pending, it goes straight to the
                // manage screen.
                if (unacknowledged.size() > 0) {
                    // The signature is checked only when something needs acknowledging. On failure
                    // the stored purchase is cleared and the user is sent to the offers flow, as
                    // if nothing was bought.
                    if (!PurchaseVerifier.isPurchaseSignatureValid(getApplicationContext())) {
                        PurchaseVerifier.clearPurchase(getApplicationContext());
                        queryProductDetails();
                        return;
                    }
                    acknowledgePurchases(unacknowledged);
                } else {
                    openManageActivity();
                }

            } else {

                PurchaseVerifier.clearPurchase(getApplicationContext());
                queryProductDetails();
            }

        } else {

            promptRetry();
        }
    }

    /**
     * Sends one acknowledge request per purchase, all sharing one listener and one pair of
     * counters. For two purchases the counters start at 2 and 2. Two OK responses leave 0 and 0,
     * so the purchase query runs again and now finds everything acknowledged. One OK and one
     * failure leave 0 and 1, which shows the retry dialog.
     */
    private void acknowledgePurchases(List<Purchase> purchases) {
        pendingCount = purchases.size();
        unacknowledgedCount = purchases.size();
        AcknowledgePurchaseResponseListener ackListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                // Ignore results that belong to an outdated purchase query
                if (loadStartedAt != loadToken) return;
                // pendingCount drops for every response. unacknowledgedCount drops only for OK
                // responses, so after the last response it holds the number that failed.
                pendingCount--;
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    unacknowledgedCount--;
                if (pendingCount == 0) {
                    if (unacknowledgedCount == 0) {
                        // Queries again instead of opening the manage screen directly. The
                        // acknowledged state is then confirmed by a fresh query result.
                        startPurchaseQuery();
                    } else {
                        promptRetry();
                    }
                }
            }
        };

        for(Purchase purchase : purchases) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken()).build();

            billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackListener);
        }
    }

    /**
     * Requests details for each id in PurchaseVerifier.AD_FREE_SKUS as a subscription product. It
     * keeps only products that report a price, and opens the offers screen if at least one
     * remains.
     */
    private void queryProductDetails() {

        List<QueryProductDetailsParams.Product> productList = new ArrayList<QueryProductDetailsParams.Product>();

        for (String sku : PurchaseVerifier.AD_FREE_SKUS) {

            productList.add(
                QueryProductDetailsParams.Product.newBuilder().setProductId(sku)
                    .setProductType("subs").build());
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder().setProductList(productList).build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult productDetailsResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    List<ProductDetails> rawProducts = productDetailsResult.getProductDetailsList();

                    List<ProductDetails> productDetails =
                            new ArrayList<ProductDetails>();

                    // A product is kept only if it has a non-null offer list and at least one
                    // pricing phase whose getFormattedPrice() is non-null.
                    for (ProductDetails prod : rawProducts) {

                        List<ProductDetails.SubscriptionOfferDetails> ofs = prod.getSubscriptionOfferDetails();

                        if (ofs == null) continue;

                        boolean hasPricing = false;

                        for (ProductDetails.SubscriptionOfferDetails of : ofs) {
                            // A plan may list several pricing phases. One phase with a non-null
                            // formatted price is enough to keep the product.
                            List<ProductDetails.PricingPhase> pps = of.getPricingPhases().getPricingPhaseList();

                            if (pps != null) {
                                for (ProductDetails.PricingPhase pp : pps) {
                                    if (pp.getFormattedPrice() != null) {
                                        hasPricing = true;
                                    }
                                }
                            }
                        }

                        if (hasPricing) {
                            productDetails.add(prod);
                        }
                    }

                    // If no product has a usable price, it shows the retry dialog rather than an
                    // empty offers screen.
                    if (productDetails.size() < 1) {
                        promptRetry();
                        return;
                    }

                    openGetActivity(productDetails);

                } else
                    promptRetry();
            }
        });
    }

    private void openGetActivity(@NonNull List<ProductDetails> details) {
        // The details are passed through a static setter, not the Intent, before the next activity
        // starts.
        SubscriptionGetActivity.setProductDetails(details);
        Intent intent = new Intent(this, SubscriptionGetActivity.class);
        startActivity(intent);
        // This loading screen finishes, so Back from the next screen does not return here.
        finish();
    }

    private void openManageActivity() {
        Intent intent = new Intent(this, SubscriptionManageActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Goes to the parent activity declared for this one, despite the variable name. If a new task
     * is needed, the parent's back stack is rebuilt. If there is no parent, this activity just
     * finishes.
     */
    private void openStoreSubscriptions() {
        Intent playStore = NavUtils.getParentActivityIntent(this);

        if (playStore != null) {
            if (NavUtils.shouldUpRecreateTask(this, playStore)) {
                TaskStackBuilder.create(this).addNextIntentWithParentStack(playStore)
                        .startActivities();
            } else {
                NavUtils.navigateUpTo(this, playStore);
            }
        } else finish();
    }

    private void onOpenSettingsClicked(DialogInterface dialog, int i) {
        openStoreSubscriptions();
    }

    private void onOpenStoreDismissed(final DialogInterface dialog) {
        openStoreSubscriptions();
    }

    private void showBillingUnavailableDialog() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(R.string.subscription_error_title);
        builder.setMessage(R.string.subscription_error_message);
        builder.setPositiveButton(R.string.subscription_error_open_settings, (dialog, i) -> onOpenSettingsClicked(dialog, i));
        // Dismissing the dialog without the button leads to the same navigation as pressing it.
        builder.setOnCancelListener(dialog -> onOpenStoreDismissed(dialog));
        builder.show();
    }

    /**
     * Offers three ways out of a failed step. Retry ends the current connection and starts over.
     * The other button and cancelling both zero loadToken, so acknowledgement responses still in
     * flight are ignored, and then navigate up.
     */
    private void promptRetry() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(R.string.subscription_sync_error_title);
        builder.setMessage(R.string.subscription_sync_error_message);

        builder.setPositiveButton(R.string.subscription_sync_error_retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // startBillingConnection would end this connection again itself. Any exception
                    // from ending it is ignored here.
                    if (billingClient != null) billingClient.endConnection();
                } catch (Exception e) { }
                startBillingConnection();
            }
        });

        builder.setNegativeButton(R.string.subscription_sync_error_open_store, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loadToken = 0;
                openStoreSubscriptions();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                loadToken = 0;
                openStoreSubscriptions();
            }
        });

        builder.show();
    }

    private void onCloseClicked(View view) {
        finish();
    }
}
