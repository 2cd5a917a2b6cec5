/*
 * Detects from Build.MANUFACTURER, Build.BRAND and Build.MODEL whether the phone comes from one of
 * the listed makers, and if so shows a dialog linking to setup instructions for that maker.
 * showInstructionsIfNeeded is the entry point: it asks needsSpecialInstructions and
 * isInstructionsShown, then showInstructionsDialog looks up a message and a page address through
 * the same ordered maker checks and formats both into an HTML dialog. Either button stores the
 * lowercased, trimmed manufacturer under "special_device_instructions_shown", and later checks
 * compare against it, so the dialog stays hidden until that stored value is cleared or no longer
 * matches.
 */
package apps.syrupy.fullbatterychargealarm;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.Html;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Locale;

// Handle special instructions for specific device manufacturers
abstract class DeviceInstructions {

    // Get instructions page address (opened from the dialog)
    static String getInstructionsUrl(Context context) {
        // First match wins. Keep the same maker order as getInstructionsMessage so the address and
        // the message come from the same maker.
        if (DeviceInstructions.isHuawei()) {
            return context.getString(R.string.huawei_instructions_manufacturer);
        }
        if (DeviceInstructions.isOnePlus()) {
            return context.getString(R.string.oneplus_instructions_manufacturer);
        }
        if (DeviceInstructions.isXiaomi()) {
            return context.getString(R.string.xiaomi_instructions_manufacturer);
        }
        if (DeviceInstructions.isMeizu()) {
            return context.getString(R.string.meizu_instructions_manufacturer);
        }
        if (DeviceInstructions.isOppo()) {
            return context.getString(R.string.oppo_instructions_manufacturer);
        }
        if (DeviceInstructions.isVivo()) {
            return context.getString(R.string.vivo_instructions_manufacturer);
        }
        // No maker matched; the empty string tells showInstructionsDialog to show nothing.
        return "";
    }

    // Get text shown in the instructions dialog title and message
    static String getInstructionsMessage(Context context) {
        if (DeviceInstructions.isHuawei()) {
            return context.getString(R.string.huawei_instructions_message);
        }
        if (DeviceInstructions.isOnePlus()) {
            return context.getString(R.string.oneplus_instructions_message);
        }
        if (DeviceInstructions.isXiaomi()) {
            return context.getString(R.string.xiaomi_instructions_message);
        }
        if (DeviceInstructions.isMeizu()) {
            return context.getString(R.string.meizu_instructions_message);
        }
        if (DeviceInstructions.isOppo()) {
            return context.getString(R.string.oppo_instructions_message);
        }
        if (DeviceInstructions.isVivo()) {
            return context.getString(R.string.vivo_instructions_message);
        }
        // Empty means there is no message for this device, which also stops the dialog.
        return "";
    }

