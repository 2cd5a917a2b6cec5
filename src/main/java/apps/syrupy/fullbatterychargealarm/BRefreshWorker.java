package apps.syrupy.fullbatterychargealarm;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import y0.E_2;
import y0.N_2;

public class BRefreshWorker extends Worker {
    Context context;
    public BRefreshWorker(
            Context context,
            WorkerParameters params) {
        super(context, params);
        this.context = context;
    }

    /**
     * Periodic work every 7 hours, needing a connected network, kept unique under the name
     * "refresh_worker".
     */
    static void schedule(Context context) {
        E_2 request = new E_2.a_2(BRefreshWorker.class, 7, TimeUnit.HOURS).i(
                        new y0.d_2.a_2()
                                .c(true)
                                .b(y0.v_2.CONNECTED)
                                .a()
                )
                .b();
        N_2.f(context).e("refresh_worker", y0.h_2.KEEP, request);
    }

    @Override
    public androidx.work.c_2.a_2 doWork() {
        PurchaseChecker mPurchaseChecker = new PurchaseChecker(context);
        mPurchaseChecker.connect();
        // Only OK_STATUS after connect() takes the first result. Any other status takes the
        // second.
        if(mPurchaseChecker.result == PurchaseChecker.OK_STATUS) {
            return androidx.work.c_2.a_2.c();
        }
        else {
            return androidx.work.c_2.a_2.b();
        }
    }
}
