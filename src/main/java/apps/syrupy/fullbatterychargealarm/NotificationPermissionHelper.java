/*
 * Wraps the POST_NOTIFICATIONS runtime permission added in Android 13, plus a preference recording
 * whether it has been requested. Below 13 the permission counts as granted and no rationale is
 * shown. The three dialog builders return configured but unshown builders, which callers finish
 * with buttons and show.
 */
package apps.syrupy.fullbatterychargealarm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public abstract class NotificationPermissionHelper {

    /**
     * Every builder here passes true for cancelable. The builder is returned so callers can add
     * buttons before create().
     */
    private static MaterialAlertDialogBuilder buildDialog(Activity activity, int messageRes, int titleRes, boolean cancelable) {
        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(activity);
        alertDialogBuilder.setMessage(messageRes);
        alertDialogBuilder.setTitle(titleRes);
        alertDialogBuilder.setCancelable(cancelable);
        return alertDialogBuilder;
    }

    public static MaterialAlertDialogBuilder buildPermissionDialogOne(Activity activity) {
        return buildDialog(activity, R.string.notification_alarm_needs_a_paragraph_1_title,
                R.string.notification_alarm_needs_a_paragraph_1_desc, true);
    }
    public static MaterialAlertDialogBuilder buildPermissionDialogTwo(Activity activity) {
        return buildDialog(activity, R.string.notification_alarm_why_not_enough_title,
                R.string.notification_alarm_why_not_enough_desc, true);
    }

    public static MaterialAlertDialogBuilder buildPermissionDialogThree(Activity activity) {
        return buildDialog(activity, R.string.notification_alarm_fail_title,
                R.string.notification_alarm_fail_desc, true);
    }

    public static boolean wasNotificationPermissionAsked(Context context) {
        SharedPreferences prefs = AppPrefs.getPrefs(context);
        return prefs.getBoolean("android_13_notification_permission_asked", false);
    }

    /**
     * Below Android 13 notifications need no runtime grant, so this returns true.
     */
    public static boolean hasNotificationPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        int result = ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Saved with apply, so the write finishes asynchronously.
     */
    public static void setNotificationPermissionAsked(Context context, boolean asked) {
        SharedPreferences prefs = AppPrefs.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("android_13_notification_permission_asked", asked);
        editor.apply();
    }

    /**
     * The system reports true after a denial that still allows asking again. Below 13 the
     * permission does not exist, so this returns false.
     */
    public static boolean shouldShowPermissionRationale(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return false;
        }
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * With the alarm off, no prompt is shown whatever the permission state.
     */
    public static boolean shouldShowNotificationPrompt(Activity activity) {
        if (!AppSettings.isAlarmActive(activity)) {
            return false;
        }

        boolean hasPermission = hasNotificationPermission(activity);
        return !hasPermission;
    }
}
