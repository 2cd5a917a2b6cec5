package apps.syrupy.fullbatterychargealarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.INotificationManager;
import android.app.NotificationManager;
import android.content.AttributionSource;
import android.content.Context;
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
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/** Issue 7: PermissionActivity with its PermissionPreference rows, opened as MainActivity opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // every row on screen, so every row is bound
public class PermissionActivityTest {

    /** The notification service answering canUseFullScreenIntent() with true. */
    public static class FullScreenAllowed {
        public boolean canUseFullScreenIntent(AttributionSource source) {
            return true;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private ActivityController<PermissionActivity> controller;
    private PermissionActivity activity;

    @After
    public void reset() {
        for (ActivityController<?> c : opened) c.pause().stop().destroy(); // no stale activity for a later night-mode change
        PermissionActivity.fromSettings = false;
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        ReflectionHelpers.setStaticField(NotificationManager.class, "sService", null);
    }

    /** From MainActivity: its menu item (startNormal) or the enable flow's startFromSettings. */
    private void open(boolean fromSettings) {
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        shadowOf(main).clearNextStartedActivities();
        if (fromSettings) PermissionActivity.startFromSettings(main);
        else shadowOf(main).clickMenuItem(R.id.permission);
        controller = Robolectric.buildActivity(PermissionActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        opened.add(mainController);
        opened.add(controller);
    }

    private PermissionPreference row(String name) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) controller.get().getSupportFragmentManager().findFragmentById(R.id.settings);
        return fragment.findPreference("pref_permission_" + name);
    }

    private void assertRow(String name, int title, int icon, int summary, int button) {
        PermissionPreference row = row(name);
        assertEquals(app.getString(title), row.titleView.getText().toString());
        assertEquals(icon, shadowOf(row.icon.getDrawable()).getCreatedFromResId());
        assertEquals(app.getString(summary), row.summaryView.getText().toString());
        assertEquals(button, row.actionButton.getVisibility());
    }

    private Intent tap(String name) {
        row(name).actionButton.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    private void allowFullScreen() {
        ReflectionHelpers.setStaticField(NotificationManager.class, "sService",
                ReflectionHelpers.createDelegatingProxy(INotificationManager.class, new FullScreenAllowed()));
    }

    private PowerManager power() {
        return (PowerManager) app.getSystemService(Context.POWER_SERVICE);
    }

    // Job 1
    @Test
    public void rowsShowEachPermissionWithItsIconStateAndButton() {
        ShadowBuild.setManufacturer("Xiaomi");
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(power()).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        open(false);

        assertEquals(app.getString(R.string.permission_screen_title), activity.getTitle().toString());
        assertRow("POST_NOTIFICATIONS", R.string.permission_notification, R.drawable.ic_check_black, R.string.permission_notification_granted, View.INVISIBLE);
        assertRow("SCHEDULE_EXACT_ALARM", R.string.permission_alarms_and_reminders, R.drawable.ic_error_black, R.string.permission_alarms_and_reminders_required, View.VISIBLE);
        assertRow("FULL_SCREEN_INTENT", R.string.permission_full_screen_intent, R.drawable.ic_error_black, R.string.permission_full_screen_announce, View.VISIBLE);
        assertRow("BACKGROUND_SETTINGS", R.string.permission_background_activity, R.drawable.ic_check_black, R.string.permission_background_activity_optional, View.INVISIBLE);
        PermissionPreference device = row("DEVICE_SPECIFIC");
        assertTrue(device.isShown());
        assertEquals("Make it work on Xiaomi phones", device.titleView.getText().toString());
        assertEquals(R.drawable.ic_girl_24, shadowOf(device.icon.getDrawable()).getCreatedFromResId());
        assertTrue(device.summaryView.getText().toString().contains("https://dontkillmyapp.com/xiaomi"));
        assertEquals(app.getString(R.string.action_tips), device.actionButton.getText().toString());
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(activity).getComponent().getClassName()); // Up
    }

    @Test
    public void backgroundRowShowsOnlyFromTheMenuAndTheDeviceRowOnlyForListedMakers() {
        open(false);
        assertTrue(row("BACKGROUND_SETTINGS").isShown());
        assertFalse(row("DEVICE_SPECIFIC").isShown());

        ShadowBuild.setManufacturer("Huawei");
        open(true);
        assertEquals(app.getString(R.string.permission_screen_title_update), activity.getTitle().toString());
        assertFalse(row("BACKGROUND_SETTINGS").isShown());
        assertFalse(row("DEVICE_SPECIFIC").isShown());
    }

    // Job 2
    @Test
    public void eachButtonAsksForItsPermissionOrOpensItsSettingsScreen() {
        ShadowBuild.setManufacturer("Xiaomi");
        open(false);

        row("POST_NOTIFICATIONS").actionButton.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(200, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        assertTrue(NotificationPermissionHelper.wasNotificationPermissionAsked(app));

        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, tap("SCHEDULE_EXACT_ALARM").getAction());
        Intent fullScreen = tap("FULL_SCREEN_INTENT");
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, fullScreen.getAction());
        assertEquals("package:" + app.getPackageName(), fullScreen.getDataString());
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, tap("BACKGROUND_SETTINGS").getAction());
        Intent tips = tap("DEVICE_SPECIFIC");
        assertEquals(Intent.ACTION_VIEW, tips.getAction());
        assertEquals("https://dontkillmyapp.com/xiaomi", tips.getDataString());
    }

    @Test
    public void notificationRequestResultUpdatesTheRow() {
        open(false);
        row("POST_NOTIFICATIONS").actionButton.performClick();
        String[] asked = {Manifest.permission.POST_NOTIFICATIONS};

        // Refused: the row offers the app's settings once the screen is back.
        activity.onRequestPermissionsResult(200, asked, new int[]{PackageManager.PERMISSION_DENIED});
        controller.pause().resume();
        assertRow("POST_NOTIFICATIONS", R.string.permission_notification, R.drawable.ic_error_black, R.string.permission_notification_denied, View.VISIBLE);
        Intent details = tap("POST_NOTIFICATIONS");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + app.getPackageName(), details.getDataString());

        // Granted: the screen is rebuilt with the granted row.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(200, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(activity, controller.get());
        assertRow("POST_NOTIFICATIONS", R.string.permission_notification, R.drawable.ic_check_black, R.string.permission_notification_granted, View.INVISIBLE);
    }

    @Test
    public void returningRefreshesEveryRowAndTheTitleAndClosesOnceSetupIsComplete() {
        open(false);
        controller.pause().stop();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        allowFullScreen();
        PermissionActivity.startFromSettings(activity);
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.permission_screen_title_update), activity.getTitle().toString());
        assertRow("SCHEDULE_EXACT_ALARM", R.string.permission_alarms_and_reminders, R.drawable.ic_check_black, R.string.permission_alarms_and_reminders_granted, View.INVISIBLE);
        assertRow("FULL_SCREEN_INTENT", R.string.permission_full_screen_intent, R.drawable.ic_check_black, R.string.permission_full_screen_granted, View.INVISIBLE);
        assertFalse(activity.isFinishing()); // notifications still missing

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        controller.pause().resume();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void olderAndroidVersionsGrantTheRowsAutomatically() {
        open(false);
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30); // rows rebound as on Android 11
        try {
            controller.pause().resume();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertRow("POST_NOTIFICATIONS", R.string.permission_notification, R.drawable.ic_check_black, R.string.permission_notification_granted_auto, View.INVISIBLE);
        assertRow("SCHEDULE_EXACT_ALARM", R.string.permission_alarms_and_reminders, R.drawable.ic_check_black, R.string.permission_alarms_and_reminders_granted_auto, View.INVISIBLE);
        assertRow("FULL_SCREEN_INTENT", R.string.permission_full_screen_intent, R.drawable.ic_check_black, R.string.permission_full_screen_granted_auto, View.INVISIBLE);
    }
}
