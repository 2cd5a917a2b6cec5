// Plain stand-in for the real Google UMP consent library (no Play services here): no consent region here.
package com.google.android.ump;

import android.app.Activity;

public class ConsentInformation {

    /**
     * Starts at UNKNOWN on each new instance, so canRequestAds is false until
     * requestConsentInfoUpdate has run; the real status is kept across launches.
     */
    private int consentStatus = ConsentStatus.UNKNOWN;

    ConsentInformation() {
    }

    // Answers at once: consent is not required here.
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener successListener,
                                         OnConsentInfoUpdateFailureListener failureListener) {
        consentStatus = ConsentStatus.NOT_REQUIRED;
        successListener.onConsentInfoUpdateSuccess();
    }

    public int getConsentStatus() {
        return consentStatus;
    }

    public boolean canRequestAds() {
        return consentStatus == ConsentStatus.NOT_REQUIRED || consentStatus == ConsentStatus.OBTAINED;
    }

    public interface ConsentStatus {
        int UNKNOWN = 0;
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }
}
