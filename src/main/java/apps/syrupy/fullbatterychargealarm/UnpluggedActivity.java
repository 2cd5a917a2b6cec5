/*
 * Shows a charge summary whose text depends on the alarm mode and the measured charge duration,
 * fades in an image, and then reveals the Close button and an optional action button. A Close tap
 * picks one exit route, in this order: show a loaded interstitial, launch a ready in-app review,
 * wait briefly for a review or ad still loading, or finish the task. The wait flags, the review
 * objects and promptShown are shared by these routes, and the asynchronous load callbacks check
 * them. Timeout runnables finish the task if a wait runs out, and onPause cancels every pending
 * wait, reveal and finish.
 */
package apps.syrupy.fullbatterychargealarm;

import android.animation.Animator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.Random;

public class UnpluggedActivity extends AppCompatActivity {
  /**
   * Set true in onResume and false in onPause, so other classes can read whether this screen is in
   * the foreground.
   */
  public static boolean isShowing;
  /**
   * Static, so it is shared by all instances. scheduleFinish sets it and cancelScheduledFinish
   * clears it; removeCallbacks is only attempted while it is true.
   */
  static boolean finishScheduled;
  TextView messageText;
  ImageView image;
  Button closeButton;
  Button actionButton;
  ProgressBar progressBar;
  /**
   * Limits each activity instance to one review or promo prompt. onCreate resets it, and
   * showPromoDialog, launchReview and handleCloseClick all check it.
   */
  boolean promptShown;
  /**
   * Handle returned by playOn; it stays null until startAnimation succeeds.
   */
  YoYo.YoYoString animation = null;
  /**
   * Set by requestReview and needed, together with reviewInfo, before launchReview can start the
   * flow.
   */
  ReviewManager reviewManager = null;
  ReviewInfo reviewInfo = null;
  private InterstitialAd interstitialAd = null;
  /**
   * Counts automatic reload attempts after a failed interstitial load. Retries happen only while
   * it is below 1, so a first failure retries once and a second failure sets adLoadFailed.
   */
  int loadRetryCount = 0;
  boolean isLoadingAd = false;
  boolean adLoadFailed = false;
  boolean waitingForInterstitial = false;
  /**
   * scheduleFinish adds a random 0 to 1150 ms to this base value.
   */
  final long minFinishDelay = 850;
  final long maxFinishDelay = 2000;
  /**
   * True from requestReview until onLoadComplete runs. handleCloseClick uses it to decide whether
   * waiting for the review is worthwhile.
   */
  boolean reviewRequestPending = false;
  boolean waitingForLoader = false;

  /**
   * The no-argument Handler binds to the Looper of the thread that creates the activity, the main
   * thread, so every runnable below runs on the UI thread.
   */
  Handler loaderTimeoutHandler = new Handler();

  /**
   * Posted by waitForLoader 1681 ms ahead. If onLoadComplete has not called cancelLoaderWait by
   * then, it gives up on the review and finishes.
   */
  Runnable loaderTimeoutRunnable = new Runnable() {
    @Override
    public void run() {
      try {
        UnpluggedActivity.this.finishAll();
      } catch (Exception ignored) {
      }
    }
  };

  Handler interstitialTimeoutHandler = new Handler();

  /**
   * Posted by waitForInterstitial 2063 ms ahead. It finishes unless onInterstitialLoaded has first
   * removed it through cancelInterstitialWait.
   */
  Runnable interstitialTimeoutRunnable = new Runnable() {
    @Override
    public void run() {
      try {
        UnpluggedActivity.this.finishAll();
      } catch (Exception ignored) {
      }
    }
  };

  Handler animationHandler = new Handler();

  /**
   * Posted 400 ms after the fade-in ends. It is removed by cancelScheduledShowButtons so it cannot
   * reveal buttons after a wait has hidden them.
   */
  Runnable animationRunnable = new Runnable() {
    @Override
    public void run() {
      UnpluggedActivity.this.showButtons();
    }
  };

  Handler finishHandler = new Handler();

