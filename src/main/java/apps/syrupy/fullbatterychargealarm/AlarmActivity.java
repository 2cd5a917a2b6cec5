/*
 * Shows the alarm screen over the lock screen when a battery alarm fires. It plays a repeating
 * ringtone and vibration, then closes when the user slides the control, when a dismiss broadcast
 * arrives, or when the battery leaves the alarm condition. BatteryService.fullChargeMode chooses
 * which settings group drives the text, sound and vibration: AppSettings for full charge,
 * BatteryAlarmSettings for the other mode. Sound, vibration and both receivers are started in
 * onResume and stopped in onPause, so each resume must be paired with one pause. State is shared
 * through static fields here and on BatteryService and AlarmService. A banner ad is set up only
 * when the user is unlocked and the keyguard is locked.
 */
package apps.syrupy.fullbatterychargealarm;

import app.attrs.ActivityInitializer;

import android.app.KeyguardManager;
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

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.os.UserManagerCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.color.MaterialColors;
import com.ncorti.slidetoact.SlideToActView;

// Activity shown when battery reaches target percentage and alarm is sounding
// Uses OnBackPressedCallback for back button handling and SlideToActView for user dismissal
public class AlarmActivity extends AppCompatActivity {
    /**
     * Set to true in onResume and back to false in onPause; it is public static, so it can be read
     * without an instance.
     */
    public static boolean visible = false;

    SlideToActView slideView;
    TextView statusText;
    BroadcastReceiver batteryReceiver;
    private DismissReceiver dismissReceiver;

    // Tracks successive ad load failures
    int adFailures = 0;

    /**
     * Created in startAlarmSound; it stays null when sound is disabled for the active mode.
     */
    Ringtone ringtone = null;
    /**
     * Gates the polling loop in ringRunnable; only startAlarmSound sets it and only stopAlarmSound
     * clears it.
     */
    boolean ringing = false;

    Vibrator vibrator = null;

    Handler handler = new Handler();
    /**
     * Polls once a second while ringing. When the ringtone has stopped, it replays it unless the
     * "sound once" setting of the active mode is on. In that case it may cancel vibration instead,
     * so vibration can end together with a single play of the sound.
     */
    Runnable ringRunnable = new Runnable() {
        @Override
        public void run() {
            if (ringing) {
                if (ringtone != null) {
                    if (!ringtone.isPlaying()) {
                        // Full-charge mode reads AppSettings; the other mode reads the matching
                        // BatteryAlarmSettings switches.
                        if (BatteryService.fullChargeMode) {
                            if (!AppSettings.isAlarmSoundOnce(getApplicationContext())) {
                                ringtone.play();
                            } else {
                                if (AppSettings.isStopVibrationWhenSoundEnds(getApplicationContext())) {
                                    cancelVibration(AlarmActivity.this);
                                }
                            }
                        } else {
                            if (!BatteryAlarmSettings.isSoundPlayedOnce(getApplicationContext())) {
                                ringtone.play();
                            } else {
                                if (BatteryAlarmSettings.isVibrationStoppedWhenSoundEnds(getApplicationContext())) {
                                    cancelVibration(AlarmActivity.this);
                                }
                            }
                        }
                    }
                }
                // Reposts itself only while ringing is true; onPause removes the pending callback
                // and stopAlarmSound clears the flag, which ends the loop.
                handler.postDelayed(ringRunnable, 1000);
            }
        }
    };

