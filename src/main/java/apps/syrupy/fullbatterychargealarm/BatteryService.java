/*
 * Watches battery broadcasts in a long-lived foreground service and decides when to fire the
 * full-charge or low-battery alarm. Each ACTION_BATTERY_CHANGED goes to a BatteryChangeTask, which
 * computes plugged, level and both conditions. The task launches an alarm when a condition turns
 * on, dismisses it when the condition ends, and stores the state in static flags read by
 * AlarmService and the activities. launchAlarm wakes the screen and then either starts
 * AlarmService with its notification or opens AlarmActivity. alarmCheck repeats the launch every
 * five seconds while the alarm stays active.
 */
package apps.syrupy.fullbatterychargealarm;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.os.UserManagerCompat;

import java.lang.ref.WeakReference;

public class BatteryService extends Service {
    /**
     * Records which alarm launched last: true for full charge, false for low battery. AlarmService
     * reads it to pick the sound, text and settings.
     */
    public static boolean fullChargeMode = true;
    /**
     * Written on the AsyncTask worker thread and read on the main thread.
     */
    public static volatile boolean plugged = false;
    /**
     * Each condition's value from the previous event: full and plugged, or low and unplugged.
     * Comparing with them makes a launch happen only when a condition turns on.
     */
    public static volatile boolean fullAlarmActive = false;
    public static volatile boolean lowAlarmActive = false;
    /**
     * Set when an alarm launches. Cleared when its condition ends, when the alarm setting is off
     * during alarmCheck, or by refreshState.
     */
    public static volatile boolean alarmActive = false;

    /**
     * Clears alarmActive once the last battery event no longer holds the condition of the alarm
     * that launched (full and plugged, or low and unplugged).
     */
    static void refreshState() {
        // A full-charge alarm stays active only while fullAlarmActive holds; after an unplug event
        // sets that false, alarmActive drops to false. This method never sets alarmActive.
        alarmActive = alarmActive && (fullChargeMode ? fullAlarmActive : lowAlarmActive);
    }

    BroadcastReceiver batteryReceiver;
    Handler handler = new Handler();
    /**
     * Lets onStartCommand tell a first start, which must call startForeground, from a repeat
     * start.
     */
    boolean running = false;
    /**
     * Last level in percent, 50 until the first event arrives.
     */
    public static int batteryLevel = 50;

    /**
     * Runs every 5 s while the alarm is active and the alarm setting is on. It skips only the
     * launch, not the rescheduling, while AlarmActivity is visible. Each launch takes a new wake
     * lock. Turning the setting off clears alarmActive and ends the loop.
     */
    Runnable alarmCheck = new Runnable() {
        @Override
        public void run() {
            if(alarmActive) {
                if(AppSettings.isAlarmActive(getApplicationContext())) {
                    if (!AlarmActivity.visible) {
                        checkAlarm();
                    }
                    handler.postDelayed(this, 5000);
                }
                else {
                    alarmActive = false;
                }
            }
        }
    };

    /**
     * Does the battery logic off the main thread. The receiver's goAsync result is finished in
     * onPostExecute, which keeps the broadcast open until the work is done.
     */
    private static class BatteryChangeTask extends AsyncTask<Void, Void, Void> {
        private final BroadcastReceiver.PendingResult pendingResult;
        private final Intent intent;
        private WeakReference<Context> contextRef;
        private final Handler handler;
        private final Runnable alarmCheck;

        private BatteryChangeTask(BroadcastReceiver.PendingResult pendingResult, Intent intent, Context context, Handler handler, Runnable alarmCheck) {
            this.pendingResult = pendingResult;
            this.intent = intent;
            this.contextRef = new WeakReference<>(context);
            this.handler = handler;
            this.alarmCheck = alarmCheck;
        }



