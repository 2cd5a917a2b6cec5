/*
 * Reads the status and navigation bar colours from the activity's theme and writes them onto the
 * given window, recycling the TypedArray even if a setter throws.
 */
package app.attrs;

import android.app.Activity;
import android.content.res.TypedArray;
import android.view.Window;

/**
 * Gives the window the system bar colours of the activity's current theme. Callers run it right
 * after the dynamic colours are applied, so the bars follow them too, even where the window decor
 * was already built before that (PreferenceActivity builds it in super.onCreate).
 */
public abstract class WindowThemeHelper {

    public static void apply(Activity activity, Window window) {
        // The attributes stay in ascending id order, as obtainStyledAttributes expects.
        TypedArray a = activity.getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.statusBarColor, android.R.attr.navigationBarColor});
        try {
            // When the theme does not define an attribute, getColor returns the fallback, here the
            // window's current colour, so that bar stays unchanged.
            window.setStatusBarColor(a.getColor(0, window.getStatusBarColor()));
            window.setNavigationBarColor(a.getColor(1, window.getNavigationBarColor()));
        } finally {
            a.recycle();
        }
    }
}