  /**
   * Posted by scheduleFinish after an ad closes, fails to show, or is withheld. Its only guard is
   * cancelScheduledFinish.
   */
  Runnable finishRunnable = new Runnable() {
    @Override
    public void run() {
      try {
        UnpluggedActivity.this.finishAll();
      } catch (Exception ignored) {
      }
    }
  };

  private void showRateDialog(final boolean showRatingFirst) {
    // Skips the dialog once the activity is already finishing.
    if (isFinishing()) {
      return;
    }
    // true goes only to RateAppDialogs; the store dialog is reached only with false.
    if (showRatingFirst) {
      RateAppDialogs.showRateDialogIfNeeded(this, true);
      return;
    }
    showStoreRatingDialog(showRatingFirst);
  }

  /**
   * The positive button sets the completion counter to its maximum and opens the store listing.
   * When showRatingAfterDismiss is true, the negative button also sets that counter to its maximum
   * and, with 75% probability, the second counter too, while a cancel resets the completion
   * counter. When the flag is false, the negative button and a cancel leave both counters
   * unchanged.
   */
  private void showStoreRatingDialog(final boolean showRatingAfterDismiss) {
    if (isFinishing()) {
      return;
    }
    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
    builder.setTitle(2131886281);
    builder.setMessage(2131886284);
    builder.setPositiveButton(2131886283, (dialog, which) -> {
      AppSettings.setCompletionQtyMax(getApplicationContext());
      openStorePage();
    });
    builder.setNegativeButton(2131886282, (dialog, which) -> {
      if (showRatingAfterDismiss) {
        AppSettings.setCompletionQtyMax(getApplicationContext());
        if (Math.random() < 0.75) {
          AppSettings.setCompletionQty2Max(getApplicationContext());
        }
      }
    });
    builder.setCancelable(true);
    builder.setOnCancelListener(d -> {
      if (showRatingAfterDismiss) {
        AppSettings.resetCompletionQty(getApplicationContext());
      }
    });
    builder.create().show();
  }

  /**
   * Reverses waitForLoader: it restores Close, recomputes the action button and hides the spinner.
   * It also removes the timeout so a later finish cannot fire after the review has arrived.
   */
  private void cancelLoaderWait() {
    this.waitingForLoader = false;
    this.closeButton.setVisibility(View.VISIBLE);
    updateActionButtonVisibility();
    this.progressBar.setVisibility(View.INVISIBLE);
    try {
      this.loaderTimeoutHandler.removeCallbacks(this.loaderTimeoutRunnable);
    } catch (Exception ignored) {
    }
  }

  /**
   * Reverses waitForInterstitial in the same way, removing its timeout so the ad path is not cut
   * short by a pending finish.
   */
  private void cancelInterstitialWait() {
    this.waitingForInterstitial = false;
    this.closeButton.setVisibility(View.VISIBLE);
    updateActionButtonVisibility();
    this.progressBar.setVisibility(View.INVISIBLE);
    try {
      this.interstitialTimeoutHandler.removeCallbacks(this.interstitialTimeoutRunnable);
    } catch (Exception ignored) {
    }
  }