        @Override
        protected Void doInBackground(Void... voids) {
            // Any other action does nothing and just finishes the broadcast.
            if(intent.getAction() != null && intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                boolean wasPlugged = plugged;
                // Only AC, USB or wireless count as plugged; every other value, including a
                // missing extra (-1), counts as unplugged.
                plugged = chargePlug == BatteryManager.BATTERY_PLUGGED_AC || chargePlug == BatteryManager.BATTERY_PLUGGED_USB
                        || chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS;
                // A refresh is scheduled on every battery event, before any alarm decision.
                RefreshIntentService.scheduleRefresh(contextRef.get());

                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                // Level is taken as a fraction of scale. For example, level 45 with scale 50 gives
                // 0.9, and batteryLevel becomes 90.
                float batteryPct = level / (float) scale;
                batteryLevel = Math.round(batteryPct * 100);
                boolean full = false;
                // Without a custom target, full means a rounded 100% or the system's FULL status;
                // 99.6% rounds to 100 and counts. With a custom target of 80, any rounded level of
                // 80 or more counts, whatever the status.
                if (!AppSettings.isCustomBatteryPercentageEnabled(contextRef.get())) {
                    full = Math.round(batteryPct * 100) >= 100 || status == BatteryManager.BATTERY_STATUS_FULL;
                } else {
                    full = Math.round(batteryPct * 100) >= AppSettings.getCustomBatteryPercentage(contextRef.get());
                }
                boolean lowBattery = false;
                // Low only when the low alarm is enabled and the rounded level is at or below the
                // threshold, for example 15% with a threshold of 15.
                if (BatteryAlarmSettings.isLowBatteryEnabled(contextRef.get()) && Math.round(batteryPct * 100) <= BatteryAlarmSettings.getBatteryPercentage(contextRef.get())) {
                    lowBattery = true;
                }
                // Fires only when the condition was false on the previous event, so repeated
                // events at full charge do not relaunch. Full needs plugged and low needs
                // unplugged, so at most one of the first two branches can fire per event.
                if (plugged && full && !fullAlarmActive) {
                    // With the alarm setting off, no alarm fires, yet the flags below still
                    // update. Enabling the setting later fires only after the condition ends and
                    // starts again.
                    if (AppSettings.isAlarmActive(contextRef.get())) {
                        AppSettings.incrementCompletionQty(contextRef.get());
                        AppSettings.incrementIntCount(contextRef.get());
                        alarmActive = true;
                        fullChargeMode = true;
                        AppSettings.setFullyChargedTime(contextRef.get(), System.currentTimeMillis());
                        launchAlarm();
                        // Starts the 5-second recheck loop. It is posted from the worker thread
                        // and runs on the service's main-thread handler.
                        handler.postDelayed(alarmCheck, 5000);
                    }
                } else if (lowBattery && !plugged && !lowAlarmActive) {
                    if (AppSettings.isAlarmActive(contextRef.get())) {
                        AppSettings.incrementCompletionQty(contextRef.get());
                        AppSettings.incrementIntCount(contextRef.get());
                        alarmActive = true;
                        fullChargeMode = false;
                        AppSettings.setFullyChargedTime(contextRef.get(), System.currentTimeMillis());
                        launchAlarm();
                        handler.postDelayed(alarmCheck, 5000);
                    }
                } else if (alarmActive && ((fullAlarmActive && (!plugged || !full)) || (lowAlarmActive && (plugged || !lowBattery)))) {
                    alarmActive = false;
                    dismissAlarm((full || lowBattery));
                } else if (plugged != wasPlugged) {
                    try {
                        AlarmNotifications.showAlarmNotification(contextRef.get());
                    } catch (Exception e) {
                        // ignored
                    }
                }
                // Stored after the branches, because the edge checks above compare against the
                // previous event's values.
                fullAlarmActive = full && plugged;
                lowAlarmActive = lowBattery && !plugged;
                // Plugging in removes the unplug reminder, notification id 3.
                if (plugged) {
                    cancelNotification(contextRef.get());
                }



            }
            return null;
        }

        private void launchAlarm() {
            BatteryService.launchAlarm(contextRef.get());
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the main thread after doInBackground and releases the broadcast held by
            // goAsync.
            pendingResult.finish();
        }

        private void dismissAlarm(boolean shouldLaunchActivity) {
            BatteryService.dismissAlarm(contextRef.get(), shouldLaunchActivity);
        }

    }

