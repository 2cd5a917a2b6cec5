/*
 * Schedules and runs a periodic background purchase check. schedule enqueues one unique job every
 * seven hours that needs a connected network and a battery that is not low. doWork reports success
 * only when PurchaseChecker ends with OK_STATUS, and otherwise asks WorkManager to retry.
 */
package apps.syrupy.fullbatterychargealarm;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

public class BRefreshWorker extends Worker {
    Context context;
    public BRefreshWorker(
            Context context,
            WorkerParameters params) {
        super(context, params);
        this.context = context;
    }

    static void schedule(Context context) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(BRefreshWorker.class, 7, TimeUnit.HOURS).setConstraints(
                        new Constraints.Builder()
                                .setRequiresBatteryNotLow(true)
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build()
                )
                .build();
        // KEEP leaves an already enqueued job and its timing untouched, so calling schedule
        // repeatedly does not reset the period.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("refresh_worker", ExistingPeriodicWorkPolicy.KEEP, request);
    }

    @Override
    public ListenableWorker.Result doWork() {
        PurchaseChecker mPurchaseChecker = new PurchaseChecker(context);
        mPurchaseChecker.connect();
        if(mPurchaseChecker.result == PurchaseChecker.OK_STATUS) {
            return ListenableWorker.Result.success();
        }
        else {
            // A retry uses WorkManager's backoff delay for this run, separate from the seven-hour
            // period.
            return ListenableWorker.Result.retry();
        }
    }
}
