/*
 * Runs MainActivity, AlarmActivity and UnpluggedActivity under Robolectric with the UMP consent
 * and Google Mobile Ads classes shadowed, then checks prefs and an ordered list of ad events. The
 * shadows write to the static events list and to static fields, so reset clears them, along with
 * the app's static consent and ad flags, before every test. Helpers start MainActivity past its
 * help dialog, open the upgrade dialog's privacy button, and write or read int prefs, where -1
 * from pref means the key is absent.
 */
package apps.syrupy.fullbatterychargealarm;

import static android.content.DialogInterface.*;
import static com.google.android.ump.ConsentInformation.ConsentStatus.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.*;
import android.preference.PreferenceManager;
import android.view.View;
import androidx.appcompat.app.AlertDialog;
import com.google.android.gms.ads.*;
import com.google.android.gms.ads.interstitial.*;
import com.google.android.ump.*;
import com.google.android.ump.ConsentInformation.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import java.util.*;

/** Ads and consent through the app's code; the shadows at the end watch or steer the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AdsAndConsentTest.Consent.class, AdsAndConsentTest.Banner.class, AdsAndConsentTest.Interstitial.class},
        instrumentedPackages = {"com.google.android.ump", "com.google.android.gms.ads"})
public class AdsAndConsentTest {
    // Shared by all shadows in call order: load, resume, pause and destroy for the banner, and
    // iload and show for interstitials.
    static final List<String> events = new ArrayList<>();
    final Context app = RuntimeEnvironment.getApplication();
    final SyrupyApplication sy = (SyrupyApplication) app;

    @Before
    public void reset() {
        // Nulling the cached consent information makes the next activity request a consent update
        // again.
        ReflectionHelpers.setStaticField(ConsentManager.class, "consentInformation", null);
        AppSettings.setAdLoaded(false);
        AppSettings.setAdLoading(false);
        MainActivity.needsRecreate = false;
        ReflectionHelpers.setStaticField(MainActivity.class, "pendingPermissionRetry", false);
        events.clear();
        // Defaults: consent is not required, and interstitials show without a click.
        Consent.status = NOT_REQUIRED;
        Interstitial.mode = "show";
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-xhdpi")
    public void consentOncePerInstanceAndTheBannerFollowsTheActivity() {
        ActivityController<MainActivity> c = startMain();
        assertEquals(1, ump());
        assertEquals(1, pref("eucookie"));
        assertEquals(400, Banner.width); // adaptive: the container's width after layout
        // Clearing eucookie before a pause and resume shows that the same instance does not gather
        // consent again, since the value stays 0.
        put("eucookie", 0);
        c.pause().resume();
        passHelpDialog();
        assertEquals(0, pref("eucookie"));
        // The two pause events come from the two pauses; the resume between them records nothing.
        c.pause().stop().destroy();
        // no banner resume while eucookie is 0 (ads not allowed)
        assertEquals(List.of("load", "resume", "pause", "pause", "destroy"), events);
        // a new instance gathers again; no privacy form where none is required
        assertEquals(View.GONE, privacyButton(startMain().get()).getVisibility());
        assertEquals(1, pref("eucookie"));
    }

    @Test
    public void upgradeDialogOffersThePrivacyFormWhereRequired() {
        // With consent required and not yet given, the activity starts with eucookie 0 and never
        // loads the banner.
        Consent.status = REQUIRED;
        MainActivity a = startMain().get();
        assertEquals(0, pref("eucookie"));
        assertFalse(events.contains("load"));
        // Once the form reports consent obtained, eucookie becomes 1 and the banner load is the
        // last event.
        Consent.status = OBTAINED;
        privacyButton(a).performClick();
        idle();
        assertEquals(1, pref("eucookie"));
        assertEquals("load", events.get(events.size() - 1));
        // -1 makes the shadow's update fail, which must end in the load error toast.
        Consent.status = -1;
        privacyButton(a).performClick();
        idle();
        assertEquals(a.getString(R.string.text_consent_load_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void interstitialsOnMainAndUnpluggedScreensCountCallbacks() {
        // In fail mode the show reports an error, after which a fresh interstitial loads and
        // int_count stays at 2 because nothing was shown.
        interstitialDue();
        MainActivity a = startMain().get();
        Interstitial.mode = "fail";
        a.disableButton.performClick();
        assertEquals(List.of("load", "iload", "resume", "show", "iload"), events);
        assertEquals(2, pref("int_count"));
        // A clicked interstitial is counted in adlim_clks.
        Interstitial.mode = "click";
        a.disableButton.performClick();
        assertEquals(1, pref("adlim_clks"));
        // int_count is set back to 2 so the next screens find an interstitial due.
        put("int_count", 2);
        events.clear();
        // AlarmActivity preloads the held ad; its banner shows only while the keyguard is locked
        Robolectric.buildActivity(AlarmActivity.class).setup().pause();
        Shadows.shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        Robolectric.buildActivity(AlarmActivity.class).setup().pause();
        UnpluggedActivity u = Robolectric.buildActivity(UnpluggedActivity.class).setup().get();
        // The second AlarmActivity adds no iload because an ad is already held; its locked
        // keyguard yields the banner's load, resume and pause.
        assertEquals(List.of("iload", "load", "resume", "pause", "iload"), events);
        u.findViewById(R.id.button).performClick(); // shows it on close (UnpluggedActivityTest: the rest)
        assertEquals(2, pref("adlim_clks"));
    }

    @Test
    public void holderKeepsOneAdForThreeHoursAndServesTheAppOpenCalls() {
        MainActivity a = startMain().get();
        int[] done = {0};
        // done counts how often the app hands control back; both early calls must complete it
        // without showing anything.
        SyrupyApplication.AdCallback next = () -> done[0]++;
        sy.showAdWithCallback(a, next); // not due
        interstitialDue();
        sy.showAdWithCallback(a, next); // no holder yet
        assertEquals(2, done[0]);
        events.clear();
        // Two preloads produce a single iload; the second iload below comes from the expired ad.
        sy.preloadAd(app);
        sy.preloadAd(app);
        assertTrue(sy.isAdReadyOrLoad(a));
        // Backdating by exactly three hours makes the held ad stale, so the next check answers
        // false and starts a reload that the shadow completes at once, and the check after it
        // answers true.
        ReflectionHelpers.setField(sy.adHolder, "loadedAtMillis", System.currentTimeMillis() - 3 * 3600000L);
        assertFalse(sy.isAdReadyOrLoad(a));
        assertTrue(sy.isAdReadyOrLoad(a));
        assertEquals(List.of("iload", "iload"), events);
        events.clear();
        startMain();
        // MainActivity's own interstitial, the held ad, then the banner; the holder loads the next ad.
        assertEquals(List.of("iload", "show", "load", "resume", "iload", "resume"), events);
        // Opened from a notification click, UnpluggedActivity shows the held ad at once, then
        // int_count resets to 0 and the click is counted.
        put("int_count", 2);
        events.clear();
        Interstitial.mode = "click";
        Robolectric.buildActivity(UnpluggedActivity.class,
                new Intent(app, UnpluggedActivity.class).putExtra("setNotificationClickedToTrue", 1)).setup();
        assertEquals(List.of("show", "iload"), events);
        assertEquals(0, pref("int_count"));
        assertEquals(1, pref("adlim_clks"));
    }

    @Test
    public void interstitialsAreDueAtSaturatedCountersAndAdsStopAfter22ClicksIn24Hours() {
        interstitialDue();
        put("int_count", 1);
        put("completion_qty", Integer.MAX_VALUE - 1);
        AppSettings.incrementIntCount(app); // not counted below saturation
        // At saturation the counter moves from 1 to 2, which makes an interstitial due;
        // completion_qty2 at 7 then blocks it again.
        put("completion_qty", Integer.MAX_VALUE);
        assertFalse(AppSettings.shouldShowInterstitial(app));
        AppSettings.incrementIntCount(app);
        assertTrue(AppSettings.shouldShowInterstitial(app));
        put("completion_qty2", 7);
        assertFalse(AppSettings.shouldShowInterstitial(app));

        startMain();
        // 22 banner clicks are allowed, and canShowAds turns false after them.
        for (int i = 0; i < 22; i++) {
            assertTrue(ConsentManager.canShowAds(app));
            Banner.listener.onAdClicked();
        }
        assertFalse(ConsentManager.canShowAds(app));
        // A window that started 86399 seconds ago is still within 24 hours, so the clicks still
        // count; one that started 86401 seconds ago has lapsed.
        assertFalse(clicksCountedSince(-86399));
        assertTrue(clicksCountedSince(-86401)); // the window expired
        // A window start 60 seconds in the future is treated as a clock change and also stops the
        // clicks from counting.
        put("adlim_clks", 22);
        assertTrue(clicksCountedSince(60)); // the clock went back
    }

    // Moves the click window's start by the given seconds from now and reports whether ads are
    // allowed.
    boolean clicksCountedSince(long seconds) {
        AppPrefs.getPrefs(app).edit().putLong("adlim_lastinterval", AdClickLimit.nowSeconds() + seconds).commit();
        return ConsentManager.canShowAds(app);
    }

    // Saturated completion counters and an int_count of 2 make the next interstitial due.
    void interstitialDue() {
        put("completion_qty", Integer.MAX_VALUE);
        put("completion_qty2", Integer.MAX_VALUE);
        put("int_count", 2);
    }

    void put(String key, int value) { AppPrefs.getPrefs(app).edit().putInt(key, value).commit(); }
    int pref(String key) { return AppPrefs.getPrefs(app).getInt(key, -1); }
    // Read from the default shared preferences rather than AppPrefs.
    int ump() { return PreferenceManager.getDefaultSharedPreferences(app).getInt("umpconsentvalue", -1); }
    static void idle() { ShadowLooper.idleMainLooper(); }

    // The upgrade dialog's privacy options button.
    View privacyButton(MainActivity a) {
        // Choosing the EnableAlarm item opens the upgrade dialog; its neutral button then opens
        // the dialog whose negative button is returned.
        Shadows.shadowOf(a).clickMenuItem(R.id.EnableAlarm);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_NEUTRAL).performClick();
        idle();
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_NEGATIVE);
    }

    // The signature check fails here; cancelling its help dialog runs the startup flow.
    ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        passHelpDialog();
        return c;
    }

    static void passHelpDialog() {
        idle();
        ShadowDialog.getLatestDialog().cancel();
        idle();
    }

    /** A consent region: the update gives the status set here, or fails. */
    @Implements(value = ConsentInformation.class, isInAndroidSdk = false)
    public static class Consent {
        static int status; // -1: the update fails
        @RealObject ConsentInformation real;

        @Implementation
        protected void requestConsentInfoUpdate(Activity a, ConsentRequestParameters p,
                OnConsentInfoUpdateSuccessListener ok, OnConsentInfoUpdateFailureListener failed) {
            // Sets the real object's status field before answering, so the app reads the chosen
            // status afterwards.
            ReflectionHelpers.setField(real, "consentStatus", status);
            // Both listeners are called synchronously, so the app's handling finishes before the
            // request call returns.
            if (status < 0) failed.onConsentInfoUpdateFailure(new FormError(2, "offline"));
            else ok.onConsentInfoUpdateSuccess();
        }
    }

    /** Records what the app asks of its banner. */
    @Implements(value = AdView.class, isInAndroidSdk = false)
    public static class Banner extends ShadowViewGroup {
        static AdListener listener;
        static int width;

        @Implementation protected void setAdListener(AdListener l) { listener = l; }
        /**
         * Records the adaptive size's width in dp, which the first test checks against the 400dp
         * qualifier.
         */
        @Implementation protected void setAdSize(AdSize s) { width = ReflectionHelpers.getField(s, "width"); }
        @Implementation protected void loadAd(AdRequest r) { events.add("load"); }
        @Implementation protected void pause() { events.add("pause"); }
        @Implementation protected void resume() { events.add("resume"); }
        @Implementation protected void destroy() { events.add("destroy"); }
    }

    /** Loads at once; show() reports a failure (code 1), or shown and dismissed with a click or not. */
    @Implements(value = InterstitialAd.class, isInAndroidSdk = false)
    public static class Interstitial {
        static String mode;
        FullScreenContentCallback callback;

        @Implementation
        protected static void load(Context c, String unit, AdRequest r, InterstitialAdLoadCallback cb) {
            events.add("iload");
            // Answers synchronously with a bare instance, so a load completes before the caller
            // returns.
            cb.onAdLoaded(ReflectionHelpers.callConstructor(InterstitialAd.class));
        }

        @Implementation protected void setFullScreenContentCallback(FullScreenContentCallback cb) { callback = cb; }

        @Implementation
        protected void show(Activity a) {
            events.add("show");
            if (mode.equals("fail")) {
                callback.onAdFailedToShowFullScreenContent(new AdError(1, "", ""));
                return;
            }
            // The other modes report shown, then clicked if set, then dismissed, in that order.
            callback.onAdShowedFullScreenContent();
            if (mode.equals("click")) callback.onAdClicked();
            callback.onAdDismissedFullScreenContent();
        }
    }
}
