/*
 * Caps ad clicks per window using two preference values: a click count and the window's start in
 * epoch seconds. getClickCount is the one read path, and it may reset both values before
 * returning. Because incrementClicks and belowClickLimit both read through it, they see the count
 * for the current window.
 */
package apps.syrupy.fullbatterychargealarm;

import android.content.Context;
import android.content.SharedPreferences;

abstract class AdClickLimit {

	// ad clicks counted in an interval of {limitInterval} seconds
	// the counter is reset when the interval expires
	static long limitInterval = 86400;
	static long limitClickCount = 22;

	/**
	 * Whole epoch seconds, the unit stored under "adlim_lastinterval" and compared with
	 * limitInterval.
	 */
	static long nowSeconds() {
		return System.currentTimeMillis() / 1000L;
	}

	/**
	 * Reads through getClickCount, so an expired window is reset to 0 before this click is added
	 * and saved as 1.
	 */
	static void incrementClicks(Context context) {
		int clickCount = getClickCount(context);
		clickCount += 1;

		SharedPreferences.Editor editor = AppPrefs.getPrefs(context).edit();
		editor.putInt("adlim_clks", clickCount);
		editor.commit();
	}

	static void resetClickCount(Context context) {
		SharedPreferences.Editor editor = AppPrefs.getPrefs(context).edit();
		editor.putInt("adlim_clks", 0);
		editor.commit();
	}

	static void saveIntervalStart(Context context) {
		SharedPreferences.Editor editor = AppPrefs.getPrefs(context).edit();
		editor.putLong("adlim_lastinterval", nowSeconds());
		editor.commit();
	}

	/**
	 * With limitClickCount 22, a count of 21 still allows a click and a count of 22 blocks it.
	 */
	static boolean belowClickLimit(Context context) {
		return getClickCount(context) < limitClickCount;
	}

	/**
	 * Resets when the stored start is more than limitInterval seconds old or lies in the future.
	 * The default start of 0 makes the very first call open a window. With a start of 1000, a call
	 * at 87401 resets because 1000 < 87401 - 86400 = 1001, while a call at 87400 does not.
	 */
	static int getClickCount(Context context) {
		if (getLastIntervalTime(context) < (nowSeconds() - limitInterval)
				|| nowSeconds() < getLastIntervalTime(context)) {
			// interval expired or clock went back, reset counter
			resetClickCount(context);
			saveIntervalStart(context);
			return 0;
		}
		return AppPrefs.getPrefs(context).getInt("adlim_clks", 0);
	}

	static long getLastIntervalTime(Context context) {
		return AppPrefs.getPrefs(context).getLong("adlim_lastinterval", 0);
	}

	static void recordClick(Context context) {
		incrementClicks(context);
	}

}
