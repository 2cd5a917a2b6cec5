/*
 * Checks BatteryService against real ACTION_BATTERY_CHANGED broadcasts, and checks AlarmService's
 * notification, sound, volume and stop handling. The static helpers here are also imported by
 * other test classes, so they work on shared static state. reset() empties both preference stores
 * and every static flag that the services and activities share, because these outlive a test. The
 * usual path is: startMonitoring() builds the service from the intent the app recorded, send()
 * delivers a broadcast and runs the looper, alarmServiceStarts() drains and counts recorded
 * service starts, and ring() combines these and builds the AlarmService that was started.
 */
package apps.syrupy.fullbatterychargealarm;

import static android.app.Notification.*;
import static android.os.BatteryManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.media.*;
import android.net.Uri;
import android.os.*;
import android.preference.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/** BatteryService on real battery broadcasts, and AlarmService. */
@RunWith(RobolectricTestRunner.class)
public class BatteryServiceTest {
    /**
     * Status and plug values with the same values as the BatteryManager constants, kept short for
     * the table rows in alarmConditions.
     */
    static final int FULL = BATTERY_STATUS_FULL, CHG = BATTERY_STATUS_CHARGING, DIS = BATTERY_STATUS_DISCHARGING, AC = BATTERY_PLUGGED_AC;
    /**
     * Assigned only in reset(), so every helper needs reset() to have run first.
     */
    static Application app;
    static ServiceController<BatteryService> monitor;

    /** Clears prefs and shared statics; alarm stream at 2 of 7; every sound lasts 2 s. */
    static void reset() {
        app = RuntimeEnvironment.getApplication();
        // Both the default store and the device-protected store are cleared, since AppPrefs may
        // read from either one depending on whether a move has happened.
        for (Context c : new Context[]{app, app.createDeviceProtectedStorageContext()}) {
            PreferenceManager.getDefaultSharedPreferences(c).edit().clear().commit();
        }
        BatteryService.fullChargeMode = true;
        // Static flags shared between the services and activities. Left set, they would change how
        // the next test's broadcasts are handled.
        BatteryService.plugged = BatteryService.fullAlarmActive = BatteryService.lowAlarmActive = false;
        BatteryService.alarmActive = MainActivity.resumed = UnpluggedActivity.isShowing = false;
        AlarmPreviewActivity.previewActive = AlarmActivity.visible = VolumeController.volumeChanged = false;
        AlarmService.serviceActive = AlarmService.stopRequested = AlarmService.dismissed = false;
        // Makes AsyncTask work run inline on the caller, so its results exist before the next
        // assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Every data source reports a 2000 ms duration. The idle(3) calls depend on this to pass
        // the end of a sound.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Baseline level 2. The tests expect the custom volume to raise it to 4 and a stop to
        // bring it back to 2.
        volume(2);
    }

    static int volume(int set) {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // A negative argument only reads the level, as volume(-1) does in the assertions. Zero or
        // more sets the level first.
        if (set >= 0) audio.setStreamVolume(AudioManager.STREAM_ALARM, set, 0);
        return audio.getStreamVolume(AudioManager.STREAM_ALARM);
    }

    static boolean vibrating() {
        return shadowOf(app.getSystemService(Vibrator.class)).isVibrating();
    }

