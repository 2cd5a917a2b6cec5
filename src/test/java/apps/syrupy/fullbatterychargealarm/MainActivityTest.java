/*
 * Drives MainActivity under Robolectric through the monitoring switch, permission prompts, startup
 * prompts and a purchase celebration. Robolectric has no signing certificate, so every launch or
 * resume first shows the failed signature check's dialog. The helpers cancel it so that startup
 * goes on, which means start() and resume() always end with a cancel. Dialogs are checked through
 * the most recently shown one, by matching text within its title and message. Permissions and
 * exact-alarm access are toggled on the shadows before a launch, and static flags are cleared in
 * setUp.
 */
package apps.syrupy.fullbatterychargealarm;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.content.DialogInterface.*;
import static android.content.pm.PackageManager.*;
import static android.view.View.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import nl.dionsegijn.konfetti.xml.KonfettiView;
import pl.bclogic.pulsator4droid.library.PulsatorLayout;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.FullScreenIntentGrant.class)
public class MainActivityTest {

    /** Grants Android 14's full-screen intents; Robolectric has no setter. */
    @Implements(NotificationManager.class)
    public static class FullScreenIntentGrant extends ShadowNotificationManager {
        /**
         * Only used on API 34 and later, so older SDKs keep the standard shadow.
         */
        @Implementation(minSdk = 34)
        protected boolean canUseFullScreenIntent() { return true; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Static flags that would otherwise survive from another test.
        MainActivity.needsRecreate = AlarmService.serviceActive = AlarmService.stopRequested = false;
    }

    private void permissions(boolean notifications, boolean exactAlarms) {
        if (notifications) shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        else shadowOf(app).denyPermissions(POST_NOTIFICATIONS);
        // A static switch on the shadow, so it stays in force for later launches in the same test.
        ShadowAlarmManager.setCanScheduleExactAlarms(exactAlarms);
    }

    private SharedPreferences.Editor prefs() { return AppPrefs.getPrefs(app).edit(); }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Keeps the controller so that resume() can pause and resume this same activity.
     */
    private void launch() { activity = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get(); }

    /** Cancelling the failed signature check's dialog continues the startup. */
    private void cancelCheckDialog() { latest().cancel(); idle(); }

    private void start() { launch(); cancelCheckDialog(); }

    /** Back from another screen: onResume checks the signature again. */
    private void resume() { controller.pause().resume(); cancelCheckDialog(); }

    /**
     * Permissions are set before the launch, since startup and the enable click both read them.
     */
    private void enable(boolean notifications, boolean exactAlarms) {
        permissions(notifications, exactAlarms);
        start();
        click(R.id.enabledbutton);
    }

    private void click(int viewId) { activity.findViewById(viewId).performClick(); idle(); }

    private static AlertDialog latest() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    private static void press(int button) { latest().getButton(button).performClick(); idle(); }

    private void assertShown(int id, Object... args) {
        TextView title = latest().findViewById(R.id.alertTitle), message = latest().findViewById(android.R.id.message);
        // A dialog may have only a title, so a null message adds nothing. The title and message
        // are joined with "|" so that a single contains check covers both.
        String shown = title.getText() + "|" + (message == null ? "" : message.getText());
        assertTrue(shown, shown.contains(str(id, args)));
    }

    private String str(int id, Object... args) { return app.getString(id, args); }

    private boolean active() { return AppSettings.isAlarmActive(app); }

    private void assertVisibility(int visibility, int... ids) {
        // Checks each given view against the same visibility.
        for (int id : ids) assertEquals(visibility, activity.findViewById(id).getVisibility());
    }

    /**
     * The count of every dialog shown so far in the test, used to tell whether a step showed a new
     * one.
     */
    private static int dialogs() { return ShadowDialog.getShownDialogs().size(); }

    private boolean pulsing() { return ((PulsatorLayout) activity.findViewById(R.id.pulsator)).isStarted(); }

    @Test
    public void startsThroughTheApplicationWithMonitoringOff() {
        // Only the plain launch, with the check dialog left showing, because the views are set
        // before the user answers it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.getApplication() instanceof SyrupyApplication);
        assertVisibility(VISIBLE, R.id.disabledicon, R.id.disabledtext, R.id.enabledbutton, R.id.settingsbutton);
        assertVisibility(INVISIBLE, R.id.enabledicon);
    }

    @Test
    public void monitoringOnShowsTheEnabledViewsAndText() {
        // Each assertStatusText call builds a new activity, so every preference change below is
        // read by its own onCreate.
        AppSettings.setAlarmActive(app, true);
        assertStatusText(str(R.string.msg_monitor_default));
        assertVisibility(VISIBLE, R.id.enabledicon, R.id.enabledtext, R.id.disabledbutton, R.id.infobutton);
        assertTrue(pulsing());

        // The status text names the custom percentage, then also the low-battery level once the
        // low alarm is on.
        prefs().putBoolean("custom_battery_percentage_enabled", true).putInt("custom_battery_percentage", 80).commit();
        assertStatusText(str(R.string.msg_monitor_desiredpercentage, 80));
        prefs().putBoolean("lowbattery_enabled", true).putInt("lowbattery_battery_percentage", 15).commit();
        assertStatusText(str(R.string.msg_monitor_desired_andbatterylevel, 80, 15));
        prefs().putBoolean("custom_battery_percentage_enabled", false).commit();
        assertStatusText(str(R.string.msg_monitor_default_andbatterylevel, 15));
    }

    private void assertStatusText(String expected) {
        // Only onCreate: running the looper ends Robolectric's capped pulse.
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(expected, ((TextView) activity.findViewById(R.id.enabledtext)).getText().toString());
    }

