/*
 * Tests SettingsActivity's platform PreferenceFragment: which rows it shows, the summaries, theme
 * and dynamic-colour restarts, dialogs shown once, the two linked percentage sliders, and copying
 * changes to where the alarms read them on pause. open and show set `controller`, `activity` and
 * `fragment`; followRestart replaces all three, so helpers called afterwards act on the new
 * screen. click taps rows through the ListView, and drag moves a slider through the preference's
 * own listener methods. reset restores the statics these tests change, since they would otherwise
 * carry into later tests.
 */
package apps.syrupy.fullbatterychargealarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.*;
import android.content.res.Resources;
import android.media.*;
import android.os.*;
import android.preference.*;
import android.util.TypedValue;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

/** SettingsActivity, started directly (MainActivity opens it only past the signature check). */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** Records Up: the system's navigateUpTo does nothing under Robolectric. */
    @Implements(Activity.class)
    public static class UpShadow extends ShadowActivity {
        /**
         * Holds the last Up intent; reset clears it between tests.
         */
        static Intent up;

        @Implementation
        protected boolean navigateUpTo(Intent intent) {
            // Returning true tells the caller that navigation was handled.
            up = intent;
            return true;
        }
    }

    /**
     * Delegate for an IAudioService proxy; only isVolumeFixed is answered.
     */
    public static class FixedVolume { // audio service of a fixed-volume device
        public boolean isVolumeFixed() { return true; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default preferences are the store the screen edits, kept apart from the AppPrefs store.
     */
    private final SharedPreferences screenPrefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;
    private PreferenceFragment fragment;

    @After
    public void reset() {
        UpShadow.up = null;
        // A chained assignment resets all three flags to false.
        MainActivity.needsRecreate = BatteryService.fullAlarmActive = BatteryService.lowAlarmActive = false;
        BatteryService.batteryLevel = 50;
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        ReflectionHelpers.setStaticField(AudioManager.class, "sService", null);
    }

    private void open() {
        // A night-mode change recreates every AppCompat activity earlier test classes left open.
        ReflectionHelpers.<java.util.Collection<?>>getStaticField(AppCompatDelegate.class, "sActivityDelegates").clear();
        show(null);
    }

    private void show(Intent intent) {
        // A null intent gives the activity its default launch intent.
        controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        activity = controller.get();
        fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Follows the one restart that a change started: the old screen goes, the new one shows. */
    private void followRestart() {
        Intent started = shadowOf(activity).getNextStartedActivity();
        // A restart is a startActivity with the activity's own intent, and exactly one is
        // expected.
        assertEquals(activity.getIntent(), started);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The old screen is torn down before the new one is built from the started intent.
        controller.pause().stop().destroy();
        show(started);
    }

    private static int colour(Resources.Theme theme, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, value.data holds the final colour integer.
        theme.resolveAttribute(attr, value, true);
        return value.data;
    }

    private Preference pref(String key) {
        return fragment.findPreference(key);
    }

    private ListView list() {
        return fragment.getView().findViewById(android.R.id.list);
    }

    /** Taps the preference's row, then for a list entry `entry` of its dialog. */
    private void click(String key, int... entry) {
        // Finds the position whose item is the preference and clicks it, which is how a ListView
        // tap reaches the preference; then each entry index is clicked in the list of the dialog
        // that opened.
        for (int i = 0; i < list().getCount(); i++) {
            if (list().getItemAtPosition(i) == pref(key)) list().performItemClick(null, i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (int e : entry) ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, e, e);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags the slider row of `key` to `progress`; returns the row's value label. */
    private CharSequence drag(String key, int progress) {
        // getView builds a fresh row bound to the preference, and the preference itself is the
        // slider listener, so start, set and stop together act like a user's drag.
        View row = pref(key).getView(null, list());
        SeekBar bar = row.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener slider = (SeekBar.OnSeekBarChangeListener) pref(key);
        slider.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        slider.onStopTrackingTouch(bar);
        // The charge slider's label is at seekbar_value and the others' at text; for example,
        // progress 0 on the charge slider reads "20%", and progress 59 on the low slider reads
        // "60%".
        return ((TextView) row.findViewById(key.startsWith("custom_battery") ? R.id.seekbar_value : R.id.text)).getText();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensWithEveryPreferenceTheUpButtonAndTheStoredTheme() throws Exception {
        // Theme "2" is stored before opening, so the screen starts Dark.
        screenPrefs.edit().putString("theme", "2").commit();
        open();
        XmlPullParser xml = activity.getResources().getXml(R.xml.pref_general);
        int keys = 0;
        for (int e = xml.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
            // Reads the android:key attribute of each start tag; every keyed element must be
            // found, and the row count must equal the number of keys.
            String key = e == XmlPullParser.START_TAG ? xml.getAttributeValue("http://schemas.android.com/apk/res/android", "key") : null;
            if (key != null && ++keys > 0) assertNotNull(key, pref(key));
        }
        assertEquals(keys, list().getCount());
        assertEquals(0xFFE0E0E0, colour(activity.getTheme(), R.attr.color_detail_back)); // MainApp.Dark
        assertEquals("Dark", pref("theme").getSummary());

        // DISPLAY_HOME_AS_UP set means the Up arrow shows; tapping it reaches the recorded
        // navigateUpTo.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), UpShadow.up.getComponent().getClassName());
    }

    @Test
    public void dynamicColoursAndThemeChoiceRestartOnceOnlyWhenTheColoursChange() {
        open(); // follows a light system; dynamic colours are on by default
        int dynamic = colour(activity.getTheme(), R.attr.colorPrimary);
        Resources.Theme overlay = activity.getResources().newTheme();
        overlay.applyStyle(R.style.ThemeOverlay_Material3_DynamicColors_DayNight, true);
        // Primary taken from the dynamic overlay equals the screen's own, so dynamic colours are
        // applied.
        assertEquals(colour(overlay, R.attr.colorPrimary), dynamic);
        // Turning dynamic colours off restarts the screen, and the new primary differs.
        click("dynamic_colors_enabled");
        assertFalse(AppSettings.isDynamicColorsActive(activity));
        followRestart();
        assertNotEquals(dynamic, colour(activity.getTheme(), R.attr.colorPrimary));

        // Choosing Light while the system is already light keeps the colours, so nothing restarts.
        click("theme", 1);
        assertEquals("1", AppPrefs.getPrefs(app).getString("theme", null));
        assertEquals("Light", pref("theme").getSummary());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Dark sets the night mode, marks MainActivity for recreation and restarts this screen
        // with a 0xFF121212 background.
        click("theme", 2);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(MainActivity.needsRecreate);
        followRestart();
        assertEquals(0xFF121212, colour(activity.getTheme(), android.R.attr.colorBackground));
        // Going back to Light restarts again with a white background.
        click("theme", 1);
        followRestart();
        assertEquals(0xFFFFFFFF, colour(activity.getTheme(), android.R.attr.colorBackground));
    }

    @Test // No ringtone title: getRingtone gives null here for any URI
    public void summaries_fixedVolume_playOnceInfoUntilOkAndItsRingtoneType() {
        // No vibrator and a fixed-volume audio service, which should be reflected in the summaries
        // and the missing volume sliders below.
        shadowOf(app.getSystemService(Vibrator.class)).setHasVibrator(false);
        ReflectionHelpers.setStaticField(AudioManager.class, "sService",
                ReflectionHelpers.createDelegatingProxy(IAudioService.class, new FixedVolume()));
        open();
        assertEquals(app.getString(R.string.alarmtone_summary_silent), pref("alarm_sound").getSummary());
        assertEquals(app.getString(R.string.alertvibrate_summary_missing_vibrator), pref("alarm_vibrate").getSummary());
        assertNull(pref("custom_volume_percentage"));
        assertNull(pref("lowbattery_custom_volume_percentage"));

        // Turning play-once on switches the ringtone type to notification and shows the info
        // dialog; turning it off goes back to alarm.
        click("alarm_sound_once");
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, ((RingtonePreference) pref("alarm_sound")).getRingtoneType());
        dialog().cancel();
        click("alarm_sound_once");
        assertEquals(RingtoneManager.TYPE_ALARM, ((RingtonePreference) pref("alarm_sound")).getRingtoneType());
        click("alarm_sound_once");
        assertTrue(dialog().isShowing()); // again: a cancel does not count
        // Only the positive button records the info as seen; after it, turning the option on shows
        // no dialog.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click("alarm_sound_once");
        click("alarm_sound_once");
        assertFalse(dialog().isShowing());
    }

    @Test
    public void lowAlarmOnRefreshesWhileMonitoring_thenTheBatteryDialogOnce_thenTheToastOnce() {
        AppSettings.setAlarmActive(app, true);
        open();
        // Turning the low alarm on while monitoring starts RefreshIntentService and shows the
        // battery dialog.
        click("lowbattery_enabled");
        assertEquals(RefreshIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(0, ShadowToast.shownToastCount()); // no toast while monitoring

        AppSettings.setAlarmActive(app, false);
        for (int i = 0; i < 4; i++) click("lowbattery_enabled"); // off, on, off, on
        assertFalse(dialog().isShowing()); // the dialog only once
        assertEquals(1, ShadowToast.shownToastCount()); // then the toast only once
    }

    @Test
    public void slidersStayOneApart_toastIfTheOtherIsOn_staleAlarmsCleared() {
        // The charge-level setting is enabled first so its slider can be dragged.
        screenPrefs.edit().putBoolean("custom_battery_percentage_enabled", true).commit();
        open();
        // Battery level 35 with both alarms firing, to see which alarm each slider change clears.
        BatteryService.batteryLevel = 35;
        BatteryService.fullAlarmActive = BatteryService.lowAlarmActive = true;
        // Charge at 20% pushes the low slider down to 19 to keep them one apart; 35 is above 19,
        // so the low alarm clears, and 35 >= 20, so the charge alarm stays.
        assertEquals("20%", drag("custom_battery_percentage", 0));
        assertEquals(19, screenPrefs.getInt("lowbattery_battery_percentage", 0));
        assertEquals(0, ShadowToast.shownToastCount()); // the low alarm is off
        assertTrue(!BatteryService.lowAlarmActive && BatteryService.fullAlarmActive); // 35 > 19, 35 >= 20

        // Turns the low alarm on; without monitoring no service starts.
        click("lowbattery_enabled");
        assertNull(shadowOf(app).getNextStartedService()); // no refresh while not monitoring
        // Low at 60% pushes the charge slider to 61; since the low alarm is on, a toast explains
        // the change, and 35 < 61 clears the charge alarm.
        assertEquals("60%", drag("lowbattery_battery_percentage", 59));
        assertEquals(61, screenPrefs.getInt("custom_battery_percentage", 0));
        assertEquals("Charge alarm set to 61% to stay above the low battery alarm (60%).", ShadowToast.getTextOfLatestToast());
        assertFalse(BatteryService.fullAlarmActive); // 35 no longer reaches 61
    }

    @Test // The low alarm's own settings included
    public void leavingMovesTheChangesWhereTheAlarmsReadThem() {
        // The low alarm is on and its play-once info counts as already seen before the screen
        // opens.
        screenPrefs.edit().putBoolean("lowbattery_enabled", true).putBoolean("play_sound_once_info_shown", true).commit();
        open(); // moves them to device-protected storage; the screen edits the default store
        // Each key is clicked once, flipping its stored value.
        for (String key : new String[]{"alarm_stop_vibration_when_sound_finishes", "lowbattery_differentsettings",
                "lowbattery_vibrate", "lowbattery_sound_once", "lowbattery_custom_volume_enabled"}) {
            click(key);
        }
        assertEquals("40%", drag("lowbattery_custom_volume_percentage", 39));
        // Turning the low alarm's play-once on switches its ringtone type to notification without
        // an info dialog.
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, ((RingtonePreference) pref("lowbattery_sound")).getRingtoneType());
        assertNull(dialog()); // the info flag is shared with the main switch

        // Pausing copies the screen's values to the store the alarms read, so the checks below go
        // through AppSettings and BatteryAlarmSettings.
        controller.pause();
        assertTrue(AppSettings.isStopVibrationWhenSoundEnds(app));
        // The low alarm's vibration is now off while the main alarm's stays on, and play-once is
        // the other way round, so the two sets of settings are kept apart.
        assertTrue(!BatteryAlarmSettings.isVibrateEnabled(app) && AppSettings.isAlarmVibrate(app));
        assertTrue(BatteryAlarmSettings.isSoundPlayedOnce(app) && !AppSettings.isAlarmSoundOnce(app));
        assertEquals(40, BatteryAlarmSettings.getCustomVolumePercentage(app));
    }
}
