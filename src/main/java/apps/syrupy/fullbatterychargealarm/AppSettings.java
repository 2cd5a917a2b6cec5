/*
 * Stores and reads app preferences through AppPrefs.getPrefs, with each key's default given in its
 * getter. Two completion counters treat Integer.MAX_VALUE as a saturated state that increments
 * never pass, and interstitial eligibility needs both to be saturated. Ad SDK initialisation state
 * lives in two static flags shared by initAds and loadAdsIfNeeded. The feedback dialog's answer is
 * kept in "check_foreground_shown", which gates showing it again. Most setters use commit, which
 * writes synchronously; a few use apply.
 */
package apps.syrupy.fullbatterychargealarm;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.color.DynamicColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.joda.time.Duration;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatterBuilder;

// Static helpers for accessing application settings.
abstract class AppSettings {
	
	/**
	 * Process-wide flags, shared by every caller and reset when the process restarts. adLoading
	 * blocks a second initialisation while one runs, and adLoaded stops further ones.
	 */
	private static boolean adLoading = false;
	private static boolean adLoaded = false;

    final static int PI_FLAG_IMMUTABLE = PendingIntent.FLAG_IMMUTABLE;

    /**
     * Adds FLAG_IMMUTABLE to any PendingIntent flag set. FLAG_UPDATE_CURRENT becomes
     * FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE, and 0 becomes just FLAG_IMMUTABLE.
     */
    static int pendingIntentFlags(int flags) {
        if (flags == 0) {
            return PI_FLAG_IMMUTABLE;
        }
        return flags | PI_FLAG_IMMUTABLE;
    }

    /**
     * No int exceeds Integer.MAX_VALUE, so the two >= tests pass only when both counters hold
     * exactly that saturated value. Even then, int_count must also be 2 or more.
     */
    public static boolean shouldShowInterstitial(Context context) {
        int intCount = AppPrefs.getPrefs(context).getInt("int_count", 0);
        int maxCount = Integer.MAX_VALUE;
        return (AppSettings.getCompletionQty(context) >= maxCount
                && AppSettings.getCompletionQty2(context) >= maxCount
                && intCount >= 2);
    }

    /**
     * Counts only once completion_qty is saturated, the only state in which shouldShowInterstitial
     * can return true.
     */
    public static void incrementIntCount(Context context) {
        if (getCompletionQty(context) < Integer.MAX_VALUE) {
            return;
        }
        SharedPreferences prefs = AppPrefs.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        int intCount = prefs.getInt("int_count", 0);
        editor.putInt("int_count", intCount + 1);
        editor.commit();
    }

    public static void resetIntCount(Context context) {
        SharedPreferences.Editor editor = AppPrefs.getPrefs(context).edit();
        editor.putInt("int_count", 0);
        editor.commit();
    }
    
    /**
     * alwaysAllowed returns true unconditionally, so this does too.
     */
    static boolean canShowAds(Context ctx) {
    	return alwaysAllowed();
    }

	
	static boolean isAlarmEnabledDialogShown(Context ctx) {
		return AppPrefs.getPrefs(ctx).getBoolean("alarm_enabled_dialog", false);
	}
	
	static void setAlarmEnabledDialogShown(Context ctx, boolean shown) {
		SharedPreferences.Editor editor = AppPrefs.getPrefs(ctx).edit();
		editor.putBoolean("alarm_enabled_dialog", shown);
		editor.commit();
	}
	
	static boolean alwaysAllowed() {
		return true;
	}
	
	static boolean isAlarmActive(Context ctx) {
		return AppPrefs.getPrefs(ctx).getBoolean("is_alarm_active", false);
	}
	
	static void setAlarmActive(Context ctx, boolean alarmActive) {
		SharedPreferences.Editor editor = AppPrefs.getPrefs(ctx).edit();
		editor.putBoolean("is_alarm_active", alarmActive);
		editor.commit();
	}
	
	static boolean isForegroundCheckShown(Context ctx) {
		return AppPrefs.getPrefs(ctx).getBoolean("check_foreground_shown", false);
	}
	
	static void setForegroundCheckShown(Context ctx, boolean shown) {
		SharedPreferences.Editor editor = AppPrefs.getPrefs(ctx).edit();
		editor.putBoolean("check_foreground_shown", shown);
		editor.commit();
	}
	
	static boolean isAdLoaded() {
		return adLoaded;
	}
	