    /**
     * Attaches the listener to the banner from the layout and loads the first ad only when the
     * user is unlocked, the keyguard is locked and consent allows ads. It relies on
     * checkKeyguardLocked having run first.
     */
    private void setupAd() {
        AppSettings.requestAds(this);
        // Reference the AdView in the layout
        adView = findViewById(R.id.main_alarmactivity_adview);
        // Set the AdListener
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            // Each click is recorded through AdClickLimit before the default handling runs.
            @Override
            public void onAdClicked() {
                // Ad clicked — record the click
                AdClickLimit.recordClick(getApplicationContext());
                super.onAdClicked();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                // Called when an ad opens an overlay that covers the screen
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // A successful load resets the failure counter.
                adFailures = 0;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                // Called when an ad request failed
                if (adFailures >= 0) { return; }
                if (loadAdError.getCode() == 3 || loadAdError.getCode() == 9) {
                    // No fill or mediation no fill
                    adFailures *= 3;
                    if (adFailures == 0) {
                        adFailures = -1;
                    }
                }
                try {
                    if (keyguardLocked) {
                        if (ConsentManager.canShowAds(getApplicationContext())) {
                            adView.loadAd(ConsentManager.createAdRequest(getApplicationContext()));
                        }
                    }
                } catch (Exception e) {
                    //ignored
                }
                adFailures++;
            }
        });
        // The same three conditions that gate setupAd in onCreate are checked again before
        // loading, because consent is evaluated here.
        if (isUserUnlocked() && keyguardLocked && ConsentManager.canShowAds(this)) {
            AppSettings.requestAds(this);
            adView.loadAd(ConsentManager.createAdRequest(this));
        }
    }

    /**
     * Stays null when onCreate skips setupAd, which is why onPause and onResume check it first.
     */
    private AdView adView = null;

    // Starts playing the alarm sound if it is enabled for the current alarm type
    private void startAlarmSound() {
        // Returns before ringing is set when sound is off for the active mode, so the polling loop
        // never starts and stopAlarmSound only stops nothing and restores volume.
        if ((BatteryService.fullChargeMode && !AppSettings.isAlarmSoundEnabled(getApplicationContext())) ||
                (!BatteryService.fullChargeMode && !BatteryAlarmSettings.isSoundEnabled(getApplicationContext()))) { return; }
        VolumeController.setAlarmVolume(this, !BatteryService.fullChargeMode);
        String alarm = BatteryService.fullChargeMode ? AppSettings.getAlarmSound(getApplicationContext()) :
                BatteryAlarmSettings.getSound(getApplicationContext());
        // An empty stored sound means the system default alarm tone.
        Uri uri = alarm.equals("") ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) :
                Uri.parse(alarm);
        // Check if Uri exists!
        ringtone = RingtoneManager.getRingtone(this, uri);
        // When the stored URI can't be opened as a ringtone, the app's bundled alarm1 raw resource
        // is used instead.
        if (ringtone == null) {
            ringtone = RingtoneManager.getRingtone(this,
                    Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                            this.getPackageName() + "/" + R.raw.alarm1));
        }
        // Tags playback with alarm usage so it is treated as an alarm sound rather than a
        // notification.
        ringtone.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .build());
        ringing = true;
        ringtone.play();
        // The first poll runs one second after playback starts.
        handler.postDelayed(ringRunnable, 1000);
    }

    /**
     * Restores volume whether or not the sound was started, because onPause always calls this.
     */
    private void stopAlarmSound() {
        ringing = false;
        if (ringtone != null) {
            ringtone.stop();
        }
        VolumeController.restoreVolume(this);
    }

    // Starts vibrating if vibration is enabled for the current alarm type
    private void startVibration() {
        // Returns without vibrating when vibration is off for the active mode.
        if ((BatteryService.fullChargeMode && !AppSettings.isAlarmVibrate(getApplicationContext())) ||
                (!BatteryService.fullChargeMode && !BatteryAlarmSettings.isVibrateEnabled(getApplicationContext()))) { return; }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // The legacy pattern waits 0 ms, vibrates 1000 ms, pauses 1000 ms, and repeat index 0
            // loops the whole pattern.
            vibrator.vibrate(new long[]{0, 1000, 1000}, 0);
        } else {
            // The waveform is 1000 ms at full amplitude 255, then 1000 ms at amplitude 0,
            // repeating from index 0 until cancel.
            vibrator.vibrate(VibrationEffect.createWaveform(new long[]{1000, 1000}, new int[]{255, 0}, 0));
        }
    }

    /**
     * Exceptions from cancel are swallowed, so a pause never fails on vibration cleanup.
     */
    private void stopVibration() {
        if (vibrator != null) {
            try {
                vibrator.cancel();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Listens for the two dismiss actions as plain strings. RECEIVER_NOT_EXPORTED lets only
     * broadcasts from within the app or the system reach it.
     */
    private void registerDismissReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ALARM_ACTIVITY_DISMISS_ALARM_LAUNCHLESS");
        filter.addAction("ALARM_ACTIVITY_DISMISS_ALARM");
        dismissReceiver = new DismissReceiver();
        ContextCompat.registerReceiver(this, dismissReceiver,
                filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Both receivers must have been registered by onResume; unregistering a receiver that isn't
     * registered throws.
     */
    private void unregisterReceivers() {
        unregisterReceiver(batteryReceiver);
        unregisterReceiver(dismissReceiver);
    }

    /**
     * Records the unplug time first. On Android N and later, while the user is still locked, it
     * only closes. Otherwise it replaces the task with UnpluggedActivity.
     */
    private void openUnpluggedScreen() {
        AppSettings.setUnplugTime(getApplicationContext(), System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!UserManagerCompat.isUserUnlocked(this)) {
                finish();
                return;
            }
        }
        Intent intent = new Intent(this, UnpluggedActivity.class);
        // NEW_TASK with CLEAR_TASK starts UnpluggedActivity in a fresh task and removes the
        // activities beneath it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void finishAffinityTasks() {
        finishAffinity();
    }

    /**
     * Any exception is reported as locked, so ad code is skipped.
     */
    private boolean isUserUnlocked() {
        try {
            return UserManagerCompat.isUserUnlocked(this);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Static and written only by checkKeyguardLocked, which onCreate calls before the ad setup
     * reads it.
     */
    static boolean keyguardLocked = false;

    private void checkKeyguardLocked() {
        KeyguardManager myKM = null;
        try {
            myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        } catch (Exception e) {
        }
        // Reset before querying, so a missing service or a failed query leaves it false and ads
        // are skipped.
        keyguardLocked = false;
        if (myKM != null) {
            try {
                keyguardLocked = myKM.isKeyguardLocked();
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings.applyDynamicColors(this);
        ActivityInitializer.initialize(this);
        setContentView(R.layout.activity_alarm);

        // Keeps the screen on, turns it on, shows over the lock screen and asks to dismiss a
        // non-secure keyguard, so the alarm is visible without unlocking.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        adFailures = 0;

        statusText = findViewById(R.id.main_alarmactivity_textview_status);
        // Full-charge mode shows the custom target percent when that option is on, otherwise the
        // fixed 100% text; the other mode formats the configured battery percentage.
        if (BatteryService.fullChargeMode) {
            if (AppSettings.isCustomBatteryPercentageEnabled(getApplicationContext())) {
                statusText.setText(String.format(getString(R.string.main_alarmactivity_textview_status_custom),
                        AppSettings.getCustomBatteryPercentage(getApplicationContext())));
            } else {
                statusText.setText(R.string.main_alarmactivity_textview_status_100);
            }
        } else {
            statusText.setText(String.format(getString(R.string.main_alarmactivity_textview_status_999),
                    BatteryAlarmSettings.getBatteryPercentage(getApplicationContext())));
        }

        checkKeyguardLocked();
        if (isUserUnlocked() && keyguardLocked) {
            setupAd();
        }

        slideView = findViewById(R.id.main_alarmactivity_slideview);
        // The other mode swaps the slider label, icon, icon description and secondary text.
        if (!BatteryService.fullChargeMode) {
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
                // alarmActive is cleared before finishing, so the next onResume or BatteryService
                // check sees the alarm as dismissed.
                BatteryService.alarmActive = false;
                finishAllTasks(AlarmActivity.this);
            }
        });
        // White or black text and thumb colours are chosen from isDark on the outer colour. Any
        // exception leaves the slider's default colours.
        if (AppSettings.isDynamicColorsActive(this)) {
            try {
                // For example, the fallback #616161 has relative luminance of about 0.12. That is
                // below 0.5, so isDark is true, the text becomes white and the inner fallback is
                // #FFFFFF.
                int outer = MaterialColors.getColor(this,
                        R.attr.color_detail_back, "#616161");
                boolean dark = isDark(outer);
                int text = ContextCompat.getColor(this,
                        dark ? android.R.color.white : android.R.color.black);
                int switch_on = MaterialColors.getColor(this,
                        R.attr.color_switch_on, dark ? "#FFFFFF" : "#000000");
                slideView.setOuterColor(outer);
                slideView.setInnerColor(switch_on);
                slideView.setTextColor(text);
            } catch (Exception e) {
                //ignored
            }
        }

        // Fetched once here; startVibration uses it without a null check.
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // An enabled callback that does nothing swallows Back, so the alarm can only be left by
        // sliding, a broadcast or a battery change.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Do Nothing
            }
        };
        this.getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Relative luminance runs from 0 (black) to 1 (white); below 0.5 counts as dark.
     */
    static boolean isDark(int color) {
        return ColorUtils.calculateLuminance(color) < 0.5;
    }

    /**
     * Static wrappers let the anonymous and inner receivers call the private instance methods.
     */
    static void finishAllTasks(AlarmActivity activity) {
        activity.finishAffinityTasks();
    }

    static void dismissAlarm(AlarmActivity activity) {
        activity.openUnpluggedScreen();
    }

    static void cancelVibration(AlarmActivity activity) {
        activity.stopVibration();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // visible is cleared first; sound, vibration and the polling loop are then stopped
        // whenever the screen is hidden.
        visible = false;

        // Stop Ringtone + Vibration when hiding screen
        handler.removeCallbacks(ringRunnable);
        stopAlarmSound();
        stopVibration();

        // Balances the registrations made in onResume.
        unregisterReceivers();
        AlarmService.alarmScreenShown = false;

        if (adView == null) {
            return;
        }
        // Pause is attempted on both paths; when the user is locked or the keyguard is unlocked,
        // exceptions are swallowed.
        if (isUserUnlocked() && keyguardLocked) {
            adView.pause();
        } else {
            try {
                adView.pause();
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A pending volume restore is consumed once: it is marked done and applied here.
        if (AlarmService.volumeRestorePending) {
            AlarmService.volumeRestorePending = false;
            AlarmService.volumeRestored = true;
            VolumeController.restoreVolume(this);
        }
        AlarmService.refresh(this);

        visible = true;

        registerDismissReceiver();

        if (isUserUnlocked() && keyguardLocked && adView != null) {
            if (ConsentManager.canShowAds(this)) {
                AppSettings.requestAds(this);
                adView.resume();
            }
        }

        // Refreshes the service state before reading alarmActive, so a dismissal elsewhere closes
        // this screen instead of starting sound.
        BatteryService.refreshState();

        if (!BatteryService.alarmActive) {
            finishAffinityTasks();
        } else {
            startAlarmSound();
            startVibration();
        }

        batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctxt, Intent intent) {
                if ((intent.getAction() != null) && (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED))) {

                    // Missing extras default to -1.
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                    // For example, level 95 and scale 100 give 0.95, which rounds to 95. If both
                    // extras are missing, -1/-1 gives 1.0, which is treated as 100.
                    float batteryPct = level / (float)scale;

                    if (BatteryService.fullChargeMode) {
                        if (!AppSettings.isCustomBatteryPercentageEnabled(getApplicationContext())) {
                            // Without a custom target, the alarm stays while the level rounds to
                            // 100 or the status is FULL, and closes on anything lower.
                            if (Math.round(batteryPct * 100) >= 100) { return; }
                            if (status == BatteryManager.BATTERY_STATUS_FULL) { return; }
                        } else {
                            int alarmPercent = AppSettings.getCustomBatteryPercentage(getApplicationContext());
                            // With a custom target of 80, a reading of 79 closes the alarm, while
                            // 80 or more keeps it.
                            if (Math.round(batteryPct * 100) >= alarmPercent) { return; }
                        }
                        BatteryService.alarmActive = false;
                        finishAllTasks(AlarmActivity.this);
                    } else {
                        int alarmPercent = BatteryAlarmSettings.getBatteryPercentage(getApplicationContext());
                        // In the other mode the alarm closes once the level rises above the
                        // target, for example 21 against a target of 20; a level equal to the
                        // target keeps it.
                        if (Math.round(batteryPct * 100) > alarmPercent) {
                            BatteryService.alarmActive = false;
                            finishAllTasks(AlarmActivity.this);
                        }
                    }
                }
            }
        };
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Exported because battery broadcasts come from the system. Since the broadcast is sticky,
        // the current state arrives right after registering.
        ContextCompat.registerReceiver(this, batteryReceiver,
                ifilter, ContextCompat.RECEIVER_EXPORTED);

        // Ad preloading failures are ignored so they can't break onResume.
        try {
            ((SyrupyApplication)getApplication()).preloadAd(this);
        } catch (Exception nouse) {
            //ignored
        }
    }

    /**
     * ALARM_ACTIVITY_DISMISS_ALARM opens the unplugged screen; the LAUNCHLESS action closes the
     * whole task without opening anything.
     */
    public class DismissReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ALARM_ACTIVITY_DISMISS_ALARM")) {
                dismissAlarm(AlarmActivity.this);
            } else if (intent.getAction().equals("ALARM_ACTIVITY_DISMISS_ALARM_LAUNCHLESS")) {
                finishAllTasks(AlarmActivity.this);
            }
        }
    }

}
