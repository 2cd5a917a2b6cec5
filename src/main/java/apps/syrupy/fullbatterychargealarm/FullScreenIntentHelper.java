/*
 * Checks and opens the full-screen intent permission introduced in Android 14. Older versions
 * always report it usable and open notification settings instead. On 14+, opening settings tries
 * the package-specific screen first, then the generic screen with the package extra, and falls
 * back to notification settings when each start throws.
 */
package apps.syrupy.fullbatterychargealarm;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

public abstract class FullScreenIntentHelper {

    public static boolean canUseFullScreenIntent(Context context) {
        final NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // notificationManager is only used on 14+, where canUseFullScreenIntent exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return true;
        }
        return notificationManager.canUseFullScreenIntent();
    }

    public static void openFullScreenIntentSettings(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Older versions open the notification settings instead.
            AlarmNotifications.openNotificationSettings(context);
            return;
        }
        try {
            // The package: URI points the settings screen at this app's own entry.
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
        } catch (Exception ignored) {
            try {
                final Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                context.startActivity(intent);
            } catch (Exception ignored1) {
                AlarmNotifications.openNotificationSettings(context);
            }
        }
    }

}