  /**
   * Called from onResume only when one of the two counter checks passes and promptShown is false.
   * The second branch offers sharing the app. Both of its buttons set the second counter to its
   * maximum, and a cancel picks, with even odds, between setting it to 4 and setting it to its
   * maximum.
   */
  private void showPromoDialog() {
    if (!isFinishing()) {
      // The review branch wins when both counters qualify. When rollReviewPrompt is true, the flow
      // is only loaded here and promptShown stays false so launchReview can set it later.
      if (AppSettings.isCompletionQtyAtLeastFour(this) && !this.promptShown) {
        if (!AdPolicy.rollReviewPrompt(this)) {
          this.promptShown = true;
          showRateDialog(true);
          return;
        }
        requestReview();
        return;
      } else if (AppSettings.isCompletionQty2AtLeastSix(this) && !this.promptShown) {
        this.promptShown = true;
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(2131886288);
        builder.setPositiveButton(2131886290, (dialog, which) -> {
          AppSettings.setCompletionQty2Max(getApplicationContext());
          shareApp();
        });
        builder.setNegativeButton(2131886289, (dialog, which) -> {
          AppSettings.setCompletionQty2Max(getApplicationContext());
        });
        builder.setCancelable(true);
        builder.setOnCancelListener(d -> {
          if (Math.random() < 0.5) {
            AppSettings.setCompletionQty2To4(getApplicationContext());
          } else {
            AppSettings.setCompletionQty2Max(getApplicationContext());
          }
        });
        // If setting the first message or showing the dialog throws, the catch builds the same
        // dialog again with a different message resource and the same button behaviour.
        try {
          builder.setMessage(2131886292);
          builder.create().show();
          return;
        } catch (Exception exception) {
          MaterialAlertDialogBuilder fallback = new MaterialAlertDialogBuilder(this);
          fallback.setTitle(2131886288);
          fallback.setMessage(2131886291);
          fallback.setPositiveButton(2131886290, (dialog, which) -> {
            AppSettings.setCompletionQty2Max(getApplicationContext());
            shareApp();
          });
          fallback.setNegativeButton(2131886289, (dialog, which) -> {
            AppSettings.setCompletionQty2Max(getApplicationContext());
          });
          fallback.setCancelable(true);
          fallback.setOnCancelListener(d -> {
            if (Math.random() < 0.5) {
              AppSettings.setCompletionQty2To4(getApplicationContext());
            } else {
              AppSettings.setCompletionQty2Max(getApplicationContext());
            }
          });
          fallback.create().show();
          return;
        }
      }
    }
  }

  /**
   * Exactly one route is taken per tap, checked in order. An interstitial shows only if one is
   * loaded and both settings and consent allow ads. A review launches when it has already loaded;
   * if it is still loading, the screen waits for it. Otherwise the screen waits for an ad still
   * loading, unless the load has failed, and if none of these apply it finishes.
   */
  private void handleCloseClick() {
    boolean shouldShowInterstitial = AppSettings.shouldShowInterstitial(this);
    boolean canShowAds = ConsentManager.canShowAds(this);
    if (this.interstitialAd != null && shouldShowInterstitial && canShowAds) {
      // Disabling both buttons blocks a second tap while the ad opens. The
      // FullScreenContentCallback methods in showInterstitial enable them again.
      this.closeButton.setEnabled(false);
      this.actionButton.setEnabled(false);
      this.closeButton.setVisibility(View.INVISIBLE);
      this.actionButton.setVisibility(View.INVISIBLE);
      this.progressBar.setVisibility(View.VISIBLE);
      showInterstitial();
      return;
    }
    try {
      // Removes the pending delayed reveal, so animationRunnable cannot make Close visible again
      // after waitForLoader or waitForInterstitial hides it below.
      cancelAnimation();
    } catch (Exception ignored) {
    }
    // All four review conditions must hold. If reviewInfo is still null but a request is pending,
    // the next branch waits up to 1681 ms for onLoadComplete instead.
    if (AdPolicy.rollReviewPrompt(this) && this.reviewInfo != null && this.reviewManager != null
        && AppSettings.isCompletionQtyAtLeastFour(this) && !this.promptShown) {
      launchReview();
    } else if (AdPolicy.rollReviewPrompt(this) && AppSettings.isCompletionQtyAtLeastFour(this)
        && this.reviewManager != null && this.reviewRequestPending && !this.promptShown) {
      // The loader is still working; wait a little for it before finishing
      waitForLoader();
    } else if (shouldShowInterstitial && canShowAds && !this.adLoadFailed) {
      // Not reached if the retry budget has already been used up by two failed loads, because
      // adLoadFailed is then true.
      waitForInterstitial();
    } else {
      finishAll();
    }
  }

  private String getChargeDuration() {
    return AppSettings.formatChargeDuration(getApplicationContext());
  }

  private void openSubscription() {
    startActivity(new Intent(this, SubscriptionLoadingActivity.class));
  }

