/*
 * Checks the alarm previews that the battery-tips dialog of MainActivity starts, under
 * Robolectric. tips() builds a fresh MainActivity and opens the dialog through its menu. preview()
 * first places a sticky battery broadcast, then clicks a dialog button and builds the started
 * AlarmPreviewActivity from the recorded intent. The tests then push battery broadcasts with
 * BatteryServiceTest's static helpers to see when the preview closes. Those helpers share
 * BatteryServiceTest's static app and flags, so reset() has to run before each test.
 */
package apps.syrupy.fullbatterychargealarm;

import static android.content.DialogInterface.*;
import static apps.syrupy.fullbatterychargealarm.BatteryServiceTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/** The alarm previews offered by the battery-tips dialog. */
@RunWith(RobolectricTestRunner.class)
public class AlarmPreviewActivityTest {
    /**
     * A chosen alarm sound. The last test registers it to fail with an IOException so that the
     * fallback to a raw resource is taken.
     */
    static final String SOUND = "content://media/internal/audio/media/7";

    @Before
    public void setUp() {
        // Assigns the static app that every helper here uses, empties both preference stores and
        // clears the static flags, which otherwise carry over from earlier tests.
        reset();
    }

    /** MainActivity's battery-tips dialog (from the menu). */
    static AlertDialog tips() {
        // A new activity each time, so a dialog always reflects the settings written just before
        // the call.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.batteryTips);
        // getLatestDialog is the most recently shown dialog, which is the one the menu click has
        // just opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks a preview button of the tips dialog with the device's battery state held sticky. */
    static AlarmPreviewActivity preview(int button, int stickyPlugged) {
        // A sticky ACTION_BATTERY_CHANGED is handed out at once to any receiver registered for it,
        // so the preview starts out seeing this plug state. Here 0 means unplugged and AC means on
        // AC power.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(android.os.BatteryManager.EXTRA_PLUGGED, stickyPlugged));
        tips().getButton(button).performClick();
        // Runs the pending main-looper tasks so that the click's activity start is recorded before
        // it is read below.
        idle(0);
        // Building from the recorded intent keeps its extras, which is how the button choice
        // between full and low preview reaches the activity.
        return Robolectric.buildActivity(AlarmPreviewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    static String status(AlarmPreviewActivity a) {
        return ((TextView) a.findViewById(R.id.main_alarmactivity_textview_status)).getText().toString();
    }

    @Test
    public void fullChargePreviewRingsWithItsSettingsAndClosesOnUnplug() {
        set("alarm_sound", SOUND);
        set("custom_volume_enabled", true);
        set("custom_volume_percentage", 50);
        AlarmPreviewActivity a = preview(BUTTON_POSITIVE, AC);
        assertEquals(s(R.string.preview_alarmactivity_textview_status_999), status(a));
        assertEquals(SOUND, a.ringtone.getUri().toString());
        assertTrue(AlarmPreviewActivity.previewActive && a.ringtone.isPlaying() && vibrating());
        // reset() leaves the alarm stream at 2 of 7, and a custom 50 % raises it to 4.
        assertEquals(4, volume(-1));
        // A charging event keeps the full preview open. Only the unplug that follows (status DIS,
        // plugged 0) finishes it.
        send(100, CHG, AC);
        assertFalse(a.isFinishing());
        send(100, DIS, 0);
        assertTrue(a.isFinishing());
    }

    @Test
    public void lowBatteryPreviewUsesTheLowSettingsAndLookAndClosesOnPlugIn() {
        set("lowbattery_enabled", true);
        set("lowbattery_differentsettings", true);
        set("lowbattery_sound", SOUND);
        set("lowbattery_vibrate", false);
        // The negative button opens the low-battery preview, started with the sticky state
        // unplugged.
        AlarmPreviewActivity a = preview(BUTTON_NEGATIVE, 0);
        assertEquals(s(R.string.preview_alarmactivity_textview_status_unplugged), status(a));
        // The low preview uses the low alarm's header text on its slider.
        assertEquals(s(R.string.main_alarmactivity_statusview_header_slide_2), a.slideView.getText().toString());
        assertEquals(SOUND, a.ringtone.getUri().toString());
        assertTrue(a.ringtone.isPlaying() && !vibrating());
        // Staying unplugged keeps it open, and plugging in to AC closes it. This is the mirror
        // image of the full preview.
        send(30, DIS, 0);
        assertFalse(a.isFinishing());
        send(30, CHG, AC);
        assertTrue(a.isFinishing());
    }

    @Test
    public void buttonLabelsAndTextFollowTheCustomPercentageAndTheLowAlarm() {
        AlertDialog dialog = tips();
        assertEquals(s(R.string.battery_tips_preview_alarm), dialog.getButton(BUTTON_POSITIVE).getText().toString());
        // Visibility 0 is VISIBLE. While the low alarm is off, the negative button is hidden.
        assertNotEquals(0, dialog.getButton(BUTTON_NEGATIVE).getVisibility());

        set("custom_battery_percentage_enabled", true);
        set("custom_battery_percentage", 100);
        // A custom percentage of 100 keeps the plain label. Only a value below it, such as 80 on
        // the next line, switches to the percentage label.
        assertEquals(s(R.string.battery_tips_preview_alarm), tips().getButton(BUTTON_POSITIVE).getText().toString());
        set("custom_battery_percentage", 80);
        set("lowbattery_enabled", true);
        dialog = tips();
        assertEquals(s(R.string.play_percentage_alarm), dialog.getButton(BUTTON_POSITIVE).getText().toString());
        assertEquals(s(R.string.play_battery_level_alarm), dialog.getButton(BUTTON_NEGATIVE).getText().toString());
        // With the custom 80 %, the full preview's status is the status_100 string.
        assertEquals(s(R.string.preview_alarmactivity_textview_status_100), status(preview(BUTTON_POSITIVE, AC)));
    }

    @Test
    public void closesOnlyOnTheOppositeChangeAfterTheFirstEvent_orOnSlide() {
        // lastPlugged is left true, but the sticky state is unplugged. The sticky event is taken
        // as the first event, which only records the state, so the preview stays open and
        // firstBatteryEvent is cleared.
        AlarmPreviewActivity.lastPlugged = true;
        AlarmPreviewActivity a = preview(BUTTON_POSITIVE, 0);
        assertFalse(AlarmPreviewActivity.firstBatteryEvent || a.isFinishing());
        // Plugging in does not close a full preview. The unplug after it does.
        send(100, CHG, AC);
        assertFalse(a.isFinishing());
        send(100, DIS, 0);
        assertTrue(a.isFinishing());

        a = preview(BUTTON_POSITIVE, AC);
        // Completing the slider closes the preview after a delay, which idle(5) lets run.
        a.slideView.completeSlider();
        idle(5);
        assertTrue(a.isFinishing());
    }

    @Test
    public void playOnceStopsVibrationAtTheEnd_loopReplays_unresolvedSoundFallsBackToRaw() {
        // Loading SOUND throws, so the preview falls back to R.raw.alarm1. AlarmService falls back
        // to R.raw.alarm in the same case.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(SOUND)), new IOException());
        set("alarm_sound", SOUND);
        set("alarm_sound_once", true);
        set("alarm_stop_vibration_when_sound_finishes", true);
        AlarmPreviewActivity a = preview(BUTTON_POSITIVE, AC);
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.alarm1, a.ringtone.getUri().toString());
        // reset() makes every sound last 2 s, so 3 s runs past its end. With play-once and
        // stop-vibration set, both the sound and the vibration have ended.
        idle(3);
        assertFalse(a.ringtone.isPlaying() || vibrating());

        set("alarm_sound_once", false);
        // The IOException is still registered, so this again uses the raw fallback, now looping.
        // At 3 s it has replayed and is still vibrating.
        a = preview(BUTTON_POSITIVE, AC);
        idle(3);
        assertTrue(a.ringtone.isPlaying() && vibrating());
    }
}
