/*
 * Reacts to a failed consent-form load by showing the consent error toast over the activity it was
 * built with.
 */
package apps.syrupy.fullbatterychargealarm;

import android.app.Activity;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

// UMP consent form load failure handling
class ConsentFailureListener implements UserMessagingPlatform.OnConsentFormLoadFailureListener {
    /**
     * Kept only so the failure callback has an activity to show the toast in.
     */
    final Activity activity;
    ConsentFailureListener(final Activity activity) {
        this.activity = activity;
    }
    @Override
    public void onConsentFormLoadFailure(FormError formError) {
        ConsentManager.showConsentError(activity);
    }
};