  private boolean isInterstitialLoaded() {
    // A non-null ad means loaded. The dismiss and show-failure callbacks set it back to null
    // because each ad object is shown once.
    return this.interstitialAd != null;
  }

  /**
   * The task result is not inspected, so the counters are updated and the task finishes whether or
   * not the review flow actually appeared.
   */
  private void onLaunchComplete(Task<Void> result) {
    AppSettings.setCompletionQtyMax(getApplicationContext());
    AppSettings.setCompletionQty2To4(getApplicationContext());
    finishAll();
  }

  private void onLoadComplete(Task<ReviewInfo> result) {
    // Cleared before the success check, so after a failure handleCloseClick no longer chooses the
    // wait-for-loader branch.
    this.reviewRequestPending = false;
    if (result.isSuccessful()) {
      this.reviewInfo = result.getResult();
      // Close was tapped while the load was running and the user is waiting, so the flow launches
      // now. Otherwise the review flow is kept for the next Close tap.
      if (this.waitingForLoader) {
        cancelLoaderWait();
        launchReview();
      }
      return;
    }
    // On failure reviewInfo stays null, so Close falls through to the interstitial or finish paths.
    AdPolicy.handleReviewError(getApplicationContext());
  }

  private void launchReview() {
    ReviewInfo info = this.reviewInfo;
    if (info != null) {
      // Called from handleCloseClick and from onLoadComplete. Both callers have already ensured
      // reviewInfo is non-null, so the finishAll fallback covers only a missing manager or an
      // earlier prompt.
      ReviewManager loader = this.reviewManager;
      if (loader != null && !this.promptShown) {
        // Set before launching so a second call cannot start the flow twice. Without a loaded
        // review flow or a loader, the activity just finishes.
        this.promptShown = true;
        loader.launchReviewFlow(this, info).addOnCompleteListener(result -> onLaunchComplete(result));
        return;
      }
    }
    finishAll();
  }

  /**
   * Starts a load only when consent allows ads, settings want an interstitial and none is held.
   * isLoadingAd is set right after the call because the callbacks arrive later, and onResume uses
   * it to avoid a second concurrent load.
   */
  private void loadInterstitial() {
    if (ConsentManager.canShowAds(this)) {
      AppSettings.requestAds(this);
      if (AppSettings.shouldShowInterstitial(getApplicationContext()) && !isInterstitialLoaded()) {
        this.adLoadFailed = false;
        InterstitialAd.load(this, "YOUR_AD_UNIT_ID", ConsentManager.createAdRequest(this), new InterstitialAdLoadCallback() {
          @Override
          public void onAdFailedToLoad(LoadAdError adError) {
            UnpluggedActivity.this.interstitialAd = null;
            super.onAdFailedToLoad(adError);
            UnpluggedActivity.this.isLoadingAd = false;
            // Trace of the first failure: loadRetryCount is 0, so the retry branch runs. Error
            // codes 3 and 9 double it, which leaves 0, and the increment makes it 1. A second
            // failure fails the check and sets adLoadFailed.
            if (UnpluggedActivity.this.loadRetryCount < 1) {
              if (adError.getCode() == 3 || adError.getCode() == 9) {
                UnpluggedActivity.this.loadRetryCount *= 2;
              }
              UnpluggedActivity.this.loadRetryCount++;
              // The reload happens only if consent still allows ads; otherwise the failure ends
              // here without setting adLoadFailed.
              if (ConsentManager.canShowAds(UnpluggedActivity.this.getApplicationContext())) {
                UnpluggedActivity.this.adLoadFailed = false;
                UnpluggedActivity.this.isLoadingAd = true;
                UnpluggedActivity.this.loadInterstitial();
              }
              return;
            }
            UnpluggedActivity.this.adLoadFailed = true;
          }

          @Override
          public void onAdLoaded(InterstitialAd ad) {
            onInterstitialLoaded(ad);
          }

          // Resets the retry budget and stores the ad. If the user is already waiting after a
          // Close tap, it ends the wait and shows the ad at once instead of waiting for the
          // timeout.
          public void onInterstitialLoaded(InterstitialAd ad) {
            UnpluggedActivity.this.loadRetryCount = 0;
            UnpluggedActivity.this.isLoadingAd = false;
            UnpluggedActivity.this.interstitialAd = ad;
            if (UnpluggedActivity.this.waitingForInterstitial) {
              UnpluggedActivity.this.cancelInterstitialWait();
              UnpluggedActivity.this.showInterstitial();
            }
          }
        });
        this.isLoadingAd = true;
      }
    }
  }

