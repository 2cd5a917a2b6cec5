/*
 * Replays the alarm screen as a test, using the static pluggedIn flag to choose between
 * AppSettings (plugged) and BatteryAlarmSettings (unplugged) for text, sound and vibration. Sound,
 * vibration and a battery receiver start in onResume and stop in onPause. The preview closes on a
 * slide, or when the plug state changes in the direction the previewed alarm expects: unplugging
 * for the plugged case, plugging in for the other. It doesn't show over the lock screen and
 * doesn't change BatteryService state.
 */
package apps.syrupy.fullbatterychargealarm;

import app.attrs.ActivityInitializer;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdView;
import com.google.android.material.color.MaterialColors;
import com.ncorti.slidetoact.SlideToActView;

// Preview of the alarm screen. The alarm can be dismissed by the user slide
// or by changing the plug state of the device.
public class AlarmPreviewActivity extends AppCompatActivity {
    /**
     * True between onResume and onPause.
     */
    public static boolean previewActive = false;
    /**
     * Chosen by whoever launches the preview, and read in onCreate and throughout, to pick the
     * previewed alarm mode.
     */
    public static volatile boolean pluggedIn;

    SlideToActView slideView;
    TextView statusText;
    BroadcastReceiver batteryReceiver;
    /**
     * Set to true on each resume, so the first battery event after registering only records a
     * baseline.
     */
    public static volatile boolean firstBatteryEvent = false;
    /**
     * The plug state from the previous battery event, compared against each new one to detect a
     * change.
     */
    public static boolean lastPlugged = false;

    Ringtone ringtone = null;
    boolean ringing = false;

    Vibrator vibrator = null;

    Handler handler = new Handler();
    /**
     * Same once-a-second replay loop as the real alarm, keyed on pluggedIn instead of the charge
     * mode.
     */
    Runnable ringRunnable = new Runnable() {
        @Override
        public void run() {
            if (ringing) {
                if (ringtone != null) {
                    if (!ringtone.isPlaying()) {
                        if (pluggedIn) {
                            if (!AppSettings.isAlarmSoundOnce(getApplicationContext())) {
                                ringtone.play();
                            } else {
                                if (AppSettings.isStopVibrationWhenSoundEnds(getApplicationContext())) {
                                    cancelVibration(AlarmPreviewActivity.this);
                                }
                            }
                        } else {
                            if (!BatteryAlarmSettings.isSoundPlayedOnce(getApplicationContext())) {
                                ringtone.play();
                            } else {
                                if (BatteryAlarmSettings.isVibrationStoppedWhenSoundEnds(getApplicationContext())) {
                                    cancelVibration(AlarmPreviewActivity.this);
                                }
                            }
                        }
                    }
                }
                handler.postDelayed(ringRunnable, 1000);
            }
        }
    };

