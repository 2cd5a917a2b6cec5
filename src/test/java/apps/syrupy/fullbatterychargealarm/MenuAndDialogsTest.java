/*
 * Drives MainActivity under Robolectric through its options menu, startup dialogs, rate prompts,
 * notification checks and the battery-optimisation dialog, then checks the dialogs, toasts, stored
 * settings and started intents. The helpers share the `activity` field that startMain sets, so
 * every test calls startMain before click, started or menu. Every start first shows the
 * failed-signature dialog, and cancelling it lets the startup flow run. idle() drains the main
 * looper after each action, so posted dialog work has run before any assertion. setUp clears
 * static flags, because statics outlive a single test in the same process.
 */
package apps.syrupy.fullbatterychargealarm;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.net.Uri;
import android.os.*;
import android.provider.Settings;
import android.view.*;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MenuAndDialogsTest {
    /**
     * The store page address that the share text and the browser fallback must match exactly.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=apps.syrupy.fullbatterychargealarm";
    /**
     * The same Application the activity runs in, so preferences written through it are the ones
     * MainActivity reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void setUp() {
        // Granted up front; the notification test turns notifications off through the
        // NotificationManager shadow instead.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Static fields keep their values from earlier tests, so both flags are reset before each
        // one.
        AlarmNotifications.alarmNotificationActive = false;
        MainActivity.resumed = false;
    }

    /** Fresh each time: MainActivity moves the prefs to device-protected storage. */
    private SharedPreferences.Editor prefs() { return AppPrefs.getPrefs(app).edit(); }

    /**
     * Dialogs and intents posted to the main looper exist only after this runs, so every helper
     * that acts calls it.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * ShadowDialog keeps the most recently created dialog; the cast throws ClassCastException if
     * that dialog is not an appcompat AlertDialog.
     */
    private static AlertDialog latest() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    /**
     * `which` is one of the DialogInterface BUTTON_* constants; clicking the button runs its
     * listener the way a tap would, unlike cancel.
     */
    private static void press(AlertDialog dialog, int which) { dialog.getButton(which).performClick(); idle(); }

    /**
     * cancel() runs only the cancel listener, which in several tests records no answer.
     */
    private static void cancel(AlertDialog dialog) { dialog.cancel(); idle(); }

    /**
     * Throws NullPointerException if the dialog has no view with that id.
     */
    private static String text(AlertDialog dialog, int id) { return ((TextView) dialog.findViewById(id)).getText().toString(); }

    private static String message(AlertDialog dialog) { return text(dialog, android.R.id.message); }

    private static String title(AlertDialog dialog) { return text(dialog, R.id.alertTitle); }

    private String str(int id) { return app.getString(id); }

    /** Starts MainActivity; cancelling the failed-signature dialog runs the startup flow. */
    private AlertDialog startMain() {
        // setup() runs create, start and resume; the field is what the other helpers act on.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // If startup shows no further dialog, latest() returns this cancelled one again.
        cancel(latest());
        return latest();
    }

    /**
     * Pops one intent from the activity's started queue on each call; returns null once the queue
     * is empty.
     */
    private Intent started() { return shadowOf(activity).getNextStartedActivity(); }

    /**
     * clickMenuItem calls onOptionsItemSelected with the item of that id; the dialog returned is
     * whatever was shown last.
     */
    private AlertDialog click(int id) { shadowOf(activity).clickMenuItem(id); idle(); return latest(); }

    /**
     * Visibility is decided inside onCreateOptionsMenu, so a fresh RoboMenu is filled each time
     * the conditions change; true means the menu would show.
     */
    private Menu menu() { Menu menu = new RoboMenu(activity); assertTrue(activity.onCreateOptionsMenu(menu)); return menu; }

    /**
     * Writes both keys straight into the AppPrefs store with commit, so they are in place before
     * the activity reads them.
     */
    private void alarmOn() { prefs().putBoolean("is_alarm_active", true).putBoolean("check_foreground_shown", true).commit(); }

    /** No store app; only a browser opens the store's web page. */
    private void browserOnly() {
        // With checkActivities on, an intent that no activity resolves makes startActivity throw,
        // so the store-app URI fails; only the web URI is given a resolver.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE)),
                ShadowResolveInfo.newResolveInfo("browser", "browser"));
    }

    // --- Main menu ---

    @Test
    public void menuItemsVisibleAsTheCodeDecides() {
        startMain();
        Menu menu = menu();
        // Index i is the i-th inflated item; items 4 and 9 start hidden.
        boolean[] shown = {true, true, true, true, false, true, true, true, true, false}; // version code 0 is even
        for (int i = 0; i < 10; i++) assertEquals("item " + i, shown[i], menu.getItem(i).isVisible());

        // An odd version code, ignored battery optimisation and a listed maker each change one
        // item; menu() is rebuilt so they take effect.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 7;
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ShadowBuild.setManufacturer("HUAWEI");
        menu = menu();
        assertFalse(menu.findItem(R.id.Rating).isVisible());
        assertFalse(menu.findItem(R.id.menu_ignore_battery_optimization).isVisible());
        assertTrue(menu.findItem(R.id.menu_device_instructions).isVisible());
    }

    @Test
    public void itemsOpenTheirScreensAndDialogs() {
        startMain();
        // Sharing goes through a chooser, so the ACTION_SEND intent sits inside the started
        // intent's EXTRA_INTENT.
        click(R.id.ShareItem);
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(STORE, send.getStringExtra(Intent.EXTRA_TEXT));

        assertEquals(str(R.string.title_permission_needed), title(click(R.id.SettingsItem)));
        // The settings item shows the permission dialog instead of starting SettingsActivity.
        assertNull(started()); // settings stay behind the signature check
        click(R.id.upgrade);
        assertEquals(new ComponentName(activity, SubscriptionLoadingActivity.class), started().getComponent());
        click(R.id.permission);
        assertEquals(new ComponentName(activity, PermissionActivity.class), started().getComponent());
        click(R.id.menu_ignore_battery_optimization);
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, started().getAction());
        // The maker is read when the item is clicked, so it is set just before.
        ShadowBuild.setManufacturer("Xiaomi");
        DeviceInstructions.setInstructionsShown(app, true); // the menu shows them all the same
        assertEquals("Extra steps for Xiaomi phones", title(click(R.id.menu_device_instructions)));
        // checkActivities is still off here, so the store-app intent is recorded as started
        // without having to resolve.
        click(R.id.FeedbackItem);
        assertEquals("market://details?id=" + app.getPackageName(), started().getDataString());
        browserOnly();
        // The store-app URI now cannot resolve, so Rating falls back to the web page.
        click(R.id.Rating);
        assertEquals(STORE, started().getDataString());  // no store app: the web page
    }

    @Test
    public void infoDialogLeadsToProVersionAndHtmlInfo() {
        startMain();
        // The EnableAlarm item opens an info dialog: neutral leads to the paywall message,
        // negative to the HTML info dialog.
        press(click(R.id.EnableAlarm), BUTTON_NEUTRAL);
        assertEquals(str(R.string.msg_upgrade_paywall), message(latest()));
        press(click(R.id.EnableAlarm), BUTTON_NEGATIVE);
        assertEquals(str(R.string.title_html_info), title(latest()));
    }

    // --- Device instructions ---

    @Test
    public void deviceInstructionsShownOnceAtStartupWithTheirLinkForEachKnownMaker() {
        ShadowBuild.setManufacturer("HUAWEI");
        // With the alarm active, startup shows the instructions dialog first and its setup steps
        // come after.
        AppSettings.setAlarmActive(app, true);  // the setup steps wait behind them
        AlertDialog dialog = startMain();
        assertEquals("Extra steps for Huawei phones", title(dialog));
        // Positive opens the maker's page and records that the instructions were shown.
        press(dialog, BUTTON_POSITIVE);
        assertEquals("https://dontkillmyapp.com/huawei", started().getDataString());
        // A second start on the same maker does not show them again.
        assertNotEquals("Extra steps for Huawei phones", title(startMain()));

        // The maker is looked up by manufacturer, then brand, then model name, so each step below
        // matches through a different field.
        ShadowBuild.setManufacturer("x"); // another maker than the stored one: asked again
        ShadowBuild.setBrand("Meizu");
        assertEquals("Extra steps for Meizu phones", title(instructions()));
        ShadowBuild.setBrand("x");
        ShadowBuild.setModel("Redmi Note 8");
        assertEquals("Extra steps for Xiaomi phones", title(instructions()));
        cancel(latest());  // records nothing, unlike the buttons
        assertFalse(DeviceInstructions.isInstructionsShown(app));
        // The negative button records the answer, unlike the cancel above.
        press(instructions(), BUTTON_NEGATIVE);
        assertTrue(DeviceInstructions.isInstructionsShown(app));
    }

    /**
     * Calls the check on the running activity instead of restarting it; latest() is the dialog it
     * showed.
     */
    private AlertDialog instructions() { DeviceInstructions.showInstructionsIfNeeded(activity); return latest(); }

    // --- Rate dialogs ---

    /** With four completions each start shows a rate prompt; its answers set the flag and counters. */
    @Test
    public void ratePromptsAndTheirAnswers() {
        // A completion count of 4 makes startup show the rate prompt.
        AlertDialog rate = startWithFourCompletions();
        assertEquals(str(R.string.rateitText), message(rate));
        // A cancel resets both counters to 0 and leaves the flag unset.
        cancel(rate);  // asks again later
        assertFalse(AppSettings.isNrFlagSet(app));
        assertEquals(0, AppSettings.getCompletionQty(app));
        assertEquals(0, AppSettings.getCompletionQty2(app));

        // The negative answer sets the flag, pushes the counter to Integer.MAX_VALUE and shows the
        // feedback toast.
        press(startWithFourCompletions(), BUTTON_NEGATIVE);
        assertTrue(AppSettings.isNrFlagSet(app));
        assertEquals(Integer.MAX_VALUE, AppSettings.getCompletionQty(app));
        assertEquals(str(R.string.feedbackText2), ShadowToast.getTextOfLatestToast());

        // Clears the flag the negative answer set, so the next prompt is the first variant again.
        prefs().putBoolean("nr_s", false).commit();
        press(startWithFourCompletions(), BUTTON_POSITIVE);
        // "Yes" opens a second dialog; its positive button opens the store app.
        assertEquals(str(R.string.dialog_rate_app_body_yes), message(latest()));
        press(latest(), BUTTON_POSITIVE);
        assertEquals(Integer.MAX_VALUE, AppSettings.getCompletionQty(app));
        assertEquals("market://details?id=" + app.getPackageName(), started().getDataString());

        AlertDialog variant = startWithFourCompletions();  // "yes" set the flag
        assertEquals(str(R.string.dialog_rate_app_body1), message(variant));
        browserOnly();
        press(variant, BUTTON_POSITIVE);
        assertEquals(Integer.MAX_VALUE, AppSettings.getCompletionQty(app));
        assertEquals(STORE, started().getDataString());
    }

    /**
     * Writes 4 before every start, replacing whatever value the previous answer left.
     */
    private AlertDialog startWithFourCompletions() { prefs().putInt("completion_qty", 4).commit(); return startMain(); }

    // --- Notification checks ---

    @Test
    public void notificationChecksShowTheirDialogsAndPostTheAlarmNotificationUntilTheyCanAlert() {
        alarmOn();
        ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
        // With notifications off, starting BatteryService leaves notification 5 posted.
        nm.setNotificationsEnabled(false);
        Robolectric.buildService(BatteryService.class).create().startCommand(0, 1);
        assertNotNull(nm.getNotification(5));
        AlertDialog dialog = startMain();
        assertEquals(str(R.string.global_notification_off_message), message(dialog));
        // The positive button opens the app's notification settings.
        press(dialog, BUTTON_POSITIVE);
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", started().getAction());
        nm.setNotificationsEnabled(true);
        // Once notifications are enabled again, the next start removes notification 5.
        startMain();
        assertNull(nm.getNotification(5));

        // The alarm channel turned off:
        app.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("nagbar_channel", "alarm", 2));
        dialog = startMain();
        assertEquals(str(R.string.channel_disabled_message), message(dialog));
        // The positive button moves the alarm to a new channel id with the suffix _1 and shows a
        // toast.
        press(dialog, BUTTON_POSITIVE);
        assertEquals("nagbar_channel_1", AlarmNotifications.getChannelId(app));
        assertEquals(str(R.string.channel_reset_toast), ShadowToast.getTextOfLatestToast());
    }

    // --- Battery optimisation dialog (the switch, shown once, then the toast: SettingsActivityTest) ---

    @Test
    public void batteryOptimisationDialogHasItsViewOrAfterTheMainAlarmsCheckItsMessage() {
        // SettingsActivity is built directly, so the dialog can be shown without MainActivity's
        // signature check.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // While the foreground-check flag is false, the dialog shows its custom view panel.
        BatteryAlarmSettings.showBatteryDialogIfNotShown(settings);
        assertEquals(View.VISIBLE, latest().findViewById(R.id.customPanel).getVisibility());
        prefs().putBoolean("check_foreground_shown", true).commit();
        // With the flag set, the same call shows the plain message instead.
        BatteryAlarmSettings.showBatteryDialogIfNotShown(settings);
        assertEquals(str(R.string.loglossfromoptimization), message(latest()));
        cancel(latest());  // counts as an answer
        assertTrue(BatteryAlarmSettings.isForegroundCheckShown(app));
    }
}
