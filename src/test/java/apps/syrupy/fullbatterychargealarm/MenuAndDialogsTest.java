package apps.syrupy.fullbatterychargealarm;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Main menu, device instructions, rate prompts, notification checks, battery optimisation dialog. */
@RunWith(RobolectricTestRunner.class)
public class MenuAndDialogsTest {
    private static final String STORE = "https://play.google.com/store/apps/details?id=apps.syrupy.fullbatterychargealarm";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = AppPrefs.getPrefs(app);
    private MainActivity activity;

    @Before
    public void setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AlarmNotifications.alarmNotificationActive = false;
        MainActivity.resumed = false;
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static AlertDialog latest() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    private static void press(AlertDialog dialog, int which) { dialog.getButton(which).performClick(); idle(); }

    private static void cancel(AlertDialog dialog) { dialog.cancel(); idle(); }

    private static CharSequence text(AlertDialog dialog, int id) { return ((TextView) dialog.findViewById(id)).getText(); }

    private static String message(AlertDialog dialog) { return text(dialog, android.R.id.message).toString(); }

    private static String title(AlertDialog dialog) { return text(dialog, androidx.appcompat.R.id.alertTitle).toString(); }

    /** Starts MainActivity; cancelling the failed-signature dialog runs the startup flow. */
    private AlertDialog startMain() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        cancel(latest());
        return latest();
    }

    private Intent started() { return shadowOf(activity).getNextStartedActivity(); }

    private AlertDialog click(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
        return latest();
    }

    private Menu menu() {
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        return menu;
    }

    private void alarmOn() { prefs.edit().putBoolean("is_alarm_active", true).putBoolean("check_foreground_shown", true).commit(); }

    /** No store app; only a browser opens the store's web page. */
    private void browserOnly() {
        shadowOf(app).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = browser.activityInfo.name = "browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE)), browser);
    }

    // --- Main menu ---

    @Test
    public void menuItemsVisibleAsTheCodeDecides() {
        startMain();
        Menu menu = menu();
        boolean[] shown = {true, true, true, true, false, true, true, true, true, false}; // version code 0 is even
        for (int i = 0; i < 10; i++) assertEquals("item " + i, shown[i], menu.getItem(i).isVisible());

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 7;
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ShadowBuild.setManufacturer("HUAWEI");
        menu = menu();
        assertFalse(menu.findItem(R.id.Rating).isVisible());
        assertFalse(menu.findItem(R.id.menu_ignore_battery_optimization).isVisible());
        assertTrue(menu.findItem(R.id.menu_device_instructions).isVisible());
    }

    @Test
    public void shareFeedbackAndRatingOpenTheStoreAppElseTheWebPage() {
        startMain();
        click(R.id.ShareItem);
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(STORE, send.getStringExtra(Intent.EXTRA_TEXT));

        click(R.id.FeedbackItem);
        assertEquals("market://details?id=" + app.getPackageName(), started().getDataString());
        browserOnly();
        click(R.id.Rating);
        assertEquals(STORE, started().getDataString());
    }

    @Test
    public void infoDialogLeadsToProVersionAndHtmlInfo() {
        startMain();
        AlertDialog info = click(R.id.EnableAlarm);
        assertEquals(app.getString(R.string.info_dialog_message), message(info));
        press(info, BUTTON_NEUTRAL);
        assertEquals(app.getString(R.string.msg_upgrade_paywall), message(latest()));
        press(click(R.id.EnableAlarm), BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.title_html_info), title(latest()));
    }

    @Test
    public void otherItemsOpenTheirScreensAndDialogs() {
        startMain();
        assertEquals(app.getString(R.string.title_permission_needed), title(click(R.id.SettingsItem)));
        assertNull(started()); // settings stay behind the signature check
        click(R.id.upgrade);
        assertEquals(new ComponentName(activity, SubscriptionLoadingActivity.class), started().getComponent());
        click(R.id.permission);
        assertEquals(new ComponentName(activity, PermissionActivity.class), started().getComponent());
        click(R.id.menu_ignore_battery_optimization);
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, started().getAction());
        assertEquals(app.getString(2131886278), message(click(R.id.batteryTips)));
        ShadowBuild.setManufacturer("Xiaomi");
        DeviceInstructions.setInstructionsShown(app, true); // the menu shows them all the same
        assertEquals("Extra steps for Xiaomi phones", title(click(R.id.menu_device_instructions)));
    }

    // --- Device instructions ---

    @Test
    public void deviceInstructionsShownOnceAtStartupWithTheirLink() {
        ShadowBuild.setManufacturer("HUAWEI");
        alarmOn();
        AlertDialog dialog = startMain();
        assertEquals("Extra steps for Huawei phones", title(dialog));
        Spanned text = (Spanned) text(dialog, android.R.id.message);
        assertEquals("https://dontkillmyapp.com/huawei", text.getSpans(0, text.length(), URLSpan.class)[0].getURL());
        press(dialog, BUTTON_POSITIVE);
        assertEquals("https://dontkillmyapp.com/huawei", started().getDataString());
        assertNotEquals("Extra steps for Huawei phones", title(startMain()));
    }

    @Test
    public void instructionsFollowTheMakerAndOnlyButtonsRecordThem() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[][] cases = {{"m", "Meizu", "", "Meizu"}, {"x", "x", "Redmi Note 8", "Xiaomi"}};
        for (String[] c : cases) {
            ShadowBuild.setManufacturer(c[0]);
            ShadowBuild.setBrand(c[1]);
            ShadowBuild.setModel(c[2]);
            DeviceInstructions.showInstructionsIfNeeded(activity);
            assertEquals("Extra steps for " + c[3] + " phones", title(latest()));
            cancel(latest());
            assertFalse(DeviceInstructions.isInstructionsShown(app));
            DeviceInstructions.showInstructionsIfNeeded(activity);
            press(latest(), BUTTON_NEGATIVE);
            assertTrue(DeviceInstructions.isInstructionsShown(app));
        }
        ShadowBuild.setManufacturer("OnePlus"); // another maker than the stored one: asked again
        assertFalse(DeviceInstructions.isInstructionsShown(app));
    }

    // --- Rate dialogs ---

    @Test
    public void ratePromptYesLeadsToTheStore() {
        prefs.edit().putInt("completion_qty", 4).commit();
        AlertDialog rate = startMain();
        assertEquals(app.getString(R.string.rateitText), message(rate));
        press(rate, BUTTON_POSITIVE);
        assertTrue(AppSettings.isNrFlagSet(app));
        assertEquals(app.getString(R.string.dialog_rate_app_body_yes), message(latest()));
        press(latest(), BUTTON_POSITIVE);
        assertEquals(Integer.MAX_VALUE, AppSettings.getCompletionQty(app));
        assertEquals("market://details?id=" + app.getPackageName(), started().getDataString());
    }

    @Test
    public void ratePromptNoThanksStopsItAndCancelRearmsIt() {
        prefs.edit().putInt("completion_qty", 4).commit();
        press(startMain(), BUTTON_NEGATIVE);
        assertTrue(AppSettings.isNrFlagSet(app));
        assertEquals(Integer.MAX_VALUE, AppSettings.getCompletionQty(app));
        assertEquals(app.getString(R.string.feedbackText2), ShadowToast.getTextOfLatestToast());

        prefs.edit().putInt("completion_qty", 4).putBoolean("nr_s", false).commit();
        cancel(startMain());
        assertFalse(AppSettings.isNrFlagSet(app));
        assertEquals(0, AppSettings.getCompletionQty(app));
        assertEquals(0, AppSettings.getCompletionQty2(app));
    }

    @Test
    public void variantPromptOnceTheNrFlagIsSet() {
        prefs.edit().putInt("completion_qty", 4).putBoolean("nr_s", true).commit();
        AlertDialog variant = startMain();
        assertEquals(app.getString(R.string.dialog_rate_app_body1), message(variant));
        browserOnly();
        press(variant, BUTTON_POSITIVE);
        assertEquals(Integer.MAX_VALUE, AppSettings.getCompletionQty(app));
        assertEquals(STORE, started().getDataString());
        prefs.edit().putInt("completion_qty", 4).commit();
        cancel(startMain());
        assertEquals(Integer.MAX_VALUE, AppSettings.getCompletionQty(app));
    }

    // --- Notification checks ---

    @Test
    public void notificationsOffShowsTheSettingsDialog() {
        alarmOn();
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        AlertDialog dialog = startMain();
        assertEquals(app.getString(R.string.channel_disabled_message), message(dialog));
        press(dialog, BUTTON_POSITIVE);
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", started().getAction());
    }

    @Test
    public void alarmChannelOffIsResetUnderANewId() {
        alarmOn();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("nagbar_channel", "alarm", 2));
        AlertDialog dialog = startMain();
        assertEquals(app.getString(R.string.global_notification_off_message), message(dialog));
        press(dialog, BUTTON_POSITIVE);
        assertEquals("nagbar_channel_1", AlarmNotifications.getChannelId(app));
        assertEquals(app.getString(R.string.channel_reset_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(AlarmNotifications.isNotificationSetupNeeded(app));
    }

    @Test
    public void alarmNotificationPostedWhileNotificationsCannotAlertAndCancelledWhenTheyCan() {
        alarmOn();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        shadowOf(nm).setNotificationsEnabled(false);
        Robolectric.buildService(BatteryService.class).create().startCommand(0, 1);
        assertNotNull(shadowOf(nm).getNotification(5));
        shadowOf(nm).setNotificationsEnabled(true);
        startMain();
        assertNull(shadowOf(nm).getNotification(5));
    }

    // --- Battery optimisation dialog (SettingsActivity's low-battery switch) ---

    private AlertDialog switchLowBatteryOn(SettingsActivity settings) {
        Preference low = ((PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content)).findPreference("lowbattery_enabled");
        low.getOnPreferenceChangeListener().onPreferenceChange(low, true);
        idle();
        return latest();
    }

    @Test
    public void batteryOptimisationDialogOnceThenTheToastOnce() {
        prefs.edit().putBoolean("is_alarm_active", true).commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AlertDialog dialog = switchLowBatteryOn(settings);
        assertEquals(View.VISIBLE, dialog.findViewById(androidx.appcompat.R.id.customPanel).getVisibility());
        press(dialog, BUTTON_POSITIVE);
        assertTrue(BatteryAlarmSettings.isForegroundCheckShown(app));
        assertNull(ShadowToast.getLatestToast()); // not while the alarm is on
        AppSettings.setAlarmActive(app, false);
        assertEquals(dialog, switchLowBatteryOn(settings));
        assertEquals(app.getString(R.string.toast_message), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        switchLowBatteryOn(settings);
        assertNull(ShadowToast.getLatestToast());
        // After the main alarm's check the dialog has a message; a cancel counts as an answer.
        prefs.edit().putBoolean("lowbattery_check_foreground_shown", false).putBoolean("check_foreground_shown", true).commit();
        dialog = switchLowBatteryOn(settings);
        assertEquals(app.getString(R.string.loglossfromoptimization), message(dialog));
        cancel(dialog);
        assertTrue(BatteryAlarmSettings.isForegroundCheckShown(app));
    }
}