    private void startAlarmSound() {
        if ((pluggedIn && !AppSettings.isAlarmSoundEnabled(getApplicationContext())) ||
                (!pluggedIn && !BatteryAlarmSettings.isSoundEnabled(getApplicationContext()))) { return; }
        // Sound and volume follow the settings of the previewed mode.
        VolumeController.setAlarmVolume(this, !pluggedIn);
        String alarm = pluggedIn ? AppSettings.getAlarmSound(getApplicationContext()) :
                BatteryAlarmSettings.getSound(getApplicationContext());
        // An empty stored sound means the default alarm tone; an unreadable one falls back to the
        // bundled alarm1.
        Uri uri = alarm.equals("") ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) :
                Uri.parse(alarm);
        // Check if Uri exists!
        ringtone = RingtoneManager.getRingtone(this, uri);
        if (ringtone == null) {
            ringtone = RingtoneManager.getRingtone(this,
                    Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                            this.getPackageName() + "/" + R.raw.alarm1));
        }
        ringtone.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .build());
        ringing = true;
        ringtone.play();
        // The first poll runs one second after playback starts.
        handler.postDelayed(ringRunnable, 1000);
    }

    private void stopAlarmSound() {
        ringing = false;
        if (ringtone != null) {
            ringtone.stop();
        }
        VolumeController.restoreVolume(this);
    }

    // Starts vibrating if vibration is enabled for the previewed alarm type
    private void startVibration() {
        // The vibration patterns match the real alarm: 1 s on and 1 s off, repeating until cancel.
        if ((pluggedIn && !AppSettings.isAlarmVibrate(getApplicationContext())) ||
                (!pluggedIn && !BatteryAlarmSettings.isVibrateEnabled(getApplicationContext()))) { return; }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            vibrator.vibrate(new long[]{0, 1000, 1000}, 0);
        } else {
            vibrator.vibrate(VibrationEffect.createWaveform(new long[]{1000, 1000}, new int[]{255, 0}, 0));
        }
    }

    private void stopVibration() {
        if (vibrator != null) {
            try {
                vibrator.cancel();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Must follow the registration made in onResume, since unregistering an unknown receiver
     * throws.
     */
    private void unregisterBatteryReceiver() {
        unregisterReceiver(batteryReceiver);
    }

    private void reserved() {
    }

    private void finishActivity() {
        finish();
    }

    /**
     * Used by the battery receiver to close only this activity.
     */
    static void closeOnPlugChange(AlarmPreviewActivity activity) {
        activity.finishActivity();
    }

    static void cancelVibration(AlarmPreviewActivity activity) {
        activity.stopVibration();
    }

    private AdView adView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings.applyDynamicColors(this);
        ActivityInitializer.initialize(this);
        setContentView(R.layout.activity_alarm);

        // Unlike the real alarm, it only keeps the screen on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ticks = 0;

        statusText = findViewById(R.id.main_alarmactivity_textview_status);
        // The status string depends on pluggedIn and, when plugged, on whether a custom percentage
        // is enabled.
        if (pluggedIn) {
            if (AppSettings.isCustomBatteryPercentageEnabled(getApplicationContext())) {
                statusText.setText(R.string.preview_alarmactivity_textview_status_100);
            } else {
                statusText.setText(R.string.preview_alarmactivity_textview_status_999);
            }
        } else {
            statusText.setText(R.string.preview_alarmactivity_textview_status_unplugged);
        }

        // No ad is requested here; the banner is kept paused in onCreate, onResume and onPause,
        // with errors ignored.
        adView = findViewById(R.id.main_alarmactivity_adview);
        try {
            adView.pause();
        } catch (Exception e) {
        }

        slideView = findViewById(R.id.main_alarmactivity_slideview);
        if (!pluggedIn) {
            slideView.setText(getString(R.string.main_alarmactivity_statusview_header_slide_2));
            final ImageView imageView = findViewById(R.id.main_alarmactivity_slideview_icon);
            imageView.setContentDescription(getString(R.string.content_desc_device));
            final TextView statusText2 = findViewById(R.id.main_alarmactivity_textview_status_text2);
            statusText2.setText(getString(R.string.main_alarmactivity_textview_info_battery));
            imageView.setImageResource(R.drawable.ic_phone_iphone_black_36dp);
        }
        slideView.setOnSlideCompleteListener(new SlideToActView.OnSlideCompleteListener() {
            @Override
            public void onSlideComplete(SlideToActView view) {
                // A slide only closes the preview and leaves no alarm state behind.
                finishActivity();
            }
        });
        if (AppSettings.isDynamicColorsActive(this)) {
            try {
                int outer = MaterialColors.getColor(this, R.attr.color_detail_back, "#616161");
                // Reuses the real alarm's luminance test, so both screens pick the same colours.
                boolean dark = AlarmActivity.isDark(outer);
                int text = ContextCompat.getColor(this,
                        dark ? android.R.color.white : android.R.color.black);
                int switch_on = MaterialColors.getColor(this, R.attr.color_switch_on, dark ? "#FFFFFF" : "#000000");
                slideView.setOuterColor(outer);
                slideView.setInnerColor(switch_on);
                slideView.setTextColor(text);
            } catch (Exception e) {
                //ignored
            }
        }

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    protected void onPause() {
        super.onPause();

        handler.removeCallbacks(ringRunnable);
        stopAlarmSound();
        stopVibration();

        // Cleared before unregistering the receiver, alongside stopping sound and vibration.
        previewActive = false;
        unregisterBatteryReceiver();

        if (adView != null) {
            try {
                adView.pause();
            } catch (Exception ignored) {
            }
        }
    }

    int ticks = 0;

    @Override
    protected void onResume() {
        super.onResume();

        reserved();

        previewActive = true;
        // Resetting this on each resume makes the sticky battery broadcast delivered on
        // registration count only as the baseline.
        firstBatteryEvent = true;

        if (adView != null) {
            if (ConsentManager.canShowAds(this)) {
                try {
                    adView.pause();
                } catch (Exception e) {
                }
            }
        }

        // Sound and vibration start on every resume, with no active-alarm check.
        startAlarmSound();
        startVibration();

        batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctxt, Intent intent) {
                if ((intent.getAction() != null) && (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED))) {
                    // Only AC, USB and wireless count as plugged; -1 or any other value counts as
                    // unplugged.
                    int state = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                    boolean nowPlugged = (state == BatteryManager.BATTERY_PLUGGED_AC) ||
                            (state == BatteryManager.BATTERY_PLUGGED_USB) ||
                            (state == BatteryManager.BATTERY_PLUGGED_WIRELESS);
                    // Do NOT close on first battery event
                    // Device is already charging/discharging, and may be the opposite mode as before
                    if (firstBatteryEvent) {
                        firstBatteryEvent = false;
                        lastPlugged = nowPlugged;
                        return;
                    }
                    // For example, when pluggedIn is true, a baseline event on AC sets lastPlugged
                    // to true; a later event with no plug gives nowPlugged false and closes the
                    // preview.
                    if (pluggedIn) {
                        // Was plugged in, user tested by unplugging, now close
                        if (lastPlugged && !nowPlugged) {
                            closeOnPlugChange(AlarmPreviewActivity.this);
                            return;
                        }
                        lastPlugged = nowPlugged;
                    } else {
                        // Was unplugged, user tested by plugging in, now close
                        if (!lastPlugged && nowPlugged) {
                            closeOnPlugChange(AlarmPreviewActivity.this);
                            return;
                        }
                        lastPlugged = nowPlugged;
                    }
                }
            }
        };
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Exported because battery broadcasts come from the system.
        ContextCompat.registerReceiver(this, batteryReceiver,
                ifilter, ContextCompat.RECEIVER_EXPORTED);
    }

}
