/*
 * Schedules a self-rearming exact wake-up alarm for the PendingIntent built by
 * BatteryService.buildRefreshPendingIntent. The schedule methods differ only in how far ahead they
 * set it, and all of them go through scheduleAt. cancelRefresh rebuilds the same PendingIntent to
 * cancel it. When started with the refresh action, the service schedules the next refresh only
 * while AppSettings reports the alarm active and exact alarms are allowed.
 */
package apps.syrupy.fullbatterychargealarm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class RefreshIntentService extends IntentService {

    public RefreshIntentService() {
        super("RefreshIntentService");
    }

    public static void cancelRefresh(Context ctx) {
        PendingIntent intent = getRefreshIntent(ctx);
        AlarmManager manager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        try {
            manager.cancel(intent);
        } catch (Exception ignored) {
        }
    }

    public static PendingIntent getRefreshIntent(Context ctx) {
        return BatteryService.buildRefreshPendingIntent(ctx, true);
    }

    public static void scheduleShortRefresh(Context ctx) {
        // 61000 ms puts the alarm 61 seconds ahead.
        scheduleAt(ctx, System.currentTimeMillis() + 61000);
    }

    public static void scheduleRetry(Context ctx) {
        scheduleAt(ctx, System.currentTimeMillis() + 10000);
    }

    public static void scheduleRefresh(Context ctx) {
        // Charging waits 90 s. Unplugged with the low-battery alarm on waits 200 s. Otherwise it
        // waits 650 s; for example, unplugged with the low alarm off sets the alarm at now +
        // 650000 ms, about 10.8 minutes.
        long waitTime = BatteryService.plugged ? 90000 : BatteryAlarmSettings.isLowBatteryEnabled(ctx) ? 200000 : 650000;
        scheduleAt(ctx, System.currentTimeMillis() + waitTime);
    }

    public static void scheduleNext(Context ctx) {
        // Same as scheduleRefresh but without the 650 s tier, so an unplugged device always waits
        // 200 s.
        long waitTime = BatteryService.plugged ? 90000 : 200000;
        scheduleAt(ctx, System.currentTimeMillis() + waitTime);
    }

    public static void scheduleAt(Context ctx, long time) {
        PendingIntent intent = getRefreshIntent(ctx);
        AlarmManager manager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        // On Android 12 and later without the exact-alarm grant, nothing is scheduled and the
        // refresh chain stops silently.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if (!manager.canScheduleExactAlarms())
                return;
        }

        try {
            // The RTC_WAKEUP wall-clock alarm fires even in idle mode. Setting an alarm for an
            // equal PendingIntent replaces the earlier one, so repeated calls keep a single
            // pending refresh.
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, intent);
        } catch (Exception ignored) { }
    }

    /**
     * Starts this service with the refresh action, which schedules the next refresh.
     */
    static void startRefresh(Context context) {
        Intent intent = new Intent(context, RefreshIntentService.class);
        intent.setAction("apps.syrupy.fullbatterychargealarm.action.refresh");
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if ("apps.syrupy.fullbatterychargealarm.action.refresh".equals(action)) {
                // Keep the refresh chain going while the alarm is active
                if (AppSettings.isAlarmActive(this.getApplicationContext())) {
                    boolean canSchedule = true;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                        // On Android 12 and later the default is false, so a failed query means no
                        // next refresh is scheduled.
                        canSchedule = false;
                        try{
                            canSchedule = ((AlarmManager) this.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms();
                        } catch (Exception ignored) { }
                    }
                    if (canSchedule)
                        scheduleRefresh(this.getApplicationContext());
                }
            }
        }
    }
}
