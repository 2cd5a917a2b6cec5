/*
 * Drives AlarmActivity under Robolectric through battery broadcasts, using the BatteryServiceTest
 * helpers for monitoring, broadcasts, prefs and idling. Each test asserts what the screen shows,
 * whether ringtone and vibration run, and which battery states or dismiss broadcasts close it and
 * clear BatteryService.alarmActive. reset runs in setUp, and again between cases within a test, to
 * clear the state those helpers share.
 */
package apps.syrupy.fullbatterychargealarm;

import static apps.syrupy.fullbatterychargealarm.BatteryServiceTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.UserManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The alarm screen. */
@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {
    @Before
    public void setUp() {
        reset();
    }

    /** Rings in the background and opens the AlarmActivity of its notification; BatteryService then stops. */
    static AlarmActivity screen(int level, int status, int plugged) {
        // The saved intent is the one the notification would launch, so the screen opens exactly
        // as it would from a tap.
        Intent open = shadowOf(fg(ring(level, status, plugged)).contentIntent).getSavedIntent();
        monitor.destroy();
        return Robolectric.buildActivity(AlarmActivity.class, open).setup().get();
    }

    static String shown(AlarmActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void openedByTheAlarmItRingsSwallowsBackAndClosesOnSlide() {
        startMonitoring();
        Robolectric.buildActivity(MainActivity.class).setup();
        send(100, CHG, AC);
        Intent started = shadowOf(app).getNextStartedActivity();
        // Rung in the foreground, the alarm starts the activity directly with a fresh task and no
        // alarm service start.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());
        assertEquals(0, alarmServiceStarts());
        AlarmActivity a = Robolectric.buildActivity(AlarmActivity.class, started).setup().get();

        assertEquals(s(R.string.main_alarmactivity_textview_status_100), shown(a, R.id.main_alarmactivity_textview_status));
        assertTrue(AlarmActivity.visible && a.ringtone.isPlaying() && vibrating());
        // Back is swallowed; only completing the slider and idling lets the screen finish and
        // clear the alarm.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(a.isFinishing());
        a.slideView.completeSlider();
        idle(5);
        assertTrue(a.isFinishing() && !BatteryService.alarmActive);
    }

    @Test
    public void textsLookSoundAndClosingForFullCustomAndLow() {
        // A full status at 99 keeps the screen open, while dropping to charging at the same level
        // closes it.
        AlarmActivity full = screen(99, FULL, AC);
        send(99, FULL, AC);
        assertFalse(full.isFinishing());
        send(99, CHG, AC);
        assertTrue(full.isFinishing() && !BatteryService.alarmActive);

        reset();
        set("custom_battery_percentage_enabled", true);
        set("custom_battery_percentage", 85);
        AlarmActivity custom = screen(85, CHG, AC);
        assertEquals(s(R.string.main_alarmactivity_textview_status_custom, 85), shown(custom, R.id.main_alarmactivity_textview_status));
        // For the custom level, unplugging at 85 keeps the screen open; falling to 84, even while
        // plugged and full, closes it.
        send(85, CHG, 0);
        assertFalse(custom.isFinishing());
        send(84, FULL, AC);
        assertTrue(custom.isFinishing() && !BatteryService.alarmActive);

        reset();
        set("lowbattery_enabled", true);
        set("lowbattery_differentsettings", true);
        set("lowbattery_sound", "content://media/internal/audio/media/7");
        set("lowbattery_sound_once", true);
        set("lowbattery_stop_vibration_when_sound_finishes", true);
        // With low-battery settings kept separate, the screen uses the low texts and the stored
        // sound, and plays it once.
        AlarmActivity low = screen(20, DIS, 0);
        assertEquals(s(R.string.main_alarmactivity_textview_status_999, 20), shown(low, R.id.main_alarmactivity_textview_status));
        assertEquals(s(R.string.main_alarmactivity_textview_info_battery), shown(low, R.id.main_alarmactivity_textview_status_text2));
        assertEquals(s(R.string.main_alarmactivity_statusview_header_slide_2), low.slideView.getText().toString());
        assertEquals("content://media/internal/audio/media/7", low.ringtone.getUri().toString());
        assertTrue(low.ringtone.isPlaying() && vibrating());
        // After idle(3) the single play has ended, and with stop-vibration set, the vibration has
        // stopped too.
        idle(3);
        assertFalse(low.ringtone.isPlaying() || vibrating());
        send(20, DIS, 0);
        assertFalse(low.isFinishing());
        // Rising to 21 while charging ends the low alarm.
        send(21, CHG, AC);
        assertTrue(low.isFinishing() && !BatteryService.alarmActive);
    }

    @Test
    public void dismissOpensUnpluggedActivity_launchlessOrLockedUserOnlyFinish() {
        // Dismiss with the user unlocked opens UnpluggedActivity; the launchless action only
        // finishes, and dismiss with the user locked also only finishes.
        String[] actions = {"ALARM_ACTIVITY_DISMISS_ALARM", "ALARM_ACTIVITY_DISMISS_ALARM_LAUNCHLESS", "ALARM_ACTIVITY_DISMISS_ALARM"};
        for (int i = 0; i < 3; i++) {
            reset();
            AlarmActivity a = screen(100, CHG, AC);
            shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE)).setUserUnlocked(i < 2);
            app.sendBroadcast(new Intent(actions[i]).setPackage(app.getPackageName()));
            idle(0);
            assertTrue(a.isFinishing());
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(i == 0 ? ".UnpluggedActivity" : null, next == null ? null : next.getComponent().getShortClassName());
        }
    }
}
