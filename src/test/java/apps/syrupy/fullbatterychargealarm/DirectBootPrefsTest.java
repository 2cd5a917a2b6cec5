/*
 * Checks which of two preference stores the app reads and writes: the default store, or the
 * device-protected store reachable before the user unlocks. setUp fetches both stores and empties
 * them. Then each test writes through AppSettings and calls AppPrefs.getPrefs, whose read moves
 * the settings once there are any. The settings screen and the consent flow are driven through
 * real activities to see which store their values land in. The static consent field is cleared
 * after each test by reflection.
 */
package apps.syrupy.fullbatterychargealarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Preference storage: AppPrefs through DirectBootPrefs, default vs device-protected store. */
@RunWith(RobolectricTestRunner.class)
public class DirectBootPrefsTest {

    private Application app;
    private SharedPreferences credential;
    /**
     * The device-protected store. After the move, AppPrefs returns this same object.
     */
    private SharedPreferences device;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        credential = PreferenceManager.getDefaultSharedPreferences(app);
        device = PreferenceManager.getDefaultSharedPreferences(app.createDeviceProtectedStorageContext());
        // A static flag from MainActivity that would otherwise carry over from an earlier test.
        MainActivity.resumed = false;
        // The application's start may already have saved something; each test starts empty.
        credential.edit().clear().commit();
        device.edit().clear().commit();
    }

    // The consent flow leaves its ConsentInformation in a static field that outlives the test.
    @After
    public void forgetConsent() throws Exception {
        // The field is private, so reflection is needed to set it back to null.
        java.lang.reflect.Field info = ConsentManager.class.getDeclaredField("consentInformation");
        info.setAccessible(true);
        info.set(null, null);
    }

    // Nothing moves while the default store is empty; once a setting is saved, the next
    // read moves it to device-protected storage, and reads and writes stay there afterwards.
    @Test
    public void prefsMoveToDeviceStorageOnceThereIsSomethingToMove() {
        assertNotSame(credential, device);
        assertSame(credential, AppPrefs.getPrefs(app));
        // The migrated marker is absent while nothing has been moved.
        assertFalse(device.contains("spdirectboot_migrated"));

        AppSettings.setAlarmActive(app, true);
        assertTrue(credential.getBoolean("is_alarm_active", false));

        // This read does the move: it returns the device store and sets the marker.
        assertSame(device, AppPrefs.getPrefs(app));
        assertTrue(device.getBoolean("spdirectboot_migrated", false));
        assertTrue(AppSettings.isAlarmActive(app));

        AppSettings.setAlarmActive(app, false);
        assertFalse(device.getBoolean("is_alarm_active", true));
        // The default store keeps its old true value. After the move, writes reach only the device
        // store.
        assertTrue(credential.getBoolean("is_alarm_active", false));
        assertFalse(AppSettings.isAlarmActive(app));
    }

    // Before the settings screen opens, the device store is copied back to the default
    // store it edits; leaving the screen moves the edits forward again.
    @Test
    public void settingsScreenEditsTheDefaultStoreBetweenTwoCopies() {
        AppSettings.setAlarmActive(app, false);
        // Forces the move, so the next write lands only in the device store.
        AppPrefs.getPrefs(app);
        AppSettings.setAlarmActive(app, true);
        assertFalse(credential.getBoolean("is_alarm_active", true));

        // What MainActivity does on the settings button once the signature check passes (that
        // check fails under Robolectric, which has no signing certificate).
        DirectBootPrefs.migrateToCredentialed(app);
        assertTrue(credential.getBoolean("is_alarm_active", false));

        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        credential.edit().putBoolean("lowbattery_enabled", true).commit();
        // An edit made in the default store while settings is open is not seen through AppPrefs
        // yet.
        assertFalse(BatteryAlarmSettings.isLowBatteryEnabled(app));
        settings.pause();
        // Pausing the settings screen moves the edits to the device store, where the app reads
        // them.
        assertTrue(BatteryAlarmSettings.isLowBatteryEnabled(app));
    }

    // The UMP consent value stays in the default store after the move; the ad-consent cookie
    // follows AppPrefs.
    @Test
    public void consentValueStaysInTheDefaultStore() {
        AppSettings.setAlarmActive(app, false);
        // Moves the settings first, so the test shows that the consent value is written to the
        // default store even after the move.
        AppPrefs.getPrefs(app);

        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The failed signature check shows a dialog; cancelling it runs the consent flow.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();

        // The UMP value is in the default store only, while eucookie follows AppPrefs into the
        // device store.
        assertEquals(1, credential.getInt("umpconsentvalue", 0));
        assertFalse(device.contains("umpconsentvalue"));
        assertEquals(1, device.getInt("eucookie", 0));
        assertFalse(ConsentManager.isConsentFormRequired(app));
    }
}
