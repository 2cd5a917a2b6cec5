// Plain stand-in for the real Google UMP consent library (no Play services here): no consent form is required.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public final class UserMessagingPlatform {

    private static Context appContext;
    private static ConsentInformation consentInformation;

    private UserMessagingPlatform() {
    }

    // One instance per app; its status lives in memory only.
    public static ConsentInformation getConsentInformation(Context context) {
        Context app = context.getApplicationContext();
        // A different application context replaces the instance, so its status falls back to
        // UNKNOWN until the next requestConsentInfoUpdate; the real platform keeps one instance
        // per app.
        if (consentInformation == null || appContext != app) {
            appContext = app;
            consentInformation = new ConsentInformation();
        }
        return consentInformation;
    }

    // The form loads at once; showing it only reports it dismissed.
    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener successListener,
                                       OnConsentFormLoadFailureListener failureListener) {
        successListener.onConsentFormLoadSuccess(
                (activity, dismissedListener) -> dismissedListener.onConsentFormDismissed(null));
    }

    // No form is ever required here, so it is reported dismissed at once without an error.
    public static void loadAndShowConsentFormIfRequired(Activity activity,
                                                        ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }
}
