/*
 * Decides the visibility of two menu items and opens their targets: the system list of battery
 * optimisation exemptions, and the device instructions dialog.
 */
package apps.syrupy.fullbatterychargealarm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

// The last two items of the main menu
abstract class MenuHelper {

    // Shown while battery optimization still applies to this app
    static boolean isBatteryOptimizationItemVisible(Activity activity) {
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // Queried anew on each call, so it turns false as soon as this package is exempted.
        return !pm.isIgnoringBatteryOptimizations(activity.getPackageName());
    }

    // Shown on the makers that need special instructions
    static boolean isDeviceInstructionsItemVisible(Activity activity) {
        return DeviceInstructions.needsSpecialInstructions();
    }

    static void openBatteryOptimization(Activity activity) {
        Intent intent = new Intent();
        // Opens the system-wide list rather than a per-app request, so no package is passed.
        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        activity.startActivity(intent);
    }

    // Unlike the startup flow, the menu shows the instructions even when they were seen before.
    static void openDeviceInstructions(Activity activity) {
        DeviceInstructions.showInstructionsDialog(activity);
    }
}
