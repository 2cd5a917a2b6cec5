package apps.syrupy.fullbatterychargealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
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

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UnpluggedActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        BatteryService.fullChargeMode = true;
        UnpluggedActivity.finishScheduled = false;
        clearConsent();
    }

    private static void clearConsent() throws Exception {
        Field consent = ConsentManager.class.getDeclaredField("consentInformation");
        consent.setAccessible(true);
        consent.set(null, null);
    }

    private SharedPreferences prefs() {
        return AppPrefs.getPrefs(app);
    }

    private void counts(int qty, int qty2, int intCount) {
        prefs().edit().putInt("completion_qty", qty).putInt("completion_qty2", qty2)
                .putInt("int_count", intCount).commit();
    }

    /** The intent the unplug reminder notification opens. */
    private Intent reminderIntent() {
        BatteryService.showUnpluggedNotification(app);
        Notification n = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private ActivityController<UnpluggedActivity> open(Intent intent, boolean consentFirst) {
        ActivityController<UnpluggedActivity> c = Robolectric.buildActivity(UnpluggedActivity.class, intent).create();
        if (consentFirst) {
            ConsentManager.loadConsent(c.get(), e -> { }, e -> { });
        }
        c.start().resume().visible();
        idle(1000);
        return c;
    }

    private ActivityController<UnpluggedActivity> open() {
        return open(new Intent(app, UnpluggedActivity.class), false);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(UnpluggedActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private Intent chooserTarget(UnpluggedActivity a) {
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    // Job 1: message with the time from fully charged to unplug, with and without the custom percentage.
    @Test
    public void fullChargeMessageShowsChargeDurationFromReminder() {
        AppSettings.setFullyChargedTime(app, System.currentTimeMillis() - 3723000L);
        Intent intent = reminderIntent();
        assertEquals(UnpluggedActivity.class.getName(), intent.getComponent().getClassName());
        UnpluggedActivity a = open(intent, false).get();
        assertEquals("Battery full.\nYour phone stayed plugged in for 01:02:03 after it was fully charged.",
                text(a, R.id.textView));

        prefs().edit().putBoolean("custom_battery_percentage_enabled", true).putInt("custom_battery_percentage", 80).commit();
        a = open(intent, false).get();
        assertEquals("Battery charged to 80%.\nYour phone stayed plugged in for 01:02:03 after that.",
                text(a, R.id.textView));
    }

    @Test
    public void lowBatteryAlarmUsesOtherTitleDescriptionAndMessage() {
        BatteryService.fullChargeMode = false;
        AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        AppSettings.setFullyChargedTime(app, System.currentTimeMillis() - 61000L);
        app.sendBroadcast(new Intent("ALARM_ACTIVITY_DISMISS_ALARM").setPackage(app.getPackageName()));
        idle(10);
        Intent intent = shadowOf(alarm).getNextStartedActivity();
        assertEquals(UnpluggedActivity.class.getName(), intent.getComponent().getClassName());
        UnpluggedActivity a = open(intent, false).get();
        assertEquals("Charger unplugged", a.getTitle().toString());
        assertEquals("Phone unplugged", a.findViewById(R.id.imageView).getContentDescription().toString());
        assertEquals("Charger unplugged.\nTime plugged in after full charge: 00:01:01", text(a, R.id.textView));
    }

    // Job 2: close with nothing due finishes at once.
    @Test
    public void closeFinishesWhenNothingIsDue() {
        UnpluggedActivity a = open().get();
        a.findViewById(R.id.button).performClick();
        assertTrue(a.isFinishing());
    }

    // Job 2: a due, loaded interstitial is shown; the finish follows after a delay unless paused.
    @Test
    public void closeShowsLoadedInterstitialThenFinishesAfterDelay() {
        counts(Integer.MAX_VALUE, Integer.MAX_VALUE, 2);
        ActivityController<UnpluggedActivity> c = open(new Intent(app, UnpluggedActivity.class), true);
        UnpluggedActivity a = c.get();
        a.findViewById(R.id.button).performClick();
        assertEquals(0, prefs().getInt("int_count", -1));
        assertTrue(UnpluggedActivity.finishScheduled);
        assertFalse(a.isFinishing());
        idle(2001);
        assertTrue(a.isFinishing());

        counts(Integer.MAX_VALUE, Integer.MAX_VALUE, 2);
        c = open(new Intent(app, UnpluggedActivity.class), true);
        c.get().findViewById(R.id.button).performClick();
        c.pause();
        assertFalse(UnpluggedActivity.finishScheduled);
        idle(3000);
        assertFalse(c.get().isFinishing());
    }

    // Job 2: with an interstitial due but none loaded, close waits, then finishes; pause cancels the wait.
    @Test
    public void closeWaitsForInterstitialAndPauseCancelsTheWait() throws Exception {
        counts(Integer.MAX_VALUE, Integer.MAX_VALUE, 2);
        ActivityController<UnpluggedActivity> c = open();
        ConsentManager.loadConsent(c.get(), e -> { }, e -> { });
        c.get().findViewById(R.id.button).performClick();
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.INVISIBLE, c.get().findViewById(R.id.button).getVisibility());
        idle(2100);
        assertTrue(c.get().isFinishing());

        clearConsent();
        c = open();
        ConsentManager.loadConsent(c.get(), e -> { }, e -> { });
        c.get().findViewById(R.id.button).performClick();
        c.pause();
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.button).getVisibility());
        assertEquals(View.INVISIBLE, c.get().findViewById(R.id.progressBar).getVisibility());
        idle(3000);
        assertFalse(c.get().isFinishing());
    }

    // Jobs 2 and 4: at four completions the review flow is loaded on resume and launched by close.
    @Test
    public void closeLaunchesLoadedReviewFlowAndUpdatesCounters() {
        counts(4, 4, 0);
        UnpluggedActivity a = open().get();
        assertEquals(1, prefs().getInt("app_rprompt_type_flag", -1));
        a.findViewById(R.id.button).performClick();
        assertEquals(Integer.MAX_VALUE, prefs().getInt("completion_qty", 0));
        assertEquals(4, prefs().getInt("completion_qty2", 0));
        assertTrue(a.isFinishing());
    }

    // Job 3: below four completions the action button stays hidden; otherwise it shares the store link.
    @Test
    public void actionButtonSharesStoreLinkAfterFourCompletions() {
        counts(3, 3, 0);
        assertEquals(View.INVISIBLE, open().get().findViewById(R.id.button2).getVisibility());

        counts(Integer.MAX_VALUE, 4, 0);
        UnpluggedActivity a = open().get();
        Button action = a.findViewById(R.id.button2);
        assertEquals(View.VISIBLE, action.getVisibility());
        assertEquals("Share", action.getText().toString());
        action.performClick();
        Intent send = chooserTarget(a);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // Job 3: both counters saturated, no interstitial due: the code picks subscription on 68 of 100 draws.
    @Test
    public void actionButtonOpensSubscriptionWhenChosen() {
        counts(Integer.MAX_VALUE, Integer.MAX_VALUE, 0);
        for (int i = 0; i < 30; i++) {
            UnpluggedActivity a = open().get();
            Button action = a.findViewById(R.id.button2);
            if (action.getText().toString().equals("Remove ads")) {
                action.performClick();
                assertEquals(SubscriptionLoadingActivity.class.getName(),
                        shadowOf(a).getNextStartedActivity().getComponent().getClassName());
                return;
            }
        }
        throw new AssertionError("subscription button never chosen");
    }

    // Job 4: the share prompt at six (second count), with the counter changes on each button and on cancel.
    @Test
    public void sharePromptButtonsAndCancelSetSecondCounter() {
        counts(0, 6, 0);
        UnpluggedActivity a = open().get();
        AlertDialog d = dialog();
        assertEquals("Share the app with friends who charge their phones overnight.",
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals(Integer.MAX_VALUE, prefs().getInt("completion_qty2", 0));
        assertTrue(chooserTarget(a).getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("https://play.google.com/store/apps/details?id=" + app.getPackageName()));

        counts(0, 6, 0);
        open();
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(10);
        assertEquals(Integer.MAX_VALUE, prefs().getInt("completion_qty2", 0));

        counts(0, 6, 0);
        open();
        dialog().cancel();
        idle(10);
        int qty2 = prefs().getInt("completion_qty2", 0);
        assertTrue(qty2 == 4 || qty2 == Integer.MAX_VALUE);
    }

    // Job 4: when the review roll is stored as 0, the rate dialog shows instead of the review flow.
    @Test
    public void reviewRollOffShowsRateDialogInstead() {
        counts(4, 4, 0);
        prefs().edit().putInt("app_rprompt_type_flag", 0).commit();
        open();
        assertEquals("Did the alarm help you unplug in time?",
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
    }

    // AdPolicy: the roll is stored once; the second review error turns the review prompt off for good.
    @Test
    public void reviewRollAndErrorCount() {
        counts(7, 7, 0);
        assertTrue(AdPolicy.rollReviewPrompt(app));
        assertEquals(1, prefs().getInt("app_rprompt_type_flag", -1));
        AdPolicy.handleReviewError(app);
        assertEquals(1, AdPolicy.getReviewErrorCount(app));
        assertTrue(AdPolicy.rollReviewPrompt(app));
        assertEquals(7, prefs().getInt("completion_qty2", 0));
        AdPolicy.handleReviewError(app);
        assertFalse(AdPolicy.rollReviewPrompt(app));
        assertEquals(3, prefs().getInt("completion_qty2", 0));
    }
}