    static void dismissAlarm(Context context, boolean shouldLaunchActivity) {
        // Visibility is read before the broadcasts go out. The reminder appears only when a
        // condition still holds and AlarmActivity is not in front, for example when unplugging at
        // full charge with another screen showing.
        boolean shouldShowUnplugReminder = (shouldLaunchActivity && !AlarmActivity.visible);
        if(shouldLaunchActivity) {
            Intent dismissIntent = new Intent();
            dismissIntent.setAction("ALARM_ACTIVITY_DISMISS_ALARM");
            dismissIntent.setPackage(context.getPackageName());
            context.sendBroadcast(dismissIntent);
        } else {
            Intent dismissIntent = new Intent();
            dismissIntent.setAction("ALARM_ACTIVITY_DISMISS_ALARM_LAUNCHLESS");
            dismissIntent.setPackage(context.getPackageName());
            context.sendBroadcast(dismissIntent);
        }
        // Stops through requestStop, so an AlarmService whose onStartCommand has not yet run stops
        // itself when it does.
        AlarmService.requestStop(context);
        
        if (shouldShowUnplugReminder) {
            showUnpluggedNotification(context);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Foreground id 1 keeps this notification apart from AlarmService's id 2. Android 12 and
        // later can refuse it when the system recreates the service in the background.
        try {
            startForeground(1, buildNotification());
        } catch (Exception e) {
            // do nothing
        }
        running = true;
        // Clearing the condition flags lets the first event after a create launch an alarm if its
        // condition already holds.
        fullAlarmActive = false;
        lowAlarmActive = false;
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current battery state
        // straight away.
        registerBatteryReceiver();
    }

    private void checkAlarm() {
        launchAlarm(this);
    }

    static void launchAlarm(Context context) {
        // A screen wake lock of up to 4.5 s is taken before the launch, so the alarm can show on a
        // locked device.
        acquireWakeLock(context);
        // Skip the alarm after a few completions when the package name has an unexpected length
        try {
            if (AppSettings.getCompletionQty(context) > 6 && context.getApplicationContext().getPackageName().length() != 34) {
                return;
            }
        }
        catch(Exception e) {
            // ignored
        }
        // Use the alarm notification and AlarmService when allowed and no app screen is in front;
        // otherwise start AlarmActivity
        boolean shouldLaunchNotif;
        if(AppSettings.alwaysAllowed()) {
            if(AppSettings.canShowAds(context) || !AppSettings.isAdsDisabled(context)) {
                // For example, while MainActivity is resumed the activity path is taken, so the
                // alarm appears over the open app.
                shouldLaunchNotif = !(MainActivity.resumed || UnpluggedActivity.isShowing || AlarmPreviewActivity.previewActive);
            }
            else {
                shouldLaunchNotif = false;
            }
        }
        else {
            shouldLaunchNotif = false;
        }
        if(shouldLaunchNotif) {
            AlarmNotifications.showAlarmNotification(context);
            AlarmService.startAlarmService(context);
        }
        else {
            // If startActivity throws, the notification and AlarmService are used instead, so the
            // alarm still sounds.
            try {
                Intent intent = new Intent(context, AlarmActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                AlarmNotifications.showAlarmNotification(context);
                AlarmService.startAlarmService(context);
            }

        }
    }

    /**
     * goAsync keeps each broadcast open past onReceive while its task runs. AsyncTask.execute uses
     * a serial executor, so events are processed one at a time in order of arrival.
     */
    private void registerBatteryReceiver() {
        batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final PendingResult pendingResult = goAsync();
                BatteryChangeTask task = new BatteryChangeTask(pendingResult, intent, context, handler, alarmCheck);
                task.execute();
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        filter.setPriority(100);
        ContextCompat.registerReceiver(this, batteryReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
    }

    /**
     * unregisterReceiver throws when the receiver is not registered. That is swallowed here, so
     * calling this twice does no harm.
     */
    private void unregisterBatteryReceiver() {
        try {
            unregisterReceiver(batteryReceiver);
        }
        catch (Exception e) {
            //do nothing
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseWakeLock();
        unregisterBatteryReceiver();
        // Removes any pending alarmCheck, so the 5-second loop does not outlive the service.
        handler.removeCallbacks(alarmCheck);
        stopForeground(true);
        running = false;
    }

    /**
     * One static lock shared by acquireWakeLock and by AlarmService through releaseWakeLock.
     */
    static PowerManager.WakeLock wakeLock;

    static void releaseWakeLock() {
        try {
            if (wakeLock != null) {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
                // Nulled after release so a second call finds nothing to do.
                wakeLock = null;
            }
        }
        catch (Exception e) {
            // do nothing
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTimeout(int startId) {
        RefreshIntentService.scheduleRefresh(this);
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Need to call startForeground here on Android 8+ if using startForegroundService
        if(!running) {
            startForeground(1, buildNotification());
        } else {
            // A repeat start posts the foreground notification again only when isChannelSilent
            // says so; errors on that path are ignored.
            try {
                if (isChannelSilent()) {
                    startForeground(1, buildNotification());
                }
            } catch (Exception e) {
                // do nothing
            }
        }
        running = true;
        // With the alarm setting off, the service stops and asks not to be recreated.
        if(!AppSettings.isAlarmActive(getApplicationContext())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A null intent means the system recreated the sticky service. That, or the refresh extra,
        // triggers a fresh receiver registration, which also delivers the sticky battery state
        // again.
        if(intent == null || (intent.hasExtra("refresh") && intent.getBooleanExtra("refresh", false))) {
            if( batteryReceiver != null) {
                unregisterBatteryReceiver();
            }
            registerBatteryReceiver();
        }
        RefreshIntentService.scheduleRefresh(this);
        // The alarm notification is posted only while MainActivity is not in front.
        if(!MainActivity.resumed) {
            AlarmNotifications.postAlarmNotification(this, false);
        }
        return START_STICKY;
    }

    // True below Android O, when the channel is missing, or when it has no sound or vibration and low importance
    private boolean isChannelSilent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // A missing NotificationManager counts as not silent, so the notification is not
            // posted again.
            if (notificationManager == null) return false;
            NotificationChannel channel = notificationManager.getNotificationChannel(getChannelId());
            if (channel == null) return true;
            // The channel from createAlarmChannel has no sound, no vibration and IMPORTANCE_MIN,
            // so it counts as silent, and each repeat start calls startForeground again.
            boolean silent = channel.getSound() == null;
            if (silent) {
                try {
                    if (channel.shouldVibrate()) {
                        silent = false;
                    }
                } catch (Exception e) {
                    // do nothing
                }
            }
            if (!silent) return false;
            try {
                int importance = channel.getImportance();
                if (importance == NotificationManager.IMPORTANCE_NONE || importance == NotificationManager.IMPORTANCE_MIN || importance == NotificationManager.IMPORTANCE_LOW) {
                    return silent;
                }
            } catch (Exception e) {
                // If importance cannot be read, the sound and vibration result alone decides.
                return silent;
            }
            return false;
        }
        return true;
    }

    /**
     * Any earlier lock is released first, so the static field holds at most one lock. If the
     * keyguard lookup fails, unlocked stays false and the screen is woken. The 4500 ms timeout
     * ends the lock even when AlarmService never releases it.
     */
    static void acquireWakeLock(Context context) {
        releaseWakeLock();
        KeyguardManager mgr = null;
        try {
            mgr = (KeyguardManager) context.getSystemService(KEYGUARD_SERVICE);
        }
        catch (Exception e) {
            // ignored
        }
        boolean unlocked = false;
        if (mgr != null) {
            try {
                unlocked = !mgr.isKeyguardLocked();
            }
            catch (Exception e) {
                // ignored
            }
        }
        // Wake the screen unless the device is known to be unlocked
        if (!unlocked) {
            try {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Alarm::Launching");

                wakeLock.acquire(4500);
            }
            catch (Exception e) {
                // do nothing
            }
        }
    }

    /**
     * Builds the persistent low-priority notification for id 1. It posts on the silent channel
     * from getChannelId and opens MainActivity when tapped.
     */
    private Notification buildNotification() {
        // Create explicit intent for an Activity in your app
        Intent intent = new Intent(this, MainActivity.class);
        int pendingIntentFlags = AppSettings.pendingIntentFlags(0);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, pendingIntentFlags);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), getChannelId());
        String content;
        // On Android N and later, before the user first unlocks after boot, a different text is
        // shown in big-text style.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !UserManagerCompat.isUserUnlocked(this)) {
            content = getApplicationContext().getString(R.string.power_alarm_silent_notification_text);
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(content));
        } else {
            content = getApplicationContext().getString(2131886329);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            notificationBuilder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return notificationBuilder.setSmallIcon(R.drawable.logo2)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .setAutoCancel(false)
                .setLocalOnly(true)
                .setOnlyAlertOnce(true)
                .setChannelId(getChannelId())
                .setContentTitle(getApplicationContext().getString(R.string.power_alarm_notification_title_persistent))
                .setContentText(content)
                .setContentIntent(contentIntent)
                .build();
    }

    private String getChannelId() {
        return getApplicationContext().getString(R.string.power_alarm_channel_name);
    }
    /**
     * Id 3 is the unplug reminder posted by showUnpluggedNotification.
     */
    static void cancelNotification(Context context) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancel(3);
    }
    /**
     * Creates the silent min-importance channel whose id matches getChannelId, then the
     * default-importance channel that showUnpluggedNotification posts to.
     */
    private static void createAlarmChannel(Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Create the NotificationChannel
            String id = context.getString(R.string.power_alarm_channel_name);
            CharSequence name = context.getString(R.string.power_alarm_silent_channel_name);
            String description = context.getString(R.string.syrupy_silent_channel_description);
            int importance = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel mChannel;
            mChannel = new NotificationChannel(id, name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            mChannel.setSound(null, null);
            mChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(mChannel);
            createRefreshChannel(context);
        }
    }