    @Test
    public void enableThenDisableMonitoring() {
        prefs().putBoolean("custom_battery_percentage_enabled", true).putInt("custom_battery_percentage", 85)
                .putInt("completion_qty", Integer.MAX_VALUE).putInt("int_count", 2).commit();
        enable(true, true);
        assertTrue(active());
        // Enabling starts BatteryService and schedules an alarm.
        assertEquals(BatteryService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        assertVisibility(VISIBLE, R.id.enabledicon);
        assertEquals(0, AppPrefs.getPrefs(app).getInt("int_count", -1));  // the interstitial was shown
        assertShown(R.string.msg_first_setup_reminder_percentage, 85);
        press(BUTTON_POSITIVE);
        assertShown(R.string.yes_to_rating);  // the next setup step
        latest().cancel();

        // Disabling stops BatteryService and sets the stop request for AlarmService.
        click(R.id.disabledbutton);  // the alarm and the work: RefreshChainTest
        assertFalse(active());
        assertEquals(BatteryService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(AlarmService.stopRequested);  // not running: stops on its next start
        assertVisibility(VISIBLE, R.id.disabledicon, R.id.enabledbutton);
        int shown = dialogs();
        // A second enable in the same session shows no new dialog.
        click(R.id.enabledbutton);
        assertEquals(shown, dialogs());
    }

    @Test
    public void enableWithoutNotificationPermission() {
        enable(false, true);
        assertShown(R.string.notification_alarm_needs_a_paragraph_1_title);
        press(BUTTON_POSITIVE);
        // Accepting the explanation requests POST_NOTIFICATIONS. A denied result leaves monitoring
        // off.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(POST_NOTIFICATIONS, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PERMISSION_DENIED});
        assertFalse(active());

        // After a refusal, a second explanation leads to the app's own settings page, addressed by
        // a package: URI.
        click(R.id.enabledbutton);  // asked and refused
        assertShown(R.string.notification_alarm_why_not_enough_title);
        press(BUTTON_POSITIVE);
        assertEquals("package:" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());

        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        // A granted result that arrives later turns monitoring on.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PERMISSION_GRANTED});
        assertTrue(active());
    }

    @Test
    public void missingPermissionsLeadToTheirScreenOrDialog() {
        // With both missing, the dialog sends the user to PermissionActivity, and returning
        // without a grant keeps monitoring off.
        enable(false, false);
        assertShown(R.string.permissions_missing_message);
        press(BUTTON_POSITIVE);
        assertEquals(PermissionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        resume();  // without the grant
        assertFalse(active());

        click(R.id.enabledbutton);
        press(BUTTON_POSITIVE);
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        resume();
        assertTrue(active());

        // With only exact alarms missing, the dialog opens the system's exact-alarm request
        // screen. Returning turns monitoring on, since resume rechecks.
        click(R.id.disabledbutton);  // only exact alarms missing now
        click(R.id.enabledbutton);
        assertShown(R.string.exact_alarm_dialog_message);
        press(BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app).getNextStartedActivity().getAction());
        resume();
        assertTrue(active());

        click(R.id.disabledbutton);
        click(R.id.enabledbutton);
        // The negative button skips the exact-alarm request and still enables monitoring.
        press(BUTTON_NEGATIVE);
        assertTrue(active());
    }

    /** Each start shows at most one prompt, the first pending one (instructions: MenuAndDialogsTest). */
    @Test
    public void startupShowsOnlyTheFirstPendingPrompt() {
        permissions(false, false);
        // Monitoring is stored as on, but notifications are denied. Startup reports the failure
        // first and turns monitoring off.
        prefs().putBoolean("is_alarm_active", true).putInt("completion_qty", 4).putInt("completion_qty2", 6).commit();
        assertSinglePrompt(R.string.notification_alarm_fail_title);
        assertFalse(active());  // blocked notifications turn monitoring off

        permissions(true, false);
        AppSettings.setAlarmActive(app, true);
        // The prompts are checked in priority order: setup steps, notifications blocked globally,
        // exact alarms, rating, then sharing. Each one is cleared so that the next one becomes the
        // first pending prompt.
        assertSinglePrompt(R.string.yes_to_rating);  // setup steps
        latest().cancel();
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        notifications.setNotificationsEnabled(false);
        assertSinglePrompt(R.string.global_notification_off_message);
        notifications.setNotificationsEnabled(true);
        assertSinglePrompt(R.string.ok_dialog_button);  // exact alarms
        press(BUTTON_NEUTRAL);
        assertSinglePrompt(R.string.rateitText);
        // With completion_qty back at 0, the rating prompt gives way to the share prompt.
        prefs().putInt("completion_qty", 0).commit();
        assertSinglePrompt(R.string.share_prompt_title);
    }

    /** The signature check's dialog comes first; cancelling it continues the startup to one prompt. */
    private void assertSinglePrompt(int textId) {
        int before = dialogs();
        launch();
        assertShown(R.string.title_permission_needed);
        cancelCheckDialog();
        // Exactly two new dialogs: the check dialog and a single prompt.
        assertEquals(before + 2, dialogs());
        assertShown(textId);
    }

    @Test
    public void aNewPurchaseIsCelebratedOnce() {
        // A stored purchase token starts one celebration toast and one confetti system.
        prefs().putString("iam_currentpurchasept", "token-1").commit();
        start();
        assertEquals(str(R.string.message_proversion_celebration), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((KonfettiView) activity.findViewById(R.id.konfettiView)).getActiveSystems().size());
        // A resume of the same activity does not celebrate again, so the toast count stays at 1.
        resume();
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