    static void send(int level, int status, int plugged) {
        // A scale of 100 makes the level equal the percentage, so send(80, …) means 80 %.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(EXTRA_LEVEL, level)
                .putExtra(EXTRA_SCALE, 100).putExtra(EXTRA_STATUS, status).putExtra(EXTRA_PLUGGED, plugged));
        // Runs the main looper's pending tasks so the receivers have handled the broadcast before
        // the caller asserts.
        idle(0);
    }

    static void idle(int seconds) {
        // Advances the looper clock, so delayed posts due within that many seconds run as well.
        // idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static void set(String key, Object v) {
        // Writes go through AppPrefs, into whichever store the app currently reads. A value that
        // is neither Boolean nor Integer is cast to String, so any other type throws
        // ClassCastException.
        SharedPreferences.Editor e = AppPrefs.getPrefs(app).edit();
        if (v instanceof Boolean) e.putBoolean(key, (Boolean) v);
        else if (v instanceof Integer) e.putInt(key, (Integer) v);
        else e.putString(key, (String) v);
        e.commit();
    }

    static String s(int id, Object... args) {
        return app.getString(id, args);
    }

    static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into the text "null" instead of throwing, so the
        // assertion fails with a readable value.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    static Notification fg(Service service) {
        return shadowOf(service).getLastForegroundNotification();
    }

    /** Monitoring on; BatteryService started as the app starts it. */
    static BatteryService startMonitoring() {
        AppSettings.setAlarmActive(app, true);
        // Only records the start intent. The service is then built from that intent, so it runs
        // the same start command the app sends.
        BatteryService.startBatteryService(app);
        monitor = Robolectric.buildService(BatteryService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        return monitor.get();
    }

    /** Drains the recorded service starts; counts AlarmService's. */
    static int alarmServiceStarts() {
        int n = 0;
        // Drains the whole queue of recorded starts, so the next call counts only starts made
        // after this one. For example, fullChargeLaunchesOnceThenEvery5s expects 1, then 0, then 1
        // again.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getShortClassName().equals(".AlarmService")) n++;
        }
        return n;
    }

    /** One battery event while monitoring, no screen in front; the AlarmService it starts. */
    static AlarmService ring(int level, int status, int plugged) {
        startMonitoring();
        send(level, status, plugged);
        // Exactly one AlarmService start is required. The returned service is then built without
        // that intent, so it only sees the preferences.
        assertEquals(1, alarmServiceStarts());
        return Robolectric.buildService(AlarmService.class).create().startCommand(0, 1).get();
    }

    static String lastBroadcast() {
        java.util.List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The action of the most recent broadcast. The list must not be empty, or get(-1) throws.
        return sent.get(sent.size() - 1).getAction();
    }

    static Notification reminder() {
        // The reminder is read as notification id 3 and is null when none is posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(3);
    }

    @Before
    public void setUp() {
        reset();
    }

    // Refresh chain, stop when off: RefreshChainTest.
    @Test
    public void monitoringInForeground_stickyRestartReRegisters() {
        BatteryService service = startMonitoring();
        assertEquals(s(2131886329), text(fg(service), EXTRA_TEXT));
        // The receiver object is kept to prove that a restart registers a new one.
        Object first = service.batteryReceiver;
        shadowOf(app.getSystemService(UserManager.class)).setUserUnlocked(false);
        // A null intent is how the system delivers a sticky restart. With the user locked, the
        // foreground text switches to the silent variant.
        service.onStartCommand(null, 0, 2); // sticky restart, user locked
        assertNotSame(first, service.batteryReceiver);
        assertEquals(s(R.string.power_alarm_silent_notification_text), text(fg(service), EXTRA_TEXT));
    }

    @Test
    public void fullChargeLaunchesOnceThenEvery5s() {
        startMonitoring();
        send(100, CHG, AC);
        // The first full event counts one completion and stores the current time, within 1 s.
        assertEquals(1, AppSettings.getCompletionQty(app));
        assertEquals(System.currentTimeMillis(), AppSettings.getFullyChargedTime(app), 1000);
        assertEquals(1, alarmServiceStarts());
        // While the alarm is already active, a FULL status right after does not start AlarmService
        // again. Only the 5 s repeat does.
        send(100, FULL, AC);
        assertEquals(0, alarmServiceStarts());
        idle(5);
        assertEquals(1, alarmServiceStarts());
        // With AlarmActivity visible, the repeat stops even over 10 s.
        AlarmActivity.visible = true;
        idle(10);
        assertEquals(0, alarmServiceStarts());
    }

    @Test
    public void lowBatteryUnpluggedLaunchesTheLowAlarm() {
        set("lowbattery_enabled", true);
        set("lowbattery_battery_percentage", 15);
        // A 15 % discharge at a threshold of 15 fires the low alarm. Its AlarmService's foreground
        // notification carries the low title and the level.
        Notification n = fg(ring(15, DIS, 0));
        assertEquals(1, AppSettings.getCompletionQty(app));
        assertEquals(s(R.string.low_alarm_notification_text), text(n, EXTRA_TITLE));
        assertEquals(s(R.string.notification_low_battery_message, 15), text(n, EXTRA_TEXT));
    }

    /** Row: low alarm on (-1: monitoring off), custom % (0: off), level, status, plugged, fires. */
    @Test
    public void alarmConditions() {
        // Each row reads: low alarm on (-1 means monitoring off), custom percentage (0 means off),
        // level, status, plugged, then the number of AlarmService starts expected. For example,
        // {0, 80, 80, CHG, USB, 1} fires because 80 reaches the custom 80, while {0, 80, 79, FULL,
        // AC, 0} does not because 79 is below it. {1, 0, 20, DIS, AC, 0} does not fire because the
        // device is plugged in.
        int[][] rows = {{0, 0, 99, FULL, BATTERY_PLUGGED_WIRELESS, 1}, {0, 0, 99, CHG, AC, 0}, {0, 0, 100, FULL, 8, 0},
                {0, 80, 79, FULL, AC, 0}, {1, 0, 21, DIS, 0, 0}, {1, 0, 20, DIS, AC, 0}, {0, 0, 5, DIS, 0, 0},
                {-1, 0, 100, FULL, AC, 0}, {0, 80, 80, CHG, BATTERY_PLUGGED_USB, 1}};
        // The service is started once. reset() clears preferences and flags, but the registered
        // receiver stays, so each row's broadcast still reaches it.
        startMonitoring();
        for (int[] r : rows) {
            reset();
            AppSettings.setAlarmActive(app, r[0] >= 0);
            set("lowbattery_enabled", r[0] == 1);
            set("custom_battery_percentage_enabled", r[1] > 0);
            set("custom_battery_percentage", r[1]);
            send(r[2], r[3], r[4]);
            // The row itself is the failure message, which names the case that failed.
            assertEquals(java.util.Arrays.toString(r), r[5], alarmServiceStarts());
        }
        // A new AlarmService reads the preferences left by the last row (custom 80 %), so its text
        // names 80.
        Notification n = fg(Robolectric.buildService(AlarmService.class).create().get()); // the last row's
        assertEquals(s(R.string.notification_custom_charged_message, 80), text(n, EXTRA_TEXT));
    }

    @Test
    public void chargeChangeDismisses_unplugAlsoLeavesAReminder() {
        startMonitoring();
        send(100, CHG, AC);
        // A drop from 100 to 99 while the alarm rings dismisses it without opening a screen and
        // asks AlarmService to stop.
        send(99, CHG, AC);
        assertEquals("ALARM_ACTIVITY_DISMISS_ALARM_LAUNCHLESS", lastBroadcast());
        assertTrue(AlarmService.stopRequested);

        send(100, CHG, AC);
        // 3725000 ms is 1 h 2 min 5 s, which the reminder text shows as 01:02:05.
        AppSettings.setFullyChargedTime(app, System.currentTimeMillis() - 3725000);
        send(100, DIS, 0);
        assertEquals("ALARM_ACTIVITY_DISMISS_ALARM", lastBroadcast());
        assertTrue(text(reminder(), EXTRA_TEXT).contains("01:02:05"));
        // Plugging back in cancels the reminder. An unplug while AlarmActivity is visible posts
        // none.
        send(100, CHG, AC);
        assertNull(reminder());
        AlarmActivity.visible = true;
        send(100, DIS, 0);
        assertNull(reminder());
    }

    @Test
    public void alarmServiceNotifiesRingsLoopsAndStops() {
        set("custom_volume_enabled", true);
        set("custom_volume_percentage", 50);
        AlarmService service = ring(100, CHG, AC);
        Notification n = fg(service);
        assertEquals(s(R.string.charged_notification_text), text(n, EXTRA_TITLE));
        assertEquals(s(R.string.power_alarm_charged_message_unplug_power), text(n, EXTRA_TEXT));
        // Tapping the notification and its full-screen intent both open AlarmActivity through the
        // same PendingIntent.
        assertEquals(".AlarmActivity", shadowOf(n.contentIntent).getSavedIntent().getComponent().getShortClassName());
        assertSame(n.contentIntent, n.fullScreenIntent);
        // With no alarm_sound set, the system's default alarm URI is played.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), service.ringtone.getUri());
        assertEquals(4, volume(-1));
        // A 2 s sound without play-once has been started again by 3 s.
        idle(3);
        assertTrue(service.ringtone.isPlaying() && vibrating()); // replayed

        AlarmService.requestStop(app);
        assertNotNull(shadowOf(app).getNextStoppedService());
        // onDestroy is called by hand because the service was not built through a kept controller.
        // It silences the sound and vibration and restores the baseline volume of 2.
        service.onDestroy();
        assertFalse(service.ringtone.isPlaying() || vibrating());
        assertEquals(2, volume(-1));

        // With no AlarmService running, the request only sets stopRequested. The next start stops
        // itself at once and clears the flag.
        AlarmService.requestStop(app); // before a start, the alarm still active
        assertTrue(shadowOf(Robolectric.buildService(AlarmService.class).create().startCommand(0, 1).get()).isStoppedBySelf());
        assertFalse(AlarmService.stopRequested);
    }

    /** Android 12+ refuses the foreground start of a service the system recreates in the background. */
    @Test
    public void servicesRecreatedInTheBackgroundRunWithoutForeground() {
        AppSettings.setAlarmActive(app, true);
        ServiceController<BatteryService> battery = Robolectric.buildService(BatteryService.class);
        // Throwing from startForeground stands for the system's refusal. The service must still
        // register its receiver.
        shadowOf(battery.get()).setThrowInStartForeground(new ForegroundServiceStartNotAllowedException("background"));
        assertNotNull(battery.create().get().batteryReceiver);
        ServiceController<AlarmService> alarm = Robolectric.buildService(AlarmService.class);
        shadowOf(alarm.get()).setThrowInStartForeground(new ForegroundServiceStartNotAllowedException("background"));
        AlarmService service = alarm.create().get();
        // AlarmService still plays but records that it is not in the foreground.
        assertTrue(service.ringtone.isPlaying() && !AlarmService.foregroundActive);
    }

    @Test
    public void alarmServiceFallsBackToRaw_playOnceStopsVibration() {
        String gone = "content://media/internal/audio/media/404";
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(gone)), new IOException());
        set("alarm_sound", gone);
        set("alarm_sound_once", true);
        set("alarm_stop_vibration_when_sound_finishes", true);
        AlarmService service = Robolectric.buildService(AlarmService.class).create().get();
        // The unreadable sound falls back to R.raw.alarm. AlarmPreviewActivity falls back to
        // R.raw.alarm1 in the same case.
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.alarm, service.ringtone.getUri().toString());
        idle(3);
        assertFalse(service.ringtone.isPlaying() || vibrating());
    }
}
