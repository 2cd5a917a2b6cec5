/*
 * Manages one interstitial ad for the whole app through an inner AdHolder. It loads the ad, drops
 * it after three hours, shows it, and reloads it after it is dismissed or fails to show. Ads are
 * used only when the user is unlocked and ConsentManager allows them. Showing also requires
 * AppSettings.shouldShowInterstitial, and PurchaseVerifier.shouldShowAds is checked at show time.
 * The holder is created in onCreate, or later in preloadAd, so each public method treats a null
 * holder as having no ad. The showAdWithCallback path calls the caller's callback when it skips
 * the ad.
 */
package apps.syrupy.fullbatterychargealarm;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.core.os.UserManagerCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.Date;

public class SyrupyApplication extends Application {

    public interface AdCallback {
        void onComplete();
    }

    /**
     * Any exception from the unlock check counts as disabled, so callers skip ads rather than
     * fail.
     */
    private boolean isAdsEnabled() {
        try {
            return UserManagerCompat.isUserUnlocked(this);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Holds at most one loaded ad. isLoading stops overlapping load requests, and isShowing stops
     * a second show while one is on screen.
     */
    private class AdHolder {

        private InterstitialAd ad = null;
        private boolean isLoading = false;
        private boolean isShowing = false;

        private long loadedAtMillis = 0;

        // A loaded ad is dropped once it is older than three hours
        private boolean hasValidAd() {

            // Checking validity also clears an expired ad. A later loadAd can then fetch a fresh
            // one.
            if (ad != null && !isWithinHours(3)) {

                ad = null;
            }

            return ad != null;
        }

        /**
         * hours * HOUR_IN_MILLIS gives milliseconds: 3 hours gives 10,800,000. long arithmetic
         * avoids int overflow.
         */
        private boolean isWithinHours(long hours) {
            return (new Date().getTime() - loadedAtMillis) < (hours * DateUtils.HOUR_IN_MILLIS);
        }

        public void loadAd(Context context) {
            // Returns early if a load is in progress, a fresh ad is held, or consent forbids ads.
            // Each of these leaves the state unchanged.
            if (isLoading) return;
            if (hasValidAd()) return;
            if (!ConsentManager.canShowAds(context)) return;

            isLoading = true;

            InterstitialAd.load(
                    context,
                    "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                    ConsentManager.createAdRequest(context),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            // Only the loading flag is cleared on failure. The next loadAd call
                            // will try again.
                            isLoading = false;
                        }

                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd ad) {
                            AdHolder.this.ad = ad;
                            isLoading = false;
                            // Records when the ad was loaded. hasValidAd measures its three-hour
                            // lifetime from this time.
                            loadedAtMillis = (new Date()).getTime();
                        }
                    });
        }

        public void showAdWithCallbackInternal(Activity activity, AdCallback callback) {
            if (isShowing) return;
            // With no usable ad the caller continues at once, and a load starts for next time.
            if (!hasValidAd()) {
                callback.onComplete();
                loadAd(activity);
                return;
            }

            // The subscription check is made here at show time, after the consent and frequency
            // checks the caller made.
            if (!PurchaseVerifier.shouldShowAds(activity)) {
                callback.onComplete();
                return;
            }

            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // After dismissal or a failed show, the ad is spent. Clearing it and reloading
                    // prepares the next one.
                    ad = null;
                    isShowing = false;
                    callback.onComplete();
                    loadAd(activity);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError error) {
                    ad = null;
                    isShowing = false;
                    callback.onComplete();
                    loadAd(activity);
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // The interstitial counter is reset only once the ad is actually on screen.
                    AppSettings.resetIntCount(getApplicationContext());
                }

                @Override
                public void onAdClicked() {
                    AdClickLimit.recordClick(getApplicationContext());
                    super.onAdClicked();
                }
            });

            // Set before show() so a second call made during display returns at once.
            isShowing = true;
            ad.show(activity);
        }

        private void showAdWithoutCallback(Activity activity) {
            showAdWithCallbackInternal(activity, new AdCallback() {
                @Override
                public void onComplete() {

                }
            });
        }
    }

    AdHolder adHolder = null;

    /**
     * Returns true only when a fresh ad is held. Otherwise it starts a load and returns false, so
     * a second call may succeed once the load finishes.
     */
    public boolean isAdReadyOrLoad(Activity activity) {

        if (!isAdsEnabled()) return false;

        if (adHolder == null) return false;

        if (!adHolder.hasValidAd()) {

            adHolder.loadAd(activity);
            return false;

        } else return adHolder.hasValidAd();
    }

    /**
     * Creates the holder if onCreate did not, but only when AppSettings reports ads loaded. It
     * then loads an ad only when an interstitial is due. Exceptions from any of these calls are
     * swallowed.
     */
    public void preloadAd(Context context) {

        if (!isAdsEnabled()) return;

        try {

            if (ConsentManager.canShowAds(getApplicationContext())) {
                if (adHolder == null) {
                    AppSettings.loadAdsIfNeeded(this);
                    if (AppSettings.isAdLoaded()) {
                        adHolder = new AdHolder();
                    }
                }
            }

            if (AppSettings.shouldShowInterstitial(getApplicationContext())) {
                if (ConsentManager.canShowAds(getApplicationContext())) {
                    if (AppSettings.isAdLoaded()) {
                        if (adHolder != null) {
                            adHolder.loadAd(context);
                        }
                    }
                }
            }

        } catch (Exception e)
        {
        }
    }

    /**
     * Fire-and-forget variant: passes an empty callback, so nothing runs after the ad.
     */
    public void showAdIfAllowed(Activity activity) {
        if (!isAdsEnabled()) return;

        if (ConsentManager.canShowAds(activity)) {
            if (AppSettings.shouldShowInterstitial(getApplicationContext())) {
                if (adHolder != null) {
                    adHolder.showAdWithoutCallback(activity);
                }
            }
        }
    }

    /**
     * Each gate that skips the ad calls onComplete right away, so the caller's next step is not
     * held back.
     */
    public void showAdWithCallback(Activity activity, AdCallback callback) {
        if (!isAdsEnabled()) {
            callback.onComplete();
            return;
        }

        if (!ConsentManager.canShowAds(activity)) {
            callback.onComplete();
            return;
        }

        if (!AppSettings.shouldShowInterstitial(getApplicationContext())) {
            callback.onComplete();
            return;
        }
        if (adHolder != null) {
            adHolder.showAdWithCallbackInternal(activity, callback);
        } else {
            callback.onComplete();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // A locked user gets no holder. The ad methods then skip ads until preloadAd creates one.
        if (!isAdsEnabled()) return;

        try {
            if (ConsentManager.canShowAds(getApplicationContext())) {
                AppSettings.loadAdsIfNeeded(this);
                adHolder = new AdHolder();
            }
        } catch (Exception e) {
            // A failure during setup leaves ads off until preloadAd succeeds.
            adHolder = null;
        }
    }
}
