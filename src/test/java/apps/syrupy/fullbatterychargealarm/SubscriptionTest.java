package apps.syrupy.fullbatterychargealarm;

import static apps.syrupy.fullbatterychargealarm.PurchaseVerifier.AD_FREE_SKUS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.*;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.*;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.android.billingclient.api.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.util.*;
import java.util.concurrent.TimeUnit;

/** Issue 9: loading, product and manage screens and the periodic check (BRefreshWorker) on the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    final android.content.Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx);
        BillingClient.setPurchasesForTest(null);
        PurchaseVerifier.clearPurchase(ctx);
        MainActivity.needsRecreate = false;
        SettingsActivityTest.UpShadow.up = null;
    }

    @After
    public void tearDown() { BillingClient.setPurchasesForTest(null); }

    // A purchase as the store's JSON gives it; the signature is not the store's, so it never verifies.
    Purchase purchase(String sku, boolean acked, boolean autoRenew) throws Exception {
        return new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"" + sku + "\",\"purchaseTime\":1000,\"purchaseToken\":\"t-"
                + sku + "\",\"acknowledged\":" + acked + ",\"autoRenewing\":" + autoRenew + "}", "c2lnbmF0dXJl");
    }

    static void buys(Purchase... p) { BillingClient.setPurchasesForTest(Arrays.asList(p)); }
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    String str(int id) { return ctx.getString(id); }
    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }
    String message() { return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString(); }
    void press(int which) { dialog().getButton(which).performClick(); idle(); }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        T a = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return a;
    }

    static Intent next(Activity a) { return shadowOf(a).getNextStartedActivity(); }

    static void assertStarted(Class<?> type, Activity from) { assertEquals(type.getName(), next(from).getComponent().getClassName()); }

    static void assertWentUp() {
        assertEquals(MainActivity.class.getName(), SettingsActivityTest.UpShadow.up.getComponent().getClassName());
        SettingsActivityTest.UpShadow.up = null;
    }

    SubscriptionLoadingActivity loading() {
        return start(SubscriptionLoadingActivity.class, new Intent(ctx, SubscriptionLoadingActivity.class));
    }

    // ---- Job 1: loading check ----

    @Test
    public void upgradeMenuOpensLoadingThatOffersBothProductsWhenUnpaid() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.upgrade);
        SubscriptionLoadingActivity loading = start(SubscriptionLoadingActivity.class, next(main));
        assertStarted(SubscriptionGetActivity.class, loading);
        assertEquals(2, SubscriptionGetActivity.productDetails.size());
    }

    @Test
    public void ackedPurchaseOpensManageButAnUnackedOneFailingTheSignatureIsClearedForProducts() throws Exception {
        buys(purchase(AD_FREE_SKUS[1], true, true));
        assertStarted(SubscriptionManageActivity.class, loading());
        assertEquals(AD_FREE_SKUS[1], PurchaseVerifier.getSku(ctx));

        buys(purchase(AD_FREE_SKUS[0], false, true));
        assertStarted(SubscriptionGetActivity.class, loading());
        assertEquals("", PurchaseVerifier.getSku(ctx));
    }

    @Test
    public void billingErrorsShowRetryDialogWhoseRetryChecksAgain() {
        for (String call : new String[] {"setup", "query", "details"}) {
            BillingClient.setResponseCodeForTest(call, 6);
            SubscriptionLoadingActivity loading = loading();
            assertEquals(call, str(R.string.subscription_sync_error_message), message());
            BillingClient.setPurchasesForTest(null);
            press(AlertDialog.BUTTON_POSITIVE);
            assertStarted(SubscriptionGetActivity.class, loading);
        }
    }

    @Test
    public void closeFinishesWhileTheUnavailableDialogAndTheRetryDialogsStoreButtonGoUp() {
        SubscriptionLoadingActivity closed = loading();
        closed.findViewById(R.id.sub_check_close_button).performClick();
        assertTrue(closed.isFinishing());

        BillingClient.setResponseCodeForTest("feature", -2); // FEATURE_NOT_SUPPORTED
        loading();
        assertEquals(str(R.string.subscription_error_message), message());
        press(AlertDialog.BUTTON_POSITIVE);
        assertWentUp();

        BillingClient.setResponseCodeForTest("feature", 0);
        BillingClient.setResponseCodeForTest("setup", 6);
        loading();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertWentUp();
    }

    // ---- Job 2: product screen ----

    SubscriptionGetActivity productScreen() { return start(SubscriptionGetActivity.class, next(loading())); }

    SubscriptionGetActivity buyWeekly(SubscriptionGetActivity get) {
        get.findViewById(R.id.activity_private_subscription).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        return get;
    }

    static void deliver(int code, List<Purchase> purchases) {
        BillingClient.deliverPurchaseUpdateForTest(BillingResult.newBuilder().setResponseCode(code).build(), purchases);
        idle();
    }

    boolean snackbarShows(View v, int id) {
        if (v.getId() == com.google.android.material.R.id.snackbar_text && ((TextView) v).getText().toString().equals(str(id))) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (snackbarShows(((ViewGroup) v).getChildAt(i), id)) return true;
        return false;
    }

    @Test
    public void showsBothPlansAndAPlanButtonLaunchesThePurchaseFlow() {
        SubscriptionGetActivity get = productScreen();
        String price = "price of " + AD_FREE_SKUS[1]; // the stand-in's price
        assertEquals(String.format(str(R.string.subscription_button), str(R.string.yearly), price), text(get, R.id.activity_remove_ads));
        get.findViewById(R.id.activity_private_subscription).performClick();
        assertEquals(String.format(str(R.string.purchase_confirm), str(R.string.first_plan_type), "price of " + AD_FREE_SKUS[0]), message());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(get.pendingSnackbar.isShownOrQueued());
        assertFalse(get.connectingSnackbar.isShownOrQueued());
    }

    @Test
    public void handedOverPurchaseIsStoredButRefusedByTheSignatureCheck() throws Exception {
        SubscriptionGetActivity get = buyWeekly(productScreen());
        deliver(0, Collections.singletonList(purchase(AD_FREE_SKUS[0], false, true)));

        assertTrue(MainActivity.needsRecreate);
        assertEquals(AD_FREE_SKUS[0], PurchaseVerifier.getSku(ctx));
        assertTrue(PurchaseVerifier.shouldShowAds(ctx));
        assertEquals(str(R.string.no_network_body), message());
        assertFalse(get.pendingSnackbar.isShownOrQueued());
        press(AlertDialog.BUTTON_POSITIVE);
        assertStarted(SubscriptionLoadingActivity.class, get);
    }

    @Test
    public void purchaseResultsGiveTheirSnackbarsAndOwnedGivesTheDialog() {
        int[][] cases = {{1, R.string.purchase_failed}, {4, R.string.error_label}, {6, R.string.purchase_err_generic},
                {0, R.string.purchase_err_generic}}; // 0 = OK with an empty list
        for (int[] c : cases) {
            SubscriptionGetActivity get = buyWeekly(productScreen());
            deliver(c[0], new ArrayList<>());
            assertTrue("code " + c[0], snackbarShows(get.getWindow().getDecorView(), c[1]));
        }
        SubscriptionGetActivity get = buyWeekly(productScreen());
        deliver(7, null); // ITEM_ALREADY_OWNED
        assertEquals(str(R.string.cancel_dialog_prompt), message());
        press(AlertDialog.BUTTON_POSITIVE);
        assertStarted(SubscriptionLoadingActivity.class, get);
    }

    // ---- Job 3: manage screen ----

    @Test
    public void manageScreenShowsStoredStateAndOpensStoreSubscriptions() throws Exception {
        buys(purchase(AD_FREE_SKUS[0], true, true));
        SubscriptionManageActivity manage = start(SubscriptionManageActivity.class, next(loading()));
        assertEquals(str(R.string.subscription_status_active_ad_free), text(manage, R.id.status_text));
        assertEquals(str(R.string.subscription_auto_renew_on), text(manage, R.id.subscription_auto_renew_text));

        manage.findViewById(R.id.manage_online_button).performClick();
        assertEquals("https://play.google.com/store/account/subscriptions?sku=" + AD_FREE_SKUS[0]
                + "&package=" + ctx.getPackageName(), next(manage).getDataString());
        manage.findViewById(R.id.settings_button).performClick();
        assertWentUp();
    }

    @Test
    public void missingOrUnknownProductSendsTheUserBackThroughLoading() throws Exception {
        Intent intent = new Intent(ctx, SubscriptionManageActivity.class);
        SubscriptionManageActivity none = start(SubscriptionManageActivity.class, intent);
        assertEquals(str(R.string.subscription_status_needs_attention), text(none, R.id.status_text));
        assertStarted(SubscriptionLoadingActivity.class, none);

        PurchaseVerifier.storePurchase(ctx, purchase("old_sku", true, false));
        SubscriptionManageActivity other = start(SubscriptionManageActivity.class, intent);
        assertEquals(str(R.string.subscription_status_active_ad_supported), text(other, R.id.status_text));
        assertStarted(SubscriptionLoadingActivity.class, other);
    }

    // ---- Job 4: periodic check ----

    ListenableWorker.Result runWorker() {
        return TestListenableWorkerBuilder.from(ctx, BRefreshWorker.class).build().doWork();
    }

    @Test
    public void manageScreenSchedulesUniquePeriodicWorkEverySevenHoursOnNetwork() throws Exception {
        Intent intent = new Intent(ctx, SubscriptionManageActivity.class);
        Robolectric.buildActivity(SubscriptionManageActivity.class, intent).create();
        Robolectric.buildActivity(SubscriptionManageActivity.class, intent).create();
        List<WorkInfo> infos = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("refresh_worker").get();
        assertEquals(1, infos.size());
        assertEquals(TimeUnit.HOURS.toMillis(7), infos.get(0).getPeriodicityInfo().getRepeatIntervalMillis());
        assertEquals(NetworkType.CONNECTED, infos.get(0).getConstraints().getRequiredNetworkType());
    }

    @Test
    public void workerWithNoPurchaseClearsTheStoredOneAndSucceeds() throws Exception {
        PurchaseVerifier.storePurchase(ctx, purchase(AD_FREE_SKUS[1], true, true));
        assertEquals(ListenableWorker.Result.success(), runWorker());
        assertEquals("", PurchaseVerifier.getSku(ctx));
    }

    @Test
    public void workerStoresAnAckedPurchaseButAdsStayWithoutAValidSignature() throws Exception {
        buys(purchase(AD_FREE_SKUS[0], true, false));
        assertEquals(ListenableWorker.Result.success(), runWorker());
        assertEquals(AD_FREE_SKUS[0], PurchaseVerifier.getSku(ctx));
        assertTrue(PurchaseVerifier.shouldShowAds(ctx));
        // last checked over 11 days ago: the ad check drops it
        PurchaseVerifier.setLastCheckTime(ctx, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(12));
        assertTrue(PurchaseVerifier.shouldShowAds(ctx));
        assertEquals("", PurchaseVerifier.getSku(ctx));
    }

    @Test
    public void workerAsksForRetryOnBillingErrorsAndARefusedPurchase() throws Exception {
        for (String call : new String[] {"setup", "query", "feature"}) {
            BillingClient.setPurchasesForTest(null);
            BillingClient.setResponseCodeForTest(call, "feature".equals(call) ? -2 : 6);
            assertEquals(call, ListenableWorker.Result.retry(), runWorker());
        }
        buys(purchase(AD_FREE_SKUS[0], false, true));
        assertEquals(ListenableWorker.Result.retry(), runWorker());
        assertEquals("", PurchaseVerifier.getSku(ctx));
    }
}