    // Last shown instructions device manufacturer
    static boolean isInstructionsShown(Context context) {
        if (DeviceInstructions.isVivo()) {
            DeviceInstructions.setInstructionsShown(context, true);
        }
        SharedPreferences prefs = AppPrefs.getPrefs(context);
        String shown = prefs.getString("special_device_instructions_shown", "");
        // The stored value is normalized the same way setInstructionsShown writes it, so on the
        // same device a stored "xiaomi" matches a Build.MANUFACTURER of "Xiaomi "; an empty stored
        // value never matches a non-empty manufacturer.
        return shown.equalsIgnoreCase(Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).trim());
    }

    /**
     * Returns the raw stored manufacturer, empty when nothing was recorded, without comparing it
     * to this device.
     */
    static String getShownManufacturer(Context context) {
        SharedPreferences prefs = AppPrefs.getPrefs(context);
        return prefs.getString("special_device_instructions_shown", "");
    }

    // If using Huawei
    static boolean isHuawei() {
        // A match on either the manufacturer or the brand field is enough; lowercasing with the
        // English locale before the case-insensitive compare keeps the result independent of the
        // user's locale.
        return Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).trim().equalsIgnoreCase("huawei") ||
               Build.BRAND.toLowerCase(Locale.ENGLISH).trim().equalsIgnoreCase("huawei");
    }

    // If using Meizu
    static boolean isMeizu() {
        return Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).trim().equalsIgnoreCase("meizu") ||
               Build.BRAND.toLowerCase(Locale.ENGLISH).trim().equalsIgnoreCase("meizu");
    }

    // If one plus
    static boolean isOnePlus() {
        return Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).trim().equalsIgnoreCase("oneplus") ||
               Build.BRAND.toLowerCase(Locale.ENGLISH).trim().equalsIgnoreCase("oneplus");
    }

    // If oppo
    static boolean isOppo() {
        return false;
    }

    // If vivo
    static boolean isVivo() {
        return false;
    }

    // If requires special instructions
    static boolean needsSpecialInstructions() {
        return DeviceInstructions.isHuawei() ||
               DeviceInstructions.isXiaomi() ||
               DeviceInstructions.isMeizu() ||
               DeviceInstructions.isOnePlus() ||
               DeviceInstructions.isOppo() ||
               DeviceInstructions.isVivo();
    }

    // If Xiaomi
    static boolean isXiaomi() {
        // Besides manufacturer and brand, a model name that merely contains "redmi" also matches,
        // e.g. a model "Redmi Note 8" counts even when both other fields hold something else.
        return Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).trim().equalsIgnoreCase("xiaomi") ||
               Build.BRAND.toLowerCase(Locale.ENGLISH).trim().equalsIgnoreCase("xiaomi") ||
               Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).trim().equalsIgnoreCase("redmi") ||
               Build.BRAND.toLowerCase(Locale.ENGLISH).trim().equalsIgnoreCase("redmi") ||
               Build.MODEL.toLowerCase(Locale.ENGLISH).trim().contains("redmi");
    }

    // Store the manufacturer for which instructions were shown
    static void setInstructionsShown(Context context, boolean shown) {
        SharedPreferences prefs = AppPrefs.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Writes the normalized manufacturer only when shown is true and the device is a listed
        // maker; any other call stores the empty string, which makes isInstructionsShown return
        // false again. commit writes synchronously, so a check right after sees the new value.
        editor.putString("special_device_instructions_shown", (shown && DeviceInstructions.needsSpecialInstructions())?Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).trim():"").commit();
    }

    // Show special instructions dialog
    static void showInstructionsDialog(final Activity activity) {
        // Nothing is built and nothing is recorded here, so a later call can still show the
        // dialog.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final String instructionsmessage = DeviceInstructions.getInstructionsMessage(activity);
        final String url = DeviceInstructions.getInstructionsUrl(activity);
        // Both lookups must return text; because they share one maker order, a device matching two
        // makers gets its message and address from the same maker.
        if (instructionsmessage.equals("") ||
            url.equals("")) {
            return;
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        String message, title;
        // The value from getInstructionsUrl is parsed as the link, and it fills both URL slots
        // in the message format.
        message = String.format(activity.getString(R.string.title_alarm_dialog_instructions_message), instructionsmessage, url, url);
        title = String.format(activity.getString(R.string.title_alarm_dialog_instructions_title), instructionsmessage);
        builder.setMessage(Html.fromHtml(message));
        builder.setTitle(title);
        // Open the instructions page
        builder.setPositiveButton(R.string.title_alarm_dialog_instructions_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The shown value is stored before the page is opened, so the dialog stays hidden
                // even if starting the view intent throws.
                setInstructionsShown(activity, true);
                // Launch URL
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
        builder.setNegativeButton(R.string.title_alarm_dialog_instructions_negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining is recorded the same way as accepting, so either choice hides the
                // dialog for this manufacturer.
                setInstructionsShown(activity, true);
            }
        });
        // Cancelling with back or an outside tap runs neither button handler, so nothing is stored
        // and the dialog returns on the next showInstructionsIfNeeded call.
        builder.setCancelable(true);
        builder.create().show();
    }

    // Show special instructions if needed
    static void showInstructionsIfNeeded(Activity activity) {
        if (DeviceInstructions.needsSpecialInstructions() &&
           !DeviceInstructions.isInstructionsShown(activity)) {
            DeviceInstructions.showInstructionsDialog(activity);
        }
    }
}
