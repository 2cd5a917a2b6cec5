package apps.syrupy.fullbatterychargealarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.*;
import android.content.res.XmlResourceParser;
import android.media.*;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.*;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

/** Issue 6: SettingsActivity, started directly (MainActivity reaches it only behind the signature check). */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** Records Up: the system side of navigateUpTo does nothing under Robolectric. */
    @Implements(Activity.class)
    public static class UpShadow extends ShadowActivity {
        static Intent up;

        @Implementation
        protected boolean navigateUpTo(Intent intent) {
            up = intent;
            return true;
        }
    }

    public static class FixedVolume { // audio service of a fixed-volume device
        public boolean isVolumeFixed() { return true; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences screenPrefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;
    private PreferenceFragment fragment;

    @After
    public void reset() {
        UpShadow.up = null;
        MainActivity.needsRecreate = BatteryService.fullAlarmActive = BatteryService.lowAlarmActive = false;
        BatteryService.batteryLevel = 50;
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        ReflectionHelpers.setStaticField(AudioManager.class, "sService", null);
    }

    private void open() {
        // A night-mode change recreates every AppCompat activity that earlier test classes left open.
        ReflectionHelpers.<java.util.Collection<?>>getStaticField(AppCompatDelegate.class, "sActivityDelegates").clear();
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
        fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private Preference pref(String key) {
        return fragment.findPreference(key);
    }

    private ListView list() {
        return fragment.getView().findViewById(android.R.id.list);
    }

    /** Taps the preference's row; for a list preference, then entry `entry` of its dialog. */
    private void click(String key, int... entry) {
        for (int i = 0; i < list().getCount(); i++) {
            if (list().getItemAtPosition(i) == pref(key)) list().performItemClick(null, i, i);
        }
        idle();
        for (int e : entry) ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, e, e);
        idle();
    }

    /** Drags the slider row of `key` to `progress`; returns the row's value label. */
    private CharSequence drag(String key, int progress) {
        View row = pref(key).getView(null, list());
        SeekBar bar = row.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener slider = (SeekBar.OnSeekBarChangeListener) pref(key);
        slider.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        slider.onStopTrackingTouch(bar);
        return ((TextView) row.findViewById(key.startsWith("custom_battery") ? R.id.seekbar_value : R.id.text)).getText();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test // job 1
    public void opensWithEveryPreferenceTheUpButtonAndTheStoredTheme() throws Exception {
        screenPrefs.edit().putString("theme", "2").commit();
        open();
        XmlResourceParser xml = activity.getResources().getXml(R.xml.pref_general);
        int keys = 0;
        for (int e = xml.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
            String key = e == XmlPullParser.START_TAG ? xml.getAttributeValue("http://schemas.android.com/apk/res/android", "key") : null;
            if (key != null && ++keys > 0) assertNotNull(key, pref(key));
        }
        assertEquals(keys, list().getCount());
        TypedValue colour = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.color_detail_back, colour, true);
        assertEquals(0xFFE0E0E0, colour.data); // MainApp.Dark
        assertEquals("Dark", pref("theme").getSummary());

        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), UpShadow.up.getComponent().getClassName());
    }

    @Test // job 2
    public void themeChoiceIsStoredTwiceAppliedAndRestartsOnlyWhenTheThemeChanges() {
        open(); // follows a light system
        click("theme", 1);
        assertEquals("1", AppPrefs.getPrefs(app).getString("theme", null));
        assertEquals("1", screenPrefs.getString("theme", null));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertEquals("Light", pref("theme").getSummary());
        assertNull(shadowOf(activity).getNextStartedActivity());

        click("theme", 2);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(activity.isFinishing() && MainActivity.needsRecreate);
        assertEquals(activity.getIntent(), shadowOf(activity).getNextStartedActivity());

        click("dynamic_colors_enabled");
        assertFalse(AppSettings.isDynamicColorsActive(activity));
        assertEquals(activity.getIntent(), shadowOf(activity).getNextStartedActivity());
    }

    @Test // job 3; the title is not checked: RingtoneManager.getRingtone gives null here for any URI
    public void emptyRingtoneShowsSilentAndThePickerStoresTheChoice() {
        open();
        assertEquals(app.getString(R.string.alarmtone_summary_silent), pref("alarm_sound").getSummary());
        click("alarm_sound");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Settings.System.DEFAULT_ALARM_ALERT_URI));
        assertEquals(Settings.System.DEFAULT_ALARM_ALERT_URI.toString(), screenPrefs.getString("alarm_sound", null));
    }

    @Test
    public void noVibratorWarnsAndAFixedVolumeRemovesTheVolumeOptions() {
        shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(false);
        ReflectionHelpers.setStaticField(AudioManager.class, "sService",
                ReflectionHelpers.createDelegatingProxy(IAudioService.class, new FixedVolume()));
        open();
        String warning = app.getString(R.string.alertvibrate_summary_missing_vibrator);
        assertEquals(warning, pref("alarm_vibrate").getSummary());
        assertEquals(warning, pref("lowbattery_vibrate").getSummary());
        for (String key : new String[]{"custom_volume_enabled", "custom_volume_percentage",
                "lowbattery_custom_volume_enabled", "lowbattery_custom_volume_percentage"}) {
            assertNull(key, pref(key));
        }
    }

    @Test
    public void playOnceShowsItsInfoUntilOkAndSwitchesTheRingtoneType() {
        open();
        click("alarm_sound_once");
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, ((RingtonePreference) pref("alarm_sound")).getRingtoneType());
        AlertDialog first = dialog();
        first.cancel();
        click("alarm_sound_once");
        assertEquals(RingtoneManager.TYPE_ALARM, ((RingtonePreference) pref("alarm_sound")).getRingtoneType());
        click("alarm_sound_once");
        AlertDialog second = dialog();
        assertTrue(second != first && second.isShowing());
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click("alarm_sound_once");
        click("alarm_sound_once");
        assertSame(second, dialog());
    }

    @Test // job 4
    public void enablingTheLowAlarmRefreshesThenShowsTheBatteryDialogOnceOrTheToastOnce() {
        AppSettings.setAlarmActive(app, true);
        open();
        click("lowbattery_enabled");
        Intent refresh = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, RefreshIntentService.class), refresh.getComponent());
        assertEquals("apps.syrupy.fullbatterychargealarm.action.refresh", refresh.getAction());
        AlertDialog battery = dialog();
        battery.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(BatteryAlarmSettings.isForegroundCheckShown(app));
        assertEquals(0, ShadowToast.shownToastCount()); // none while monitoring is on

        AppSettings.setAlarmActive(app, false);
        for (int i = 0; i < 4; i++) click("lowbattery_enabled"); // off, on, off, on
        assertNull(shadowOf(app).getNextStartedService());
        assertSame(battery, dialog());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.toast_message), ShadowToast.getTextOfLatestToast());
    }

    @Test // job 5
    public void slidersStayOneApartWithAToastOnlyWhenTheOtherIsOnAndClearStaleAlarms() {
        screenPrefs.edit().putBoolean("custom_battery_percentage_enabled", true).putInt("custom_battery_percentage", 30)
                .putInt("lowbattery_battery_percentage", 40).commit();
        open();
        assertEquals(29, ((LowSeekBarPreference) pref("lowbattery_battery_percentage")).value); // put in order on opening
        ShadowToast.reset(); // dependencies register on bind, so on opening the low slider still counts as on
        BatteryService.batteryLevel = 35;
        BatteryService.fullAlarmActive = BatteryService.lowAlarmActive = true;
        assertEquals("20%", drag("custom_battery_percentage", 0));
        assertEquals(19, screenPrefs.getInt("lowbattery_battery_percentage", 0));
        assertEquals(0, ShadowToast.shownToastCount()); // the low alarm is off
        assertTrue(!BatteryService.lowAlarmActive && BatteryService.fullAlarmActive); // 35 > 19, 35 >= 20

        click("lowbattery_enabled");
        assertEquals("60%", drag("lowbattery_battery_percentage", 59));
        assertEquals(61, screenPrefs.getInt("custom_battery_percentage", 0));
        assertEquals("Charge alarm set to 61% to stay above the low battery alarm (60%).", ShadowToast.getTextOfLatestToast());
        assertFalse(BatteryService.fullAlarmActive); // 35 no longer reaches 61
    }

    @Test // job 6, with the low alarm's own settings of job 4
    public void leavingMovesTheChangesToDeviceProtectedStorageWhereTheAlarmsReadThem() {
        screenPrefs.edit().putBoolean("lowbattery_enabled", true).commit();
        BatteryAlarmSettings.setBatteryPercentage(app, 35); // device-protected from here on
        AppSettings.setPlaySoundOnceInfoShown(app, true);
        DirectBootPrefs.migrateToCredentialed(app); // as MainActivity does before starting the screen
        open();
        assertEquals(35, ((LowSeekBarPreference) pref("lowbattery_battery_percentage")).value);
        for (String key : new String[]{"alarm_stop_vibration_when_sound_finishes", "custom_battery_percentage_enabled",
                "lowbattery_differentsettings", "lowbattery_vibrate", "lowbattery_sound_once", "lowbattery_custom_volume_enabled"}) {
            click(key);
        }
        assertEquals("85%", drag("custom_battery_percentage", 65));
        assertEquals("40%", drag("lowbattery_custom_volume_percentage", 39));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, ((RingtonePreference) pref("lowbattery_sound")).getRingtoneType());
        assertNull(dialog()); // the info flag is shared with the main switch
        assertFalse(AppSettings.isStopVibrationWhenSoundEnds(app)); // not moved yet

        controller.pause();
        assertTrue(AppSettings.isStopVibrationWhenSoundEnds(app));
        assertEquals(85, AppSettings.getCustomBatteryPercentage(app));
        assertTrue(!BatteryAlarmSettings.isVibrateEnabled(app) && AppSettings.isAlarmVibrate(app));
        assertTrue(BatteryAlarmSettings.isSoundPlayedOnce(app) && !AppSettings.isAlarmSoundOnce(app));
        assertEquals(40, BatteryAlarmSettings.getCustomVolumePercentage(app));
    }
}
