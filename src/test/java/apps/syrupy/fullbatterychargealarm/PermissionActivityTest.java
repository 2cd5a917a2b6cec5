/*
 * Opens PermissionActivity from MainActivity, through either its menu or its enable flow, and
 * checks each permission row's title, icon, summary and action button, the intents the buttons
 * start, and how resuming refreshes the rows. open() sets `controller` and `activity`, and every
 * helper reads them, so open must come first. Every controller is kept in `opened` and torn down
 * in reset, and the static fromSettings flag and NotificationManager's cached service are cleared,
 * because both would otherwise leak into later tests.
 */
package apps.syrupy.fullbatterychargealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.INotificationManager;
import android.app.NotificationManager;
import android.content.AttributionSource;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.NavUtils;
import androidx.preference.PreferenceFragmentCompat;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // every row on screen, so every row is bound
public class PermissionActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds both the MainActivity and PermissionActivity controllers of each open, including ones
     * replaced by a later open.
     */
    private final ArrayList<ActivityController<?>> opened = new ArrayList<>();
    private ActivityController<PermissionActivity> controller;
    private PermissionActivity activity;

    @After
    public void reset() {
        for (var c : opened) c.pause().stop().destroy(); // none left for a later night-mode change
        // startFromSettings sets this static, so it would carry over into the next test.
        PermissionActivity.fromSettings = false;
        // NotificationManager caches its service in this static; one test replaces it with a
        // proxy, and nulling it makes the next use fetch a fresh one.
        ReflectionHelpers.setStaticField(NotificationManager.class, "sService", null);
    }

    // Via MainActivity's menu (startNormal) or enable flow (startFromSettings).
    private void open(boolean fromSettings) {
        // MainActivity is built first so its started-activity queue holds the exact intent
        // PermissionActivity is then built from, extras included.
        var main = Robolectric.buildActivity(MainActivity.class).setup();
        if (fromSettings) PermissionActivity.startFromSettings(main.get());
        else shadowOf(main.get()).clickMenuItem(R.id.permission);
        controller = Robolectric.buildActivity(PermissionActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        activity = controller.get();
        opened.add(main);
        opened.add(controller);
    }

    private PermissionPreference row(String name) {
        // Rows are preferences keyed "pref_permission_" plus the name, inside the fragment in
        // R.id.settings.
        return ((PreferenceFragmentCompat) controller.get().getSupportFragmentManager().findFragmentById(R.id.settings))
                .findPreference("pref_permission_" + name);
    }

    // ok: the check icon, no button; else the error icon and the button.
    private void assertRow(String name, boolean ok, int summary) {
        var row = row(name);
        // getCreatedFromResId gives the resource the icon drawable was loaded from.
        assertEquals(ok ? R.drawable.ic_check_black : R.drawable.ic_error_black, shadowOf(row.icon.getDrawable()).getCreatedFromResId());
        assertEquals(app.getString(summary), row.summaryView.getText().toString());
        assertEquals(ok ? View.INVISIBLE : View.VISIBLE, row.actionButton.getVisibility());
    }

    private void assertRow(String name, int title, boolean ok, int summary) {
        assertEquals(app.getString(title), row(name).titleView.getText().toString());
        assertRow(name, ok, summary);
    }

    private void assertTap(String name, String action, String data) {
        // Each call pops one started intent, so taps must be checked one by one.
        row(name).actionButton.performClick();
        var intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }

    @Test
    public void rowsShowTheirStateIconAndButtonWhereTheyApply() {
        // A listed maker makes the device row appear; ignoring battery optimisation marks the
        // background row as done.
        ShadowBuild.setManufacturer("Xiaomi");
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        open(false);
        assertEquals(app.getString(R.string.permission_screen_title), activity.getTitle());
        // Robolectric grants none of these three by default, so each row shows as missing with its
        // button.
        assertRow("POST_NOTIFICATIONS", R.string.permission_notification, false, R.string.permission_notification_send_alarms);
        assertRow("SCHEDULE_EXACT_ALARM", R.string.permission_alarms_and_reminders, false, R.string.permission_alarms_and_reminders_required);
        assertRow("FULL_SCREEN_INTENT", R.string.permission_full_screen_intent, false, R.string.permission_full_screen_announce);
        assertRow("BACKGROUND_SETTINGS", R.string.permission_background_activity, true, R.string.permission_background_activity_optional);
        var device = row("DEVICE_SPECIFIC");
        assertEquals("Make it work on Xiaomi phones", device.titleView.getText().toString());
        assertEquals(R.drawable.ic_girl_24, shadowOf(device.icon.getDrawable()).getCreatedFromResId());
        assertTrue(device.summaryView.getText().toString().contains("https://dontkillmyapp.com/xiaomi"));
        // NavUtils reads the parent activity the manifest declares for Up.
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(activity).getComponent().getClassName()); // Up

        // A second open replaces `controller` and `activity`; the first pair stays in `opened`
        // until reset.
        open(true); // from settings: no background or device row
        assertFalse(row("BACKGROUND_SETTINGS").isShown());
        assertFalse(row("DEVICE_SPECIFIC").isShown());
        // Rebound as on Android 11 (SDK_INT is reset after the test).
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        // SDK 30 is below the levels that introduced these permissions; pause and resume rebind
        // the rows, which now read as granted automatically.
        controller.pause().resume();
        assertRow("POST_NOTIFICATIONS", true, R.string.permission_notification_granted_auto);
        assertRow("SCHEDULE_EXACT_ALARM", true, R.string.permission_alarms_and_reminders_granted_auto);
        assertRow("FULL_SCREEN_INTENT", true, R.string.permission_full_screen_granted_auto);
    }

    @Test
    public void buttonsAskOrOpenTheirSettingsAndTheResultUpdatesTheRow() {
        ShadowBuild.setManufacturer("Xiaomi");
        open(false);
        // The package URI the settings intents carry.
        String pkg = "package:" + app.getPackageName();
        assertTap("SCHEDULE_EXACT_ALARM", Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, null);
        assertTap("FULL_SCREEN_INTENT", Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, pkg);
        assertTap("BACKGROUND_SETTINGS", Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, null);
        assertTap("DEVICE_SPECIFIC", Intent.ACTION_VIEW, "https://dontkillmyapp.com/xiaomi");
        // The notification row first asks for the permission instead of opening settings.
        row("POST_NOTIFICATIONS").actionButton.performClick();
        var request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // Refused: on return the row offers app settings.
        controller.pause().resume();
        assertRow("POST_NOTIFICATIONS", false, R.string.permission_notification_denied);
        assertTap("POST_NOTIFICATIONS", Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg);
        // Granted: the screen is rebuilt.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The permission is granted first, because the result handler reads the real state rather
        // than the result array alone.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle(); // recreate
        assertRow("POST_NOTIFICATIONS", true, R.string.permission_notification_granted);
    }

    @Test
    public void returningRefreshesRowsAndTitleAndClosesOnceSetupIsDone() {
        open(false);
        // No maker is set in this test, so there is no device row.
        assertFalse(row("DEVICE_SPECIFIC").isShown()); // not a listed maker
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The proxy answers canUseFullScreenIntent with true; with exact alarms also allowed, two
        // of the three rows are now done.
        ReflectionHelpers.setStaticField(NotificationManager.class, "sService", ReflectionHelpers.createDelegatingProxy(
                INotificationManager.class, new Object() { // full-screen intents allowed
                    public boolean canUseFullScreenIntent(AttributionSource source) { return true; }
                }));
        // Called on the running activity; on resume the title switches to the update title.
        PermissionActivity.startFromSettings(activity);
        controller.pause().resume();
        assertEquals(app.getString(R.string.permission_screen_title_update), activity.getTitle());
        assertRow("SCHEDULE_EXACT_ALARM", true, R.string.permission_alarms_and_reminders_granted);
        assertRow("FULL_SCREEN_INTENT", true, R.string.permission_full_screen_granted);
        assertFalse(activity.isFinishing()); // notifications still missing

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        controller.pause().resume();
        // With all three granted, resuming finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
