/*
 * Chooses which SharedPreferences the app reads: on API 24 and up, when a device-protected storage
 * context can be created, the credential-protected default prefs are copied once into the
 * device-protected default prefs, and success is marked by the boolean "spdirectboot_migrated" in
 * the device-protected store. getAppPreferences starts that copy while the flag is missing and
 * returns the device-protected prefs only once the flag reads true, otherwise falling back to the
 * credential-protected default prefs. migrateToCredentialed copies values the other way without
 * changing the flag. Each method creates the device context itself and treats any exception as no
 * support.
 */
package apps.syrupy.fullbatterychargealarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Map;

// Check if can use, and migrate to, device protected storage
abstract class DirectBootPrefs {

    // Check if device can support device protected storage
    static boolean supportsDeviceProtectedStorage(Context context) {
        // createDeviceProtectedStorageContext exists only from API 24, so older devices report no
        // support without calling it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Check if can use device protected storage
            Context device = null;
            try {
                device = context.createDeviceProtectedStorageContext();
            } catch (Exception e) {
                // Cannot use device protected storage
                device = null;
            }
            if (device != null) {
                return true;
            }
        }
        return false;
    }

    // Get shared prefs
    static SharedPreferences getAppPreferences(Context context) {

        // If API 24+
        if (supportsDeviceProtectedStorage(context)) {
            // If not migrated
            if (!isMigrationFlagSet(context)) {
                // Migrate to device storage
                DirectBootPrefs.migrateToDeviceProtected(context);
            }
            // If migrated
            if (DirectBootPrefs.hasMigrated(context)) {
                // The flag is read again instead of assuming success, because
                // migrateToDeviceProtected returns without setting it when the source is empty or
                // any copy failed.
                return DirectBootPrefs.getDeviceProtectedPrefs(context);
            } else {
                // Example: a fresh install with no stored values has nothing to copy, so the flag
                // stays false and every call retries the copy until the credential prefs hold at
                // least one key.
                return PreferenceManager.getDefaultSharedPreferences(context);
            }
        }
        // Otherwise use in credentialed storage
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    // Check if device protected storage is working
    static boolean hasMigrated(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Check if can use device protected storage
            Context device = null;
            try {
                device = context.createDeviceProtectedStorageContext();
            } catch (Exception e) {
                // Cannot use device protected storage
                device = null;
            }
            if (device == null) {
                return false;
            }

            // The flag is read from the device-protected default prefs, the same store setMigrated
            // writes to.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(device);
            if (prefs == null) {
                return false;
            }

            boolean migrated;

            try {
                // getBoolean throws if the key holds another type; that case counts as not
                // migrated.
                migrated = prefs.getBoolean("spdirectboot_migrated", false);
            } catch(Exception e) {
                migrated = false;
            }
            return migrated;
        }
        return false;
    }

    // Check if migrated
    private static boolean isMigrationFlagSet(Context context) {
        try {
            SharedPreferences prefs = DirectBootPrefs.getDeviceProtectedPrefs(context);
            // Below API 24 getDeviceProtectedContext hands back the given context, so this reads
            // the credential-protected prefs instead.
            return prefs.getBoolean("spdirectboot_migrated", false);
        } catch (Exception e) {
            return false;
        }
    }

    // Migrated SharedPreferences
    private static SharedPreferences getDeviceProtectedPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(DirectBootPrefs.getDeviceProtectedContext(context));
    }

    // Migrated SharedPreferences Context
    private static Context getDeviceProtectedContext(Context context) {
        // Starts from the given context so that below API 24, or when creation fails, callers get
        // the credential-protected context rather than null.
        Context device = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Check if can use device protected storage
            device = null;
            try {
                device = context.createDeviceProtectedStorageContext();
            } catch (Exception e) {
                // Cannot use device protected storage
                device = null;
            }
        }
        if (device == null) {
            return context;
        }
        return device;
    }

    // Migrate prefs from credential protected storage to device protected storage
    static void migrateToDeviceProtected(Context context) {
        if (!DirectBootPrefs.supportsDeviceProtectedStorage(context)) {
            return;
        }
        SharedPreferences prefsFrom = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefsFrom == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Check if can use device protected storage
            Context device = null;
            try {
                device = context.createDeviceProtectedStorageContext();
            } catch (Exception e) {
                // Cannot use device protected storage
                device = null;
            }
            if (device == null) {
                return;
            }
            SharedPreferences prefsTo = PreferenceManager.getDefaultSharedPreferences(device);
            if (prefsTo == null) {
                return;
            }
            // getAll gives every stored key at once; all of them are staged in one editor so a
            // single apply writes them together.
            Map<String,?> keys = prefsFrom.getAll();
            SharedPreferences.Editor editor = prefsTo.edit();
            boolean setError = false;
            // Only boolean, float, int, long and string values are copied; a string set matches no
            // branch and is skipped without setting setError.
            for(Map.Entry<String,?> entry : keys.entrySet()){
                Object value = entry.getValue();
                String key = entry.getKey();
                try {
                    if (value instanceof Boolean) {
                        editor.putBoolean(key, ((Boolean) value));
                    } else if (value instanceof Float) {
                        editor.putFloat(key, ((Float) value));
                    } else if (value instanceof Integer) {
                        editor.putInt(key, ((Integer) value));
                    } else if (value instanceof Long) {
                        editor.putLong(key, ((Long) value));
                    } else if (value instanceof String) {
                        editor.putString(key, ((String) value));
                    }
                } catch (Exception e) {
                    // Copy failed
                    setError = true;
                }
            }
            // Nothing is written unless there was at least one key and every put succeeded; e.g.
            // three keys with one failing put discard the whole editor and leave the flag unset,
            // so the next getAppPreferences call tries again.
            if (keys.size() > 0 && !setError) {
                editor.apply();
                // The flag goes into the same device-protected default prefs as the copied values,
                // after the copy has been applied.
                setMigrated(context, true);
            }
        }
    }

    // Migrate prefs from device protected storage to credential protected storage
    static void migrateToCredentialed(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        if (!DirectBootPrefs.supportsDeviceProtectedStorage(context)) {
            return;
        }
        SharedPreferences prefsTo = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefsTo == null) {
            return;
        }
        // Copies back only after a recorded forward migration; because the flag lives in the
        // source store it is copied into the credential prefs as well, and it stays set on the
        // device side.
        if (!DirectBootPrefs.isMigrationFlagSet(context)) {
            return;
        }
        Context device = null;
        try {
            device = context.createDeviceProtectedStorageContext();
        } catch (Exception e) {
            // Cannot use device protected storage
            device = null;
        }
        if (device == null) {
            return;
        }
        SharedPreferences prefsFrom = PreferenceManager.getDefaultSharedPreferences(device);
        if (prefsFrom == null) {
            return;
        }
        try {
            Map<String, ?> keys = prefsFrom.getAll();
            SharedPreferences.Editor editor = prefsTo.edit();
            boolean setError = false;
            for (Map.Entry<String, ?> entry : keys.entrySet()) {
                Object value = entry.getValue();
                String key = entry.getKey();
                try {
                    if (value instanceof Boolean) {
                        editor.putBoolean(key, ((Boolean) value));
                    } else if (value instanceof Float) {
                        // Numbers are read through Number here; for the matched types this yields
                        // the same values as the direct casts in migrateToDeviceProtected.
                        editor.putFloat(key, ((Number) value).floatValue());
                    } else if (value instanceof Integer) {
                        editor.putInt(key, ((Number) value).intValue());
                    } else if (value instanceof Long) {
                        editor.putLong(key, ((Number) value).longValue());
                    } else if (value instanceof String) {
                        editor.putString(key, ((String) value));
                    }
                } catch (Exception e) {
                    // Copy failed
                    setError = true;
                }
            }
            // Same all-or-nothing rule as the forward copy, but the migration flag is left as it
            // was.
            if (keys.size() > 0 && !setError) {
                editor.apply();
            }
        } catch (Exception e) {
            // Ignore read failures
        }
    }

    // Set migrated
    private static void setMigrated(Context context, boolean migrated) {
        // Write failures are swallowed, leaving the flag unset, so getAppPreferences keeps
        // retrying the migration.
        try {
            SharedPreferences prefs = DirectBootPrefs.getDeviceProtectedPrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("spdirectboot_migrated", migrated).apply();
        } catch (Exception e) {
            // Ignore write failures
        }
    }

}
