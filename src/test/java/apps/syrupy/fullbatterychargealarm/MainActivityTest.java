package apps.syrupy.fullbatterychargealarm;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.content.DialogInterface.*;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.*;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.android.gms.ads.AdView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import nl.dionsegijn.konfetti.xml.KonfettiView;
import pl.bclogic.pulsator4droid.library.PulsatorLayout;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.FullScreenIntentGrant.class)
public class MainActivityTest {

    /** Robolectric has no setter for the Android 14 full-screen-intent grant. */
    @Implements(NotificationManager.class)
    public static class FullScreenIntentGrant extends ShadowNotificationManager {
        @Implementation(minSdk = 34)
        protected boolean canUseFullScreenIntent() {
            return true;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        ReflectionHelpers.setStaticField(MainActivity.class, "pendingPermissionRetry", false);
        MainActivity.needsRecreate = false;
        AlarmService.serviceActive = false;
        AlarmService.stopRequested = false;
        permissions(true, true);
    }

    private void permissions(boolean notifications, boolean exactAlarms) {
        if (notifications) shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        else shadowOf(app).denyPermissions(POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(exactAlarms);
    }

    private SharedPreferences.Editor prefs() { return AppPrefs.getPrefs(app).edit(); }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Starts as the launcher does and cancels the failed signature check's dialog, which continues the startup. */
    private void start() {
        activity = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
        cancelCheckDialog();
    }

    /** Back from another screen: onResume checks the signature again. */
    private void resume() {
        controller.pause().resume();
        cancelCheckDialog();
    }

    private void cancelCheckDialog() {
        latest().cancel();
        idle();
    }

    private void click(int viewId) { activity.findViewById(viewId).performClick(); idle(); }

    private static AlertDialog latest() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    private static void press(int button) { latest().getButton(button).performClick(); idle(); }

    /** The latest dialog's title or message holds the text. */
    private void assertShown(int id, Object... args) {
        TextView title = latest().findViewById(R.id.alertTitle), message = latest().findViewById(android.R.id.message);
        String shown = title.getText() + "|" + (message == null ? "" : message.getText());
        assertTrue(shown, shown.contains(str(id, args)));
    }

    private String str(int id, Object... args) { return app.getString(id, args); }

    private boolean active() { return AppSettings.isAlarmActive(app); }

    private void assertVisibility(int visibility, int... ids) {
        for (int id : ids) assertEquals(visibility, activity.findViewById(id).getVisibility());
    }

    private static String name(Intent started) { return started.getComponent().getClassName(); }

    private boolean pulsing() { return ((PulsatorLayout) activity.findViewById(R.id.pulsator)).isStarted(); }

    @Test
    public void startsThroughTheApplicationWithMonitoringOff() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.getApplication() instanceof SyrupyApplication);
        assertVisibility(VISIBLE, R.id.disabledicon, R.id.disabledtext, R.id.enabledbutton, R.id.settingsbutton);
        assertVisibility(INVISIBLE, R.id.enabledicon);
    }

    @Test
    public void monitoringOnShowsTheEnabledViewsAndTheTextForTheStoredLevels() {
        prefs().putBoolean("is_alarm_active", true).commit();
        assertStatusText(str(R.string.msg_monitor_default));
        assertVisibility(VISIBLE, R.id.enabledicon, R.id.disabledbutton, R.id.infobutton);
        assertVisibility(INVISIBLE, R.id.disabledicon, R.id.disabledtext, R.id.enabledbutton, R.id.settingsbutton);
        assertTrue(pulsing());

        prefs().putBoolean("custom_battery_percentage_enabled", true).putInt("custom_battery_percentage", 80).commit();
        assertStatusText(str(R.string.msg_monitor_desiredpercentage, 80));
        prefs().putBoolean("lowbattery_enabled", true).putInt("lowbattery_battery_percentage", 15).commit();
        assertStatusText(str(R.string.msg_monitor_desired_andbatterylevel, 80, 15));
        prefs().putBoolean("custom_battery_percentage_enabled", false).commit();
        assertStatusText(str(R.string.msg_monitor_default_andbatterylevel, 15));
    }

    private void assertStatusText(String expected) {
        // Read after onCreate: Robolectric caps the pulse's infinite repeat, so it ends once the looper runs.
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertVisibility(VISIBLE, R.id.enabledtext);
        assertEquals(expected, ((TextView) activity.findViewById(R.id.enabledtext)).getText().toString());
    }

