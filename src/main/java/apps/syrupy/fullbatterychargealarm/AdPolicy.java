/*
 * Keeps a stored count of in-app review flow errors and a stored prompt-type flag in the app
 * preferences. rollReviewPrompt settles the flag once and then reuses it, while handleReviewError
 * pins the flag to 0 after the second recorded error, so every later roll returns false.
 */
package apps.syrupy.fullbatterychargealarm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

public abstract class AdPolicy {
    static void incrementReviewErrorCount(Context ctx) {
        SharedPreferences.Editor editor = AppPrefs.getPrefs(ctx).edit();
        // This reads and then writes, and commit finishes the write before returning, so
        // handleReviewError's reread sees the new count.
        editor.putInt("in_app_review_flow_errcount", getReviewErrorCount(ctx) + 1);
        editor.commit();
    }

    static int getReviewErrorCount(Context ctx) {
        return AppPrefs.getPrefs(ctx).getInt("in_app_review_flow_errcount", 0);
    }

    /**
     * The default of -1 means no decision has been stored yet.
     */
    private static int getRpromptTypeFlag(Context ctx) {
        return AppPrefs.getPrefs(ctx).getInt("app_rprompt_type_flag", -1);
    }

    static void handleReviewError(Context ctx) {
        incrementReviewErrorCount(ctx);
        // The first error gives a count of 1 and does nothing more; the second gives 2 and pins
        // the flag.
        if (getReviewErrorCount(ctx) >= 2) {
            setRpromptTypeFlag(ctx, 0);
            AppSettings.setCompletionQty2To3(ctx);
        }
    }

    private static void setRpromptTypeFlag(Context ctx, int flag) {
        SharedPreferences.Editor editor = AppPrefs.getPrefs(ctx).edit();
        editor.putInt("app_rprompt_type_flag", flag);
        editor.commit();
    }

    static boolean rollReviewPrompt(Context ctx) {
        int flag = getRpromptTypeFlag(ctx);
        // Only 0 and 1 count as settled; any other value, including the -1 default, falls through
        // to a new roll.
        if (flag == 0 || flag == 1) {
            return flag == 1;
        }
        int roll = new Random().nextInt(100);
        flag = roll < 100 ? 1 : 0;
        // The rolled result is stored, so later calls take the early return above.
        setRpromptTypeFlag(ctx, flag);
        return flag == 1;
    }
}