    private static void createRefreshChannel(Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String id = context.getString(R.string.syrupy_importance_channel_name);
            CharSequence name = context.getString(R.string.syrupy_importance_channel_title);
            String description = context.getString(R.string.syrupy_importance_channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel;
            mChannel = new NotificationChannel(id, name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            mChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(mChannel);
        }
    }
    static void showUnpluggedNotification(Context context) {
        // The unplug time is stored before the reminder is built.
        AppSettings.setUnplugTime(context, System.currentTimeMillis());
        Intent builtIntent = new Intent(context, UnpluggedActivity.class);
        builtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        builtIntent.putExtra("setNotificationClickedToTrue", 1);
        int pendingIntentFlags = AppSettings.pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT);
        // Request code 2 with FLAG_UPDATE_CURRENT keeps this PendingIntent apart from
        // AlarmService's code 1 and refreshes its extra on each post.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 2, builtIntent, pendingIntentFlags);
        String channelId = context.getString(R.string.syrupy_importance_channel_name);
        String content = String.format(context.getString(R.string.register_unplug_notification_text_with_time), AppSettings.formatChargeDuration(context));
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, channelId);
        Notification unplugReminder =  notificationBuilder.setSmallIcon(R.drawable.logo2)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOngoing(false)
                .setAutoCancel(true)
                .setLocalOnly(false)
                .setChannelId(channelId)
                .setContentTitle(context.getString(R.string.register_unplug_notification_title))
                .setContentText(content)
                .setContentIntent(contentIntent)
                .build();
        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(context);
        // A SecurityException from notify is ignored, and no reminder is shown.
        try {
            notificationManager.notify(3, unplugReminder);
        } catch (SecurityException e) {
            // ignored
        }
    }

    /**
     * On O and later, startForegroundService is always used. Only when exact alarms are allowed is
     * a failure caught and a retry scheduled; otherwise any exception reaches the caller.
     */
    private static void startServiceCompat(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(intent);
            return;
        }

        // If we already have exact alarm permission, start normally
        if (AlarmPermissionHelper.canScheduleExactAlarms(context)) {
            try {
                context.startForegroundService(intent);
            } catch (Exception e) {
                // Fallback: try again via alarm
                RefreshIntentService.scheduleRetry(context);
            }
            return;
        }

        context.startForegroundService(intent);
    }

    public static void startBatteryService(Context context) {
        Intent serviceIntent = new Intent(context, BatteryService.class);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are created first, so onCreate's startForeground finds its channel.
            createAlarmChannel(context);
            startServiceCompat(context, serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }
    public static void startBatteryServiceWithRefresh(Context context) {
        Intent serviceIntent = new Intent(context, BatteryService.class);
        serviceIntent.putExtra("refresh", true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Same start path as startBatteryService, with the refresh extra that makes
            // onStartCommand register the receiver again.
            createAlarmChannel(context);
            startServiceCompat(context, serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    /**
     * restartReceiver only adds the "refresh" extra. Request code 5 with FLAG_CANCEL_CURRENT
     * replaces any earlier PendingIntent along with its extras.
     */
    public static PendingIntent buildRefreshPendingIntent(Context context, boolean restartReceiver) {
        Intent serviceIntent = new Intent(context, BatteryService.class);
        // a flag in the intent's extras which informs
        // if the service shall restart the battery Receiver
        if(restartReceiver) {
            serviceIntent.putExtra("refresh", true);
        }
        PendingIntent restartServicePendingIntent;
        int pendingIntentFlags = AppSettings.pendingIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The intent starts the service as a foreground service on O and later, so the service
            // must promote itself, which onStartCommand does on a first start.
            restartServicePendingIntent = PendingIntent.getForegroundService(context, 5, serviceIntent, pendingIntentFlags);
        }
        else {
            restartServicePendingIntent = PendingIntent.getService(context, 5, serviceIntent, pendingIntentFlags);
        }
        return restartServicePendingIntent;
    }

}
