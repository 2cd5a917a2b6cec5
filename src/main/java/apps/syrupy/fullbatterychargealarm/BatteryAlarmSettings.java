/*
 * Reads and writes low-battery alarm preferences through AppPrefs, and drives a one-time battery
 * optimisation dialog followed by a one-time toast. Every call reads storage afresh with no cached
 * state, and writers use commit so a following getter sees the new value. In the dialog flow,
 * showBatteryDialogIfNotShown checks a flag, and showBatteryDialog picks a layout and, on confirm
 * or cancel, sets that flag and calls showToastOnce, which sets its own flag after showing.
 * lowerBatteryPercentage keeps the stored threshold below the full-charge ceiling.
 */
package apps.syrupy.fullbatterychargealarm;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

/**
 * Low-battery alarm settings. Most getters read the "lowbattery_*" keys only when
 * isDifferentSettings is on; otherwise they return the matching AppSettings value, so the two
 * stores never mix within one call.
 */
abstract class BatteryAlarmSettings {
    /**
     * Off unless stored; unlike most getters here, it ignores isDifferentSettings.
     */
    static boolean isLowBatteryEnabled(Context ctx) {
        return AppPrefs.getPrefs(ctx).getBoolean("lowbattery_enabled", false);
    }

    static int getBatteryPercentage(Context ctx) {
        // Defaults to 20 until a value is stored.
        return AppPrefs.getPrefs(ctx).getInt("lowbattery_battery_percentage", 20);
    }

    /**
     * No range check is made here; lowerBatteryPercentage is the code in this class that
     * constrains the value.
     */
    static void setBatteryPercentage(Context ctx, int percentage) {
        SharedPreferences.Editor editor = AppPrefs.getPrefs(ctx).edit();
        editor.putInt("lowbattery_battery_percentage", percentage);
        // commit() writes synchronously, so an immediate read sees the new value. Its boolean
        // result is ignored.
        editor.commit();
    }

    static int getCustomVolumePercentage(Context ctx) {
        // When different settings are off, this returns the main alarm's volume, not the stored
        // low-battery one (default 100).
        return isDifferentSettings(ctx) ? AppPrefs.getPrefs(ctx).getInt("lowbattery_custom_volume_percentage", 100) : AppSettings.getCustomVolumePercentage(ctx);
    }

    static boolean isCustomVolumeEnabled(Context ctx) {
        return isDifferentSettings(ctx) ? AppPrefs.getPrefs(ctx).getBoolean("lowbattery_custom_volume_enabled", false) : AppSettings.isCustomVolumeEnabled(ctx);
    }

    /**
     * With different settings on and nothing stored, this returns an empty string rather than the
     * main alarm's sound.
     */
    static String getSound(Context ctx) {
        return isDifferentSettings(ctx) ? AppPrefs.getPrefs(ctx).getString("lowbattery_sound", "") : AppSettings.getAlarmSound(ctx);
    }

    static boolean isSoundEnabled(Context ctx) {
        // The stored defaults are true for sound and vibration but false for custom volume, so
        // enabling different settings with nothing stored gives sound and vibration on and custom
        // volume off.
        return isDifferentSettings(ctx) ? AppPrefs.getPrefs(ctx).getBoolean("lowbattery_sound_enabled", true) : AppSettings.isAlarmSoundEnabled(ctx);
    }

    static boolean isVibrateEnabled(Context ctx) {
        return isDifferentSettings(ctx) ? AppPrefs.getPrefs(ctx).getBoolean("lowbattery_vibrate", true) : AppSettings.isAlarmVibrate(ctx);
    }

    /**
     * Not dual-source: this flag is always read from the low-battery key.
     */
    static boolean isForegroundCheckShown(Context ctx) {
        return AppPrefs.getPrefs(ctx).getBoolean("lowbattery_check_foreground_shown", false);
    }

    /**
     * This flag lives under a key without the lowbattery_ prefix, and only setToastShown writes
     * it.
     */
    private static boolean isToastShown(Context ctx) {
        return AppPrefs.getPrefs(ctx).getBoolean("eaim_toast_shown", false);
    }

    /**
     * Written by both dialog buttons and both cancel paths; showBatteryDialogIfNotShown reads it
     * back through isForegroundCheckShown.
     */
    static void setForegroundCheckShown(Context ctx, boolean shown) {
        SharedPreferences.Editor editor = AppPrefs.getPrefs(ctx).edit();
        editor.putBoolean("lowbattery_check_foreground_shown", shown);
        editor.commit();
    }

    /**
     * Called only from showToastOnce, after the toast has been shown.
     */
    private static void setToastShown(Context ctx, boolean shown) {
        SharedPreferences.Editor editor = AppPrefs.getPrefs(ctx).edit();
        editor.putBoolean("eaim_toast_shown", shown);
        editor.commit();
    }

