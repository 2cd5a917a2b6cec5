/*
 * Robolectric tests for UnpluggedActivity, the screen opened from the unplug reminder or after a
 * low-battery alarm is dismissed. It shows how long the phone stayed plugged in, and its close and
 * action buttons depend on counters in AppPrefs. Those counters are completion_qty,
 * completion_qty2 and int_count; they decide whether an interstitial, the review flow, the rate
 * dialog, the share prompt or the subscription button comes up. Tests write the counters, open the
 * screen with a fixed intent and advance the main looper clock so delayed finishes and dialogs
 * happen. BatteryService.fullChargeMode and ConsentManager's static consent object are shared
 * between tests, so setUp resets both.
 */
package apps.syrupy.fullbatterychargealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UnpluggedActivityTest {

    /**
     * A saturated counter; the screen itself writes this value once a prompt is done with, as the
     * later asserts on the counters show.
     */
    private static final int MAX = Integer.MAX_VALUE;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The store page address for this package, expected in every share text.
     */
    private final String storeLink = "https://play.google.com/store/apps/details?id=" + app.getPackageName();

    @Before
    public void setUp() {
        // Full-charge mode selects the battery-full wording; the low-battery test switches it off.
        BatteryService.fullChargeMode = true;
        // The consent object is a private static, so it is cleared by reflection; otherwise
        // consent loaded in one test would carry into the next.
        ReflectionHelpers.setStaticField(ConsentManager.class, "consentInformation", null);
    }

    private SharedPreferences prefs() {
        return AppPrefs.getPrefs(app);
    }

    private int qty2() {
        return prefs().getInt("completion_qty2", 0);
    }

    /**
     * commit writes synchronously, so the activity reads these values when it is created.
     */
    private void counts(int qty, int qty2, int intCount) {
        prefs().edit().putInt("completion_qty", qty).putInt("completion_qty2", qty2)
                .putInt("int_count", intCount).commit();
    }

    private static void idle(long ms) {
        // Advances the main looper clock, running every task posted with a delay up to that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // The intent must name this screen.
    private UnpluggedActivity open(Intent intent) {
        // The intent is checked first, so intents taken from a notification or a started activity
        // must really target this screen.
        assertEquals(UnpluggedActivity.class.getName(), intent.getComponent().getClassName());
        UnpluggedActivity a = Robolectric.buildActivity(UnpluggedActivity.class, intent).setup().get();
        idle(1000);
        return a;
    }

    private UnpluggedActivity open() {
        return open(new Intent(app, UnpluggedActivity.class));
    }

    private static void close(UnpluggedActivity a) {
        a.findViewById(R.id.button).performClick();
    }

    // Interstitial due: consent before resume loads it; consent after leaves none loaded.
    private ActivityController<UnpluggedActivity> closeWithInterstitialDue(boolean loaded) {
        // Both completion counts saturated and int_count at 2 make an interstitial due. setUp runs
        // again after this, so consent starts empty even when called in a loop.
        counts(MAX, MAX, 2);
        setUp();
        ActivityController<UnpluggedActivity> c = Robolectric.buildActivity(UnpluggedActivity.class).create();
        if (!loaded) c.start().resume();
        ConsentManager.loadConsent(c.get(), e -> { }, e -> { });
        if (loaded) c.start().resume();
        idle(1000);
        close(c.get());
        return c;
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private AlertDialog sharePrompt() {
        // A second count of six, with the first at zero, brings up the share prompt when the
        // screen opens.
        counts(0, 6, 0);
        open();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private Intent chooserTarget() {
        // The started activity is a chooser, and the actual send intent is inside its
        // EXTRA_INTENT.
        return shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    // Opened from the unplug reminder; with nothing due, close finishes at once.
    @Test
    public void fullChargeMessageShowsChargeDurationFromReminder() {
        // 3723000 ms is 1 h, 2 min and 3 s, which the message renders as 01:02:03.
        AppSettings.setFullyChargedTime(app, System.currentTimeMillis() - 3723000L);
        BatteryService.showUnpluggedNotification(app);
        // The notification's PendingIntent keeps the intent it wraps, so the screen opens exactly
        // as a tap would open it.
        Intent intent = shadowOf(shadowOf(app.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0).contentIntent).getSavedIntent();
        UnpluggedActivity a = open(intent);
        assertEquals("Battery full.\nYour phone stayed plugged in for 01:02:03 after it was fully charged.",
                text(a.findViewById(R.id.textView)));
        close(a);
        assertTrue(a.isFinishing());

        // With a custom percentage on, the wording names 80% instead of full, and the duration
        // stays the same.
        prefs().edit().putBoolean("custom_battery_percentage_enabled", true).putInt("custom_battery_percentage", 80).commit();
        assertEquals("Battery charged to 80%.\nYour phone stayed plugged in for 01:02:03 after that.",
                text(open(intent).findViewById(R.id.textView)));
    }

    // Opened from AlarmActivity's dismiss after a low-battery alarm.
    @Test
    public void lowBatteryAlarmUsesOtherTitleDescriptionAndMessage() {
        BatteryService.fullChargeMode = false;
        // Setting up AlarmActivity registers its dismiss receiver; 61000 ms is then reported as
        // 00:01:01.
        Robolectric.buildActivity(AlarmActivity.class).setup();
        AppSettings.setFullyChargedTime(app, System.currentTimeMillis() - 61000L);
        app.sendBroadcast(new Intent("ALARM_ACTIVITY_DISMISS_ALARM").setPackage(app.getPackageName()));
        idle(10);
        UnpluggedActivity a = open(shadowOf(app).getNextStartedActivity());
        assertEquals("Charger plugged in", a.getTitle().toString());
        assertEquals("Phone unplugged", a.findViewById(R.id.imageView).getContentDescription().toString());
        assertEquals("Charger plugged in.\nTime from the low-battery alarm to plugging in: 00:01:01", text(a.findViewById(R.id.textView)));
    }

    // A loaded interstitial is shown (the count resets), then the finish comes after a delay;
    // a loading one is waited for. Pause cancels both.
    @Test
    public void closeShowsOrWaitsForADueInterstitialAndPauseCancels() {
        UnpluggedActivity a = closeWithInterstitialDue(true).get();
        // Showing the interstitial resets int_count to 0 right away, and the screen stays open
        // until the delay passes.
        assertEquals(0, prefs().getInt("int_count", -1));
        assertFalse(a.isFinishing());
        idle(2001);
        assertTrue(a.isFinishing());

        a = closeWithInterstitialDue(false).get();
        // While the ad is still loading, a progress bar shows, and the screen finishes within 2100
        // ms.
        assertEquals(View.VISIBLE, a.findViewById(R.id.progressBar).getVisibility());
        idle(2100);
        assertTrue(a.isFinishing());

        for (boolean loaded : new boolean[] {true, false}) {
            ActivityController<UnpluggedActivity> c = closeWithInterstitialDue(loaded);
            // Pausing before the delay ends stops the finish in both cases, even 3000 ms later.
            c.pause();
            idle(3000);
            assertFalse(c.get().isFinishing());
        }
    }

    // Close launches the review flow loaded on resume; the second review error (not
    // the first) turns it into the rate dialog.
    @Test
    public void closeLaunchesReviewFlowUntilTheSecondReviewError() {
        counts(4, 4, 0);
        UnpluggedActivity a = open();
        close(a);
        // Launching the review flow saturates the first count and leaves the second at 4.
        assertEquals(MAX, prefs().getInt("completion_qty", 0));
        assertEquals(4, qty2());
        assertTrue(a.isFinishing());

        counts(7, 7, 0);
        AdPolicy.handleReviewError(app);
        // After one review error the review prompt can still be chosen; the second error lowers
        // the second count to 3.
        assertTrue(AdPolicy.rollReviewPrompt(app));
        AdPolicy.handleReviewError(app);
        assertEquals(3, qty2());
        open();
        assertEquals("Did the alarm help you unplug in time?", text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)));
    }

    // Hidden below four completions; then it shares the store link or, both counts
    // saturated, opens the subscription screen on 68 of 100 draws.
    @Test
    public void actionButtonSharesOrOpensSubscription() {
        counts(3, 3, 0);
        // INVISIBLE keeps the button's space in the layout while it is hidden below four
        // completions.
        assertEquals(View.INVISIBLE, open().findViewById(R.id.button2).getVisibility());
        counts(MAX, 4, 0);
        TextView action = open().findViewById(R.id.button2);
        assertEquals(View.VISIBLE, action.getVisibility());
        action.performClick();
        Intent send = chooserTarget();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(storeLink, send.getStringExtra(Intent.EXTRA_TEXT));

        // The choice is random, so up to 30 openings are tried; the chance of missing it every
        // time is 0.32^30, about 1.4e-15.
        counts(MAX, MAX, 0);
        for (int i = 0; i < 30; i++) {
            action = open().findViewById(R.id.button2);
            if (text(action).equals("Remove ads")) {
                action.performClick();
                assertEquals(SubscriptionLoadingActivity.class.getName(),
                        shadowOf(app).getNextStartedActivity().getComponent().getClassName());
                return;
            }
        }
        throw new AssertionError("subscription button never chosen");
    }

    // The share prompt at six; each button and cancel set the second count.
    @Test
    public void sharePromptButtonsAndCancelSetSecondCounter() {
        AlertDialog d = sharePrompt();
        assertEquals("Share the app with friends who charge their phones overnight.",
                text(d.findViewById(android.R.id.message)));
        // Positive saturates the second count and shares text ending with the store link.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals(MAX, qty2());
        assertTrue(chooserTarget().getStringExtra(Intent.EXTRA_TEXT).endsWith(storeLink));

        sharePrompt().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(10);
        assertEquals(MAX, qty2());

        sharePrompt().cancel();
        idle(10);
        // Cancel may leave the count at 4 or saturate it, and either value passes.
        assertTrue(qty2() == 4 || qty2() == MAX);
    }
}