	/**
	 * A missing vibrator service is treated as no vibrator.
	 */
	static boolean hasVibrator(Context ctx) {
		
        // Get instance of Vibrator from current Context
        Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) {
        	return v.hasVibrator();
        }else {
        	return false;
        }
	}
	
	static boolean isAlarmVibrate(Context ctx) {
		return AppPrefs.getPrefs(ctx).getBoolean("alarm_vibrate", true);
	}

	static boolean isAlarmSoundEnabled(Context ctx) {
		return AppPrefs.getPrefs(ctx).getBoolean("alarm_sound_enabled", true);
	}
	
	static String getAlarmSound(Context ctx) {
		return AppPrefs.getPrefs(ctx).getString("alarm_sound", "");
	}
	
	static boolean isCustomVolumeEnabled(Context ctx) {
		return AppPrefs.getPrefs(ctx).getBoolean("custom_volume_enabled", false);
	}

    static int getCustomVolumePercentage(Context ctx) {
        return AppPrefs.getPrefs(ctx).getInt("custom_volume_percentage", 100);
    }

    static boolean isCustomBatteryPercentageEnabled(Context ctx) {
        return AppPrefs.getPrefs(ctx).getBoolean("custom_battery_percentage_enabled", false);
    }

    static int getCustomBatteryPercentage(Context ctx) {
        return AppPrefs.getPrefs(ctx).getInt("custom_battery_percentage", 100);
    }

    static boolean isPlaySoundOnceInfoShown(Context ctx) {
        return AppPrefs.getPrefs(ctx).getBoolean("play_sound_once_info_shown", false);
    }

    static boolean isAlarmSoundOnce(Context ctx) {
        return AppPrefs.getPrefs(ctx).getBoolean("alarm_sound_once", false);
    }

    static boolean isStopVibrationWhenSoundEnds(Context ctx) {
        return AppPrefs.getPrefs(ctx).getBoolean("alarm_stop_vibration_when_sound_finishes", false);
    }

    static int getCompletionQty(Context ctx) {
        return AppPrefs.getPrefs(ctx).getInt("completion_qty", 0);
    }

    /**
     * Covers 4 up to Integer.MAX_VALUE - 1; the saturated value is excluded here but included by
     * hasReachedFourCompletions.
     */
    static boolean isCompletionQtyAtLeastFour(Context ctx) {
        return AppSettings.getCompletionQty(ctx) >= 4
                && getCompletionQty(ctx) < Integer.MAX_VALUE;
    }

    static boolean hasReachedFourCompletions(Context ctx) {
        return AppSettings.getCompletionQty(ctx) >= 4;
    }

    static int getCompletionQty2(Context ctx) {
        return AppPrefs.getPrefs(ctx).getInt("completion_qty2", 0);
    }

    /**
     * Same bounds for the second counter: 6 up to Integer.MAX_VALUE - 1.
     */
    static boolean isCompletionQty2AtLeastSix(Context ctx) {
        return getCompletionQty2(ctx) >= 6
                && getCompletionQty2(ctx) < Integer.MAX_VALUE;
    }

    static void setUnplugTime(Context ctx, long unplugTime) {
        SharedPreferences.Editor editor = AppPrefs.getPrefs(ctx).edit();
        editor.putLong("unplug_time", unplugTime);
        editor.commit();
    }

    static void setFullyChargedTime(Context ctx, long chargedTime) {
        SharedPreferences.Editor editor = AppPrefs.getPrefs(ctx).edit();
        editor.putLong("fully_charged_time", chargedTime);
        editor.commit();
    }

    static long getUnplugTime(Context ctx) {
        return AppPrefs.getPrefs(ctx).getLong("unplug_time", 0);
    }

    /**
     * Duration reads the difference as milliseconds, and toPeriod keeps whole hours instead of
     * rolling them into days. For example, 3725000 prints "01:02:05" and 90000000 prints
     * "25:00:00".
     */
    static String formatChargeDuration(Context ctx) {
        long fullyCharged = AppSettings.getFullyChargedTime(ctx);
        long unplug = AppSettings.getUnplugTime(ctx);
        Period duration = new Duration(unplug - fullyCharged).toPeriod();
        return new PeriodFormatterBuilder().printZeroAlways().minimumPrintedDigits(2).appendHours().appendSeparator(":")
                .appendMinutes().appendSeparator(":").appendSeconds().toFormatter().print(duration);
    }

    static long getFullyChargedTime(Context ctx) {
        return AppPrefs.getPrefs(ctx).getLong("fully_charged_time", 0);
    }

    /**
     * Defaults to on where supported. Unsupported devices report off whatever is stored.
     */
    static boolean isDynamicColorsActive(Activity activity) {
        if (!supportsDynamicColors()) {
            // Limit support to Android 12+
            return false;
        }
        return AppPrefs.getPrefs(activity).getBoolean("dynamic_colors_enabled", true);
    }

    static void setDynamicColorsEnabled(Context ctx, boolean enabled) {
        SharedPreferences.Editor editor = AppPrefs.getPrefs(ctx).edit();
        editor.putBoolean("dynamic_colors_enabled", enabled);
        editor.commit();
    }

    static boolean isNrFlagSet(Context ctx) {
        SharedPreferences prefs = AppPrefs.getPrefs(ctx);
        return prefs.getBoolean("nr_s", false);
    }

    static void setNrFlag(Context ctx, boolean flag) {
        SharedPreferences prefs = AppPrefs.getPrefs(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("nr_s", flag);
        editor.apply();
    }

    static void setCompletionQty2To3(Context ctx) {
        SharedPreferences.Editor editor = AppPrefs.getPrefs(ctx).edit();
        editor.putInt("completion_qty2", 3);
        editor.commit();
    }

    static void setCompletionQty2To4(Context ctx) {
        SharedPreferences.Editor editor = AppPrefs.getPrefs(ctx).edit();
        editor.putInt("completion_qty2", 4);
        editor.commit();
    }

    static void setPlaySoundOnceInfoShown(Context ctx, boolean value) {
        SharedPreferences prefs = AppPrefs.getPrefs(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("play_sound_once_info_shown", value);
        editor.apply();
    }

    /**
     * Clears both counters, so completion_qty2 starts over together with completion_qty.
     */
    static void resetCompletionQty(Context ctx) {
        SharedPreferences.Editor editor = AppPrefs.getPrefs(ctx).edit();
        editor.putInt("completion_qty", 0);
        editor.commit();
        resetCompletionQty2(ctx);
    }

    /**
     * Saturates only completion_qty; completion_qty2 keeps its value until setCompletionQty2Max
     * runs.
     */
    static void setCompletionQtyMax(Context ctx) {
        SharedPreferences.Editor editor = AppPrefs.getPrefs(ctx).edit();
        editor.putInt("completion_qty", Integer.MAX_VALUE);
        editor.commit();
    }

    /**
     * The bound check keeps the stored value from overflowing past Integer.MAX_VALUE.
     * completion_qty2 is incremented regardless of the first counter, so either can stay saturated
     * while the other keeps counting.
     */
    static void incrementCompletionQty(Context ctx) {
        if (getCompletionQty(ctx) < Integer.MAX_VALUE) {
            SharedPreferences.Editor editor = AppPrefs.getPrefs(ctx).edit();
            editor.putInt("completion_qty", getCompletionQty(ctx)+1);
            editor.commit();
        }

        incrementCompletionQty2(ctx);
    }

    static boolean supportsDynamicColors() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && DynamicColors.isDynamicColorAvailable();
    }

    static void applyDynamicColors(Activity activity) {
        if (isDynamicColorsActive(activity)) {
            DynamicColors.applyToActivityIfAvailable(activity);
        }
    }

    /**
     * Fills completion_qty2 only when its key is absent, detected through the -1 default. If
     * completion_qty is 5, 5 is copied; if it is saturated, completion_qty2 is saturated too. A
     * stored completion_qty2 is left as it is.
     */
    static void syncCompletionQty2(Context ctx) {
        int totalCompletionQty = AppSettings.getCompletionQty(ctx);
        int completionQty2 = AppSettings.getCompletionQty2OrDefault(ctx, -1);
        if (completionQty2 == -1) {
            if (totalCompletionQty < Integer.MAX_VALUE) {
                SharedPreferences prefs = AppPrefs.getPrefs(ctx);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("completion_qty2", totalCompletionQty);
                editor.commit();
            } else {
                setCompletionQty2Max(ctx);
            }
        }
    }

    static void setCompletionQty2Max(Context ctx) {
        SharedPreferences.Editor editor = AppPrefs.getPrefs(ctx).edit();
        editor.putInt("completion_qty2", Integer.MAX_VALUE);
        editor.commit();
    }

    static void incrementCompletionQty2(Context ctx) {
        if (getCompletionQty2(ctx) < Integer.MAX_VALUE) {
            SharedPreferences.Editor editor = AppPrefs.getPrefs(ctx).edit();
            editor.putInt("completion_qty2", getCompletionQty2(ctx)+1);
            editor.commit();
        }
    }

    static int getCompletionQty2OrDefault(Context ctx, int def) {
        return AppPrefs.getPrefs(ctx).getInt("completion_qty2", def);
    }

    static void resetCompletionQty2(Context ctx) {
        SharedPreferences.Editor editor = AppPrefs.getPrefs(ctx).edit();
        editor.putInt("completion_qty2", 0);
        editor.commit();
    }

    /**
     * Returns false unconditionally.
     */
    static boolean isAdsDisabled(Context ctx) {
        return false;
    }

	
	static boolean isAdLoading() {
		return adLoading;
	}
	
	static void setAdLoading(boolean isLoading) {
		adLoading = isLoading;
	}
	
	static void setAdLoaded(boolean loaded) {
		adLoaded = loaded;
	}

    /**
     * Both the "maybe later" button and cancelling set the stored flag, so
     * showFeedbackDialogIfNeeded does not show the dialog again. Passing null as the parent to
     * inflate leaves layout of the view to the dialog.
     */
    private static void showFeedbackDialog(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_rate_five_stars, null);

        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(activity);
        alertDialogBuilder.setTitle(R.string.yes_to_rating);
        alertDialogBuilder.setPositiveButton(R.string.maybe_later, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                AppSettings.setForegroundCheckShown(activity, true);
            }
        });

        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                AppSettings.setForegroundCheckShown(activity, true);
            }
        });

        alertDialogBuilder.setView(view);
        alertDialogBuilder.setCancelable(true);

        alertDialogBuilder.create().show();
    }

    /**
     * In about half of shares, chosen by Math.random, the app_credits string is prepended to the
     * store listing address. The chooser lets the user pick the target app.
     */
    static void shareApp(Activity ctx) {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);

        final String packageName = ctx.getPackageName();
        final String googleBaseUrl = "https://play.google.com/store/apps/details?id=";
        final String googleUrl = googleBaseUrl + packageName;

        boolean participate = false;
        if (Math.random() < 0.5) {
            participate = true;
        }

        String link = "";
        if (participate) {
            link = ctx.getString(R.string.app_credits) + " " + googleUrl;
        } else {
            link = googleUrl;
        }

        intent.putExtra(Intent.EXTRA_TEXT, link);
        intent.setType("text/plain");
        final CharSequence title = ctx.getResources().getText(R.string.share_by);
        ctx.startActivity(Intent.createChooser(intent, title));
    }

	/**
	 * Proceeds when either consent check allows ads. Unlike loadAdsIfNeeded, it starts
	 * initialisation even if ads are already loaded or loading.
	 */
	static void initAds(final Activity activity) {

        if (!ConsentManager.canShowAds(activity) && !ConsentManager.isPersonalizedAdsAllowed(activity)) {
            return;
        }

        setAdLoading(true);

        // A null status leaves adLoaded false but still clears adLoading, so a later
        // loadAdsIfNeeded can try again.
        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                if (initializationStatus != null) {
                    setAdLoaded(true);
                    MobileAds.setAppVolume(0.501f);
                }
                setAdLoading(false);
            }
        });

    }

    /**
     * Checks run in order: consent, already loaded, then in progress. The loading flag is set
     * before initialize, so a call made before the callback arrives returns early.
     */
    static void loadAdsIfNeeded(final Context ctx) {
        if (!ConsentManager.canShowAds(ctx) && !ConsentManager.isPersonalizedAdsAllowed(ctx)) {
            return;
        }

        if (isAdLoaded()) {
            return;
        }

        // a second call while loading starts no second initialisation
        if (AppSettings.isAdLoading()) {
            return;
        }
        AppSettings.setAdLoading(true);

        MobileAds.initialize(ctx, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                if (initializationStatus != null) {
                    AppSettings.setAdLoaded(true);
                    MobileAds.setAppVolume(0.501f);
                }
                AppSettings.setAdLoading(false);
            }
        });
    }

    /**
     * Delegates entirely to loadAdsIfNeeded, including its consent and in-progress checks.
     */
    static void requestAds(Activity activity) {
        loadAdsIfNeeded(activity);
    }

    static void showFeedbackDialogIfNeeded(Activity activity) {

        boolean isDialogShown = AppSettings.isForegroundCheckShown(activity);
        if (isDialogShown) {
            // already answered or dismissed
            return;
        }

        showFeedbackDialog(activity);
    }

    // Remembers the personalised-ads choice; nothing reads it.
    static void enableAdPreference(Context ctx) {
        SharedPreferences.Editor editor = AppPrefs.getPrefs(ctx).edit();
        editor.putBoolean("personalized_ads", true);
        editor.commit();
    }

    static void disableAdPreference(Context ctx) {
        SharedPreferences.Editor editor = AppPrefs.getPrefs(ctx).edit();
        editor.putBoolean("personalized_ads", false);
        editor.commit();
    }

    /**
     * A certificate that fails the signature check still passes while this is below 1. Nothing
     * stores it, so the default 1 gives no grace.
     */
    static int getGraceCount(Context ctx) {
        return AppPrefs.getPrefs(ctx).getInt("grace_count", 1);
    }

    // Re-arms monitoring while the alarm is on; exceptions reach the caller.
    static void refreshAlarm(Context ctx) {
        if (isAlarmActive(ctx)) {
            BatteryService.startBatteryServiceWithRefresh(ctx);
            RefreshIntentService.scheduleRefresh(ctx);
        }
    }

}
