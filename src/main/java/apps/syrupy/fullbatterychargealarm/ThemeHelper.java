/*
 * Maps the stored "theme" preference ("1" light, "2" dark, anything else follows the system) to an
 * AppCompat night mode and applies it process-wide only when it differs from the current default.
 */
package apps.syrupy.fullbatterychargealarm;

import android.app.Activity;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;

// Set theme
abstract class ThemeHelper {

    // Apply theme
    static void applyThemeFromPrefs(Activity activity) {
        SharedPreferences prefs = AppPrefs.getPrefs(activity);
        String chosenTheme = prefs.getString("theme", "0");
        int newMode;
        if (chosenTheme.equals("1")) {
            newMode = AppCompatDelegate.MODE_NIGHT_NO;
        } else if (chosenTheme.equals("2")) {
            newMode = AppCompatDelegate.MODE_NIGHT_YES;
        } else {
            // Default
            newMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        }
        // Skipping an unchanged mode avoids setDefaultNightMode recreating running activities for
        // no visible change.
        if (newMode != AppCompatDelegate.getDefaultNightMode()) {
            AppCompatDelegate.setDefaultNightMode(newMode);
        }
    }

}
