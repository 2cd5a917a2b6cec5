package apps.syrupy.fullbatterychargealarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.*;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import androidx.work.*;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

/** The exact-alarm refresh chain: RefreshIntentService, BatteryService's refresh, the worker. */
@RunWith(RobolectricTestRunner.class)
public class RefreshChainTest {

    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        BatteryService.plugged = false;
        MainActivity.resumed = false;
    }

    @After
    public void tearDown() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        BatteryService.plugged = false;
    }

    // Seconds from now to the one scheduled alarm (the wall clock runs on during the test).
    private long waitOfOnlyAlarm() {
        List<ScheduledAlarm> all = alarms.getScheduledAlarms();
        assertEquals(1, all.size());
        return (all.get(0).triggerAtTime - System.currentTimeMillis() + 500) / 1000;
    }

    // Job 1: the running service arms the exact refresh alarm; when it fires, its intent restarts
    // the service's battery receiver and arms the next one; with monitoring off it stops instead.
    @Test
    public void refreshAlarmRestartsTheReceiverAndKeepsTheChainGoing() {
        AppSettings.setAlarmActive(app, true);
        ServiceController<BatteryService> service = Robolectric.buildService(BatteryService.class,
                new Intent(app, BatteryService.class)).create().startCommand(0, 1);
        BroadcastReceiver first = service.get().batteryReceiver;

        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.allowWhileIdle);
        Intent refresh = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(BatteryService.class.getName(), refresh.getComponent().getClassName());
        service.withIntent(refresh).startCommand(0, 2);

        assertNotSame(first, service.get().batteryReceiver);
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).size());
        assertEquals(650, waitOfOnlyAlarm());

        AppSettings.setAlarmActive(app, false);
        alarms.getNextScheduledAlarm();
        service.withIntent(refresh).startCommand(0, 3);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    // The wait: 650 s, 200 s with the low-battery alarm on, 90 s plugged; 61 s and 10 s for the
    // short and retry forms. A new one replaces the pending one; cancel removes it; without the
    // exact-alarm grant nothing is set.
    @Test
    public void waitFollowsPlugAndLowBatteryStateAndNeedsTheGrant() {
        RefreshIntentService.scheduleRefresh(app);
        assertEquals(650, waitOfOnlyAlarm());
        AppPrefs.getPrefs(app).edit().putBoolean("lowbattery_enabled", true).commit();
        RefreshIntentService.scheduleRefresh(app);
        assertEquals(200, waitOfOnlyAlarm());
        BatteryService.plugged = true;
        RefreshIntentService.scheduleRefresh(app);
        assertEquals(90, waitOfOnlyAlarm());
        RefreshIntentService.scheduleShortRefresh(app);
        assertEquals(61, waitOfOnlyAlarm());
        RefreshIntentService.scheduleRetry(app);
        assertEquals(10, waitOfOnlyAlarm());

        RefreshIntentService.cancelRefresh(app);
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        RefreshIntentService.scheduleRefresh(app);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    // RefreshIntentService's own action schedules the refresh only while monitoring.
    @Test
    public void refreshActionSchedulesOnlyWhileMonitoring() {
        runRefreshAction();
        assertNull(alarms.peekNextScheduledAlarm());
        AppSettings.setAlarmActive(app, true);
        runRefreshAction();
        assertEquals(650, waitOfOnlyAlarm());
    }

    // Starts RefreshIntentService as startRefresh does and lets its worker thread finish.
    private void runRefreshAction() {
        RefreshIntentService.startRefresh(app);
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(RefreshIntentService.class, started).create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    // Job 1: turning the low-battery switch on in settings starts a refresh while monitoring.
    @Test
    public void lowBatterySwitchStartsARefreshWhileMonitoring() {
        AppSettings.setAlarmActive(app, true);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(android.R.id.content);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        assertNull(shadowOf(app).peekNextStartedService());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == fragment.findPreference("lowbattery_enabled")) {
                list.performItemClick(null, i, i);
            }
        }

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RefreshIntentService.class.getName(), started.getComponent().getClassName());
        assertEquals("apps.syrupy.fullbatterychargealarm.action.refresh", started.getAction());
    }

    // Job 2: the worker re-arms monitoring (BatteryService restarted with refresh, alarm set),
    // and only while monitoring is on.
    @Test
    public void workerReArmsMonitoringThroughRefreshAlarm() {
        AlarmRefreshWorker worker = TestListenableWorkerBuilder.from(app, AlarmRefreshWorker.class).build();
        assertEquals(ListenableWorker.Result.success(), worker.doWork());
        assertNull(shadowOf(app).peekNextStartedService());
        AppSettings.setAlarmActive(app, true);

        assertEquals(ListenableWorker.Result.success(), worker.doWork());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BatteryService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("refresh", false));
        assertEquals(650, waitOfOnlyAlarm());
    }

    // If the service cannot start and exact alarms are not allowed, the failure reaches the
    // worker, which asks for a retry.
    @Test
    public void workerRetriesWhenTheServiceCannotStart() {
        AppSettings.setAlarmActive(app, true);
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        Context refusing = new ContextWrapper(app) {
            @Override
            public ComponentName startForegroundService(Intent service) {
                throw new IllegalStateException("not allowed");
            }
        };
        AlarmRefreshWorker worker = TestListenableWorkerBuilder.from(refusing, AlarmRefreshWorker.class).build();
        assertEquals(ListenableWorker.Result.retry(), worker.doWork());
    }

    // Job 2: turning monitoring off on the main screen cancels the unique work and the alarm.
    @Test
    public void disablingMonitoringCancelsTheUniqueWorkAndTheAlarm() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        WorkManager work = WorkManager.getInstance(app);
        work.enqueueUniqueWork("alarm_refresh_worker", ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(AlarmRefreshWorker.class).setInitialDelay(1, TimeUnit.HOURS).build());
        AppSettings.setAlarmActive(app, true);
        RefreshIntentService.scheduleRefresh(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.disabledbutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(AppSettings.isAlarmActive(app));
        assertEquals(WorkInfo.State.CANCELLED,
                work.getWorkInfosForUniqueWork("alarm_refresh_worker").get().get(0).getState());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