    @Test
    public void enableWithAllPermissionsStartsMonitoringShowsTheSetupReminderOnceAndOffersAnInterstitial() {
        int max = Integer.MAX_VALUE;
        prefs().putBoolean("custom_battery_percentage_enabled", true).putInt("custom_battery_percentage", 85)
                .putInt("completion_qty", max).putInt("completion_qty2", max).putInt("int_count", 2).commit();
        start();
        click(R.id.enabledbutton);

        assertTrue(active());
        assertEquals(BatteryService.class.getName(), name(shadowOf(app).getNextStartedService()));
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        assertVisibility(VISIBLE, R.id.enabledicon);
        assertEquals(0, AppPrefs.getPrefs(app).getInt("int_count", -1));  // reset by the shown interstitial
        assertShown(R.string.msg_first_setup_reminder_percentage, 85);
        press(BUTTON_POSITIVE);
        assertShown(R.string.yes_to_rating);  // the next setup step
        latest().cancel();

        click(R.id.disabledbutton);
        int dialogs = ShadowDialog.getShownDialogs().size();
        click(R.id.enabledbutton);
        assertTrue(active());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    /** Job 2's rationale, then job 5: the answer to request 101. */
    @Test
    public void enableWithoutNotificationPermissionExplainsAsksAndEnablesOnlyOnAGrant() {
        permissions(false, true);
        start();
        click(R.id.enabledbutton);

        assertShown(R.string.notification_alarm_needs_a_paragraph_1_title);
        press(BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertEquals(POST_NOTIFICATIONS, request.requestedPermissions[0]);
        assertTrue(NotificationPermissionHelper.wasNotificationPermissionAsked(app));
        activity.onRequestPermissionsResult(101, request.requestedPermissions, new int[]{PERMISSION_DENIED});
        assertFalse(active());
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(101, request.requestedPermissions, new int[]{PERMISSION_GRANTED});
        assertTrue(active());
    }

    @Test
    public void enableAfterARefusalShowsTheDeniedDialogThatOpensTheAppSettings() {
        permissions(false, true);
        NotificationPermissionHelper.setNotificationPermissionAsked(app, true);
        start();
        click(R.id.enabledbutton);

        assertShown(R.string.notification_alarm_why_not_enough_title);
        press(BUTTON_POSITIVE);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void twoMissingPermissionsLeadToThePermissionScreenAndEnableOnReturnOnlyWithNotifications() {
        permissions(false, false);
        start();
        click(R.id.enabledbutton);
        assertShown(R.string.permissions_missing_message);
        press(BUTTON_POSITIVE);
        assertEquals(PermissionActivity.class.getName(), name(shadowOf(app).getNextStartedActivity()));

        resume();  // without the grant
        assertFalse(active());
        assertEquals(str(R.string.msg_prefs_saved), ShadowToast.getTextOfLatestToast());

        click(R.id.enabledbutton);
        press(BUTTON_POSITIVE);
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        resume();
        assertTrue(active());
    }

    @Test
    public void enableWithoutExactAlarmsOffersTheirSettingsOrEnablesAnywayWhenDeclined() {
        permissions(true, false);
        start();
        click(R.id.enabledbutton);

        assertShown(R.string.exact_alarm_dialog_message);
        press(BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(active());
        resume();
        assertTrue(active());

        click(R.id.disabledbutton);
        click(R.id.enabledbutton);
        press(BUTTON_NEGATIVE);
        assertTrue(active());
        assertFalse(AlarmPermissionHelper.shouldShowAlarmPermissionDialog(app));
    }

    @Test
    public void disableClearsTheFlagStopsTheServicesAndCancelsAlarmAndWork() throws Exception {
        start();
        click(R.id.enabledbutton);
        WorkManager work = WorkManager.getInstance(app);
        work.enqueueUniqueWork("alarm_refresh_worker", ExistingWorkPolicy.KEEP, new OneTimeWorkRequest.Builder(
                AlarmRefreshWorker.class).setInitialDelay(1, TimeUnit.HOURS).build()).getResult().get();

        click(R.id.disabledbutton);

        assertFalse(active());
        assertEquals(BatteryService.class.getName(), name(shadowOf(app).getNextStoppedService()));
        assertTrue(AlarmService.stopRequested);  // not running, so stopped on its next start
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfosForUniqueWork("alarm_refresh_worker").get().get(0).getState());
        assertVisibility(VISIBLE, R.id.disabledicon, R.id.enabledbutton);
        assertFalse(pulsing());
    }

    @Test
    public void startupAsksForTheOfficialVersionThenGathersConsentOnceAndLoadsTheBanner() {
        activity = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
        SharedPreferences consent = PreferenceManager.getDefaultSharedPreferences(app);
        assertShown(R.string.title_permission_needed);
        assertFalse(consent.contains("umpconsentvalue"));

        cancelCheckDialog();
        assertEquals(1, consent.getInt("umpconsentvalue", 0));
        assertTrue(((ViewGroup) activity.findViewById(R.id.ad_view_container)).getChildAt(0) instanceof AdView);
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        consent.edit().remove("umpconsentvalue").commit();
        resume();
        assertFalse(consent.contains("umpconsentvalue"));
    }

    /** Each start shows at most one prompt: the first pending one, in this order. */
    @Test
    public void startupShowsOnlyTheFirstPendingPrompt() {
        ShadowBuild.setManufacturer("Xiaomi");
        permissions(false, false);
        prefs().putBoolean("is_alarm_active", true).putInt("completion_qty", 4).putInt("completion_qty2", 6).commit();
        assertSinglePrompt(R.string.notification_alarm_fail_title);
        assertFalse(active());  // blocked notifications turn monitoring off

        permissions(true, false);
        prefs().putBoolean("is_alarm_active", true).commit();
        assertSinglePrompt(R.string.title_alarm_dialog_instructions_title, str(R.string.xiaomi_instructions_message));
        press(BUTTON_NEGATIVE);
        assertSinglePrompt(R.string.yes_to_rating);  // setup steps
        latest().cancel();
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        notifications.setNotificationsEnabled(false);
        assertSinglePrompt(R.string.channel_disabled_message);
        notifications.setNotificationsEnabled(true);
        assertSinglePrompt(R.string.ok_dialog_button);  // exact alarms
        press(BUTTON_NEUTRAL);
        assertSinglePrompt(R.string.rateitText);
        prefs().putInt("completion_qty", 0).commit();
        assertSinglePrompt(R.string.share_prompt_title);
    }

    private void assertSinglePrompt(int textId, Object... args) {
        int before = ShadowDialog.getShownDialogs().size();
        start();
        assertEquals(before + 2, ShadowDialog.getShownDialogs().size());  // "permission needed" and one prompt
        assertShown(textId, args);
    }

    @Test
    public void aNewPurchaseTokenIsCelebratedOnce() {
        prefs().putString("iam_currentpurchasept", "token-1").commit();
        start();
        assertEquals(str(R.string.message_proversion_celebration), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((KonfettiView) activity.findViewById(R.id.konfettiView)).getActiveSystems().size());

        resume();
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
