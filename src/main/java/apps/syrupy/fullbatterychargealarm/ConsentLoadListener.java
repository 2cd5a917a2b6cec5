/*
 * On a successful consent-form load, shows the form over the stored activity and passes it the
 * stored dismissal listener, so the caller is told when the user closes the form.
 */
package apps.syrupy.fullbatterychargealarm;

import android.app.Activity;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.UserMessagingPlatform;

// UMP consent form load success handling
class ConsentLoadListener implements UserMessagingPlatform.OnConsentFormLoadSuccessListener {
    final Activity activity;
    /**
     * Passed through unchanged to show; this class never calls it itself.
     */
    final ConsentForm.OnConsentFormDismissedListener dismissedListener;
    ConsentLoadListener(final Activity activity, final ConsentForm.OnConsentFormDismissedListener dismissedListener) {
        this.activity = activity;
        this.dismissedListener = dismissedListener;
    }
    @Override
    public void onConsentFormLoadSuccess(ConsentForm consentForm) {
        consentForm.show(activity, dismissedListener);
    }
};
