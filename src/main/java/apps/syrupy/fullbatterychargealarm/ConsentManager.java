package apps.syrupy.fullbatterychargealarm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

// Handle displaying ads and consent popups
abstract class ConsentManager {

    /**
     * Set only by requestConsent or loadConsent and held per process, never persisted. Until one
     * of them runs, canShowAds returns false and syncConsentState writes nothing.
     */
    private static ConsentInformation consentInformation = null;

    // Create ad request
    public static AdRequest createAdRequest(Context context) {
        // Do not add any extras
        return new AdRequest.Builder().build();
    }

    // Check if should show ads
    public static boolean canShowAds(Context context) {
        if (consentInformation == null ||
           !consentInformation.canRequestAds()) {
            return false;
        }
        // isConsentRequired always returns true, so the consent part passes only when eucookie is
        // 1 or 2.
        return PurchaseVerifier.shouldShowAds(context) &&
               AdClickLimit.belowClickLimit(context) &&
               (isPersonalizedAdsAllowed(context) || isNonPersonalizedAdsAllowed(context));
    }

    // Check for EU consent status - non-personalized ads
    public static boolean isNonPersonalizedAdsAllowed(Context context) {
        return !ConsentManager.isConsentRequired(context) ||
                ConsentManager.isEuCookieNonPersonal(context);
    }

    // Check for EU consent status - personalized ads
    public static boolean isPersonalizedAdsAllowed(Context context) {
        return !ConsentManager.isConsentRequired(context) ||
                ConsentManager.isEuCookieConsented(context);
    }

    // True unless the stored UMP consent status is NOT_REQUIRED (1)
    public static boolean isConsentFormRequired(Context context) {
        // A value never synced reads as 0, so this returns true until the first sync stores status
        // 1.
        return ConsentManager.getUmpConsentValue(context) != ConsentInformation.ConsentStatus.NOT_REQUIRED;
    }

    private static int getEuCookie(Context context) {
        SharedPreferences prefs = AppPrefs.getPrefs(context);
        return prefs.getInt("eucookie", 0);
    }

    private static ConsentRequestParameters createRequestParams(Activity activity) {
        return new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();
    }

    // Consent status
    private static int getUmpConsentValue(Context context) {
        // Kept in the default prefs, not AppPrefs, so it does not follow the device protected
        // storage switch. setUmpConsentValue must write the same store.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt("umpconsentvalue", 0);
    }

    private static boolean isEuCookieNonPersonal(Context context) {
        return ConsentManager.getEuCookie(context) == 2;
    }

    private static boolean isEuCookieConsented(Context context) {
        return ConsentManager.getEuCookie(context) == 1;
    }

    private static boolean isConsentRequired(Context context) {
        return true;
    }

    // Set EU consent status
    private static void setEuCookie(Context context, int eucookie) {
        // Values outside 0 to 2 are dropped without a write, leaving the old value in place.
        if (!(eucookie == 0 || eucookie == 1 || eucookie == 2)) {
            return;
        }
        SharedPreferences.Editor editor = AppPrefs.getPrefs(context).edit();
        editor.putInt("eucookie", eucookie);
        editor.commit();
    }

    private static void setUmpConsentValue(Context context, int uconsentvalue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("umpconsentvalue", uconsentvalue).apply();
    }

    // Request for a consent form
    public static void requestConsent(Activity activity, ConsentForm.OnConsentFormDismissedListener dismissedListener) {
        // Each call replaces the shared instance that canShowAds and syncConsentState read.
        consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        // Set tag for under age of consent. false means users are not under age of consent.
        consentInformation.requestConsentInfoUpdate(activity, createRequestParams(activity),
                // The consent information state was updated.
                () ->
                UserMessagingPlatform.loadConsentForm(activity,
                    // Load form
                    new ConsentLoadListener(activity, dismissedListener),
                    // Handle the error
                    new ConsentFailureListener(activity)
                ),
            (formError) -> {
                // Handle the error
                showConsentError(activity);
            }
        );
    }

    public static void loadConsent(Activity activity, ConsentForm.OnConsentFormDismissedListener dismissedListener, ConsentInformation.OnConsentInfoUpdateFailureListener failureListener) {
        consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        // Set tag for under age of consent. false means users are not under age of consent.
        consentInformation.requestConsentInfoUpdate(activity, createRequestParams(activity),

                // Show form
                () -> {
                        // syncConsentState runs as soon as this call returns, not from
                        // dismissedListener, so it stores the status as it is before the user
                        // answers.
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, dismissedListener);
                        syncConsentState(activity);
                    },
                failureListener
        );
    }

    public static void showConsentError(Activity activity ) {

        Toast.makeText(activity, activity.getText(R.string.text_consent_load_error), Toast.LENGTH_LONG).show();
    }

    // Synchronise the stored consent state with the UMP consent status
    public static void syncConsentState(Activity activity) {
        if (consentInformation != null) {
            // The raw status is stored too. Status 1 or 3 maps to eucookie 1 and any other status
            // to 0, so this path never stores 2.
            ConsentManager.setUmpConsentValue(activity, consentInformation.getConsentStatus());
            // NOT_REQUIRED (1) or OBTAINED (3)
            if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED ||
                consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
                ConsentManager.setEuCookie(activity, 1);
            } else {
                ConsentManager.setEuCookie(activity, 0);
            }
        }
    }


}
