/*
 * Shows the ad-free subscription plans and runs the Play Billing purchase for the plan the user
 * picks. Product data arrives beforehand through the static setProductDetails. onCreate turns it
 * into up to two plan buttons, and a click picks the matching product and opens a confirmation
 * dialog. Confirming calls connectBilling, which builds or reuses a BillingClient and then calls
 * launchBillingFlow. The result comes back in the PurchasesUpdatedListener, which stores purchases
 * through PurchaseVerifier, acknowledges new ones and then hands off to
 * SubscriptionLoadingActivity; snackbars and dialogs report each step along the way.
 */
package apps.syrupy.fullbatterychargealarm;

import app.attrs.ActivityInitializer;
import app.attrs.WindowThemeHelper;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionGetActivity extends AppCompatActivity {

    /**
     * Static, so the list outlives any one instance. setProductDetails must fill it before this
     * activity starts, because onCreate, both click handlers and onResume read it without a null
     * check.
     */
    static List<ProductDetails> productDetails;

    private BillingClient billingClient;
    /**
     * Set by onFirstPlanClick or onSecondPlanClick just before showPurchaseDialog, and read again
     * by launchBillingFlow when the user confirms. It keeps the last click's product across
     * retries.
     */
    private ProductDetails selectedProduct = null;
    /**
     * Both snackbars are built in onCreate and kept in fields so that billing callbacks arriving
     * later dismiss the same instances that were shown.
     */
    Snackbar connectingSnackbar = null;
    Snackbar pendingSnackbar = null;
    /**
     * Counts acknowledge callbacks still outstanding in the current batch. For a batch of 3 it
     * goes 3, 2, 1, 0, and the third callback calls returnToLoadingScreen.
     */
    private int pendingPurchaseCount = 0;
    /**
     * Decremented only on an OK acknowledge result, so a batch of 2 with one failure ends at 1.
     */
    private int unacknowledgedCount = 0;
    private long purchaseStartTime = 0;
    /**
     * Static, unlike purchaseStartTime. acknowledgePurchases sets both to the same time, so a
     * callback sees them differ only when another instance of this activity has started a batch
     * since; that callback is then ignored.
     */
    private static long lastQueryTime = -1;
    Button secondPlanButton;
    Button firstPlanButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppSettings.applyDynamicColors(this);
        WindowThemeHelper.apply(this, getWindow());
        BRefreshWorker.schedule(this);
        ActivityInitializer.initialize(this);
        setContentView(R.layout.activity_get_subscription);

        // Both snackbars anchor to the same view that is also used as secondPlanButton. They are
        // only built here, not shown.
        connectingSnackbar = Snackbar.make(findViewById(R.id.activity_remove_ads), getString(R.string.subscription_connecting), Snackbar.LENGTH_INDEFINITE);
        pendingSnackbar = Snackbar.make(findViewById(R.id.activity_remove_ads), getString(R.string.verifying_payment), Snackbar.LENGTH_INDEFINITE);

        secondPlanButton = (Button) findViewById(R.id.activity_remove_ads);
        firstPlanButton = (Button) findViewById(R.id.activity_private_subscription);

        // The buttons start invisible and become visible only when the loop below finds a product
        // with the matching id, so a plan missing from productDetails never shows.
        secondPlanButton.setVisibility(View.INVISIBLE);
        firstPlanButton.setVisibility(View.INVISIBLE);

        TextView adFreeBenefits = (TextView) findViewById(R.id.activity_batteryopt_loading_image);

        // If Html.fromHtml throws, the fallback removes the italic tags and turns each line-break
        // tag into a newline, so the text still reads without markup.
        try {
            adFreeBenefits.setText(Html.fromHtml(getString(R.string.ad_free_subtitle)));
        } catch (Exception e) {
            adFreeBenefits.setText(getString(R.string.ad_free_subtitle).replace("<i>", "").replace("</i>", "").replace("<br/>", "\n"));
        }

        // AD_FREE_SKUS[0] fills the first button with the weekly label, and AD_FREE_SKUS[1] fills
        // the second with the yearly label. Each button's text is the subscription_button format
        // with the period and the getFormattedPrice result; other product ids are skipped.
        for (ProductDetails productDetail : productDetails) {
            if (productDetail.getProductId().equals(PurchaseVerifier.AD_FREE_SKUS[0])) {
                firstPlanButton.setVisibility(View.VISIBLE);
                firstPlanButton.setText(String.format(getString(R.string.subscription_button), getString(R.string.weekly), getFormattedPrice(productDetail)));
            } else if (productDetail.getProductId().equals(PurchaseVerifier.AD_FREE_SKUS[1])) {
                secondPlanButton.setVisibility(View.VISIBLE);
                secondPlanButton.setText(String.format(getString(R.string.subscription_button), getString(R.string.yearly), getFormattedPrice(productDetail)));

            }
        }

        // Listeners are attached even to hidden buttons. The click handlers look the product up
        // again and do nothing if it is absent.
        secondPlanButton.setOnClickListener(v -> onSecondPlanClick(v));
        firstPlanButton.setOnClickListener(v -> onFirstPlanClick(v));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This can run after returnToLoadingScreen has already ended the connection;
        // endBillingConnection swallows any exception from a repeated end.
        endBillingConnection();
    }

    private void onFirstPlanClick(View v) {
        // The list is searched again instead of reusing a reference from onCreate. If the id
        // appears twice, the last match wins; with no match selectedProduct stays null and no
        // dialog opens.
        selectedProduct = null;
        for (ProductDetails productDetail : productDetails) {
            if (productDetail.getProductId().equals(PurchaseVerifier.AD_FREE_SKUS[0])) {
                selectedProduct = productDetail;
            }
        }

        if (selectedProduct != null) {
            showPurchaseDialog();
        }
    }

    /**
     * Same as onFirstPlanClick, but for AD_FREE_SKUS[1], the plan shown on secondPlanButton.
     */
    private void onSecondPlanClick(View v) {
        selectedProduct = null;
        for (ProductDetails productDetail : productDetails) {
            if (productDetail.getProductId().equals(PurchaseVerifier.AD_FREE_SKUS[1])) {
                selectedProduct = productDetail;
            }
        }

        if (selectedProduct != null) {
            showPurchaseDialog();
        }

    }

    /**
     * billingClient is not cleared here, so connectBilling later sees isReady() false and builds a
     * new client.
     */
    private void endBillingConnection() {
        try {
            if (billingClient != null) {
                billingClient.endConnection();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the token of the last offer in the list, or an empty string when
     * getSubscriptionOfferDetails() returns null or no offers. With offers A then B, B's token is
     * used.
     */
    private String getOfferToken(ProductDetails productDetails) {
        String offerToken = "";

        List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
        if (subscriptionOfferDetails != null) {
            for (ProductDetails.SubscriptionOfferDetails offerDetails : subscriptionOfferDetails) {
                offerToken = offerDetails.getOfferToken();
            }
        }

        return offerToken;
    }

    /**
     * Keeps the text of the last pricing phase of the last offer. For an offer whose phases are a
     * trial then a recurring price, the recurring price's text is returned. Returns an empty
     * string when getSubscriptionOfferDetails() returns null.
     */
    private String getFormattedPrice(ProductDetails productDetails) {
        String productPrice = "";

        List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
        if (subscriptionOfferDetails != null) {
            for (ProductDetails.SubscriptionOfferDetails offerDetails : subscriptionOfferDetails) {
                ProductDetails.PricingPhases pricingInfo = offerDetails.getPricingPhases();
                for (ProductDetails.PricingPhase pricingDetails : pricingInfo.getPricingPhaseList()) {
                    productPrice = pricingDetails.getFormattedPrice();
                }
            }
        }
        return productPrice;
    }

    private void connectBilling() {
        showConnectingSnackbar();

        // The listener is only attached to a newly built client, so a reused client keeps the
        // listener it was built with; each one routes results the same way.
        PurchasesUpdatedListener purchasesUpdateListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
                // A non-empty OK list goes on to storage and acknowledgement. An OK result with an
                // empty list shows the generic purchase error. An OK result with a null list fails
                // this test, matches none of the codes below and gets the same error in the final
                // else.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                    if (purchases.size() > 0) {
                        handleLoadedPurchases(purchases);
                    } else {
                        dismissPendingSnackbar();
                        showPurchaseErrorSnackbar();
                    }
                } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    // Cancellation and an already-owned item end the connection, so the next
                    // attempt builds a new client. The unavailable and other error branches keep
                    // the client for reuse.
                    dismissPendingSnackbar();
                    endBillingConnection();
                    showPurchaseFailedSnackbar();
                } else if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    dismissPendingSnackbar();
                    endBillingConnection();
                    showCancelDialog();
                } else if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
                    dismissPendingSnackbar();
                    showErrorSnackbar();
                } else {
                    dismissPendingSnackbar();
                    showPurchaseErrorSnackbar();
                }
            }
        };

        // A client is built only when none exists or isReady() is false. Otherwise the existing one
        // is reused and the flow is launched at once, so the connecting snackbar must be dismissed
        // on both paths.
        if (billingClient == null || !billingClient.isReady()) {
            // Pending purchases are enabled for one-time products, and the listener above stays
            // with this client for its lifetime.
            billingClient = BillingClient.newBuilder(this)
                    .setListener(purchasesUpdateListener)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .build();

            billingClient.startConnection(new BillingClientStateListener() {
                // Nothing happens on disconnect. The next launchBillingFlow sees isReady() false
                // and goes back through connectBilling.
                @Override
                public void onBillingServiceDisconnected() {
                }

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Dismissed before the result check so the snackbar also goes away on failure,
                    // where showBillingErrorDialog takes over.
                    dismissConnectingSnackbar();
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        launchBillingFlow();
                    } else {
                        showBillingErrorDialog();
                    }
                }
            });
        } else {
            dismissConnectingSnackbar();
            launchBillingFlow();
        }
    }

    /**
     * launchBillingFlow and connectBilling call each other. The cycle stops because connectBilling
     * launches only after an OK connection result or when isReady() is true. selectedProduct must
     * be non-null before this runs.
     */
    private void launchBillingFlow() {
        if (billingClient != null) {
            if (billingClient.isReady()) {
                // The token is passed to the builder as getOfferToken returns it, including the
                // empty string when the product has no offers.
                String offerToken = getOfferToken(selectedProduct);

                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                        ImmutableList.of(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(selectedProduct)
                                        .setOfferToken(offerToken)
                                        .build()
                        );

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();

                // The returned code only reports whether the purchase screen could open. OK shows
                // the verifying snackbar, which stays until onPurchasesUpdated dismisses it with
                // the real result.
                BillingResult billingResult = billingClient.launchBillingFlow(SubscriptionGetActivity.this, billingFlowParams);
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    showCancelDialog();
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
                    showErrorSnackbar();
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    showPurchaseFailedSnackbar();
                } else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    showPurchaseErrorSnackbar();
                } else {
                    showPendingSnackbar();
                }
            } else {
                connectBilling();
            }
        } else {
            connectBilling();
        }
    }

    private void handleLoadedPurchases(List<Purchase> purchases) {
        // Set before any check, so the flag is raised even when the signature check below fails.
        MainActivity.needsRecreate = true;
        List<Purchase> purchasesToAcknowledge = new ArrayList<>();
        for (Purchase purchase : purchases) {
            // Only purchased entries with isAcknowledged() false are acknowledged. Pending ones are
            // stored below but never acknowledged here.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                purchasesToAcknowledge.add(purchase);
            }

            // PURCHASED and PENDING entries both go to storePurchase. Entries in any other state
            // are neither stored nor acknowledged.
            if ((purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED || purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)) {
                PurchaseVerifier.storePurchase(getApplicationContext(), purchase);
            }
        }

        // The check runs after the stores above and takes only the context. When it returns false,
        // nothing is acknowledged and the no-network dialog opens; both of its exits lead to the
        // loading screen.
        if (!PurchaseVerifier.isPurchaseSignatureValid(getApplicationContext())) {
            dismissPendingSnackbar();
            showNoNetworkDialog();
        } else {
            // With nothing new to acknowledge, for example when every entry is already
            // acknowledged or pending, the flow goes straight to the loading screen.
            if (purchasesToAcknowledge.size() > 0) {
                acknowledgePurchases(purchasesToAcknowledge);
            } else {
                dismissPendingSnackbar();
                returnToLoadingScreen();
            }
        }
    }

    private void acknowledgePurchases(List<Purchase> purchasesToAcknowledge) {
        if (billingClient != null && billingClient.isReady()) {
            // Both counters start at the full batch size before the loop, so every callback
            // decrements from the same total.
            pendingPurchaseCount = purchasesToAcknowledge.size();
            unacknowledgedCount = purchasesToAcknowledge.size();
            purchaseStartTime = System.currentTimeMillis();
            lastQueryTime = purchaseStartTime;

            // One listener is shared by every acknowledge call in the batch. It counts responses,
            // not which purchase each came from, and moves on after all of them have answered,
            // whether OK or not.
            AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult result) {
                    // Ignore results belonging to an earlier acknowledge batch
                    if(purchaseStartTime == lastQueryTime) {
                        pendingPurchaseCount -= 1;
                        if(result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            unacknowledgedCount -= 1;
                        }

                        if (pendingPurchaseCount == 0) {
                            dismissPendingSnackbar();
                            returnToLoadingScreen();
                        }
                    }
                }
            };

            // Each purchase gets its own request, keyed by its purchase token.
            for (Purchase purchase : purchasesToAcknowledge) {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

                billingClient.acknowledgePurchase(params, listener);
            }
        } else {
            // When the client is gone or not ready, acknowledgement is skipped and the flow still
            // moves to the loading screen.
            dismissPendingSnackbar();
            returnToLoadingScreen();
        }
    }

    /**
     * Used by the billing error dialog's decline button. onPurchaseDismissed covers cancelling
     * that dialog and shows the same snackbar.
     */
    private void onPurchaseDeclined(DialogInterface dialog, int which) {
        showPurchaseFailedSnackbar();
    }

    private void onPurchaseDismissed(DialogInterface d) {
        showPurchaseFailedSnackbar();
    }

    /**
     * Reached from the purchase dialog's neutral button. The declined prompt it opens leads back
     * to the purchase dialog, whether the user presses OK or cancels it.
     */
    private void onPurchaseRetry(DialogInterface dialog, int which) {
        showConfirmDialog();
    }

    private void onCancelDialogOk(DialogInterface d, int which) {
        returnToLoadingScreen();
    }

    private void onCancelDialogDismiss(DialogInterface d) {
        returnToLoadingScreen();
    }

    /**
     * Every exit to the loading screen goes through here. The connection is ended before
     * SubscriptionLoadingActivity starts, and finish removes this screen so Back does not return
     * to it.
     */
    private void returnToLoadingScreen() {
        endBillingConnection();

        Intent intent = new Intent(SubscriptionGetActivity.this, SubscriptionLoadingActivity.class);
        startActivity(intent);
        finish();
    }

    private void onNoNetworkOk(DialogInterface d, int which) {
        returnToLoadingScreen();
    }

    private void onNoNetworkDismiss(DialogInterface d) {
        returnToLoadingScreen();
    }

    private void onConfirmDialogOk(DialogInterface d, int which) {
        showPurchaseDialog();
    }

    private void onConfirmDialogDismiss(DialogInterface d) {
        showPurchaseDialog();
    }

    /**
     * selectedProduct must be set. The plan label defaults to second_plan_type and switches to
     * first_plan_type only for AD_FREE_SKUS[0]. The message shows that label and the
     * getFormattedPrice result, the same price the button shows.
     */
    private void showPurchaseDialog() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(SubscriptionGetActivity.this);
        String planType = getString(R.string.second_plan_type);
        if(selectedProduct.getProductId().equals(PurchaseVerifier.AD_FREE_SKUS[0])) {
            planType = getString(R.string.first_plan_type);
        }
        builder.setMessage(String.format(getString(R.string.purchase_confirm), planType, getFormattedPrice(selectedProduct)));
        builder.setTitle(R.string.subscription_make_life_full);
        builder.setPositiveButton(R.string.purchase_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                connectBilling();
            }
        });
        // Only the positive button continues to billing. The negative button just closes the
        // dialog.
        builder.setNegativeButton(R.string.purchase_decline, (dialog, which) -> {});
        builder.setNeutralButton(R.string.purchase_neutral, (dialog, which) -> onPurchaseRetry(dialog, which));
        builder.show();
    }

    private void showConfirmDialog() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(SubscriptionGetActivity.this);
        builder.setMessage(R.string.purchase_declined_prompt);
        builder.setTitle(R.string.purchase_declined_title);
        builder.setPositiveButton(R.string.purchase_shame, (dialog, which) -> onConfirmDialogOk(dialog, which));
        builder.setOnCancelListener((dialog) -> onConfirmDialogDismiss(dialog));
        builder.show();
    }

    /**
     * Shown for ITEM_ALREADY_OWNED, whether it comes from the launch result or from the listener.
     * Pressing OK and cancelling both leave for the loading screen.
     */
    private void showCancelDialog() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(SubscriptionGetActivity.this);
        builder.setMessage(R.string.cancel_dialog_prompt);
        builder.setTitle(R.string.cancel_dialog);
        builder.setPositiveButton(R.string.cancel_dialog_okay, (dialog, which) -> onCancelDialogOk(dialog, which));
        builder.setOnCancelListener((dialog) -> onCancelDialogDismiss(dialog));
        builder.show();
    }

    private void showNoNetworkDialog() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(SubscriptionGetActivity.this);
        builder.setMessage(R.string.no_network_body);
        builder.setTitle(R.string.no_network);
        builder.setPositiveButton(R.string.shutdown_app, (dialog, which) -> onNoNetworkOk(dialog, which));
        builder.setOnCancelListener((dialog) -> onNoNetworkDismiss(dialog));
        builder.show();
    }

    private void showPurchaseErrorSnackbar() {
        Snackbar errorSnackbar = Snackbar.make(findViewById(R.id.activity_remove_ads), getString(R.string.purchase_err_generic), Snackbar.LENGTH_LONG);
        errorSnackbar.setAction(R.string.retry, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        errorSnackbar.show();
    }

    private void showErrorSnackbar() {
        Snackbar errorSnackbar = Snackbar.make(findViewById(R.id.activity_remove_ads), getString(R.string.error_label), Snackbar.LENGTH_LONG);
        errorSnackbar.setAction(R.string.error_dismiss, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        errorSnackbar.show();
    }

    /**
     * The three error snackbars differ in message, action label and duration. This one uses
     * LENGTH_SHORT, while the other two use LENGTH_LONG.
     */
    private void showPurchaseFailedSnackbar() {
        Snackbar errorSnackbar = Snackbar.make(findViewById(R.id.activity_remove_ads), getString(R.string.purchase_failed), Snackbar.LENGTH_SHORT);
        errorSnackbar.setAction(R.string.okay, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        errorSnackbar.show();
    }


    /**
     * Rebuilt only if null, so repeated calls reuse the onCreate instance and a later dismiss
     * reaches the snackbar actually on screen.
     */
    private void showConnectingSnackbar() {
        if (connectingSnackbar == null) {
            connectingSnackbar = Snackbar.make(findViewById(R.id.activity_remove_ads), getString(R.string.subscription_connecting), Snackbar.LENGTH_INDEFINITE);
        }
        connectingSnackbar.show();
    }

    /**
     * Exceptions from dismiss are swallowed, since this is called from billing callbacks at many
     * points in the flow, including when the snackbar was never shown.
     */
    private void dismissConnectingSnackbar() {
        if (connectingSnackbar != null) {
            try {
                connectingSnackbar.dismiss();
            } catch (Exception e) {
            }
        }
    }

    private void showBillingErrorDialog() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(SubscriptionGetActivity.this);
        builder.setMessage(R.string.no_internet_access_paragraph);
        builder.setTitle(R.string.alert_dialog_title);
        builder.setPositiveButton(R.string.no_internet_access_okay, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The current connection is ended first, then connectBilling builds a new client
                // whenever the old one fails the isReady() check.
                endBillingConnection();
                connectBilling();
            }
        });
        builder.setNegativeButton(R.string.no_internet_access_decline, (d, which) -> onPurchaseDeclined(d, which));
        builder.setOnCancelListener((dialog) -> onPurchaseDismissed(dialog));
        builder.show();
    }

    private void dismissPendingSnackbar() {
        if (pendingSnackbar != null) {
            try {
                pendingSnackbar.dismiss();
            } catch (Exception e) {
            }
        }
    }

    private void showPendingSnackbar() {
        if (pendingSnackbar == null) {
            pendingSnackbar = Snackbar.make(findViewById(R.id.activity_remove_ads), getString(R.string.verifying_payment), Snackbar.LENGTH_INDEFINITE);
        }
        pendingSnackbar.show();
    }

    /**
     * Replaces the contents rather than the list object, and creates the list on the first call.
     * Passing an empty list makes onResume finish the activity.
     */
    static void setProductDetails(List<ProductDetails> value) {
        if(productDetails == null) {
            productDetails = new ArrayList<>();
        }

        productDetails.clear();
        productDetails.addAll(value);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With no products there is nothing to buy, so the screen closes. This runs after onCreate
        // and on each later resume, such as returning from the purchase screen.
        if(productDetails.size() == 0) {
            finish();
        }
    }

}
