/*
 * Shows a screen of permission rows, each of which refreshes its granted or missing state whenever
 * the screen resumes. The static flag fromSettings is set by the two start methods before launch.
 * The activity reads it for its title and to close early, and the nested fragment reads it to hide
 * the device-specific and background rows. The activity also owns the notification permission
 * request: rows call requestNotificationPermission, and a granted result under request code 200
 * recreates the activity so every row binds again.
 */
package apps.syrupy.fullbatterychargealarm;

import app.attrs.ActivityInitializer;
import app.attrs.WindowThemeHelper;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

public class PermissionActivity extends AppCompatActivity {

    /**
     * This flag is shared by all instances instead of being carried in the Intent, so it must be
     * written before startActivity; onCreate, onResume and the fragment all read it. Volatile
     * makes the last write visible to any thread that reads it.
     */
    public static volatile boolean fromSettings;


    public static void startNormal(Context ctx) {
        fromSettings = false;
        ctx.startActivity(new Intent(ctx, PermissionActivity.class));
    }

    public static void startFromSettings(Context ctx) {
        fromSettings = true;
        ctx.startActivity(new Intent(ctx, PermissionActivity.class));
    }


    private void updateTitle() {
        if (fromSettings) setTitle(getString(R.string.permission_screen_title_update));
        else setTitle(getString(R.string.permission_screen_title));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the window and views built during creation
        // use it.
        ThemeHelper.applyThemeFromPrefs(this);
        super.onCreate(savedInstanceState);
        AppSettings.applyDynamicColors(this);
        WindowThemeHelper.apply(this, getWindow());
        updateTitle();
        ActivityInitializer.initialize(this);
        this.setContentView(R.layout.settings_activity);
        // Only a fresh start adds the fragment. After recreation the fragment manager restores the
        // existing one, and replacing it here would throw that restored instance away.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings, new SettingsFragment())
                    .commit();
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 200 is the request code used for the notification permission
        if (requestCode == 200) {
            // An empty result array, as from an interrupted request, counts as not granted.
            // recreate rebuilds the fragment, so every row binds again against the new state.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                recreate();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateTitle();
        // When opened from settings, the screen closes itself as soon as
        // MainActivity.isSetupComplete returns true, for example on return from a system page
        // where the last missing grant was given.
        if (fromSettings) {
            if (MainActivity.isSetupComplete(this))
                finish();
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onResume() {
            super.onResume();

            // Retry once on failure unless opened from the settings screen
            try {
                updateAllPermissionPreferences();
            } catch (Exception e) {
                // The retry sits outside the try, so a second failure propagates out of onResume.
                if (!fromSettings)
                    updateAllPermissionPreferences();
            }
        }

        /**
         * Walks the top level and one level of categories. A PermissionPreference nested any
         * deeper is not refreshed.
         */
        private void updateAllPermissionPreferences() {
            PreferenceGroup g = this.getPreferenceScreen();
            int count = g.getPreferenceCount();
            for (int i = 0; i < count; i++) {
                Preference pref = g.getPreference(i);
                if (pref instanceof PermissionPreference) {
                    PermissionPreference pref2 = (PermissionPreference) pref;
                    pref2.bindPermissionState();
                } else if (pref instanceof PreferenceCategory) {
                    PreferenceGroup g2 = (PreferenceCategory) pref;
                    int count2 = g2.getPreferenceCount();
                    for (int i2 = 0; i2 < count2; i2++) {
                        Preference pref2 = g2.getPreference(i2);
                        if (pref2 instanceof PermissionPreference) {
                            ((PermissionPreference) pref2).bindPermissionState();
                        }
                    }
                }
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Each of the four keys must exist in the resource, because findPreference's result is
            // cast and used without a null check. The device-specific rows need both the device
            // check and a normal launch to be shown.
            setPreferencesFromResource(R.xml.permissions_preferences, rootKey);

            ((PreferenceCategory)findPreference("pref_permission_category_DEVICE_SPECIFIC")).setVisible(DeviceInstructions.needsSpecialInstructions() && !fromSettings);
            ((PermissionPreference)findPreference("pref_permission_DEVICE_SPECIFIC")).setVisible(DeviceInstructions.needsSpecialInstructions() && !fromSettings);
            ((PreferenceCategory)findPreference("pref_permission_category_BACKGROUND_SETTINGS")).setVisible(!fromSettings);
            ((PermissionPreference)findPreference("pref_permission_BACKGROUND_SETTINGS")).setVisible(!fromSettings);
        }
    }

    public void requestNotificationPermission() {
        // Before Android 13 there is no runtime POST_NOTIFICATIONS permission, so nothing is
        // requested.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) return;
        // The flag is recorded before asking, so PermissionPreference can tell a first request
        // apart from a later denial.
        NotificationPermissionHelper.setNotificationPermissionAsked(this, true);
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                200);
    }
}
