/*
 * Decides when to prompt for the exact-alarm permission and shows that prompt.
 * shouldShowAlarmPermissionDialog combines a permanent opt-out, a 24-hour snooze measured from the
 * last "remind me later", and the live permission state from AlarmManager. The dialog's buttons
 * write back the first two preferences, so the next showExactAlarmPermissionDialog call sees the
 * user's choice.
 */
package apps.syrupy.fullbatterychargealarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public abstract class AlarmPermissionHelper {

    static long nowSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Below Android 12 exact alarms need no permission, so this returns true. A check that throws
     * on 12+ also reports true, which suppresses the prompt.
     */
    public static boolean canScheduleExactAlarms(Context activity) {
        final AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                return alarmManager.canScheduleExactAlarms();
            } catch (Exception ignored) {
                return true;
            }
        } else {
            return true;
        }
    }

    static boolean isAndroid12DialogDismissed(Context activity) {
        return AppPrefs.getPrefs(activity).getBoolean("android_12_alarm_dialog_dont_show_again", false);
    }

    static long getAndroid12DialogLastShown(Context activity) {
        return AppPrefs.getPrefs(activity).getLong("android_12_alarm_dialog_last_shown", 0);
    }

    /**
     * Written asynchronously with apply, unlike the commit calls used in the other helpers.
     */
    static void setAndroid12DialogLastShown(Context activity) {
        SharedPreferences prefs = AppPrefs.getPrefs(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("android_12_alarm_dialog_last_shown", nowSeconds());
        editor.apply();
    }

    static void setAndroid12DialogDontShowAgain(Context activity, boolean hide) {
        SharedPreferences prefs = AppPrefs.getPrefs(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("android_12_alarm_dialog_dont_show_again", hide);
        editor.apply();
    }

    static void dismissAndroid12Dialog(Context activity) {
        setAndroid12DialogDontShowAgain(activity, true);
    }

    /**
     * The default lastShown of 0 lies far in the past, so the snooze never applies before the
     * first "remind me later". With now = 100000, a lastShown of 20000 is later than 100000 -
     * 86400 = 13600 and hides the dialog.
     */
    static boolean shouldShowAlarmPermissionDialog(Context activity) {
        if (isAndroid12DialogDismissed(activity)) {
            return false;
        }

        final long lastShown = getAndroid12DialogLastShown(activity);
        // Hide if last shown within 24 hours
        if (lastShown > (nowSeconds() - 24*60*60)) {
            return false;
        }

        boolean isEnabled = canScheduleExactAlarms(activity);
        return !isEnabled;
    }

    static void showExactAlarmPermissionDialog(Activity activity) {
        // A finishing activity can no longer host a dialog window.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (!shouldShowAlarmPermissionDialog(activity)) {
            return;
        }

        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(activity);
        alertDialogBuilder.setMessage(R.string.ok_dialog_button);
        alertDialogBuilder.setTitle(R.string.android_12_alarm_permission_from_alarm_feature_desc);

        alertDialogBuilder.setPositiveButton(R.string.see_settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Only pre-12 devices reach the in-app PermissionActivity; on 12+ the system
                // screen for this permission opens. This button records no snooze, so if the
                // permission stays off the dialog can return at the next check.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    PermissionActivity.startNormal(activity);
                } else {
                    final Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                    activity.startActivity(intent);
                }
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.remind_me_later, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                AlarmPermissionHelper.setAndroid12DialogLastShown(activity);
            }
        });

        alertDialogBuilder.setNeutralButton(R.string.do_not_show_again, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                AlarmPermissionHelper.dismissAndroid12Dialog(activity);
            }
        });

        // Dismissing with back or an outside tap also writes nothing, which leaves the dialog
        // eligible next time.
        alertDialogBuilder.setCancelable(true);

        alertDialogBuilder.create().show();
    }

}
