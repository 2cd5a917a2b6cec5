/*
 * Plays the alarm as a foreground service. startAlarmService creates the silent high-importance
 * channel and starts the service, and onCreate posts notification id 2, raises the alarm volume,
 * starts the ringtone and then the vibration. A one-second playbackCheck loop replays a finished
 * ringtone, or stops vibration, as the active mode's settings say. Its static flags are shared
 * with BatteryService and AlarmActivity: requestStop stops the service at once when onStartCommand
 * has set serviceActive, and otherwise leaves stopRequested for onStartCommand to act on.
 * dismissed and volumeRestorePending decide whether onDestroy restores the volume itself or leaves
 * that to AlarmActivity.
 */
package apps.syrupy.fullbatterychargealarm;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

public class AlarmService extends Service {
    /**
     * Set after onCreate has started ringing and vibration, and cleared in onDestroy.
     */
    public static boolean running = false;
    /**
     * Filled by startAlarmService on Android O and later. getChannelId ignores it while it is
     * shorter than two characters, which includes this empty starting value.
     */
    public static String channelId = "";
    /**
     * Result of the latest foreground promotion; cleared on timeout, on a self-stop in
     * onStartCommand and in onDestroy.
     */
    public static boolean foregroundActive = false;

    // Two-phase stop: serviceActive is the real guard; stopRequested utilized as fallback
    public static boolean serviceActive = false;
    public static volatile boolean stopRequested = false;

    /**
     * Stays null when sound is off for the active mode, so stopRinging and playbackCheck test it
     * before use.
     */
    Ringtone ringtone = null;
    /**
     * Keeps playbackCheck rescheduling itself. stopRinging clears it, so the loop ends on its next
     * run.
     */
    boolean ringing = false;
    public static volatile boolean dismissed = false;
    /**
     * Set when a stop skipped the restore because of dismissed; AlarmActivity then restores the
     * volume once. alarmScreenShown is true while AlarmActivity has taken over the ringing.
     */
    public static volatile boolean volumeRestorePending = false;
    public static volatile boolean volumeRestored = false;
    public static volatile boolean alarmScreenShown = false;
    Vibrator vibrator = null;
    /**
     * Built while the service is constructed on the main thread, so playbackCheck runs on the main
     * looper.
     */
    Handler handler = new Handler();
    private NotificationCompat.Builder notificationBuilder;