    /**
     * Defaults to false in the low-battery store, the same as the stop-vibration getter below.
     */
    static boolean isSoundPlayedOnce(Context ctx) {
        return isDifferentSettings(ctx) ? AppPrefs.getPrefs(ctx).getBoolean("lowbattery_sound_once", false) : AppSettings.isAlarmSoundOnce(ctx);
    }

    static boolean isVibrationStoppedWhenSoundEnds(Context ctx) {
        return isDifferentSettings(ctx) ? AppPrefs.getPrefs(ctx).getBoolean("lowbattery_stop_vibration_when_sound_finishes", false) : AppSettings.isStopVibrationWhenSoundEnds(ctx);
    }

    /**
     * Switch for every dual-source getter in this class; flipping it changes all of them at once.
     */
    static boolean isDifferentSettings(Context ctx) {
        // False by default, so until the user enables it every dual-source getter returns the main
        // alarm's values.
        return AppPrefs.getPrefs(ctx).getBoolean("lowbattery_differentsettings", false);
    }

    /**
     * No-op for a null or finishing activity, since showing a dialog there cannot succeed. Both
     * the button and a cancel mark the check as shown and offer the toast, so dismissing counts
     * the same as confirming.
     */
    private static void showBatteryDialog(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The layout choice follows the AppSettings flag, not this class's
        // "lowbattery_check_foreground_shown" key checked by the caller.
        if (!AppSettings.isForegroundCheckShown(activity)) {
            // Inflated with a null parent, so the layout root's parameters are not applied; the
            // builder then hosts it as the dialog view.
            View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_battery_opt, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.do_not_optimize_battery);
            builder.setPositiveButton(R.string.what_next_battery_optimisation, new DialogInterface.OnClickListener() { 
                public void onClick(DialogInterface dialog, int which) {
                    // The flag is committed before the toast call, so even if that call throws,
                    // the dialog will not come back.
                    BatteryAlarmSettings.setForegroundCheckShown(activity, true);
                    BatteryAlarmSettings.showToastOnce(activity);
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() { 
                public void onCancel(DialogInterface dialog) {
                    BatteryAlarmSettings.setForegroundCheckShown(activity, true);
                    BatteryAlarmSettings.showToastOnce(activity);
                }
            });
            builder.setView(dialogView);
            // Because the dialog is cancelable, back or an outside tap reaches the cancel listener
            // and records the same flag.
            builder.setCancelable(true);
            builder.create().show();
        } else {
            AlertDialog.Builder builder2 = new AlertDialog.Builder(activity);
            // This branch shows a plain message instead of the custom layout, with the same title
            // and button.
            builder2.setMessage(R.string.loglossfromoptimization);
            builder2.setTitle(R.string.do_not_optimize_battery);
            builder2.setPositiveButton(R.string.what_next_battery_optimisation, new DialogInterface.OnClickListener() { 
                public void onClick(DialogInterface dialog, int which) {
                    BatteryAlarmSettings.setForegroundCheckShown(activity, true);
                    BatteryAlarmSettings.showToastOnce(activity);
                }
            });
            builder2.setOnCancelListener(new DialogInterface.OnCancelListener() { 
                public void onCancel(DialogInterface dialog) {
                    BatteryAlarmSettings.setForegroundCheckShown(activity, true);
                    BatteryAlarmSettings.showToastOnce(activity);
                }
            });
            builder2.setCancelable(true);
            builder2.create().show();
        }
    }

    /**
     * Guarded by the low-battery key, so once either dialog path records it, the dialog does not
     * appear again.
     */
    static void showBatteryDialogIfNotShown(Activity activity) {
        if (!isForegroundCheckShown(activity)) {
            showBatteryDialog(activity);
        }
    }

    /**
     * Shows at most once per install. It is skipped while the alarm is active, and the flag is set
     * only after the toast is shown, so a skipped call leaves it available for later.
     */
    static void showToastOnce(Context ctx) {
        // Example: with the alarm inactive and the flag false, the toast shows and the flag is
        // set; a second call then does nothing.
        if (!AppSettings.isAlarmActive(ctx) && !isToastShown(ctx)) {
            Toast.makeText(ctx, R.string.toast_message, Toast.LENGTH_LONG).show();
            setToastShown(ctx, true);
        }
    }

    // Keeps the low-battery level below the full-charge level.
    static void lowerBatteryPercentage(Context ctx) {
        // Ceiling is the custom full-charge level, or 100 when that is off. Example: ceiling 80
        // and a low level of 85 gives 79; with custom off, a stored 100 becomes 99.
        int perc = AppSettings.isCustomBatteryPercentageEnabled(ctx) ? AppSettings.getCustomBatteryPercentage(ctx) : 100;
        // The >= means equality also lowers the value: a ceiling of 85 with a stored 85 gives 84.
        if (getBatteryPercentage(ctx) >= perc) {
            setBatteryPercentage(ctx, perc - 1);
        }
    }
}
