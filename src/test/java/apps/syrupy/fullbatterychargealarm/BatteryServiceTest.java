package apps.syrupy.fullbatterychargealarm;

import static android.app.Notification.*;
import static android.os.BatteryManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.*;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/** Issue 4, jobs 1-5: BatteryService fed real ACTION_BATTERY_CHANGED broadcasts, and AlarmService. */
@RunWith(RobolectricTestRunner.class)
public class BatteryServiceTest {
    static final int FULL = BATTERY_STATUS_FULL, CHG = BATTERY_STATUS_CHARGING, DIS = BATTERY_STATUS_DISCHARGING, AC = BATTERY_PLUGGED_AC;
    static Application app;
    static ServiceController<BatteryService> monitor;
    static Intent lastStart;

    /** Clears prefs and shared statics; alarm stream at 2 of 7; every sound lasts 2 s. */
    static void reset() {
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        PreferenceManager.getDefaultSharedPreferences(app.createDeviceProtectedStorageContext()).edit().clear().commit();
        BatteryService.fullChargeMode = true;
        BatteryService.plugged = BatteryService.fullAlarmActive = BatteryService.lowAlarmActive = false;
        BatteryService.alarmActive = MainActivity.resumed = UnpluggedActivity.isShowing = false;
        AlarmPreviewActivity.previewActive = AlarmActivity.visible = VolumeController.volumeChanged = false;
        AlarmService.serviceActive = AlarmService.stopRequested = AlarmService.dismissed = false;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        volume(2);
    }

    static int volume(int set) {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        if (set >= 0) audio.setStreamVolume(AudioManager.STREAM_ALARM, set, 0);
        return audio.getStreamVolume(AudioManager.STREAM_ALARM);
    }

