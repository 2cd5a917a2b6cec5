/*
 * Robolectric tests for the subscription flow: the loading screen checks the store and opens
 * either the product screen or the manage screen, and BRefreshWorker re-checks periodically.
 * BillingClient's static test hooks set the purchases returned, force a response code on one named
 * call, and push purchase updates to the listener. Static state outlives a single test: the forced
 * purchases, the stored purchase in PurchaseVerifier, MainActivity.needsRecreate and the recorded
 * up-navigation. setUp clears all of it so that every test starts with no purchase. Helpers start
 * activities and then idle the main looper, read the latest dialog, and pop started intents, so
 * asserts run after posted callbacks.
 */
package apps.syrupy.fullbatterychargealarm;

import static android.content.DialogInterface.*;
import static apps.syrupy.fullbatterychargealarm.PurchaseVerifier.AD_FREE_SKUS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.work.*;
import androidx.work.ListenableWorker.Result;
import androidx.work.testing.*;
import com.android.billingclient.api.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import java.util.*;
import java.util.concurrent.TimeUnit;

/** Loading, product and manage screens and the periodic check (BRefreshWorker) on the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    /**
     * The Robolectric application, shared by every helper for strings, preferences and
     * WorkManager.
     */
    final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The test WorkManager runs work synchronously and must exist before a manage screen
        // schedules the refresh or the unique-work query runs.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx);
        // These statics keep their values between tests, so each is reset before the test starts.
        BillingClient.setPurchasesForTest(null);
        PurchaseVerifier.clearPurchase(ctx);
        MainActivity.needsRecreate = false;
        SettingsActivityTest.UpShadow.up = null;
    }

    @After
    public void tearDown() { BillingClient.setPurchasesForTest(null); }

    // A purchase as the store's JSON gives it; the signature is not the store's, so it never verifies.
    Purchase purchase(String sku, boolean acked, boolean autoRenew) throws Exception {
        // The JSON uses single quotes, which the lenient org.json parser accepts. The token is
        // built from the product, so each product has its own token, and the two flags fill
        // acknowledged and autoRenewing.
        return new Purchase("{'orderId':'GPA.1','productId':'" + sku + "','purchaseTime':1000,'purchaseToken':'t-" + sku
                + "','acknowledged':" + acked + ",'autoRenewing':" + autoRenew + "}", "c2lnbmF0dXJl");
    }

    /**
     * Replaces the whole list of purchases the billing client will report; it does not add to it.
     */
    static void buys(Purchase... p) { BillingClient.setPurchasesForTest(Arrays.asList(p)); }
    static void idle() { ShadowLooper.idleMainLooper(); }
    String str(int id) { return ctx.getString(id); }
    String sku() { return PurchaseVerifier.getSku(ctx); }
    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }
    String message() { return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString(); }
    /**
     * Clicks the button and then idles, so the activity or dialog the click leads to already
     * exists.
     */
    void press(int which) { dialog().getButton(which).performClick(); idle(); }
    /**
     * Pops the next started intent, so each call consumes one start.
     */
    static Intent next(Activity a) { return shadowOf(a).getNextStartedActivity(); }

    /**
     * Checks only the target class name and returns the intent, so the caller can start that
     * screen with it.
     */
    static Intent assertStarted(Class<?> type, Activity from) {
        Intent i = next(from);
        assertEquals(type.getName(), i.getComponent().getClassName());
        return i;
    }

    /**
     * setup() drives create through resume; the idle then runs billing callbacks posted during
     * creation.
     */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        T a = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return a;
    }

    /**
     * The recorded up-navigation must target MainActivity; it is cleared afterwards so that a
     * later check sees only a new navigation.
     */
    static void assertWentUp() {
        assertEquals(MainActivity.class.getName(), SettingsActivityTest.UpShadow.up.getComponent().getClassName());
        SettingsActivityTest.UpShadow.up = null;
    }

    SubscriptionLoadingActivity loading() {
        return start(SubscriptionLoadingActivity.class, new Intent(ctx, SubscriptionLoadingActivity.class));
    }

    // Loading check (MenuAndDialogsTest: the menu opens it)

    @Test
    public void loadingScreenClosesAndGivesTheUnavailableAndRetryDialogs() {
        SubscriptionLoadingActivity closed = loading();
        closed.findViewById(R.id.sub_check_close_button).performClick();
        assertTrue(closed.isFinishing());
        // Each billing call fails in turn with code 6, and the call's name is the assertion
        // message, so a failure shows which step broke.
        for (String call : new String[] {"setup", "query", "details"}) {
            BillingClient.setResponseCodeForTest(call, 6);
            SubscriptionLoadingActivity loading = loading();
            assertEquals(call, str(R.string.subscription_sync_error_message), message());
            BillingClient.setPurchasesForTest(null);
            // Positive retries the check, which here finds no purchase and opens the product
            // screen.
            press(BUTTON_POSITIVE); // retry: no purchase now, so the product screen
            assertStarted(SubscriptionGetActivity.class, loading);
        }
        BillingClient.setResponseCodeForTest("setup", 6);
        loading();
        // Negative on the sync error dialog navigates up to MainActivity instead of retrying.
        press(BUTTON_NEGATIVE);
        assertWentUp();
        BillingClient.setResponseCodeForTest("feature", -2); // FEATURE_NOT_SUPPORTED, checked first
        loading();
        // An unsupported feature gives a different message, and its positive button goes up rather
        // than retrying.
        assertEquals(str(R.string.subscription_error_message), message());
        press(BUTTON_POSITIVE);
        assertWentUp();
    }

    // Product screen

    SubscriptionGetActivity buyWeekly() {
        // Loading with no purchase starts the product screen; the button and its confirm dialog
        // then launch the flow for AD_FREE_SKUS[0].
        SubscriptionGetActivity get = start(SubscriptionGetActivity.class, next(loading()));
        get.findViewById(R.id.activity_private_subscription).performClick();
        press(BUTTON_POSITIVE);
        return get;
    }

    /**
     * Hands a billing result and list to the purchase listener, as the store does after the flow,
     * then idles so the screen reacts.
     */
    static void deliver(int code, List<Purchase> purchases) {
        BillingClient.deliverPurchaseUpdateForTest(BillingResult.newBuilder().setResponseCode(code).build(), purchases);
        idle();
    }

    @Test
    public void productScreenLaunchesTheFlowAndAHandedOverPurchaseIsStoredButRefused() throws Exception {
        buys(purchase(AD_FREE_SKUS[0], false, true)); // unacknowledged: loading checks it and clears it
        Intent i = assertStarted(SubscriptionGetActivity.class, loading());
        // An empty product means loading cleared the unacknowledged purchase before moving on.
        assertEquals("", sku());
        SubscriptionGetActivity get = start(SubscriptionGetActivity.class, i);
        // The yearly button shows AD_FREE_SKUS[1] with the price string taken from its product
        // details.
        assertEquals(String.format(str(R.string.subscription_button), str(R.string.yearly), "price of " + AD_FREE_SKUS[1]),
                text(get, R.id.activity_remove_ads)); // the stand-in's price
        get.findViewById(R.id.activity_private_subscription).performClick();
        assertEquals(String.format(str(R.string.purchase_confirm), str(R.string.first_plan_type), "price of " + AD_FREE_SKUS[0]), message());
        press(BUTTON_POSITIVE);
        // The pending snackbar stays up while the purchase flow is outstanding.
        assertTrue(get.pendingSnackbar.isShownOrQueued());

        // An OK update with an unacknowledged purchase is stored, and MainActivity is flagged to
        // rebuild, but the purchase is still refused: the no-network dialog replaces the snackbar
        // and leads back through loading.
        deliver(0, List.of(purchase(AD_FREE_SKUS[0], false, true)));
        assertTrue(MainActivity.needsRecreate);
        assertEquals(AD_FREE_SKUS[0], sku());
        assertEquals(str(R.string.no_network_body), message());
        assertFalse(get.pendingSnackbar.isShownOrQueued());
        press(BUTTON_POSITIVE);
        assertStarted(SubscriptionLoadingActivity.class, get);
    }

    @Test
    public void purchaseResultsGiveSnackbarsAndOwnedGivesTheDialog() {
        // Each pair is a response code and the snackbar text it must give; 0 is OK, but with no
        // purchase in the list it counts as a generic failure.
        int[][] cases = {{1, R.string.purchase_failed}, {4, R.string.error_label}, {6, R.string.purchase_err_generic},
                {0, R.string.purchase_err_generic}}; // 0 = OK with an empty list
        for (int[] c : cases) {
            // A fresh product screen for each case, so one snackbar cannot mask the next.
            SubscriptionGetActivity get = buyWeekly();
            deliver(c[0], new ArrayList<>());
            assertEquals("code " + c[0], str(c[1]), text(get, com.google.android.material.R.id.snackbar_text));
        }
        SubscriptionGetActivity get = buyWeekly();
        // An already-owned result asks via a dialog, and positive sends the user through loading
        // to find the owned purchase.
        deliver(7, null); // ITEM_ALREADY_OWNED
        assertEquals(str(R.string.cancel_dialog_prompt), message());
        press(BUTTON_POSITIVE);
        assertStarted(SubscriptionLoadingActivity.class, get);
    }

    // Manage screen

    @Test
    public void manageScreenShowsTheStateOpensTheStoreAndSendsUnknownProductsBackThroughLoading() throws Exception {
        buys(purchase(AD_FREE_SKUS[0], true, true)); // acknowledged: loading leads to the manage screen
        SubscriptionManageActivity manage = start(SubscriptionManageActivity.class, assertStarted(SubscriptionManageActivity.class, loading()));
        assertEquals(str(R.string.subscription_status_active_ad_free), text(manage, R.id.status_text));
        // autoRenewing was true in the purchase, so the renewal line reads as on.
        assertEquals(str(R.string.subscription_auto_renew_on), text(manage, R.id.subscription_auto_renew_text));
        manage.findViewById(R.id.manage_online_button).performClick();
        // The manage button builds the store's subscription page address, with the stored product
        // and this package as query parameters.
        assertEquals("https://play.google.com/store/account/subscriptions?sku=" + AD_FREE_SKUS[0]
                + "&package=" + ctx.getPackageName(), next(manage).getDataString());
        manage.findViewById(R.id.settings_button).performClick();
        assertWentUp();

        // With no stored purchase, the screen shows that it needs attention and restarts loading
        // by itself.
        PurchaseVerifier.clearPurchase(ctx);
        SubscriptionManageActivity none = start(SubscriptionManageActivity.class, manage.getIntent());
        assertEquals(str(R.string.subscription_status_needs_attention), text(none, R.id.status_text));
        assertStarted(SubscriptionLoadingActivity.class, none);
        // A product not in AD_FREE_SKUS counts as the ad-supported state, and it is also sent back
        // through loading.
        PurchaseVerifier.storePurchase(ctx, purchase("old_sku", true, false));
        SubscriptionManageActivity other = start(SubscriptionManageActivity.class, manage.getIntent());
        assertEquals(str(R.string.subscription_status_active_ad_supported), text(other, R.id.status_text));
        assertStarted(SubscriptionLoadingActivity.class, other);

        // Each manage screen schedules the check as unique periodic work, 7 h, on a network
        List<WorkInfo> infos = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("refresh_worker").get();
        // Three manage screens were started, yet there is one entry, because the unique work name
        // replaces or keeps a single schedule.
        assertEquals(1, infos.size());
        assertEquals(TimeUnit.HOURS.toMillis(7), infos.get(0).getPeriodicityInfo().getRepeatIntervalMillis());
        assertEquals(NetworkType.CONNECTED, infos.get(0).getConstraints().getRequiredNetworkType());
    }

    // Periodic check

    Result runWorker() {
        // Builds the worker against the test context and runs doWork synchronously on this thread.
        return TestListenableWorkerBuilder.from(ctx, BRefreshWorker.class).build().doWork();
    }

    @Test
    public void workerClearsOrStoresThePurchaseAndRetriesOnErrors() throws Exception {
        PurchaseVerifier.storePurchase(ctx, purchase(AD_FREE_SKUS[1], true, true));
        // A stored purchase that the store no longer reports is removed, and the run still
        // succeeds.
        assertEquals(Result.success(), runWorker()); // the store has none
        assertEquals("", sku());

        buys(purchase(AD_FREE_SKUS[0], true, false));
        assertEquals(Result.success(), runWorker());
        assertEquals(AD_FREE_SKUS[0], sku());
        assertTrue(PurchaseVerifier.shouldShowAds(ctx));
        // last checked over 11 days ago: the ad check drops it
        PurchaseVerifier.setLastCheckTime(ctx, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(12));
        assertTrue(PurchaseVerifier.shouldShowAds(ctx));
        assertEquals("", sku());

        // billing errors and a refused purchase ask for a retry
        for (String call : new String[] {"setup", "query", "feature"}) {
            // Purchases are cleared each round, so the forced failure on that call is the only
            // reason for the retry.
            BillingClient.setPurchasesForTest(null);
            BillingClient.setResponseCodeForTest(call, "feature".equals(call) ? -2 : 6);
            assertEquals(call, Result.retry(), runWorker());
        }
        // An unacknowledged purchase is not stored; the worker clears it and asks to retry.
        buys(purchase(AD_FREE_SKUS[0], false, true));
        assertEquals(Result.retry(), runWorker());
        assertEquals("", sku());
    }
}
