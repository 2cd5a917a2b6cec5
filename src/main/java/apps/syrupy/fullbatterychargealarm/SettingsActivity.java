/*
 * Presents the settings screen for the full-charge and low-battery alarms. The activity picks its
 * theme from the stored "theme" value before the framework inflates anything, then places one
 * SettingsFragment into the content view. The fragment loads the preference XML, binds summaries
 * and seek-bar handlers, and wires toggles that change ringtone types, show one-time dialogs or
 * restart the screen. The full and low battery thresholds are linked in both directions so that
 * the full one is kept above the low one. Changing either threshold clears the static alarm-active
 * flags on BatteryService when the current battery level no longer meets it. Theme changes set
 * MainActivity.needsRecreate and restart this activity through its own recreate.
 */
package apps.syrupy.fullbatterychargealarm;

import app.attrs.ActivityHelper;
import app.attrs.ActivityInitializer;
import app.attrs.ThemedPreferenceActivity;
import app.attrs.WindowThemeHelper;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import java.util.Locale;

public class SettingsActivity extends ThemedPreferenceActivity {

    /**
     * Keeps the two linked battery thresholds apart and resets alarm flags. It reads the
     * thresholds from the preferences' value fields, not from the value argument, and returns true
     * so every change is accepted. Example: if the full threshold is set to 50 while the low one
     * is 55, the low one becomes 49. If the low alarm is enabled and the battery is at 60,
     * lowAlarmActive is then cleared because 60 is above 49, and a toast reports both numbers.
     */
    private static Preference.OnPreferenceChangeListener seekBarChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            if (preference instanceof SeekBarPreference) {
                SeekBarPreference seekbarpreference = (SeekBarPreference)preference;
                // Equal values also count as a clash, so the low threshold ends up strictly below
                // the full one.
                if (seekbarpreference.value <= seekbarpreference.lowPreference.value) {
                    seekbarpreference.lowPreference.setValue(seekbarpreference.value - 1);
                    if (seekbarpreference.lowPreference.isEnabled()) {
                        // After the low threshold drops below the current level, the low-battery
                        // condition no longer holds, so its active flag is dropped. The toast is
                        // shown only when the low preference is enabled.
                        if (BatteryService.batteryLevel > seekbarpreference.lowPreference.value)
                            BatteryService.lowAlarmActive = false;
                        Toast toast = Toast.makeText(seekbarpreference.getContext(),
                                String.format(Locale.getDefault(), seekbarpreference.getContext().getString(R.string.alarm_battery_settings_adjusted_notify),
                                        seekbarpreference.lowPreference.value, seekbarpreference.value),
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                // Runs whether or not the low threshold moved. A full threshold above the current
                // level cancels an active full alarm, for example a level of 80 with the threshold
                // raised to 90.
                if (BatteryService.batteryLevel < seekbarpreference.value)
                    BatteryService.fullAlarmActive = false;
            }

            // Mirrors the branch above for the low threshold. When it reaches or passes the full
            // one, the full threshold is pushed to one above it; a low value of 85 against a full
            // value of 80 makes the full one 86.
            if (preference instanceof LowSeekBarPreference) {
                LowSeekBarPreference seekbarpreference = (LowSeekBarPreference)preference;
                if (seekbarpreference.value >= seekbarpreference.linked.value) {
                    seekbarpreference.linked.setValue(seekbarpreference.value + 1);
                    if (seekbarpreference.linked.isEnabled()) {
                        if (BatteryService.batteryLevel < seekbarpreference.linked.value)
                            BatteryService.fullAlarmActive = false;
                        Toast toast = Toast.makeText(seekbarpreference.getContext(),
                                String.format(Locale.getDefault(), seekbarpreference.getContext().getString(R.string.lowbattery_settings_adjusted_notify),
                                        seekbarpreference.linked.value, seekbarpreference.value),
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                // A low threshold now below the current level means the low condition is not met,
                // so the low alarm flag is cleared even when no clash was adjusted.
                if (BatteryService.batteryLevel > seekbarpreference.value)
                    BatteryService.lowAlarmActive = false;
            }

            return true;
        }
    };


    /**
     * Turns a preference's stored string into its summary text, choosing the display form by
     * preference type. It returns true, so the new value is always stored.
     */
    private static Preference.OnPreferenceChangeListener summaryChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue gives -1 for a value not among the entry values. The check
                // below turns that into an empty summary instead of an out-of-range index.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);

            } else if (preference instanceof RingtonePreference) {
                // For ringtone preferences, look up the correct display value
                // using RingtoneManager.
                if (TextUtils.isEmpty(stringValue)) {
                    // Empty values correspond to 'silent' (no ringtone).
                    preference.setSummary(R.string.alarmtone_summary_silent);

                } else {
                    Ringtone ringtone = RingtoneManager.getRingtone(
                            preference.getContext(), Uri.parse(stringValue));

                    if (ringtone == null) {
                        // Clear the summary if there was a lookup error.
                        preference.setSummary(null);
                    } else {
                        // Set the summary to reflect the new ringtone display
                        // name.
                        String name = ringtone.getTitle(preference.getContext());
                        preference.setSummary(name);
                    }
                }

            } else {
                // Any other preference type shows its raw value, so a stored "42" appears as "42".
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.

     * @see #summaryChangeListener
     */
    static void bindStringPreference(Preference preference) {

        // The listener is installed and the summary filled in one call. A listener set on the same
        // preference afterwards replaces the summary listener, as the theme preference does.
        applyStringSummary(preference);
    }

    /**
     * Same pattern as bindStringPreference, but for seek bars, using the listener that keeps the
     * thresholds apart.
     */
    static void bindSeekBarPreference(Preference preference) {

        applySeekBarValue(preference);
    }

    /**
     * The stored string falls back to "" when the key was never saved. That yields the silent
     * summary for a ringtone, no summary for a list, and an empty summary otherwise.
     */
    private static void applyStringSummary(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(summaryChangeListener);

        // Trigger the listener immediately with the preference's
        // current value.
        summaryChangeListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    /**
     * The defaults passed here are 100 for the full threshold, 20 for the low one and 100
     * otherwise. They only reach the listener's argument; the listener itself compares the
     * preferences' value fields.
     */
    private static void applySeekBarValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(seekBarChangeListener);

        // Trigger the listener immediately with the preference's
        // current value.
        if (preference instanceof SeekBarPreference)
            seekBarChangeListener.onPreferenceChange(preference,
                    PreferenceManager
                            .getDefaultSharedPreferences(preference.getContext())
                            .getInt(preference.getKey(), 100));
        else if (preference instanceof LowSeekBarPreference)
            seekBarChangeListener.onPreferenceChange(preference,
                    PreferenceManager
                            .getDefaultSharedPreferences(preference.getContext())
                            .getInt(preference.getKey(), 20));
        else
            seekBarChangeListener.onPreferenceChange(preference,
                    PreferenceManager
                            .getDefaultSharedPreferences(preference.getContext())
                            .getInt(preference.getKey(), 100));
    }

    /**
     * getSupportActionBar returns null when the theme provides no action bar. The Up arrow is
     * enabled only when an action bar exists.
     */
    private void showHomeUp() {
        // Show the Up button in the action bar.
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * This method stops fragment injection in malicious applications.
     * Make sure to deny any unknown fragments here.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only the exact class name of SettingsFragment is accepted when the activity is asked to
        // create a fragment by name; every other name is refused.
        return SettingsFragment.class.getName().equals(fragmentName);
    }

    /**
     * This fragment shows general preferences only.
     */
    @SuppressWarnings("deprecation")
    public static class SettingsFragment extends PreferenceFragment {

        /**
         * Builds the preference tree from pref_general, then wires the handlers. The casts and
         * calls below assume every key used exists in that XML with the expected type.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            setHasOptionsMenu(true);

            // The dynamic-colors switch gets a handler only on devices that report support.
            if (AppSettings.supportsDynamicColors()) {
                SwitchPreference dynamicColorsPreference = (SwitchPreference) findPreference("dynamic_colors_enabled");
                if (dynamicColorsPreference != null) {
                    dynamicColorsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            try {
                                // The stored setting becomes the opposite of what is currently
                                // active rather than newValue, so each change flips the effective
                                // state. The screen then restarts to apply it.
                                AppSettings.setDynamicColorsEnabled(getActivity(),
                                        !AppSettings.isDynamicColorsActive(getActivity()) && AppSettings.supportsDynamicColors());
                                MainActivity.needsRecreate = true;
                                getActivity().recreate();
                                return true;
                            } catch (Exception e) {
                                // If saving or restarting throws, the switch change is accepted
                                // only when the device still reports support.
                                return AppSettings.supportsDynamicColors();
                            }
                        }
                    });
                }
            }

            // Bind the summaries of EditText/List/Dialog/Ringtone preferences
            // to their values. When their values change, their summaries are
            // updated to reflect the new value, per the Android Design
            // guidelines.
            final Preference theme = findPreference("theme");
            // The theme summary is filled first through the shared summary listener. The listener
            // set next replaces it, so later summary updates happen inside the theme handler.
            bindStringPreference(theme);
            theme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // commit writes synchronously, so the new value is stored before
                    // applyThemeFromPrefs or a restart reads it.
                    final SharedPreferences.Editor ed = AppPrefs.getPrefs(getActivity()).edit();
                    ed.putString(preference.getKey(), newValue.toString());
                    ed.commit();

                    // On API 24 (N) and later, the same key is mirrored into the default shared
                    // preferences as well.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        final SharedPreferences.Editor defEd = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                        defEd.putString(preference.getKey(), newValue.toString());
                        defEd.commit();
                    }

                    // Set the updated theme configuration
                    ThemeHelper.applyThemeFromPrefs(getActivity());

                    // Update summary
                    ListPreference el = (ListPreference) preference;
                    el.setValue(newValue.toString());
                    preference.setSummary(el.getEntry());

                    // Expects a numeric list value. Values 1 and 2 force a theme; anything else is
                    // treated as following the system.
                    final int choice = Integer.valueOf(newValue.toString());
                    SettingsActivity sa = (SettingsActivity)getActivity();

                    // A forced theme is compared with the theme actually shown, and a
                    // follow-system choice with the stored mode. Example: with follow-system on a
                    // night-mode device (themeMode 0, systemThemeMode 2), picking 2 matches what
                    // is shown and skips the restart. Going from 2 back to 0 differs from
                    // themeMode 2, so the screen restarts.
                    boolean shouldRecreate = choice==1||choice==2 ? sa.systemThemeMode!=choice : sa.themeMode!=choice;

                    // Recreate the activity if the effective theme changed
                    if(shouldRecreate) {
                        MainActivity.needsRecreate = true;
                        getActivity().recreate();
                    }

                    return true;
                }
            });
            bindSeekBarPreference(findPreference("custom_volume_percentage"));
            // The two battery thresholds are linked to each other before either is bound. Binding
            // runs seekBarChangeListener at once, and that listener follows lowPreference and
            // linked.
            final SeekBarPreference batt = (SeekBarPreference)findPreference("custom_battery_percentage");
            final LowSeekBarPreference lowbatt = (LowSeekBarPreference)findPreference("lowbattery_battery_percentage");
            batt.lowPreference = lowbatt;
            lowbatt.linked = batt;
            bindSeekBarPreference(batt);
            bindSeekBarPreference(lowbatt);
            bindSeekBarPreference(findPreference("lowbattery_custom_volume_percentage"));
            bindStringPreference(findPreference("alarm_sound"));
            bindStringPreference(findPreference("lowbattery_sound"));

            // Onscreen force-vibration warning
            if (!AppSettings.hasVibrator(getActivity())) {
                // Without a vibrator, both vibrate switches show a warning summary instead of
                // their own.
                findPreference("alarm_vibrate").setSummary(R.string.alertvibrate_summary_missing_vibrator);
                findPreference("lowbattery_vibrate").setSummary(R.string.alertvibrate_summary_missing_vibrator);
            }

            // Each ringtone picker starts with notification sounds when its sound plays once, and
            // with alarm sounds otherwise. The play-once handlers below keep this in step after
            // later changes.
            if (AppSettings.isAlarmSoundOnce(getActivity())) {
                ((RingtonePreference)findPreference("alarm_sound")).setRingtoneType(RingtoneManager.TYPE_NOTIFICATION);
            } else {
                ((RingtonePreference)findPreference("alarm_sound")).setRingtoneType(RingtoneManager.TYPE_ALARM);
            }
            if (BatteryAlarmSettings.isSoundPlayedOnce(getActivity())) {
                ((RingtonePreference)findPreference("lowbattery_sound")).setRingtoneType(RingtoneManager.TYPE_NOTIFICATION);
            } else {
                ((RingtonePreference)findPreference("lowbattery_sound")).setRingtoneType(RingtoneManager.TYPE_ALARM);
            }

            //Low battery active/not active
            Preference lowenabled = findPreference("lowbattery_enabled");
            lowenabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    // The switch passes a Boolean, so its string form "true" means it was turned
                    // on. Turning the low alarm off does nothing extra here.
                    if (o.toString().trim().toLowerCase().equals("true")) {
                        if (AppSettings.isAlarmActive(getActivity()))
                            //set intent to set alarms
                            RefreshIntentService.startRefresh(getActivity());
                        // The battery dialog is offered while the foreground check has not been
                        // shown; after that, only the one-time toast path runs.
                        if (!BatteryAlarmSettings.isForegroundCheckShown(getActivity())) {
                            BatteryAlarmSettings.showBatteryDialogIfNotShown(getActivity());
                        } else {
                            BatteryAlarmSettings.showToastOnce(getActivity());
                        }
                    }
                    return true;
                }
            });
            //AlarmSoundOnce / Ringtone type restriction
            Preference alarmSoundOnce = findPreference("alarm_sound_once");
            alarmSoundOnce.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // As in the startup setup, play-once limits the picker to notification sounds.
                    if (newValue.toString().trim().toLowerCase().equals("true")) {
                        ((RingtonePreference)findPreference("alarm_sound")).setRingtoneType(RingtoneManager.TYPE_NOTIFICATION);
                        // The info flag is set only from the OK button. A dialog dismissed any
                        // other way appears again the next time play-once is switched on.
                        if (!AppSettings.isPlaySoundOnceInfoShown(getActivity())) {
                            // No dialog is built for an activity that is finishing, but the change
                            // is still accepted.
                            if (getActivity().isFinishing())
                                return true;
                            androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                            alertDialogBuilder.setTitle(R.string.play_sound_once_tt);
                            alertDialogBuilder.setMessage(R.string.play_sound_once_content);
                            alertDialogBuilder.setPositiveButton(R.string.play_sound_once_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppSettings.setPlaySoundOnceInfoShown(getActivity(), true);
                                }
                            });
                            alertDialogBuilder.show();
                        }
                    } else {
                        ((RingtonePreference)findPreference("alarm_sound")).setRingtoneType(RingtoneManager.TYPE_ALARM);
                    }
                    return true;
                }
            });
            //LowAlarmSoundOnce / Ringtone type restriction
            Preference lowalarmSoundOnce = findPreference("lowbattery_sound_once");
            lowalarmSoundOnce.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Handled the same way as the full alarm's play-once switch, but for the
                    // low-battery picker. Both handlers read one info-shown flag, so confirming
                    // the dialog in either suppresses it in both.
                    if (newValue.toString().trim().toLowerCase().equals("true")) {
                        ((RingtonePreference)findPreference("lowbattery_sound")).setRingtoneType(RingtoneManager.TYPE_NOTIFICATION);
                        if (!AppSettings.isPlaySoundOnceInfoShown(getActivity())) {
                            if (getActivity().isFinishing())
                                return true;
                            androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                            alertDialogBuilder.setTitle(R.string.play_sound_once_tt);
                            alertDialogBuilder.setMessage(R.string.play_sound_once_content);
                            alertDialogBuilder.setPositiveButton(R.string.play_sound_once_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppSettings.setPlaySoundOnceInfoShown(getActivity(), true);
                                }
                            });
                            alertDialogBuilder.show();
                        }
                    } else {
                        ((RingtonePreference)findPreference("lowbattery_sound")).setRingtoneType(RingtoneManager.TYPE_ALARM);
                    }
                    return true;
                }
            });

            // When the volume is locked, the custom volume switches and sliders for both alarms
            // are removed from their categories. This runs after they were bound above.
            if (VolumeController.isVolumeLocked(getActivity())) {
                PreferenceCategory pCategory = (PreferenceCategory) findPreference("pref_category_general");
                PreferenceCategory pCategory2 = (PreferenceCategory) findPreference("pref_category_lowbattery");
                pCategory.removePreference(findPreference("custom_volume_enabled"));
                pCategory.removePreference(findPreference("custom_volume_percentage"));
                pCategory2.removePreference(findPreference("lowbattery_custom_volume_enabled"));
                pCategory2.removePreference(findPreference("lowbattery_custom_volume_percentage"));
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            // Up pressed inside the fragment starts a fresh SettingsActivity.
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {

        // Runs on every pause, before super.onPause. Preferences changed on this screen are handed
        // to DirectBootPrefs each time the user leaves it.
        DirectBootPrefs.migrateToDeviceProtected(getApplicationContext());

        super.onPause();
    }

    @Override
    public void recreate() {
        // Replaces in-place recreation: this instance is finished and a new one is started from
        // the same intent. The new instance runs onCreate again and so re-reads the stored theme.
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    //Save current and system theme modes to detect and optimize UI refresh needs
    public int themeMode = 0, systemThemeMode = 1;

    /**
     * setTheme must run before super.onCreate so the chosen style applies to the views created
     * afterwards. Any stored value other than "1" or "2", including the default "0", follows the
     * system night mode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //Application theme
        String appTheme = AppPrefs.getPrefs(this).getString("theme", "0");
        if (appTheme.equals("1")) {
            themeMode = 1;
            systemThemeMode = 1;
            setTheme(R.style.MainApp);
        } else if (appTheme.equals("2")) {
            themeMode = 2;
            systemThemeMode = 2;
            setTheme(R.style.MainApp_Dark);
        } else {
            //Follow the system night mode and remember the resulting theme
            themeMode = 0;
            // A device in night mode has UI_MODE_NIGHT_YES in the masked bits, which gives
            // systemThemeMode 2 and MainApp_Dark. Any other value, including an undefined night
            // mode, gives 1 and MainApp.
            if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES) {
                systemThemeMode = 1;
                setTheme(R.style.MainApp);
            } else {
                systemThemeMode = 2;
                setTheme(R.style.MainApp_Dark);
            }
        }
        super.onCreate(savedInstanceState);
        AppSettings.applyDynamicColors(this);
        WindowThemeHelper.apply(this, getWindow());

        ActivityHelper.setup(this);
        ActivityInitializer.initialize(this);
        // PreferenceFragment is a platform fragment, so it goes through getFragmentManager. It
        // replaces whatever fills the content view, and the commit runs asynchronously.
        getFragmentManager().beginTransaction().replace(
                android.R.id.content, new SettingsFragment()).commit();
        showHomeUp();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            // When Up would leave this task, a new task is built with the parent's back stack.
            // Otherwise the existing parent is brought back.
            if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                TaskStackBuilder.create(this)
                        .addNextIntentWithParentStack(upIntent)
                        .startActivities();
            } else {
                NavUtils.navigateUpTo(this, upIntent);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