    static boolean vibrating() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    static void send(int level, int status, int plugged) {
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(EXTRA_LEVEL, level)
                .putExtra(EXTRA_SCALE, 100).putExtra(EXTRA_STATUS, status).putExtra(EXTRA_PLUGGED, plugged));
        idle(0);
    }

    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static void set(String key, Object v) {
        if (v instanceof Boolean) AppPrefs.getPrefs(app).edit().putBoolean(key, (Boolean) v).commit();
        else if (v instanceof Integer) AppPrefs.getPrefs(app).edit().putInt(key, (Integer) v).commit();
        else AppPrefs.getPrefs(app).edit().putString(key, (String) v).commit();
    }

    static String s(int id, Object... args) {
        return String.format(app.getString(id), args);
    }

    static String text(Notification n, String key) {
        return String.valueOf(n.extras.getCharSequence(key));
    }

    static Notification fg(Service service) {
        return shadowOf(service).getLastForegroundNotification();
    }

    static String target(PendingIntent pi) {
        return shadowOf(pi).getSavedIntent().getComponent().getShortClassName();
    }

    /** Monitoring on, then BatteryService started through the app's own starter. */
    static BatteryService startMonitoring() {
        AppSettings.setAlarmActive(app, true);
        BatteryService.startBatteryService(app);
        monitor = Robolectric.buildService(BatteryService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        return monitor.get();
    }

    /** Drains the recorded service starts and counts those of AlarmService. */
    static int alarmServiceStarts() {
        int n = 0;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getShortClassName().equals(".AlarmService")) { n++; lastStart = i; }
        }
        return n;
    }

    /** Monitoring, one battery event with no screen in front, and the AlarmService it starts. */
    static ServiceController<AlarmService> ring(int level, int status, int plugged) {
        startMonitoring();
        send(level, status, plugged);
        assertEquals(1, alarmServiceStarts());
        return Robolectric.buildService(AlarmService.class, lastStart).create().startCommand(0, 1);
    }

    static long nextRefreshIn() {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        return shadowOf(am).peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
    }

    static String lastBroadcast() {
        java.util.List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    static Notification reminder() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
    }

    @Before
    public void setUp() {
        reset();
    }

    @Test
    public void monitoringRunsInForegroundWithReceiverAndNextRefresh() {
        BatteryService service = startMonitoring();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(s(2131886329), text(fg(service), EXTRA_TEXT));
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
        assertEquals(650000, nextRefreshIn(), 1000);
        send(50, CHG, AC);
        assertEquals(90000, nextRefreshIn(), 1000);
    }

    @Test
    public void lockedText_stopWhenOff_reRegisterOnRefreshOrStickyRestart() {
        shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE)).setUserUnlocked(false);
        ServiceController<BatteryService> off = Robolectric.buildService(BatteryService.class).create();
        assertEquals(s(R.string.power_alarm_silent_notification_text), text(fg(off.get()), EXTRA_TEXT));
        assertEquals(Service.START_NOT_STICKY, off.get().onStartCommand(new Intent(), 0, 1));
        assertTrue(shadowOf(off.get()).isStoppedBySelf());
        off.destroy();

        BatteryService service = startMonitoring();
        Object first = service.batteryReceiver;
        service.onStartCommand(new Intent(), 0, 2);
        assertSame(first, service.batteryReceiver);
        service.onStartCommand(null, 0, 3);
        Object second = service.batteryReceiver;
        assertNotSame(first, second);
        service.onStartCommand(shadowOf(BatteryService.buildRefreshPendingIntent(app, true)).getSavedIntent(), 0, 4);
        assertNotSame(second, service.batteryReceiver);
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).size());
    }

    @Test
    public void fullChargeLaunchesOnceAndRepeatsEvery5sWhileTheScreenIsNotVisible() {
        startMonitoring();
        send(100, CHG, AC);
        assertTrue(BatteryService.alarmActive && BatteryService.fullChargeMode);
        assertEquals(1, AppSettings.getCompletionQty(app));
        assertEquals(1, AppSettings.getCompletionQty2(app));
        assertEquals(System.currentTimeMillis(), AppSettings.getFullyChargedTime(app), 1000);
        assertEquals(1, alarmServiceStarts());
        send(100, FULL, AC);
        assertEquals(0, alarmServiceStarts());
        idle(5);
        assertEquals(1, alarmServiceStarts());
        AlarmActivity.visible = true;
        idle(10);
        assertEquals(0, alarmServiceStarts());
    }

    @Test
    public void lowBatteryUnpluggedLaunchesTheLowAlarmWithItsTexts() {
        set("lowbattery_enabled", true);
        set("lowbattery_battery_percentage", 15);
        Notification n = fg(ring(15, DIS, 0).get());
        assertTrue(BatteryService.alarmActive && !BatteryService.fullChargeMode);
        assertEquals(1, AppSettings.getCompletionQty(app));
        assertEquals(s(R.string.low_alarm_notification_text), text(n, EXTRA_TITLE));
        assertEquals(s(R.string.notification_low_battery_message, 15), text(n, EXTRA_TEXT));
    }

    /** Row: low alarm on (-1: monitoring off), custom % (0: off), level, status, plugged, fires. */
    @Test
    public void alarmConditions() {
        int[][] rows = {{0, 0, 99, FULL, BATTERY_PLUGGED_WIRELESS, 1}, {0, 0, 99, CHG, AC, 0}, {0, 0, 100, FULL, 0, 0},
                {0, 0, 100, FULL, 8, 0}, {0, 80, 80, CHG, BATTERY_PLUGGED_USB, 1}, {0, 80, 79, FULL, AC, 0},
                {1, 0, 21, DIS, 0, 0}, {1, 0, 20, DIS, AC, 0}, {0, 0, 5, DIS, 0, 0}, {-1, 0, 100, FULL, AC, 0}};
        startMonitoring();
        for (int[] r : rows) {
            reset();
            AppSettings.setAlarmActive(app, r[0] >= 0);
            set("lowbattery_enabled", r[0] == 1);
            set("custom_battery_percentage_enabled", r[1] > 0);
            set("custom_battery_percentage", r[1]);
            send(r[2], r[3], r[4]);
            assertEquals(java.util.Arrays.toString(r), r[5], alarmServiceStarts());
        }
        set("custom_battery_percentage_enabled", true);
        set("custom_battery_percentage", 90);
        Notification n = fg(Robolectric.buildService(AlarmService.class).create().get());
        assertEquals(s(R.string.notification_custom_charged_message, 90), text(n, EXTRA_TEXT));
    }

    @Test
    public void chargeChangeDismissesLaunchless_unplugDismissesWithReminderOfTheChargeTime() {
        startMonitoring();
        send(100, CHG, AC);
        send(99, CHG, AC);
        assertEquals("ALARM_ACTIVITY_DISMISS_ALARM_LAUNCHLESS", lastBroadcast());
        assertTrue(AlarmService.stopRequested && !BatteryService.alarmActive);
        assertNull(reminder());

        send(100, CHG, AC);
        AppSettings.setFullyChargedTime(app, System.currentTimeMillis() - 3725000);
        send(100, DIS, 0);
        assertEquals("ALARM_ACTIVITY_DISMISS_ALARM", lastBroadcast());
        assertTrue(text(reminder(), EXTRA_TEXT).contains("01:02:05"));
        assertEquals(".UnpluggedActivity", target(reminder().contentIntent));
        send(100, CHG, AC);
        assertNull(reminder());
        AlarmActivity.visible = true;
        send(100, DIS, 0);
        assertEquals("ALARM_ACTIVITY_DISMISS_ALARM", lastBroadcast());
        assertNull(reminder());
    }

    @Test
    public void alarmServiceNotifiesRingsVibratesAndRestoresTheVolume() {
        set("custom_volume_enabled", true);
        set("custom_volume_percentage", 50);
        ServiceController<AlarmService> controller = ring(100, CHG, AC);
        AlarmService service = controller.get();
        Notification n = fg(service);
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(s(R.string.charged_notification_text), text(n, EXTRA_TITLE));
        assertEquals(s(R.string.power_alarm_charged_message_unplug_power), text(n, EXTRA_TEXT));
        assertEquals(".AlarmActivity", target(n.fullScreenIntent));
        assertSame(n.contentIntent, n.fullScreenIntent);
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), service.ringtone.getUri());
        assertTrue(service.ringtone.isPlaying() && vibrating());
        assertEquals(4, volume(-1));

        AlarmService.requestStop(app);
        assertEquals(".AlarmService", shadowOf(app).getNextStoppedService().getComponent().getShortClassName());
        controller.destroy();
        assertFalse(service.ringtone.isPlaying() || vibrating());
        assertEquals(2, volume(-1));
    }

    @Test
    public void alarmServiceSound_rawFallbackPlayOnce_chosenSoundLoops() {
        Uri gone = Uri.parse("content://media/internal/audio/media/404");
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, gone), new IOException());
        set("alarm_sound", gone.toString());
        set("alarm_sound_once", true);
        set("alarm_stop_vibration_when_sound_finishes", true);
        AlarmService service = ring(100, CHG, AC).get();
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.alarm, String.valueOf(service.ringtone.getUri()));
        idle(3);
        assertFalse(service.ringtone.isPlaying() || vibrating());
        set("alarm_sound_once", false);
        set("alarm_sound", "content://media/internal/audio/media/7");
        service = Robolectric.buildService(AlarmService.class).create().get();
        assertEquals("content://media/internal/audio/media/7", service.ringtone.getUri().toString());
        idle(3);
        assertTrue(service.ringtone.isPlaying());
    }

    @Test
    public void alarmServiceStopRequestedBeforeItsStartStopsAtStart() {
        BatteryService.alarmActive = true;
        AlarmService.requestStop(app);
        assertTrue(shadowOf(Robolectric.buildService(AlarmService.class).create().startCommand(0, 1).get()).isStoppedBySelf());
        assertFalse(AlarmService.stopRequested);
    }
}
