/*
 * Holds a static setup hook that takes an activity and changes nothing, so calling it at any point
 * in startup has no effect.
 */
package app.attrs;

import android.app.Activity;

/**
 * Called by the settings screen after its window is styled, before ActivityInitializer.
 */
public abstract class ActivityHelper {

    public static void setup(Activity activity) {
        // Nothing to set up here: ThemedPreferenceActivity already gives the screen its action bar,
        // and SettingsActivity shows the Up button itself.
    }
}