  /**
   * Visibility 4 is INVISIBLE, so the button keeps its layout space. It is shown only after four
   * completions and when PurchaseVerifier allows ads. If that check throws, the completion
   * check, already true here, decides instead.
   */
  private void updateActionButtonVisibility() {
    boolean visible;
    if (AppSettings.hasReachedFourCompletions(getApplicationContext())) {
      try {
        visible = PurchaseVerifier.shouldShowAds(this);
      } catch (Exception ignored) {
        visible = AppSettings.hasReachedFourCompletions(getApplicationContext());
      }
    } else {
      visible = false;
    }
    if (visible) {
      this.actionButton.setVisibility(View.VISIBLE);
    } else {
      this.actionButton.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Clears the image animation too, so the reveal leaves the image in its final state.
   */
  private void showButtons() {
    this.closeButton.setVisibility(View.VISIBLE);
    updateActionButtonVisibility();
    this.image.clearAnimation();
  }

  private void scheduleShowButtons() {
    // Runs after the 400 ms fade-in, so the buttons appear about 800 ms after onResume unless the
    // animation is cancelled or stopped first.
    this.animationHandler.postDelayed(this.animationRunnable, 400);
  }

  /**
   * Gives the action button one of two roles. It opens subscriptions only when the second counter
   * equals Integer.MAX_VALUE, no interstitial is wanted, and nextInt(100) returns 0 to 67, a 68 in
   * 100 chance; otherwise it shares the app. Both click handlers cancel any scheduled finish so
   * the task is not closed while the user is on the opened screen.
   */
  private void setupActionButton() {
    if (this.actionButton == null) {
      this.actionButton = (Button) findViewById(2131296395);
    }
    if (AppSettings.getCompletionQty2(getApplicationContext()) == Integer.MAX_VALUE
        && !AppSettings.shouldShowInterstitial(getApplicationContext()) && new Random().nextInt(100) < 68) {
      this.actionButton.setText(2131886157);
      this.actionButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          try {
            UnpluggedActivity.this.progressBar.setVisibility(View.INVISIBLE);
          } catch (Exception ignored) {
          }
          UnpluggedActivity.this.cancelScheduledFinish();
          UnpluggedActivity.this.openSubscription();
        }
      });
      return;
    }
    this.actionButton.setText(2131886159);
    this.actionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        try {
          UnpluggedActivity.this.progressBar.setVisibility(View.INVISIBLE);
        } catch (Exception ignored) {
        }
        UnpluggedActivity.this.cancelScheduledFinish();
        UnpluggedActivity.this.sendShareIntent();
      }
    });
  }

  /**
   * Called on every onCreate, so each new instance starts with a fresh retry budget and a cleared
   * failure flag.
   */
  private void resetAdState() {
    AppSettings.requestAds(this);
    this.adLoadFailed = false;
    this.loadRetryCount = 0;
  }

  /**
   * Used from onPause. It null-checks the animation, whereas cancelAnimation relies on catching
   * the exception. Both then reveal the buttons immediately.
   */
  private void stopAnimation() {
    try {
      YoYo.YoYoString current = this.animation;
      if (current != null) {
        current.stop();
      }
    } catch (Exception ignored) {
    }
    cancelScheduledShowButtons();
    showButtons();
  }

  /**
   * The action button's visibility is set before the fade starts, and showButtons sets it again
   * later. A cancelled fade reveals the buttons at once, and an exception while setting up the
   * animation reveals them without any fade.
   */
  private void startAnimation() {
    try {
      updateActionButtonVisibility();
      YoYo.AnimationComposer listener = YoYo.with(Techniques.FadeIn).duration(400).withListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationCancel(Animator animator) {
          UnpluggedActivity.this.showButtons();
        }

        @Override
        public void onAnimationEnd(Animator animator) {
          UnpluggedActivity.this.scheduleShowButtons();
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }

        @Override
        public void onAnimationStart(Animator animator) {
        }
      });
      this.animation = listener.playOn(this.image);
    } catch (Exception ignored) {
      this.animation = null;
      showButtons();
    }
  }

  /**
   * Tries the store app's market scheme first, opened as a separate document and kept out of
   * history. If no activity handles it, the https store page is opened instead.
   */
  private void openStorePage() {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException ignored) {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
    }
  }

  private void requestReview() {
    // The request runs asynchronously; onLoadComplete receives the result, and
    // reviewRequestPending marks the gap in between.
    ReviewManager loader = ReviewManagerFactory.create(this);
    this.reviewManager = loader;
    this.reviewRequestPending = true;
    loader.requestReviewFlow().addOnCompleteListener(result -> onLoadComplete(result));
  }

  private void shareApp() {
    AppSettings.shareApp(this);
  }

  /**
   * Offers the store link as plain text through a system chooser, so the user picks the target
   * app.
   */
  private void sendShareIntent() {
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_SEND);
    intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
    intent.setType("text/plain");
    startActivity(Intent.createChooser(intent, getResources().getText(2131886344)));
  }

  private void cancelAnimation() {
    try {
      // If no animation was ever started, this is null, and the resulting exception is swallowed
      // so the cleanup below still runs.
      this.animation.stop();
    } catch (Exception ignored) {
    }
    cancelScheduledShowButtons();
    showButtons();
  }

  /**
   * Hides both buttons so the user cannot tap again while waiting. onLoadComplete can end the wait
   * before the 1681 ms timeout finishes the task.
   */
  private void waitForLoader() {
    this.closeButton.setVisibility(View.INVISIBLE);
    this.actionButton.setVisibility(View.INVISIBLE);
    this.progressBar.setVisibility(View.VISIBLE);
    this.waitingForLoader = true;
    this.loaderTimeoutHandler.postDelayed(this.loaderTimeoutRunnable, 1681);
  }

  /**
   * Hides both buttons while waiting. onInterstitialLoaded can end the wait early by showing the
   * ad; otherwise the task finishes after 2063 ms.
   */
  private void waitForInterstitial() {
    this.closeButton.setVisibility(View.INVISIBLE);
    this.actionButton.setVisibility(View.INVISIBLE);
    this.progressBar.setVisibility(View.VISIBLE);
    this.waitingForInterstitial = true;
    this.interstitialTimeoutHandler.postDelayed(this.interstitialTimeoutRunnable, 2063);
  }

  private void cancelScheduledShowButtons() {
    try {
      this.animationHandler.removeCallbacks(this.animationRunnable);
    } catch (Exception ignored) {
    }
  }

  /**
   * Clears both waits and any scheduled finish so no stale runnable fires, then calls
   * finishAffinity, which closes this activity and those below it in the task that share its
   * affinity.
   */
  void finishAll() {
    if (this.waitingForLoader) {
      cancelLoaderWait();
    }
    if (this.waitingForInterstitial) {
      cancelInterstitialWait();
    }
    cancelScheduledFinish();
    finishAffinity();
  }

  void scheduleFinish() {
    // Random delay between 850 and 2000 ms
    long delay = (long) (Math.random() * 1150.0) + minFinishDelay;
    this.finishHandler.postDelayed(this.finishRunnable, delay);
    finishScheduled = true;
  }

  void cancelScheduledFinish() {
    if (finishScheduled) {
      try {
        this.finishHandler.removeCallbacks(this.finishRunnable);
      } catch (Exception ignored) {
      }
    }
    // Cleared even when no removal was attempted, so repeated calls are harmless.
    finishScheduled = false;
  }

  /**
   * Sets the content callbacks first, then shows the ad only if PurchaseVerifier allows ads.
   * Otherwise it restores the buttons and schedules a finish. A click restores the buttons and
   * keeps the screen open, a dismissal or failure to show restores them and schedules a finish,
   * and a successful show resets a count in AppSettings.
   */
  void showInterstitial() {
    try {
      if (isInterstitialLoaded()) {
        this.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
          @Override
          public void onAdClicked() {
            AdClickLimit.recordClick(UnpluggedActivity.this.getApplicationContext());
            try {
              UnpluggedActivity.this.closeButton.setVisibility(View.VISIBLE);
              UnpluggedActivity.this.updateActionButtonVisibility();
              UnpluggedActivity.this.closeButton.setEnabled(true);
              UnpluggedActivity.this.actionButton.setEnabled(true);
              UnpluggedActivity.this.progressBar.setVisibility(View.INVISIBLE);
              super.onAdClicked();
            } catch (Exception ignored) {
              super.onAdClicked();
              UnpluggedActivity.this.finishAll();
            }
          }

          @Override
          public void onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent();
            // Dropped because a shown interstitial cannot be shown again; this also makes
            // isInterstitialLoaded return false.
            UnpluggedActivity.this.interstitialAd = null;
            try {
              UnpluggedActivity.this.closeButton.setVisibility(View.VISIBLE);
              UnpluggedActivity.this.updateActionButtonVisibility();
              UnpluggedActivity.this.closeButton.setEnabled(true);
              UnpluggedActivity.this.actionButton.setEnabled(true);
            } catch (Exception ignored) {
            }
            UnpluggedActivity.this.scheduleFinish();
          }

          @Override
          public void onAdFailedToShowFullScreenContent(AdError error) {
            super.onAdFailedToShowFullScreenContent(error);
            UnpluggedActivity.this.interstitialAd = null;
            try {
              UnpluggedActivity.this.closeButton.setVisibility(View.VISIBLE);
              UnpluggedActivity.this.updateActionButtonVisibility();
              UnpluggedActivity.this.closeButton.setEnabled(true);
              UnpluggedActivity.this.actionButton.setEnabled(true);
              UnpluggedActivity.this.progressBar.setVisibility(View.INVISIBLE);
            } catch (Exception ignored) {
            }
            UnpluggedActivity.this.scheduleFinish();
          }

          @Override
          public void onAdShowedFullScreenContent() {
            AppSettings.resetIntCount(UnpluggedActivity.this.getApplicationContext());
            super.onAdShowedFullScreenContent();
          }
        });
        if (PurchaseVerifier.shouldShowAds(this)) {
          this.interstitialAd.show(this);
        } else {
          try {
            this.closeButton.setVisibility(View.VISIBLE);
            updateActionButtonVisibility();
            this.closeButton.setEnabled(true);
            this.actionButton.setEnabled(true);
          } catch (Exception ignored) {
          }
          scheduleFinish();
        }
      } else {
        // The ad was not loaded when this ran, for example if it was cleared between the Close
        // check and this call, so the screen restores its buttons and schedules a finish.
        try {
          this.closeButton.setVisibility(View.VISIBLE);
          updateActionButtonVisibility();
          this.closeButton.setEnabled(true);
          this.actionButton.setEnabled(true);
          this.progressBar.setVisibility(View.INVISIBLE);
        } catch (Exception ignored) {
        }
        scheduleFinish();
      }
    } catch (Exception ignored) {
      // If anything above throws, the buttons are restored but no finish is scheduled, so the
      // screen stays open until Close is tapped again.
      try {
        this.closeButton.setVisibility(View.VISIBLE);
        updateActionButtonVisibility();
        this.closeButton.setEnabled(true);
        this.actionButton.setEnabled(true);
        this.progressBar.setVisibility(View.INVISIBLE);
      } catch (Exception ignoredAgain) {
      }
    }
  }

  @Override
  protected void onCreate(Bundle bundle) {
    // Runs before super.onCreate and setContentView, so whatever it applies is in place before the
    // layout is inflated.
    ThemeHelper.applyThemeFromPrefs(this);
    super.onCreate(bundle);
    AppSettings.applyDynamicColors(this);
    setContentView(2131492898);
    this.animation = null;
    resetAdState();
    this.promptShown = false;
    // Runs before setupActionButton, which reads the second counter to choose the button's role.
    AppSettings.syncCompletionQty2(getApplicationContext());
    this.messageText = (TextView) findViewById(2131296795);
    this.closeButton = (Button) findViewById(2131296394);
    this.actionButton = (Button) findViewById(2131296395);
    this.progressBar = (ProgressBar) findViewById(2131296682);
    this.image = (ImageView) findViewById(2131296537);
    this.closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        UnpluggedActivity.this.handleCloseClick();
      }
    });
    setupActionButton();
    // After a low-battery alarm, a different title and image description are used.
    if (!BatteryService.fullChargeMode) {
      this.image.setContentDescription(getString(2131886343));
      setTitle(2131886615);
    }
    // Touches outside a dialog-style window will not close this activity.
    setFinishOnTouchOutside(false);
  }

  @Override
  protected void onPause() {
    super.onPause();
    isShowing = false;
    if (this.waitingForLoader) {
      cancelLoaderWait();
    }
    if (this.waitingForInterstitial) {
      cancelInterstitialWait();
    }
    stopAnimation();
    cancelScheduledFinish();
  }

  @Override
  protected void onResume() {
    super.onResume();
    isShowing = true;
    boolean appOpenAdAvailable = false;
    // The message is rebuilt on each resume, so the charge duration and percentage shown are read
    // fresh from AppSettings every time.
    if (BatteryService.fullChargeMode) {
      // Html.fromHtml with a flags argument exists from API 24. Older versions use the
      // one-argument form.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        if (AppSettings.isCustomBatteryPercentageEnabled(getApplicationContext())) {
          this.messageText.setText(Html.fromHtml(String.format(getString(2131886608), AppSettings.getCustomBatteryPercentage(getApplicationContext()), getChargeDuration()), Html.FROM_HTML_MODE_LEGACY));
        } else {
          this.messageText.setText(Html.fromHtml(String.format(getString(2131886607), getChargeDuration()), Html.FROM_HTML_MODE_LEGACY));
        }
      } else if (AppSettings.isCustomBatteryPercentageEnabled(getApplicationContext())) {
        this.messageText.setText(Html.fromHtml(String.format(getString(2131886608), AppSettings.getCustomBatteryPercentage(getApplicationContext()), getChargeDuration())));
      } else {
        this.messageText.setText(Html.fromHtml(String.format(getString(2131886607), getChargeDuration())));
      }
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      this.messageText.setText(Html.fromHtml(String.format(getString(2131886609), getChargeDuration()), Html.FROM_HTML_MODE_LEGACY));
    } else {
      this.messageText.setText(Html.fromHtml(String.format(getString(2131886609), getChargeDuration())));
    }
    startAnimation();
    // The app-open ad is considered only when the launching intent carries the notification-click
    // extra and both settings and consent allow ads.
    if (AppSettings.shouldShowInterstitial(this) && ConsentManager.canShowAds(this)) {
      try {
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("setNotificationClickedToTrue")) {
          appOpenAdAvailable = ((SyrupyApplication) getApplication()).isAdReadyOrLoad(this);
        }
      } catch (Exception ignored) {
      }
    }
    // When either counter check passes and no prompt has been shown, the promo dialog runs instead
    // of the app-open ad, so the two never appear in the same resume.
    if ((!AppSettings.isCompletionQtyAtLeastFour(this) && !AppSettings.isCompletionQty2AtLeastSix(this)) || this.promptShown) {
      if (appOpenAdAvailable) {
        try {
          ((SyrupyApplication) getApplication()).showAdIfAllowed(this);
        } catch (Exception ignored) {
        }
      }
    } else {
      showPromoDialog();
    }
    // A new interstitial load starts only when none is in progress and no app-open ad was found
    // ready or loading.
    if (!this.isLoadingAd && !appOpenAdAvailable) {
      loadInterstitial();
    }
  }
}