    @Override
    public void onCreate() {
        super.onCreate();

        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), getChannelId());

        // Uses foreground id 2, as onStartCommand's promotion does, so the later call replaces
        // this notification instead of adding a second one. A refused promotion leaves the
        // service running without foreground state.
        foregroundActive = promoteToForeground();

        // Fetched before startVibration, which uses it without a null check.
        vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        // Sound starts before running is set and vibration starts last. Each step returns early
        // when the current mode has that feature turned off.
        startRinging();
        running = true;
        startVibration();
    }

    @Override
    public void onTimeout(int startId) {
        // The foreground time limit has run out. The notification is detached rather than removed,
        // so it stays visible while the service loses foreground state. Ringing and vibration are
        // not stopped here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(Service.STOP_FOREGROUND_DETACH);
        } else {
            stopForeground(false);
        }
        foregroundActive = false;
    }

    @Override
    public void onDestroy() {
        // The shared flags are cleared before sound stops, so requestStop and onStartCommand treat
        // the service as gone. stopRinging then restores the volume or defers that to
        // AlarmActivity.
        super.onDestroy();
        serviceActive = false;
        foregroundActive = false;
        running = false;
        stopRinging();
        stopVibration();
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start command has arrived, so the short screen wake lock taken by
        // BatteryService.acquireWakeLock is released.
        BatteryService.releaseWakeLock();
        serviceActive = true;
        // Promotion runs on every start command to meet the startForegroundService deadline. The
        // same id 2 replaces the earlier notification instead of adding one.
        foregroundActive = promoteToForeground();
        // Any failure of the ad preload is swallowed so that the alarm still goes on.
        try {
            ((SyrupyApplication) getApplication()).preloadAd(this);
        } catch (Exception e) {
            // do nothing
        }
        // Either a stop was requested before this command arrived, or a battery event has already
        // cleared alarmActive. Promotion above still runs first to meet the start deadline. Both
        // flags are reset so that the next start begins clean.
        if(stopRequested || !BatteryService.alarmActive) {
            stopRequested = false;
            serviceActive = false;
            foregroundActive = false;
            stopSelf();
        }
        // If the system kills the service it may recreate it. onCreate then rings again, and this
        // method stops it when alarmActive is already false.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns false only when Android 12 or later refuses a foreground start with
     * ForegroundServiceStartNotAllowedException. Below Android 12 the call is made without a
     * guard.
     */
    private boolean promoteToForeground() {
        Notification n = buildNotification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                startForeground(2, n);
                return true;
            } catch (ForegroundServiceStartNotAllowedException e) {
                return false;
            }
        } else {
            startForeground(2, n);
            return true;
        }
    }

    private Notification buildNotification() {
        Intent builtIntent = new Intent(this, AlarmActivity.class);
        builtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds and
        // refreshes its intent each time.
        PendingIntent intent = PendingIntent.getActivity(this, 1, builtIntent, AppSettings.pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
        // Alarm notification that opens AlarmActivity, also as full-screen intent
        NotificationCompat.Builder foregroundNotificationBuilder =
                new NotificationCompat.Builder(this, getChannelId())
                        .setSmallIcon(R.drawable.logo2)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setCategory("alarm")
                        .setOngoing(true)
                        .setAutoCancel(false)
                        .setLocalOnly(false)
                        .setSound(null, AudioManager.STREAM_ALARM)
                        .setContentTitle(getTitle(this))
                        .setContentText(getContentText(this))
                        .setContentIntent(intent)
                        .setFullScreenIntent(intent, true);
        // On Android 12 and later, asks for the notification to be shown at once rather than after
        // the platform's short deferral.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            foregroundNotificationBuilder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return foregroundNotificationBuilder.build();
    }

    /**
     * For a full-charge alarm with a custom target of 80, the custom message is formatted with 80.
     * Without a custom target the fixed unplug message is used. A low-battery alarm shows the
     * configured threshold percentage, not the current level.
     */
    private static String getContentText(Context context) {
        String text = "";
        if(BatteryService.fullChargeMode) {
            if(AppSettings.isCustomBatteryPercentageEnabled(context)) {
                text = String.format(context.getString(R.string.notification_custom_charged_message), AppSettings.getCustomBatteryPercentage(context));
            }
            else {
                text = context.getString(R.string.power_alarm_charged_message_unplug_power);
            }
        }
        else {
            text = String.format(context.getString(R.string.notification_low_battery_message), BatteryAlarmSettings.getBatteryPercentage(context));
        }
        return text;
    }
    /**
     * The title follows fullChargeMode, the same flag that chooses the text and the sound.
     */
    private static String getTitle(Context context) {
        return BatteryService.fullChargeMode ? context.getString(R.string.charged_notification_text) : context.getString(R.string.low_alarm_notification_text);
    }

    /**
     * The channel has high importance but no sound and no vibration of its own, because the
     * service plays the ringtone and drives the vibrator itself. Creating a channel whose id
     * already exists is allowed and keeps the user's settings.
     */
    private static void createChannel(Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Create the NotificationChannel
            CharSequence name = context.getString(2131886112);
            String description = context.getString(R.string.alarm_notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Uses the same id that startAlarmService stores in channelId, so the notification
            // posts to this channel.
            NotificationChannel mChannel = new NotificationChannel(AlarmNotifications.getChannelId(context), name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.enableVibration(false);
            mChannel.setShowBadge(false);
            mChannel.setSound(null, null);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * A length over one means startAlarmService stored an id in this process. Otherwise, for
     * example when the service is recreated without that call, the string resource is used.
     */
    private String getChannelId() {
        if (channelId.length() > 1) {
            return channelId;
        }
        return getString(2131886110);
    }

    /**
     * Returns without touching the volume or the ringtone when the active mode has sound disabled.
     */
    private void startRinging() {
        if((BatteryService.fullChargeMode && !AppSettings.isAlarmSoundEnabled(getApplicationContext())) || (!BatteryService.fullChargeMode && !BatteryAlarmSettings.isSoundEnabled(getApplicationContext()))) {
            return;
        }
        // The second argument is true in low-battery mode, so VolumeController can tell the two
        // alarms apart.
        VolumeController.setAlarmVolume(this, !BatteryService.fullChargeMode);
        Uri uri = getRingtoneUri();
        ringtone = RingtoneManager.getRingtone(this, uri);
        // getRingtone returns null for a URI it cannot resolve. The bundled raw alarm resource is
        // then used.
        if (ringtone == null) {
            ringtone = RingtoneManager.getRingtone(this, Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.alarm));
        }

        // Alarm usage routes playback to the alarm stream whose volume was just set.
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM).build();
        ringtone.setAudioAttributes(audioAttributes);
        ringing = true;
        ringtone.play();
        // The first playback check runs one second after play starts.
        handler.postDelayed(playbackCheck, 1000);
    }

    private Uri getRingtoneUri() {
        return resolveRingtoneUri(getApplicationContext());
    }

    /**
     * An empty stored setting means the system default alarm sound. Otherwise the stored string is
     * parsed as the URI.
     */
    private static Uri resolveRingtoneUri(Context context) {
        String uriString;
        if(BatteryService.fullChargeMode) {
            uriString = AppSettings.getAlarmSound(context);
        }
        else {
            uriString = BatteryAlarmSettings.getSound(context);
        }
        if(uriString.equals("")) {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        }
        return Uri.parse(uriString);
    }

    private void startVibration() {
        if((BatteryService.fullChargeMode && !AppSettings.isAlarmVibrate(getApplicationContext())) || (!BatteryService.fullChargeMode && !BatteryAlarmSettings.isVibrateEnabled(getApplicationContext()))) {
            return;
        }
        // 1 second vibrate, 1 second off, then repeat
        long[] pattern = {0, 1000, 1000};
        // The legacy pattern waits 0 ms, vibrates 1000 ms and pauses 1000 ms, and repeat index 0
        // loops the whole array. The waveform on O and later gives the same rhythm with amplitudes
        // 255 and 0, also repeating from index 0.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            vibrator.vibrate(pattern, 0);
        }
        else {
            vibrator.vibrate(VibrationEffect.createWaveform(new long[]{1000, 1000},new int[]{255, 0},0));
        }
    }

    /**
     * When refresh has set dismissed, AlarmActivity has already taken over the volume, so the
     * restore is skipped to keep the screen's level. dismissed is consumed so that the next alarm
     * restores normally.
     */
    private void stopRinging() {
        ringing = false;
        if (ringtone != null) {
            ringtone.stop();
        }
        if(!dismissed) {
            VolumeController.restoreVolume(this);
        }
        else{
            dismissed = false;
            volumeRestorePending = true;
        }
    }

    /**
     * Exceptions from cancel are swallowed so that onDestroy still reaches stopForeground.
     */
    private void stopVibration() {
        if(vibrator != null) {
            try {
                vibrator.cancel();
            } catch (Exception e) {
                // ignored
            }
        }
    }
    /**
     * Polls once a second. A finished ringtone is replayed unless the mode's play-once setting is
     * on; in that case vibration may be stopped instead. The loop reschedules itself only while
     * ringing is true, and it is never removed from the handler, so a run after stopRinging simply
     * does nothing.
     */
    Runnable playbackCheck = new Runnable() {
        @Override
        public void run() {
            if(ringing) {
                if(ringtone != null && !ringtone.isPlaying()) {
                    if(BatteryService.fullChargeMode) {
                        if(!AppSettings.isAlarmSoundOnce(getApplicationContext())) {
                            ringtone.play();
                        }
                        else if(AppSettings.isStopVibrationWhenSoundEnds(getApplicationContext())){
                            stopVibration();
                        }
                    }
                    else {
                        if(!BatteryAlarmSettings.isSoundPlayedOnce(getApplicationContext())) {
                            ringtone.play();
                        }
                        else if(BatteryAlarmSettings.isVibrationStoppedWhenSoundEnds(getApplicationContext())) {
                            stopVibration();
                        }
                    }
                }
                handler.postDelayed(this, 1000);
            }
        }
    };

    public static void startAlarmService(Context context) {
        Intent serviceIntent = new Intent(context, AlarmService.class);
        // On O and later the channel id is stored and the channel is created before
        // startForegroundService, because the service must post its notification on that channel
        // before the start deadline.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = AlarmNotifications.getChannelId(context);
            createChannel(context);
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    /**
     * If onStartCommand has not yet set serviceActive, the stop is only recorded, and
     * onStartCommand then stops the service itself. This covers, for example, a battery event that
     * dismisses the alarm between startForegroundService and onStartCommand.
     */
    public static void requestStop(Context context) {
        if (serviceActive) {
            context.stopService(new Intent(context, AlarmService.class));
            serviceActive = false;
        } else {
            stopRequested = true;
        }
    }

    /**
     * Called when AlarmActivity comes to the front, which rings itself. A running service gives
     * the alarm stream its level back now, before the screen raises it, and stops without a
     * second restore that would undo the screen's volume.
     */
    public static void refresh(Context context) {
        alarmScreenShown = true;
        if (serviceActive) {
            VolumeController.restoreVolume(context);
            dismissed = true;
            // stopService leads to onDestroy later on the main thread, and dismissed is already
            // set by then, so stopRinging skips its restore.
            requestStop(context);
        }
    }
}
