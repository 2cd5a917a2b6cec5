package apps.syrupy.fullbatterychargealarm;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import y0.N_2;

public class AlarmRefreshWorker extends Worker {

    Context context;

    public AlarmRefreshWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @Override
    public Result doWork() {
        try {
            AppSettings.refreshAlarm(this.context);
        } catch (Exception e) {
            return Result.b();
        }
        return Result.c();
    }

    static void reserved(Context context) {
    }

    static void cancelRefreshWork(Context context) {
        try {
            N_2.f(context)
                    .b("alarm_refresh_worker");
        } catch (Exception ignored) {}
    }

}
