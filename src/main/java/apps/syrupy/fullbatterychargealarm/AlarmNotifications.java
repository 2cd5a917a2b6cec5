/*
 * Posts, cancels and checks the battery alarm notification and its channel, and shows dialogs that
 * send the user to the system notification settings. The volatile alarmNotificationActive flag
 * records whether notification id 5 is believed to be posted, so postAlarmNotification and
 * cancelAlarmNotification can skip redundant work. The channel id carries a stored version suffix:
 * resetNotificationChannel deletes the current channel and bumps the version, so getChannelId then
 * yields a fresh id. Most system calls sit in catch blocks that swallow failures or return true,
 * so a failing notification service reads as enabled instead of crashing.
 */
package apps.syrupy.fullbatterychargealarm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

abstract class AlarmNotifications {
    /**
     * Volatile makes each write visible to other threads. It is set only after notify succeeds and
     * cleared only by a successful cancel.
     */
    static volatile boolean alarmNotificationActive;

    static void resetNotifications(Context ctx) {
        resetNotificationChannel(ctx);
    }

    /**
     * On Android O and later the app-wide switch is checked first and the channel only after it,
     * so at most one dialog is shown. Earlier versions have no channels and check only the
     * app-wide switch.
     */
    static void ensureNotificationsEnabled(final Activity activity) {
        if (AppSettings.alwaysAllowed()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!areNotificationsEnabled(activity)) {
                    showEnableNotificationsDialog(activity);
                } else if (!isChannelEnabled(activity)) {
                    showChannelDisabledDialog(activity);
                }
            } else if (!areNotificationsEnabled(activity)) {
                showEnableNotificationsDialog(activity);
            }
        }
    }

    private static void resetNotificationChannel(final Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            String channelId = getChannelId(ctx);
            // The delete uses the id for the current version, so it must run before
            // incrementChannelVersion changes that id. A failed delete is ignored and the version
            // still advances.
            try {
                notificationManager.deleteNotificationChannel(channelId);
            } catch (Exception e) {
            }
        }
        incrementChannelVersion(ctx);
        Toast.makeText(ctx, R.string.channel_reset_toast, Toast.LENGTH_LONG).show();
        // Removes the posted notification along with the old channel.
        cancelAlarmNotification(ctx);
    }

    static void cancelAlarmNotification(Context ctx) {
        // Skips the system call when nothing is believed posted. Id 5 matches the id that
        // postAlarmNotification uses.
        if (alarmNotificationActive && AppSettings.alwaysAllowed()) {
            try {
                NotificationManagerCompat.from(ctx.getApplicationContext()).cancel(5);
                // The flag is cleared only after cancel returns, so a failed cancel leaves it set
                // and a later call tries again.
                alarmNotificationActive = false;
            } catch (Exception e) {
            }
        }
    }

    static void showAlarmNotification(Context ctx) {
        postAlarmNotification(ctx, true);
    }

    /**
     * forceNotify lets showAlarmNotification post again even while the flag says a notification is
     * showing; without it, a call made while one is active does nothing. Any failure inside is
     * swallowed and leaves the flag unchanged.
     */
    static void postAlarmNotification(Context ctx, boolean forceNotify) {
        if ((!alarmNotificationActive || forceNotify) && AppSettings.isAlarmActive(ctx)) {
            try {
                if (!isChannelEnabled(ctx) || !areNotificationsEnabled(ctx)) {
                    createAlarmChannel(ctx);
                    Intent intent = new Intent(ctx, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // Request code 5 matches the notification id. The intent opens MainActivity in
                    // a new, cleared task.
                    PendingIntent pIntent = PendingIntent.getActivity(ctx, 5, intent, AppSettings.pendingIntentFlags(0));
                    Notification notification = new NotificationCompat.Builder(ctx, ctx.getString(R.string.alarm_channel_name))
                            .setSmallIcon(R.drawable.alarm_icon).setPriority(NotificationCompat.PRIORITY_MAX)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(ctx.getString(R.string.alarm_text)))
                            .setOngoing(false).setAutoCancel(true).setLocalOnly(false).setOnlyAlertOnce(true).setNumber(1)
                            .setChannelId(ctx.getString(R.string.alarm_channel_name))
                            .setContentTitle(ctx.getString(R.string.alarm_title))
                            .setContentText(ctx.getString(R.string.alarm_text))
                            .setSound(getAlarmSoundUri(), AudioManager.STREAM_NOTIFICATION)
                            .setContentIntent(pIntent).build();
                    NotificationManagerCompat manager = NotificationManagerCompat.from(ctx.getApplicationContext());
                    try {
                        manager.notify(5, notification);
                        // The flag is set only when notify returns normally. A SecurityException
                        // leaves it false, so a later call can try again.
                        alarmNotificationActive = true;
                    } catch (SecurityException e2) {
                    }
                } else if (alarmNotificationActive) {
                    cancelAlarmNotification(ctx);
                }
            } catch (Exception e3) {
            }
        }
    }

    private static void createAlarmChannel(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created at IMPORTANCE_HIGH, the same level that isChannelEnabled
            // treats as enabled.
            NotificationChannel channel = new NotificationChannel(ctx.getString(R.string.alarm_channel_name), ctx.getString(R.string.another_alarm_channel_name), NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(ctx.getString(R.string.notification_alarm_channel_description));
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setShowBadge(true);
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
            channel.setSound(getAlarmSoundUri(), audioAttributes);
            try {
                notificationManager.createNotificationChannel(channel);
            } catch (Exception e) {
            }
        }
    }

    static boolean isNotificationSetupNeeded(Context ctx) {
        return !isChannelEnabled(ctx) || !areNotificationsEnabled(ctx);
    }

    static String getChannelId(Context ctx) {
        if (!AppSettings.alwaysAllowed()) {
            return ctx.getString(R.string.nagbar_channel_id);
        }
        // Example: a stored version of 2 gives the base nagbar id plus "_2"; a version of 0 or
        // below gives the bare base id.
        int version = getChannelVersion(ctx);
        if (version < 1) {
            return ctx.getString(R.string.nagbar_channel_id);
        }
        return ctx.getString(R.string.nagbar_channel_id) + "_" + Integer.toString(version);
    }

    static int getChannelVersion(Context ctx) {
        // Despite its key name, this holds the channel version counter, which defaults to 0.
        return AppPrefs.getPrefs(ctx).getInt("alarm_channel_id", 0);
    }

    private static Uri getAlarmSoundUri() {
        try {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } catch (Exception e) {
            return null;
        }
    }

    static void incrementChannelVersion(Context ctx) {
        SharedPreferences.Editor editor = AppPrefs.getPrefs(ctx).edit();
        editor.putInt("alarm_channel_id", getChannelVersion(ctx) + 1);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // getChannelId sees the new version right away.
        editor.apply();
    }

    /**
     * A channel that does not exist yet counts as enabled. An existing channel counts only at
     * IMPORTANCE_HIGH, so lowering its importance in settings makes this return false. Before
     * Android O, when no manager is found, or on any exception, the result is true.
     */
    static boolean isChannelEnabled(Context ctx) {
        if (AppSettings.alwaysAllowed()) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        NotificationChannel channel = notificationManager.getNotificationChannel(getChannelId(ctx));
                        if (channel == null) {
                            return true;
                        }
                        return channel.getImportance() == NotificationManager.IMPORTANCE_HIGH;
                    }
                }
                return true;
            } catch (Exception e) {
                return true;
            }
        }
        return true;
    }

    /**
     * Returns true when alwaysAllowed is false or when the query throws, so callers never prompt
     * on error.
     */
    private static boolean areNotificationsEnabled(Context ctx) {
        if (AppSettings.alwaysAllowed()) {
            try {
                return NotificationManagerCompat.from(ctx).areNotificationsEnabled();
            } catch (Exception e) {
                return true;
            }
        }
        return true;
    }

    public static void openNotificationSettings(Context ctx) {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            // The package goes in under the plain string keys and under EXTRA_APP_PACKAGE, so the
            // intent carries it under either name.
            intent.putExtra("app_package", ctx.getPackageName());
            intent.putExtra("app_uid", ctx.getApplicationInfo().uid);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
            ctx.startActivity(intent);
        } catch (Exception e) {
            // If the notification settings screen can't be opened, this falls back to the app's
            // general details page.
            Intent intent2 = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent2.setData(Uri.parse("package:" + ctx.getPackageName()));
            ctx.startActivity(intent2);
        }
    }

    private static void showChannelDisabledDialog(final Activity activity) {
        // A dialog needs a live window, so a null or finishing activity makes this a no-op.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setMessage(R.string.channel_disabled_message);
        builder.setTitle(R.string.channel_disabled_title);
        builder.setPositiveButton(R.string.deny_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletes the current channel and moves to a new versioned channel id.
                AlarmNotifications.resetNotifications(activity);
            }
        });
        builder.setNegativeButton(R.string.allow_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlarmNotifications.openNotificationSettings(activity);
            }
        });
        builder.setCancelable(true);
        builder.create().show();
    }

    private static void showEnableNotificationsDialog(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setMessage(R.string.global_notification_off_message);
        builder.setTitle(R.string.global_notification_off_title);
        builder.setPositiveButton(R.string.settings_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlarmNotifications.openNotificationSettings(activity);
            }
        });
        builder.setCancelable(true);
        builder.create().show();
    }
}
