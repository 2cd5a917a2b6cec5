/*
 * Tests the exact-alarm refresh chain: BatteryService arms an RTC_WAKEUP alarm whose intent
 * restarts its battery receiver and arms the next alarm; the schedule helpers pick the wait from
 * the plug and low-battery state; RefreshIntentService and AlarmRefreshWorker re-arm the chain
 * only while monitoring is on. setUp allows exact alarms and resets the static plug flag, both of
 * which change what gets scheduled. waitOfOnlyAlarm also checks that exactly one alarm is pending,
 * so each new schedule must replace the one before it.
 */
package apps.syrupy.fullbatterychargealarm;

import static apps.syrupy.fullbatterychargealarm.RefreshIntentService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.os.Looper;

import androidx.work.*;
import androidx.work.testing.*;

import java.util.List;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The exact-alarm refresh chain: RefreshIntentService, BatteryService's refresh, the worker. */
@RunWith(RobolectricTestRunner.class)
public class RefreshChainTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One shadow over the application's AlarmManager; every schedule call in the tests lands here.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Before
    public void setUp() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // A static field read when the wait is chosen; left true, it would shorten the waits in
        // later tests.
        BatteryService.plugged = false;
    }

    // Seconds from now to the one scheduled alarm (the wall clock runs on during the test).
    private long waitOfOnlyAlarm() {
        var all = alarms.getScheduledAlarms();
        assertEquals(1, all.size());
        // Adding 500 before dividing rounds to the nearest second: an alarm 649,700 ms away gives
        // (649700 + 500) / 1000 = 650.
        return (all.get(0).triggerAtTime - System.currentTimeMillis() + 500) / 1000;
    }

    // Starts RefreshIntentService's refresh action as startRefresh does; lets its thread finish.
    private void runRefreshAction() {
        // startRefresh only queues a service intent; the service is built from that intent so the
        // same action runs.
        startRefresh(app);
        Robolectric.buildService(RefreshIntentService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // Every looper is idled, not only the main one, because the action's work runs off the
        // main thread.
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    }

    // The running service arms the exact refresh alarm; its intent restarts the battery
    // receiver and arms the next one; with monitoring off the service stops instead.
    @Test
    public void refreshAlarmRestartsTheReceiverAndKeepsTheChainGoing() {
        AppSettings.setAlarmActive(app, true);
        // A plain start registers the battery receiver and arms the first refresh alarm.
        var service = Robolectric.buildService(BatteryService.class,
                new Intent(app, BatteryService.class)).create().startCommand(0, 1);
        BroadcastReceiver first = service.get().batteryReceiver;
        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm wakes the device and may fire while idle.
        assertTrue(alarm.type == AlarmManager.RTC_WAKEUP && alarm.allowWhileIdle);
        // The PendingIntent targets BatteryService itself, so firing it is the same as another
        // start command with this intent.
        Intent refresh = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(BatteryService.class.getName(), refresh.getComponent().getClassName());
        // The refresh start replaces the receiver, leaves only one registered for
        // ACTION_BATTERY_CHANGED, and arms the next 650-second alarm.
        service.withIntent(refresh).startCommand(0, 2);
        assertNotSame(first, service.get().batteryReceiver);
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).size());
        assertEquals(650, waitOfOnlyAlarm());

        AppSettings.setAlarmActive(app, false);
        // Pops the pending alarm, so the peek below shows whether the stopping service armed a new
        // one.
        alarms.getNextScheduledAlarm();
        service.withIntent(refresh).startCommand(0, 3);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    // Waits: 650 s, 200 s with the low-battery alarm, 90 s plugged, 61 s short, 10 s retry; each
    // replaces the last; cancel removes it; nothing without the exact-alarm grant.
    @Test
    public void waitFollowsPlugAndLowBatteryStateAndNeedsTheGrant() {
        // 650 s by default; enabling the low-battery alarm shortens it to 200 s; being plugged
        // gives 90 s even with the low-battery alarm on.
        scheduleRefresh(app);
        assertEquals(650, waitOfOnlyAlarm());
        AppPrefs.getPrefs(app).edit().putBoolean("lowbattery_enabled", true).commit();
        scheduleRefresh(app);
        assertEquals(200, waitOfOnlyAlarm());
        BatteryService.plugged = true;
        scheduleRefresh(app);
        assertEquals(90, waitOfOnlyAlarm());
        BatteryService.plugged = false;
        scheduleShortRefresh(app);
        assertEquals(61, waitOfOnlyAlarm());
        scheduleRetry(app);
        assertEquals(10, waitOfOnlyAlarm());
        // Cancelling first removes the pending alarm, so the empty list below shows that nothing
        // new was armed without the grant.
        cancelRefresh(app);
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        scheduleRefresh(app);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    // The refresh action (the low-battery switch starts it: SettingsActivityTest) keeps the
    // chain going only while monitoring.
    @Test
    public void refreshActionSchedulesOnlyWhileMonitoring() {
        // With monitoring off the action arms nothing; once on, it arms the usual 650-second
        // refresh.
        runRefreshAction();
        assertNull(alarms.peekNextScheduledAlarm());
        AppSettings.setAlarmActive(app, true);
        runRefreshAction();
        assertEquals(650, waitOfOnlyAlarm());
    }

    // The worker re-arms monitoring (BatteryService restarted with refresh, alarm set) only
    // while it is on, and asks for a retry when the service cannot start.
    @Test
    public void workerReArmsMonitoringThroughRefreshAlarm() {
        // TestListenableWorkerBuilder builds the worker directly, and doWork runs synchronously on
        // this thread.
        AlarmRefreshWorker worker = TestListenableWorkerBuilder.from(app, AlarmRefreshWorker.class).build();
        assertEquals(ListenableWorker.Result.success(), worker.doWork());
        // peek does not pop, so with monitoring off nothing at all was started.
        assertNull(shadowOf(app).peekNextStartedService());
        AppSettings.setAlarmActive(app, true);
        assertEquals(ListenableWorker.Result.success(), worker.doWork());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BatteryService.class.getName(), started.getComponent().getClassName());
        // The worker starts BatteryService with the "refresh" extra, and the service arms the
        // alarm.
        assertTrue(started.getBooleanExtra("refresh", false));
        assertEquals(650, waitOfOnlyAlarm());

        ShadowAlarmManager.setCanScheduleExactAlarms(false); // the start failure then reaches the worker
        // A context whose startForegroundService throws; the worker must answer retry instead of
        // failing.
        worker = TestListenableWorkerBuilder.from(new ContextWrapper(app) {
            @Override
            public ComponentName startForegroundService(Intent service) {
                throw new IllegalStateException();
            }
        }, AlarmRefreshWorker.class).build();
        assertEquals(ListenableWorker.Result.retry(), worker.doWork());
    }

    // Enable on the main screen queues the unique periodic work once, even twice pressed;
    // Disable cancels it and the alarm.
    @Test
    @Config(shadows = MainActivityTest.FullScreenIntentGrant.class)
    public void mainScreenQueuesTheUniqueWorkOnceAndDisableCancelsIt() throws Exception {
        // The test WorkManager must be set up before MainActivity asks WorkManager for an
        // instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        WorkManager work = WorkManager.getInstance(app);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowDialog.getLatestDialog().cancel(); // the failed signature check's dialog
        // Pressing Enable twice still leaves one ENQUEUED entry under the unique name, so a second
        // press neither duplicates nor replaces it.
        for (int press = 0; press < 2; press++) {
            main.findViewById(R.id.enabledbutton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            List<WorkInfo> queued = work.getWorkInfosForUniqueWork("alarm_refresh_worker").get();
            assertEquals(1, queued.size());
            assertEquals(WorkInfo.State.ENQUEUED, queued.get(0).getState());
        }
        main.findViewById(R.id.disabledbutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Disable cancels the unique work and removes the pending refresh alarm.
        assertEquals(WorkInfo.State.CANCELLED,
                work.getWorkInfosForUniqueWork("alarm_refresh_worker").get().get(0).getState());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
