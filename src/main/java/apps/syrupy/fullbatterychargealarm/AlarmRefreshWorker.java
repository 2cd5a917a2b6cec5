/*
 * Refreshes the alarm in the background by having WorkManager call AppSettings.refreshAlarm about
 * every 15 minutes. scheduleRefreshWork enqueues a single unique periodic job and
 * cancelRefreshWork removes it; both must use the same work name. A failed refresh asks
 * WorkManager to retry, while scheduling and cancelling errors are swallowed.
 */
package apps.syrupy.fullbatterychargealarm;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

public class AlarmRefreshWorker extends Worker {

    Context context;

    public AlarmRefreshWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        // Kept so that doWork can pass it to AppSettings.refreshAlarm.
        this.context = context;
    }

    @Override
    public Result doWork() {
        try {
            AppSettings.refreshAlarm(this.context);
        } catch (Exception e) {
            // Any exception from the refresh makes WorkManager retry with its backoff rather than
            // count the run as done.
            return Result.retry();
        }
        return Result.success();
    }

    static void scheduleRefreshWork(Context context) {
        try {
            // 15 minutes is WorkManager's minimum period for periodic work.
            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(AlarmRefreshWorker.class, 15, TimeUnit.MINUTES).build();
            // KEEP leaves an already scheduled job of this name as it is, so repeated calls don't
            // reset its timing.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("alarm_refresh_worker", ExistingPeriodicWorkPolicy.KEEP, request);
        } catch (Exception ignored) {}
    }

    static void cancelRefreshWork(Context context) {
        try {
            // Cancels the job by the same unique name used when scheduling it.
            WorkManager.getInstance(context)
                    .cancelUniqueWork("alarm_refresh_worker");
        } catch (Exception ignored) {}
    }

}
