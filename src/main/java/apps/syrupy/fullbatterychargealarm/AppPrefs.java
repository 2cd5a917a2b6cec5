package apps.syrupy.fullbatterychargealarm;

import android.content.Context;
import android.content.SharedPreferences;

// Get app preferences for current user
abstract class AppPrefs {

    // Get shared prefs
    static SharedPreferences getPrefs(Context context) {
        // Gives device protected prefs once migration has succeeded, and the credential protected
        // defaults otherwise.
        return DirectBootPrefs.getAppPreferences(context);
    }

}
