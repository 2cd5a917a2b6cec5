/*
 * Offers a single static initialize hook with an empty body, so calling it before content is set
 * leaves the activity's theme, colours and state exactly as they were.
 */
package app.attrs;

import android.app.Activity;

/**
 * Every activity calls this right before it sets its content (the preference screen included, so
 * it takes a plain Activity).
 */
public abstract class ActivityInitializer {

    public static void initialize(Activity activity) {
        // Nothing is left to prepare at this point: the theme, the dynamic colours and the window
        // colours are already applied by ThemeHelper, AppSettings and WindowThemeHelper.
    }
}
