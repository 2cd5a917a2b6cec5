/*
 * Temporarily sets the alarm stream to a stored percentage and later puts it back. setAlarmVolume
 * reads the percentage from BatteryAlarmSettings or AppSettings, records the current level in the
 * static previousVolume and sets volumeChanged. restoreVolume writes previousVolume back only when
 * that flag is set, then clears it, so it acts only after a setAlarmVolume call that changed the
 * volume.
 */
package apps.syrupy.fullbatterychargealarm;

import android.content.Context;
import android.media.AudioManager;

abstract class VolumeController {

    /**
     * 70 is only the starting value; setAlarmVolume overwrites it before volumeChanged can become
     * true.
     */
    static int previousVolume = 70;
    static boolean volumeChanged = false;

    /**
     * A query that throws counts as not locked.
     */
    static boolean isVolumeLocked(Context ctx) {
        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        try {
            return audioManager.isVolumeFixed();
        } catch (Exception e) {
            return false;
        }
    }


    static void restoreVolume(Context ctx) {
        try {
            // Clearing the flag afterwards makes a second restore do nothing.
            if (volumeChanged) {
                AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                // A flags value of 0 shows no volume UI.
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, previousVolume, 0);
                volumeChanged = false;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Each change overwrites previousVolume, so restoreVolume returns to the level read by the
     * most recent call.
     */
    static void setAlarmVolume(Context ctx, boolean onBatteryAlarm) {
        boolean isCustomVolumeEnabled = false;
        if (onBatteryAlarm) {
            isCustomVolumeEnabled = BatteryAlarmSettings.isCustomVolumeEnabled(ctx);
        } else {
            isCustomVolumeEnabled = AppSettings.isCustomVolumeEnabled(ctx);
        }
        if (isCustomVolumeEnabled) {
            int volumePercentage = 100;
            if (onBatteryAlarm) {
                volumePercentage = BatteryAlarmSettings.getCustomVolumePercentage(ctx);
            } else {
                volumePercentage = AppSettings.getCustomVolumePercentage(ctx);
            }

            try {
                AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                // skip devices where the alarm volume is fixed and can't be set
                boolean isVolumeFixed = false;
                try {
                    isVolumeFixed = audioManager.isVolumeFixed();
                } catch (Exception ignored) {
                }

                if (!isVolumeFixed) {
                    previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);

                    // clamp at alarm stream max volume
                    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);

                    // Rounds up and clamps to the stream maximum. With a maximum of 7, 50% gives
                    // ceil(3.5) = 4, 150% gives ceil(10.5) = 11 clamped to 7, and 0% gives 0.
                    int newVolume = Math.min(maxVolume, (int) Math.ceil((volumePercentage / 100.0) * maxVolume));

                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, newVolume, 0); // temporarily set new volume

                    volumeChanged = true;
                }
            } catch (Exception ignored) {
            }
        }
    }

}
