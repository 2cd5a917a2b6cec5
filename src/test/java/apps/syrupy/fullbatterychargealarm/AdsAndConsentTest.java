package apps.syrupy.fullbatterychargealarm;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static com.google.android.ump.ConsentInformation.ConsentStatus.NOT_REQUIRED;
import static com.google.android.ump.ConsentInformation.ConsentStatus.OBTAINED;
import static com.google.android.ump.ConsentInformation.ConsentStatus.REQUIRED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.*;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Ads and consent through the app's code; the shadows at the end watch or steer the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AdsAndConsentTest.Consent.class, AdsAndConsentTest.Banner.class, AdsAndConsentTest.Interstitial.class},
        instrumentedPackages = {"com.google.android.ump", "com.google.android.gms.ads"})
public class AdsAndConsentTest {
    static final List<String> events = new ArrayList<>();
    final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        ReflectionHelpers.setStaticField(ConsentManager.class, "consentInformation", null);
        AppSettings.setAdLoaded(false);
        AppSettings.setAdLoading(false);
        MainActivity.needsRecreate = false;
        ReflectionHelpers.setStaticField(MainActivity.class, "pendingPermissionRetry", false);
        events.clear();
        Consent.status = NOT_REQUIRED;
        Consent.fail = false;
        Interstitial.mode = "show";
    }

    @Test
    public void consentIsGatheredOncePerInstanceAndStored() {
        ActivityController<MainActivity> c = startMain();
        assertEquals(1, ump());
        assertEquals(1, pref("eucookie"));
        put("eucookie", 0);
        c.pause().resume();
        passHelpDialog();
        assertEquals(0, pref("eucookie"));
        startMain();
        assertEquals(1, pref("eucookie"));
    }

    @Test
    public void upgradeDialogOffersPrivacyOptionsWhereRequiredAndTheFormUpdatesTheState() {
        Consent.status = REQUIRED;
        MainActivity a = startMain().get();
        assertEquals(2, ump());
        assertEquals(0, pref("eucookie"));
        assertFalse(events.contains("load"));
        Consent.status = OBTAINED;
        upgradeDialog(a).getButton(BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(3, ump());
        assertEquals(1, pref("eucookie"));
        assertEquals("load", events.get(events.size() - 1));
        Consent.fail = true;
        upgradeDialog(a).getButton(BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(a.getString(R.string.text_consent_load_error), ShadowToast.getTextOfLatestToast());
        Consent.status = NOT_REQUIRED;
        Consent.fail = false;
        assertEquals(View.GONE, upgradeDialog(startMain().get()).getButton(BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-xhdpi")
    public void bannerLoadsAfterLayoutAtContainerWidthAndFollowsTheActivity() {
        ActivityController<MainActivity> c = startMain();
        assertEquals(400, Banner.width);
        assertEquals(List.of("load", "resume"), events);
        events.clear();
        c.pause().resume();
        passHelpDialog();
        c.pause().stop().destroy();
        assertEquals(List.of("pause", "resume", "pause", "destroy"), events);
    }

    // AlarmActivity sets its banner up only behind a locked keyguard, which it never reports.
    @Test
    public void alarmActivityLeavesItsBannerAloneAndPreloadsTheHeldAd() {
        interstitialDue();
        startMain();
        events.clear();
        Robolectric.buildActivity(AlarmActivity.class).setup().pause();
        assertEquals(List.of("iload"), events);
    }

    @Test
    public void mainActivityShowsItsInterstitialAfterDisableAndCountsTheCallbacks() {
        interstitialDue();
        MainActivity a = startMain().get();
        assertEquals(List.of("load", "iload", "resume"), events);
        events.clear();
        Interstitial.mode = "fail";
        a.disableButton.performClick();
        assertEquals(List.of("show", "iload"), events);
        assertEquals(2, pref("int_count"));
        Interstitial.mode = "click";
        a.disableButton.performClick();
        assertEquals(0, pref("int_count"));
        assertEquals(1, pref("adlim_clks"));
        assertEquals(List.of("show", "iload", "show"), events);
    }

    @Test
    public void interstitialIsDueOnlyWithBothCountersSaturatedAndTwoCounts() {
        interstitialDue();
        put("int_count", 1);
        put("completion_qty", Integer.MAX_VALUE - 1);
        AppSettings.incrementIntCount(app);
        put("completion_qty", Integer.MAX_VALUE);
        assertFalse(AppSettings.shouldShowInterstitial(app));
        AppSettings.incrementIntCount(app);
        assertTrue(AppSettings.shouldShowInterstitial(app));
        put("completion_qty2", 7);
        assertFalse(AppSettings.shouldShowInterstitial(app));
    }

    @Test
    public void unpluggedScreenShowsItsInterstitialOnCloseThenFinishes() {
        interstitialDue();
        startMain();
        events.clear();
        UnpluggedActivity u = Robolectric.buildActivity(UnpluggedActivity.class).setup().get();
        assertEquals(List.of("iload"), events);
        Interstitial.mode = "click";
        u.findViewById(R.id.button).performClick();
        assertEquals(0, pref("int_count"));
        assertEquals(1, pref("adlim_clks"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(u.isFinishing());
    }

    @Test
    public void appOpenAdRunsThroughTheHolderForMainAndUnpluggedScreens() {
        interstitialDue();
        startMain();
        ((SyrupyApplication) app).preloadAd(app);
        events.clear();
        startMain();
        assertEquals(0, pref("int_count"));
        // MainActivity's own interstitial, the held ad, then the banner; the holder loads the next ad.
        assertEquals(List.of("iload", "show", "load", "resume", "iload", "resume"), events);
        put("int_count", 2);
        events.clear();
        Intent notification = new Intent(app, UnpluggedActivity.class).putExtra("setNotificationClickedToTrue", 1);
        Robolectric.buildActivity(UnpluggedActivity.class, notification).setup();
        assertEquals(List.of("show", "iload"), events);
        assertEquals(0, pref("int_count"));
    }

    @Test
    public void holderKeepsOneAdForThreeHoursAndAlwaysContinuesTheCaller() {
        SyrupyApplication sy = (SyrupyApplication) app;
        Activity a = Robolectric.setupActivity(Activity.class);
        int[] done = {0};
        sy.showAdWithCallback(a, () -> done[0]++);
        interstitialDue();
        startMain();
        sy.showAdWithCallback(a, () -> done[0]++);
        events.clear();
        sy.preloadAd(app);
        sy.preloadAd(app);
        assertTrue(sy.isAdReadyOrLoad(a));
        ReflectionHelpers.setField(sy.adHolder, "loadedAtMillis", System.currentTimeMillis() - 3 * 3600000L);
        assertFalse(sy.isAdReadyOrLoad(a));
        assertTrue(sy.isAdReadyOrLoad(a));
        assertEquals(List.of("iload", "iload"), events);
        Interstitial.mode = "click";
        sy.showAdWithCallback(a, () -> done[0]++);
        assertEquals(3, done[0]);
        assertEquals(0, pref("int_count"));
        assertEquals(1, pref("adlim_clks"));
    }

    @Test
    public void adsStopAfter22ClicksUntilTheWindowExpiresOrTheClockGoesBack() {
        startMain();
        for (int i = 0; i < 22; i++) {
            assertTrue(ConsentManager.canShowAds(app));
            Banner.listener.onAdClicked();
        }
        assertFalse(ConsentManager.canShowAds(app));
        assertFalse(clicksCountedSince(-86399));
        assertTrue(clicksCountedSince(-86401));
        put("adlim_clks", 22);
        assertTrue(clicksCountedSince(60));
    }

    private boolean clicksCountedSince(long seconds) {
        AppPrefs.getPrefs(app).edit().putLong("adlim_lastinterval", AdClickLimit.nowSeconds() + seconds).commit();
        return ConsentManager.canShowAds(app);
    }

    private void interstitialDue() {
        put("completion_qty", Integer.MAX_VALUE);
        put("completion_qty2", Integer.MAX_VALUE);
        put("int_count", 2);
    }

    private void put(String key, int value) {
        AppPrefs.getPrefs(app).edit().putInt(key, value).commit();
    }

    private int pref(String key) {
        return AppPrefs.getPrefs(app).getInt(key, -1);
    }

    private int ump() {
        return PreferenceManager.getDefaultSharedPreferences(app).getInt("umpconsentvalue", -1);
    }

    private AlertDialog upgradeDialog(MainActivity a) {
        shadowOf(a).clickMenuItem(R.id.EnableAlarm);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_NEUTRAL).performClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        passHelpDialog();
        return c;
    }

    // The signature check fails here; cancelling its help dialog runs the startup flow.
    private static void passHelpDialog() {
        idle();
        ShadowDialog.getLatestDialog().cancel();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A consent region: the update gives the status set here, or fails. */
    @Implements(value = ConsentInformation.class, isInAndroidSdk = false)
    public static class Consent {
        static int status;
        static boolean fail;
        @RealObject ConsentInformation real;

        @Implementation
        protected void requestConsentInfoUpdate(Activity a, ConsentRequestParameters p,
                ConsentInformation.OnConsentInfoUpdateSuccessListener ok,
                ConsentInformation.OnConsentInfoUpdateFailureListener failed) {
            ReflectionHelpers.setField(real, "consentStatus", status);
            if (fail) failed.onConsentInfoUpdateFailure(new FormError(2, "offline"));
            else ok.onConsentInfoUpdateSuccess();
        }
    }

    /** Records what the app asks of its banner. */
    @Implements(value = AdView.class, isInAndroidSdk = false)
    public static class Banner extends ShadowViewGroup {
        static AdListener listener;
        static int width;

        @Implementation protected void setAdListener(AdListener l) { listener = l; }
        @Implementation protected void setAdSize(AdSize s) { width = ReflectionHelpers.getField(s, "width"); }
        @Implementation protected void loadAd(AdRequest r) { events.add("load"); }
        @Implementation protected void pause() { events.add("pause"); }
        @Implementation protected void resume() { events.add("resume"); }
        @Implementation protected void destroy() { events.add("destroy"); }
    }

    /** Loads at once; show() reports shown and dismissed, with a click, or a failure (code 1). */
    @Implements(value = InterstitialAd.class, isInAndroidSdk = false)
    public static class Interstitial {
        static String mode;
        FullScreenContentCallback callback;

        @Implementation
        protected static void load(Context c, String unit, AdRequest r, InterstitialAdLoadCallback cb) {
            events.add("iload");
            cb.onAdLoaded(ReflectionHelpers.callConstructor(InterstitialAd.class));
        }

        @Implementation protected void setFullScreenContentCallback(FullScreenContentCallback cb) { callback = cb; }

        @Implementation
        protected void show(Activity a) {
            events.add("show");
            if (mode.equals("fail")) callback.onAdFailedToShowFullScreenContent(new AdError(1, "", ""));
            else {
                callback.onAdShowedFullScreenContent();
                if (mode.equals("click")) callback.onAdClicked();
                callback.onAdDismissedFullScreenContent();
            }
        }
    }
}
