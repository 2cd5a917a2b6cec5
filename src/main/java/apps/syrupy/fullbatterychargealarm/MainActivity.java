/*
 * Main screen of a battery-charge alarm app: it shows whether monitoring is on, lets the user
 * switch it on or off, and steps through permission, setup and promotion dialogs while it manages
 * banner, interstitial and app-open ads. onCreate picks a layout, sets up the ad views and wires
 * the four buttons. onResume resets the ad retry counters, redraws the status views, checks the
 * package name and signing certificate, and then runs performStartupFlow. That flow either
 * recreates the activity for a newly ready app-open ad, or goes through consent loading into
 * continueStartup, which shows at most one pending dialog or ad per pass. Enabling runs through
 * handleEnableClick, which stops at the first missing permission; permission callbacks re-enter
 * it, and continueStartup re-enters it through the exactAlarmPrompted and pendingPermissionRetry
 * flags.
 */
package apps.syrupy.fullbatterychargealarm;

import app.attrs.ActivityInitializer;
import app.attrs.WindowThemeHelper;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.ump.FormError;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import nl.dionsegijn.konfetti.core.PartyFactory;
import nl.dionsegijn.konfetti.core.Position;
import nl.dionsegijn.konfetti.core.emitter.Emitter;
import nl.dionsegijn.konfetti.core.emitter.EmitterConfig;
import nl.dionsegijn.konfetti.core.models.Shape;
import nl.dionsegijn.konfetti.xml.KonfettiView;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

/**
 * The activity is its own click listener for the enable, disable, settings and info buttons, and
 * onClick tells them apart by comparing view references.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * In container mode this view is created in code and added to adContainer; otherwise it comes
     * from the layout. Every use checks it for null first.
     */
    private AdView bannerAdView;
    /**
     * Set only in container mode, where computeAdSize reads its measured width.
     */
    private FrameLayout adContainer;
    /**
     * Set once the user has been sent to the exact-alarm settings screen. While it is true,
     * handleEnableClick skips that dialog, and continueStartup calls handleEnableClick again on
     * return so that enabling can finish.
     */
    private boolean exactAlarmPrompted = false;
    /**
     * Makes consent loading start at most once per activity instance; onCreate resets it.
     */
    private boolean consentRequested = false;
    /**
     * Set on the first global layout of adContainer so that setupBannerAd runs once; in container
     * mode maybeLoadBannerAd loads only after this is true.
     */
    private boolean adsInitialized = false;
    /**
     * Reset to 0 in onResume and when a banner loads; the failure handler changes it only while it
     * is negative.
     */
    int bannerRetryCount = 0;
    ImageView enabledIcon, disabledIcon;
    TextView enabledText, disabledText;
    VectorDrawableButton enableButton, disableButton;
    Button settingsButton, infoButton;
    PulsatorLayout pulsator;
    /**
     * Static and volatile so that it survives recreate(). performStartupFlow sets it when an
     * app-open ad becomes ready after onCreate, and clears it just before recreating.
     */
    static volatile boolean needsRecreate;
    /**
     * Static so that it outlives this instance while PermissionActivity is in front. The next
     * handleEnableClick consumes it and either activates monitoring or only shows the saved toast.
     */
    private static boolean pendingPermissionRetry;

    /**
     * Holds a loaded interstitial until it is shown; null means none is held. It is cleared after
     * a dismissal or a failed show.
     */
    private InterstitialAd interstitialAd = null;

    /**
     * Follows the same rules as bannerRetryCount, but for interstitial loads.
     */
    int interstitialRetryCount = 0;
    /**
     * Allows at most one rate or share prompt per activity creation; onCreate resets it.
     */
    boolean promptShown;
    boolean startupFlag = false;
    /**
     * Picks both the layout and the way the banner view is obtained. chooseAdMode sets it before
     * setContentLayout and initStartupState read it.
     */
    boolean useBannerAd = false;
    /**
     * True when an app-open ad was ready at startup. loadBannerAd does nothing while it is set,
     * and the app-open ad's completion callback clears it.
     */
    boolean appOpenAdLoaded = false;
    /**
     * Public static flag that is true between onResume and onPause.
     */
    public static boolean resumed;

    /**
     * Sets the static firstBatteryEvent flag before the preview starts. Callers set
     * AlarmPreviewActivity.pluggedIn first to choose which alarm the preview plays.
     */
    private void launchAlarmPreview() {
        AlarmPreviewActivity.firstBatteryEvent = true;
        startActivity(new Intent(this, AlarmPreviewActivity.class));
    }

    // === Static helper ===
    public static boolean isSetupComplete(Context context) {
        // All three permissions must be present, and the checks stop at the first one that is
        // missing.
        return AlarmPermissionHelper.canScheduleExactAlarms(context)
                && NotificationPermissionHelper.hasNotificationPermission(context)
                && FullScreenIntentHelper.canUseFullScreenIntent(context);
    }

    // Shows the next pending setup step.
    private void showNextSetupStep() {
        // Device instructions come first and are shown only until they are marked as shown. Each
        // call shows at most one step and returns, so the next step appears on a later call.
        if (DeviceInstructions.needsSpecialInstructions() && !DeviceInstructions.isInstructionsShown(getApplicationContext())) {
            DeviceInstructions.showInstructionsIfNeeded(this);
            return;
        }
        if (AlarmNotifications.isNotificationSetupNeeded(this)) {
            AlarmNotifications.ensureNotificationsEnabled(this);
            return;
        }
        // Reached only when neither device instructions nor notification setup is pending.
        AppSettings.showFeedbackDialogIfNeeded(this);
    }

    private void previewAlarmOn() {
        // Used for the full-charge preview button in the battery tips dialog.
        AlarmPreviewActivity.pluggedIn = true;
        launchAlarmPreview();
    }

    private void previewAlarmOff() {
        // Used for the low-battery preview, which the tips dialog offers only when that alarm is
        // enabled.
        AlarmPreviewActivity.pluggedIn = false;
        launchAlarmPreview();
    }

    private void refreshStatusAnimated() {
        updateStatusViews(true);
    }

    /**
     * Switches between two view sets based on the saved alarm state. Each view shown in one state
     * has a partner that is INVISIBLE rather than GONE, so the layout keeps its positions.
     * animate=true adds the zoom and fade effects; onResume passes false so that returning to the
     * screen is not animated.
     */
    private void updateStatusViews(boolean animate) {
        if (!AppSettings.isAlarmActive(getApplicationContext())) {
            //monitoring disabled
            enabledIcon.setVisibility(View.INVISIBLE);
            disabledIcon.setVisibility(View.VISIBLE);
            enabledText.setVisibility(View.INVISIBLE);
            disabledText.setVisibility(View.VISIBLE);
            disableButton.setVisibility(View.INVISIBLE);
            enableButton.setVisibility(View.VISIBLE);
            infoButton.setVisibility(View.INVISIBLE);
            settingsButton.setVisibility(View.VISIBLE);
            try {
                // If stopping the pulse throws, hiding the pulsator keeps a pulsing ring off the
                // disabled screen.
                pulsator.stop();
            } catch (Exception ex) {
                pulsator.setVisibility(View.INVISIBLE);
            }
        } else {
            //monitoring enabled
            enabledIcon.setVisibility(View.VISIBLE);
            if (animate) {
                try {
                    YoYo.with(Techniques.ZoomIn).duration(300).playOn(enabledIcon);
                } catch (Exception e) {
                    // Fallback: clear any pending animation
                    enabledIcon.clearAnimation();
                }
            }
            disabledIcon.setVisibility(View.INVISIBLE);
            // Four message variants come from two settings. For example, a custom level of 80 with
            // the low-battery alarm at 20 formats msg_monitor_desired_andbatterylevel with 80 and
            // then 20, while neither setting gives msg_monitor_default.
            if (AppSettings.isCustomBatteryPercentageEnabled(getApplicationContext())) {
                // Desired percentage set
                if (!BatteryAlarmSettings.isLowBatteryEnabled(getApplicationContext())) {
                    enabledText.setText(String.format(getString(R.string.msg_monitor_desiredpercentage), AppSettings.getCustomBatteryPercentage(getApplicationContext())));
                } else {
                    enabledText.setText(String.format(getString(R.string.msg_monitor_desired_andbatterylevel), AppSettings.getCustomBatteryPercentage(getApplicationContext()), BatteryAlarmSettings.getBatteryPercentage(getApplicationContext())));
                }
            } else {
                // There is no desired percentage set
                if (!BatteryAlarmSettings.isLowBatteryEnabled(getApplicationContext())) {
                    // No desired percentage AND no battery level set
                    enabledText.setText(R.string.msg_monitor_default);
                } else {
                    enabledText.setText(String.format(getString(R.string.msg_monitor_default_andbatterylevel), BatteryAlarmSettings.getBatteryPercentage(getApplicationContext())));
                }
            }
            enabledText.setVisibility(View.VISIBLE);
            if (animate) {
                try {
                    YoYo.with(Techniques.FadeIn).duration(300).playOn(enabledText);
                } catch (Exception e) {
                    // Fallback: clear any pending animation
                    enabledText.clearAnimation();
                }
            }
            disabledText.setVisibility(View.INVISIBLE);
            disableButton.setVisibility(View.VISIBLE);
            enableButton.setVisibility(View.INVISIBLE);
            infoButton.setVisibility(View.VISIBLE);
            settingsButton.setVisibility(View.INVISIBLE);
            try {
                // If starting the pulse throws, it is stopped again and any second failure is
                // ignored, so the status update itself never fails here.
                pulsator.setVisibility(View.VISIBLE);
                pulsator.start();
            } catch (Exception ex) {
                try {
                    pulsator.stop();
                } catch (Exception ignored2) {
                }
            }
        }
    }



    private void requestNotificationPermission() {
        // The POST_NOTIFICATIONS runtime permission exists from API 33, so on older versions
        // nothing is requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        // The asked flag is stored before the request so that handleEnableClick can later tell a
        // permanent denial (no rationale, already asked) from a first request. The result arrives
        // in onRequestPermissionsResult with code 101.
        NotificationPermissionHelper.setNotificationPermissionAsked(this, true);
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
    }

    /**
     * Continues startup: recreates the activity when an app-open ad became available,
     * otherwise runs the consent flow and resumes or pauses the banner ad.
     */
    private void performStartupFlow() {
        // Runs only when no app-open ad was ready during onCreate. Asking again here may find one
        // ready now, and then the activity is recreated so that initStartupState sees
        // appOpenAdLoaded as true and takes the ad path.
        if (isAppOpenAdEligible() && !appOpenAdLoaded) {
            boolean adReady = false;
            try {
                adReady = ((SyrupyApplication) getApplication()).isAdReadyOrLoad(this);
            } catch (Exception ignored) {
            }
            if (adReady) {
                needsRecreate = true;
            }
        }
        if (needsRecreate) {
            // Cleared before recreating so that the next onResume does not recreate again.
            needsRecreate = false;
            recreate();
            return;
        }
        // Normal startup path
        requestConsentOrContinue();
        // The banner is resumed only when no app-open ad is pending. Otherwise it stays paused
        // until the app-open ad's onComplete in continueStartup reloads and resumes it.
        if (!appOpenAdLoaded) {
            resumeBannerAd();
        } else {
            try {
                pauseBannerAd();
            } catch (Exception ignored) {
            }

        }
    }

    private void shareAppFromPrompt() {
        // Used by the share prompt in showPromoDialog; the menu's Share item uses shareApp
        // instead.
        AppSettings.shareApp(this);
    }

    /**
     * Launches the default Android share sheet.
     * Shares a store link so other Google Play users can download our app.
     */
    private void shareApp() {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        // The link is built from the runtime package name, so it follows whatever package ID the
        // app is installed under.
        String shareBody = "https://play.google.com/store/apps/details?id=" + getPackageName();
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        sharingIntent.setType("text/plain");
        startActivity(Intent.createChooser(sharingIntent, getResources().getText(R.string.message_menu_share)));
    }


    /**
     * Checks if more than one setup permission is missing. If so, the user
     * will be sent to PermissionActivity instead of one at a time.
     *
     * @return true if more than one permission is missing
     */
    private boolean hasMultiplePermissionsMissing() {
        // Counts the three setup permissions. For example, if only notifications are missing the
        // count is 1 and the single-permission dialogs are used; if notifications and exact alarms
        // are both missing the count is 2 and the combined PermissionActivity route is used.
        int missing = 0;
        if (!AlarmPermissionHelper.canScheduleExactAlarms(this)) missing++;
        if (!NotificationPermissionHelper.hasNotificationPermission(this)) missing++;
        if (!FullScreenIntentHelper.canUseFullScreenIntent(this)) missing++;
        return missing > 1;
    }

    /**
     * Shows an information dialog with buttons for the pro version and for help.
     */
    private void showInfoDialog() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        // The positive button only closes the dialog; the neutral button leads to the upgrade
        // dialog and the negative button to the HTML help dialog.
        builder.setMessage(2131886196).setTitle(2131886199)
                .setPositiveButton(R.string.alert_button_yes,
                        (dialog, which) -> {
                        })
                .setNeutralButton(R.string.alert_button_viewproversion, (dialog, id) -> showUpgradeDialog())
                .setNegativeButton(R.string.alert_button_learnhow, (dialog, id) -> showHtmlInfoDialog())
                .setCancelable(true)
                .create()
                .show();
    }

    /**
     * Starts the permission steps needed to enable monitoring, then enables it.
     */
    private void handleEnableClick() {
        // After a return from PermissionActivity only the notification permission decides the
        // outcome: if granted, monitoring is activated; if not, a saved toast appears and
        // monitoring stays off.
        if (pendingPermissionRetry) {
            pendingPermissionRetry = false;
            if (hasRequiredPermission()) {
                activateBatteryMonitoring();
                return;
            }
            showSavedToast();
            return;
        }
        // With two or more permissions missing, one dialog sends the user to PermissionActivity
        // and sets pendingPermissionRetry, so a later continueStartup can finish enabling.
        // Cancelling shows the saved toast, and the negative button does nothing.
        if (hasMultiplePermissionsMissing()) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            builder.setMessage(2131886484);
            builder.setTitle(2131886485);
            builder.setCancelable(true);
            builder.setPositiveButton(2131886483, (dialog, which) -> openPermissionScreen(true));
            builder.setNegativeButton(2131886482, (dialog, which) -> {
            });
            builder.setOnCancelListener(dialog -> showSavedToast());
            builder.create().show();
            return;
        }
        if (!NotificationPermissionHelper.hasNotificationPermission(this)) {
            // If the system will show no rationale and the app has asked before, the permission is
            // treated as permanently denied and the user is pointed to app settings. Otherwise an
            // explanatory dialog comes before the system request.
            if (!NotificationPermissionHelper.shouldShowPermissionRationale(this) && NotificationPermissionHelper.wasNotificationPermissionAsked(this)) {
                if (NotificationPermissionHelper.wasNotificationPermissionAsked(this)) {
                    showPermissionDeniedDialog();
                    return;
                }
                requestNotificationPermission();
                return;
            }
            MaterialAlertDialogBuilder builder = NotificationPermissionHelper.buildPermissionDialogOne(this);
            builder.setPositiveButton(2131886136, (dialog, which) -> requestNotificationPermission());
            builder.setNegativeButton(2131886135, (dialog, which) -> {
            });
            builder.create().show();
            return;
        }
        // Shown on API 31 and above unless the user was already sent to settings this round. The
        // positive button only opens settings, and activation happens when continueStartup calls
        // back in with exactAlarmPrompted set. Declining records the dismissal and enables
        // monitoring anyway; cancelling enables it without recording anything.
        if (AlarmPermissionHelper.shouldShowAlarmPermissionDialog(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !exactAlarmPrompted) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            builder.setMessage(2131886217);
            builder.setTitle(2131886219);
            builder.setPositiveButton(2131886218, (dialog, which) -> {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                startActivity(intent);
                exactAlarmPrompted = true;
            });
            builder.setNegativeButton(2131886216, (dialog, which) -> {
                AlarmPermissionHelper.dismissAndroid12Dialog(getApplicationContext());
                activateBatteryMonitoring();
            });
            builder.setOnCancelListener(dialog -> activateBatteryMonitoring());
            builder.setCancelable(true);
            builder.create().show();
            return;
        }
        // Every check has passed, so both retry flags are cleared and continueStartup does not
        // re-enter this method on the next resume.
        exactAlarmPrompted = false;
        pendingPermissionRetry = false;
        activateBatteryMonitoring();
    }

    /**
     * Celebrates a new pro purchase once per purchase token with a toast and confetti.
     */
    private void showKonfettiCelebration() {
        // Both tokens are dereferenced below, so this method expects non-null strings from
        // PurchaseVerifier.
        String purchaseToken = PurchaseVerifier.getPurchaseToken(getApplicationContext());
        String lastPurchase = PurchaseVerifier.getLastConfettiToken(getApplicationContext());
        // Only celebrate once per new purchase; skip if blank or already seen
        if (!purchaseToken.trim().isEmpty() && !lastPurchase.equals(purchaseToken)) {
            // Mark this token as celebrated to avoid replaying on every launch
            PurchaseVerifier.setLastConfettiToken(getApplicationContext(), purchaseToken);
            // The token is stored before the toast and the confetti, so if the confetti setup
            // throws, the celebration is still not repeated on the next launch.
            Toast.makeText(this, R.string.message_proversion_celebration, Toast.LENGTH_LONG).show();
            try {
                // The second argument lets the vector drawable be tinted by the party colours.
                Shape.DrawableShape drawableShape = new Shape.DrawableShape(
                        ContextCompat.getDrawable(getApplicationContext(), R.drawable.recycleviewproupvector),
                        true
                );
                // Emit particles for 2 seconds at 50/sec
                EmitterConfig emitterConfig = new Emitter(2L, TimeUnit.SECONDS).perSecond(50);
                KonfettiView konfettiView = findViewById(R.id.konfettiView);
                // An angle of 90 with a spread of 360 sends particles in every direction. The
                // equal speed bounds fix the speed at 15, and particles start along the top edge
                // between 40% and 60% of the width. Any exception, such as a missing view, is
                // swallowed so that the rest of startup is not affected.
                konfettiView.start(new PartyFactory(emitterConfig)
                        .angle(90)
                        .spread(360)
                        .shapes(Arrays.asList(new Shape[]{
                                Shape.Square.INSTANCE,
                                Shape.Circle.INSTANCE,
                                drawableShape
                        }))
                        .colors(Arrays.asList(
                                0xFCE18A,
                                0xFF726D,
                                0xF4306D,
                                0xB48DEF
                        ))
                        .setSpeedBetween(15f, 15f)
                        // Emission x between 40% and 60% of the width, y at 0
                        .position(new Position.Relative(0.4, 0.0)
                                .between(new Position.Relative(0.6, 0.0)))
                        .build());
            } catch (Exception ignored) {
            }
        }
    }

    private void showSavedToast(){
        // Used when the user leaves the enable flow without monitoring being turned on.
        Toast.makeText(MainActivity.this, R.string.msg_prefs_saved, Toast.LENGTH_LONG).show();
    }

    private void requestAdConsent() {
        // Shows the consent form; the result arrives in onConsentResult.
        ConsentManager.requestConsent(this, this::onConsentResult);
    }

    private void requestConsentOrContinue() {
        // Consent loading runs at most once per instance and only when ads apply. Both callbacks
        // passed here call continueStartup, so startup continues from there and not from this
        // method. On later resumes, or when no ads apply, continueStartup runs directly.
        if (!consentRequested && PurchaseVerifier.shouldShowAds(this)) {
            consentRequested = true;
            ConsentManager.loadConsent(
                    this,
                    this::onConsentLoadFailed,
                    this::onConsentFormError);
            return;
        }
        continueStartup();
    }

    private void showHtmlInfoDialog() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder
                .setMessage(Html.fromHtml(getString(R.string.msg_html_info))) // Set the dialog message
                .setTitle(R.string.title_html_info) // Set the title of the dialog
                .setPositiveButton(R.string.ok, (dialog, id) -> {
                }) // The button only dismisses the dialog
                .setCancelable(true) // Allow the user to cancel the dialog by tapping outside of it
                .create() // Create the dialog
                .show(); // Show the dialog
    }

    /**
     * Activate the actual monitoring and all other processes involved when activated
     */
    private void activateBatteryMonitoring() {
        // Record preference as enabled
        AppSettings.setAlarmActive(getApplicationContext(), true);
        // Starts the polling service and two separate refresh schedules, an intent-service one and
        // a worker; stopMonitoring cancels each of them.
        BatteryService.startBatteryService(this);
        RefreshIntentService.scheduleRefresh(getApplicationContext());
        AlarmRefreshWorker.scheduleRefreshWork(this);
        // The status views are updated before any dialog so the enabled state is visible behind
        // it.
        refreshStatusAnimated();
        // Verify that the Activity still exists
        if (!isFinishing()) {
            // Has the user seen the Follow On setup dialog yet?
            if (!AppSettings.isAlarmEnabledDialogShown(getApplicationContext())) {
                // The user has NOT seen the Follow On Setup Dialog
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                // The first-time reminder mentions the custom percentage when one is set;
                // otherwise it uses the generic message.
                if (AppSettings.isCustomBatteryPercentageEnabled(getApplicationContext())) {
                    // Use desired percentage in user alarm message
                    builder.setMessage(String.format(getString(R.string.msg_first_setup_reminder_percentage), AppSettings.getCustomBatteryPercentage(getApplicationContext())));
                } else {
                    builder.setMessage(2131886204);
                }
                builder.setTitle(2131886206)
                        .setPositiveButton(2131886203,
                                (dialog, which) -> {
                                    // Mark this as shown...
                                    AppSettings.setAlarmEnabledDialogShown(getApplicationContext(), true);
                                    // ...then advance to next step flow.
                                    showNextSetupStep();
                                }
                        )
                        // Be sure to cancel with both cancel motions...
                        .setCancelable(true).setOnCancelListener(dialog -> {
                            // Mark this as shown...
                            AppSettings.setAlarmEnabledDialogShown(getApplicationContext(), true);
                            // ...then advance to next step flow.
                            showNextSetupStep();
                        })
                        .create()
                        .show(); // Show the dialog box.
            } else {
                // User has seen the Follow Up Setup dialog, so go straight to the next step flow
                showNextSetupStep();
            }
        }
        // Show an Interstitial Ad if this is an ad supported version
        showInterstitialAd();
    }

    /**
     * Shows a dialog when the user has denied a permission to send notifications. It offers
     * an option to go to the Settings page for the app to manually grant the permission.
     */
    private void showPermissionDeniedDialog() {
        // A dialog cannot be shown for an activity that is finishing.
        if (isFinishing()) return;
        MaterialAlertDialogBuilder dialogBuilder = NotificationPermissionHelper.buildPermissionDialogTwo(this);
        dialogBuilder.setPositiveButton(R.string.alert_permission_button_goto_settings,
                        (dialog, which) -> {
                            // The package URI opens this app's page in system settings, where the
                            // user can grant notifications by hand; coming back triggers onResume
                            // and startup again.
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        })
                .setNegativeButton(R.string.alert_permission_button_quit, (dialog, which) -> {
                })
                .create()
                .show();
    }


    private boolean hasRequiredPermission() {
        // Only the notification permission counts here, although isSetupComplete also checks exact
        // alarms and full-screen intents.
        return NotificationPermissionHelper.hasNotificationPermission(this);
    }

    /**
     * Shows the pro version dialog, with a privacy options button when the consent
     * form requires one.
     */
    private void showUpgradeDialog() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        // The positive button is the dismissal. The negative button appears only when the consent
        // SDK requires a privacy-options entry, and it reopens the consent form through
        // requestAdConsent.
        builder.setTitle(R.string.title_upgrade_to_pro)
                .setMessage(R.string.msg_upgrade_paywall)
                .setPositiveButton(R.string.alert_button_no_thanks, (dialog, id) -> {
                });

        if (ConsentManager.isConsentFormRequired(this)) {
            builder.setNegativeButton(R.string.unsubscribe, (dialog, which) -> requestAdConsent());
        }

        builder.show();
    }

    private void setupBannerAdListener() {
        // Load results adjust bannerRetryCount, and clicks are counted through AdClickLimit before
        // being passed on.
        bannerAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                // In the retry branch, error codes 3 and 9 double the counter before it is
                // incremented, and a reload happens only while consent still allows ads.
                if (bannerRetryCount < 0) {
                    if (loadAdError.getCode() == 3 || loadAdError.getCode() == 9) {
                        bannerRetryCount *= 2;
                    }
                    if (ConsentManager.canShowAds(getApplicationContext())) {
                        loadBannerAd();
                    }
                    bannerRetryCount++;
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // A successful load resets the retry state for later failures.
                bannerRetryCount = 0;
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdClicked() {
                // Every banner click is recorded before the default handling.
                AdClickLimit.recordClick(getApplicationContext());
                super.onAdClicked();
            }
        });
    }

    private void showPermissionHelpDialog() {
        // Shown when the signing check fails from the settings entry points; its only button opens
        // the store listing.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(R.string.title_permission_needed);
        builder.setMessage(Html.fromHtml(getString(R.string.message_permission_needed)));
        builder.setPositiveButton(R.string.alert_button_moreapps, (dialog, which) -> onPermissionStoreClicked(dialog, which));
        builder.show();
    }

    private void maybeLoadBannerAd() {
        // In fixed-view mode the banner loads at once. In container mode it waits for
        // adsInitialized, because the ad unit ID and the adaptive size are set only in
        // setupBannerAd after the first layout.
        if (bannerAdView != null && ConsentManager.canShowAds(getApplicationContext())) {
            if (!useBannerAd) {
                loadBannerAd();
                return;
            }
            if (adsInitialized) {
                loadBannerAd();
            }
        }
    }

    private void initAdViews() {
        // In container mode the AdView is created in code, so its size can depend on the container
        // width; it therefore waits for a layout pass. In fixed mode the layout's view is used and
        // loaded at once when consent allows.
        if (useBannerAd) {
            if (ConsentManager.canShowAds(this)) {
                AppSettings.requestAds(this);
            }
            adContainer = findViewById(R.id.ad_view_container);
            bannerAdView = new AdView(this);
            setupBannerAdListener();
            adContainer.addView(bannerAdView);
            // Ad size depends on the container width, so wait for layout
            adContainer.getViewTreeObserver().addOnGlobalLayoutListener(this::onAdLayoutReady);
        } else {
            bannerAdView = findViewById(R.id.adView);
            setupBannerAdListener();
            if (ConsentManager.canShowAds(this)) {
                AppSettings.requestAds(this);
                loadBannerAd();
            }
        }
    }

    private void destroyBannerAd() {
        // Only the AdView created in code is destroyed here; the view from the fixed layout is
        // left as it is.
        if (useBannerAd) {
            if (bannerAdView != null) bannerAdView.destroy();
        }
    }

    private void pauseBannerAd() {
        // The banner is paused whenever the activity leaves the foreground, and while an app-open
        // ad is pending.
        if (bannerAdView != null) bannerAdView.pause();
    }

    private void resumeBannerAd() {
        // Resuming also re-runs AppSettings.requestAds, and both happen only when consent allows
        // ads.
        if (bannerAdView != null && ConsentManager.canShowAds(this)) {
            AppSettings.requestAds(this);
            bannerAdView.resume();
        }
    }

    private void loadBannerAd() {
        // Every banner load goes through this gate, so no banner is requested while an app-open ad
        // is pending.
        if (bannerAdView != null && !appOpenAdLoaded) {
            bannerAdView.loadAd(ConsentManager.createAdRequest(this));
        }
    }

    private void showPromoDialog() {
        if (isFinishing()) return;
        // The rate dialog takes priority over the share prompt, and promptShown limits them to one
        // per activity creation.
        if (AppSettings.isCompletionQtyAtLeastFour(this) && !promptShown) {
            promptShown = true;
            RateAppDialogs.showRateDialog(this);
            return;
        }
        if (AppSettings.isCompletionQty2AtLeastSix(this) && !promptShown) {
            promptShown = true;
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            // Sharing or declining sets the second counter to its maximum. A cancel is a coin flip
            // between setting it to 4 and setting it to the maximum, so some users are prompted
            // again later.
            builder.setMessage(2131886288)
                    .setPositiveButton(2131886290,
                            (dialog, which) -> {
                                AppSettings.setCompletionQty2Max(getApplicationContext());
                                shareAppFromPrompt();
                            })
                    .setNegativeButton(2131886289,
                            (dialog, which) -> {
                                AppSettings.setCompletionQty2Max(getApplicationContext());
                            })
                    .setCancelable(true).setOnCancelListener(dialog -> {
                        // Randomly postpone or dismiss the prompt when cancelled
                        if (Math.random() < .5) {
                            AppSettings.setCompletionQty2To4(getApplicationContext());
                        } else {
                            AppSettings.setCompletionQty2Max(getApplicationContext());
                        }
                    });
            // If setting the first title or showing the dialog throws, an identical dialog with
            // the other title is built from scratch and shown instead.
            try {
                builder.setTitle(2131886292);
                builder.create()
                        .show();
            } catch (Exception e) {
                // Fall back to a dialog with the alternative title
                MaterialAlertDialogBuilder promoBuilder = new MaterialAlertDialogBuilder(this);
                promoBuilder.setMessage(2131886288)
                        .setTitle(2131886291)
                        .setPositiveButton(2131886290,
                                (dialog, which) -> {
                                    AppSettings.setCompletionQty2Max(getApplicationContext());
                                    shareAppFromPrompt();
                                })
                        .setNegativeButton(2131886289,
                                (dialog, which) -> {
                                    AppSettings.setCompletionQty2Max(getApplicationContext());
                                })
                        .setCancelable(true).setOnCancelListener(dialog -> {
                            // Randomly postpone or dismiss the prompt when cancelled
                            if (Math.random() < .5) {
                                AppSettings.setCompletionQty2To4(getApplicationContext());
                            } else {
                                AppSettings.setCompletionQty2Max(getApplicationContext());
                            }
                        });
                promoBuilder.create()
                        .show();
            }
        }
    }

    private void stopMonitoring() {
        // Reverses activateBatteryMonitoring. The disabled state is saved first, then the battery
        // service is stopped, AlarmService is asked to stop, and both refresh schedules are
        // cancelled.
        AppSettings.setAlarmActive(getApplicationContext(), false);
        stopService(new Intent(this, BatteryService.class));
        // AlarmService is stopped through its own helper instead of stopService.
        AlarmService.requestStop(this);
        // Cancel the scheduled refresh work
        RefreshIntentService.cancelRefresh(getApplicationContext());
        AlarmRefreshWorker.cancelRefreshWork(this);
        refreshStatusAnimated();
    }

    private AdSize computeAdSize() {
        // Works out the adaptive banner width in dp as the container width in pixels divided by
        // density, using the full window width when the container has not been measured yet (width
        // 0). For example, 1080 px at density 2.75 gives 392.7, which truncates to 392 dp. API 30
        // and above reads the current window metrics; older versions use Display.getMetrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final Rect windowBounds = getWindowManager().getCurrentWindowMetrics().getBounds();
            float adWidthPixels = adContainer.getWidth();
            if (adWidthPixels == 0f) adWidthPixels = windowBounds.width();
            int adWidth = (int) (adWidthPixels / getResources().getDisplayMetrics().density);
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
        } else {
            final Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            float density = outMetrics.density;
            float adWidthPixels = adContainer.getWidth();
            if (adWidthPixels == 0f) adWidthPixels = outMetrics.widthPixels;
            int adWidth = (int) (adWidthPixels / density);
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
        }
    }

    private boolean isAppOpenAdEligible() {
        // Uses the same preference check as the interstitial, plus the consent check.
        return AppSettings.shouldShowInterstitial(this) && ConsentManager.canShowAds(this);
    }

    private boolean isInterstitialLoaded() {
        // A null field means that no interstitial is held.
        return interstitialAd != null;
    }


    private void onAdLayoutReady() {
        // The flag is set before setupBannerAd so that repeated layout callbacks do nothing.
        if (!adsInitialized) {
            adsInitialized = true;
            setupBannerAd();
        }
    }

    private void onUpdateStoreClicked(DialogInterface dialog, int which) {
        // Opens the store listing from the failed-check dialog.
        openPlayStore();
    }

    private void onRecheckDismissed(DialogInterface dialog) {
        // Dismissing the failed-check dialog continues with the normal startup flow.
        performStartupFlow();
    }

    private void onConsentResult(@Nullable FormError formError) {
        // Reached after the consent form opened from the upgrade dialog. It does not call
        // continueStartup, because the startup chain is not waiting on it.
        if (formError != null) {
            ConsentManager.showConsentError(this);
        }
        ConsentManager.syncConsentState(this);
        // Every caller passes false, which stores the non-personalized ad preference.
        updateAdPreference(false);
        maybeLoadBannerAd();
    }

    private void onConsentLoadFailed(@Nullable FormError formError) {
        // Same steps as onConsentResult, then startup continues, because requestConsentOrContinue
        // returned without running continueStartup.
        ConsentManager.syncConsentState(this);
        updateAdPreference(false);
        maybeLoadBannerAd();
        continueStartup();
    }

    private void onConsentFormError(@Nullable FormError formError) {
        // Handled in the same way as a load failure, so startup continues whether or not the form
        // worked.
        ConsentManager.syncConsentState(this);
        updateAdPreference(false);
        maybeLoadBannerAd();
        continueStartup();
    }

    private void onPermissionStoreClicked(DialogInterface dialog, int which) {
        openPlayStore();
    }

    private void openPermissionScreen(boolean retry) {
        // The retry flag is set only when the user is to come back and finish enabling; the menu's
        // permission entry calls PermissionActivity.startNormal instead.
        if (retry) {
            pendingPermissionRetry = true;
        }
        PermissionActivity.startFromSettings(this);
    }

    private void setupBannerAd() {
        // The unit ID and size must both be set before loadAd. Runs only once, from
        // onAdLayoutReady.
        String unitId = "ca-app-pub-0000000000000000/0000000000";
        bannerAdView.setAdUnitId(unitId);
        // Runs after layout so that adContainer has a measured width.
        AdSize adSize = computeAdSize();
        bannerAdView.setAdSize(adSize);
        if (ConsentManager.canShowAds(this)) {
            AppSettings.requestAds(this);
            loadBannerAd();
        }
    }

    private void loadInterstitialAd() {

        // A load is started only when consent and the interstitial preference allow it and no ad
        // is already held, so repeated calls do not stack requests.
        if (ConsentManager.canShowAds(this)) {
            AppSettings.requestAds(this);
            if (AppSettings.shouldShowInterstitial(getApplicationContext())
                    // Verify that there is not already a loaded Interstitial Ad
                    && !isInterstitialLoaded()) {
                InterstitialAdLoadCallback interstitialAdLoadCallback = new InterstitialAdLoadCallback() {

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        interstitialAd = null;
                        super.onAdFailedToLoad(loadAdError);
                        // Same retry rule as the banner: codes 3 and 9 double the counter, which
                        // is then incremented, and a reload happens only while consent allows ads.
                        if (interstitialRetryCount < 0) {
                            if (loadAdError.getCode() == 3 || loadAdError.getCode() == 9) {
                                interstitialRetryCount *= 2;
                            }
                            interstitialRetryCount++;
                            if (ConsentManager.canShowAds(getApplicationContext())) {
                                loadInterstitialAd();
                            }
                        }
                    }

                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // we have loaded the interstitialAd. Hold it.
                        MainActivity.this.interstitialAd = interstitialAd;
                        // A successful load resets the retry counter.
                        interstitialRetryCount = 0;
                    }
                };
                String interstitialUnitId = "ca-app-pub-0000000000000000/1111111111";
                InterstitialAd.load(this, interstitialUnitId, ConsentManager.createAdRequest(this), interstitialAdLoadCallback);
            }
        }
    }

    private void showBatteryTipsDialog() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setMessage(2131886278)
                .setTitle(2131886279);
        String buttonString = getString(2131886276);
        String buttonStringPercentage;
        // The positive label names the percentage alarm only when a custom level below 100 is set.
        // For example, a custom level of 90 uses play_percentage_alarm, while 100 or no custom
        // level uses the default label; both play the plugged-in preview.
        if (AppSettings.isCustomBatteryPercentageEnabled(this) && AppSettings.getCustomBatteryPercentage(this) < 100) {
            buttonStringPercentage = getString(R.string.play_percentage_alarm);
        } else {
            buttonStringPercentage = buttonString;
        }

        /*
        Preview Alarm #1 (Plugged in)
         */
        builder.setPositiveButton(buttonStringPercentage,
                (dialog, which) -> previewAlarmOn());

        /*
        Preview Alarm #2 (Unplugged)
         */
        if (BatteryAlarmSettings.isLowBatteryEnabled(this)) {
            // The unplugged preview is offered only when the low-battery alarm is enabled.
            builder.setNegativeButton(R.string.play_battery_level_alarm,
                    (dialog, which) -> previewAlarmOff());
        }
        // The neutral button and cancelling both just close the dialog.
        builder.setNeutralButton(2131886274, (dialog, which) -> {
        });
        builder.setCancelable(true)
                .setOnCancelListener(dialog -> {
                })
                .create()
                .show();
    }

    /**
     * Chooses between the layout with an ad container and the one with a fixed ad view.
     */
    private void chooseAdMode() {
        useBannerAd = false;
        // nextInt(100) returns a value from 0 to 99, so the comparison below holds for every draw
        // and useBannerAd ends up true.
        int oddOrEven = new Random().nextInt(100);
        if (oddOrEven < 100) {
            useBannerAd = true;
        }
    }

    private void setContentLayout() {
        // Both branches run ActivityInitializer before setContentView. The container layout
        // supplies ad_view_container and the other layout supplies adView, matching the two modes
        // in initAdViews. Must run after chooseAdMode and before any findViewById.
        if (useBannerAd) {
            ActivityInitializer.initialize(this);
            setContentView(R.layout.activity_main_splash);
        } else {
            ActivityInitializer.initialize(this);
            setContentView(R.layout.activity_main);
        }
    }

    // Initialize global and ad state for the current launch.
    private void initStartupState() {
        AppSettings.requestAds(this);
        // appOpenAdLoaded is set before initAdViews, so in fixed-view mode the immediate
        // loadBannerAd is skipped when an app-open ad is ready; an exception counts as not ready.
        appOpenAdLoaded = false;
        if (isAppOpenAdEligible()) {
            try {
                appOpenAdLoaded = ((SyrupyApplication) getApplication()).isAdReadyOrLoad(this);
            } catch (Exception ignored) {
                appOpenAdLoaded = false;
            }
        }
        initAdViews();
        // Counter reset for this launch; onResume resets both counters again.
        interstitialRetryCount = 0;
    }

    // Checks that the package name matches the encoded expected name.
    private boolean matchesExpectedPackage() {
        try {
            // Takes every other table entry, starting with the first, and halves it to get a
            // character. For example, the entries {194, 7, 200, 3} give 97 and 100, which is "ad".
            StringBuilder builder = new StringBuilder();
            boolean flag = true;
            for (int c : EncodedTables.encodedTableSmall) {
                if (flag) {
                    builder.append((char) (c / 2));
                }
                flag = !flag;
            }
            // The rebuilt string must equal the runtime package name exactly.
            return getPackageName().equals(builder.toString());
        } catch (Exception e) {
            // Any exception while building the string counts as a match.
            return true;
        }
    }


    private boolean hasValidSignature() {
        try {
            Signature[] signatures;
            // Below API 28 the deprecated GET_SIGNATURES flag is used. From API 28, SigningInfo
            // supplies the APK's signers when there are several, and otherwise the certificate
            // history, which can include earlier rotated certificates.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                signatures = getPackageManager()
                        .getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES)
                        .signatures;
            } else {
                PackageInfo pInfo = getPackageManager()
                        .getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo signingInfo = pInfo.signingInfo;
                if (signingInfo.hasMultipleSigners()) {
                    signatures = signingInfo.getApkContentsSigners();
                } else {
                    signatures = signingInfo.getSigningCertificateHistory();
                }
            }
            // pattern built piecewise: prefix + wildcards + suffix
            StringBuilder patternBuilder = new StringBuilder();
            // Builds a case-insensitive pattern of "L=", then any three characters, then "awa",
            // which is searched for anywhere in each certificate's subject name.
            patternBuilder.append("L=");
            for (int i = 0; i < 3; i++) patternBuilder.append(".");
            patternBuilder.append("awa");
            Pattern pattern = Pattern.compile(patternBuilder.toString(), Pattern.CASE_INSENSITIVE);

            // Every certificate is parsed as X.509 and its subject read in RFC 1779 form.
            for (Signature sig : signatures) {
                byte[] certRawBytes = sig.toByteArray();
                ByteArrayInputStream rawCertStream = new ByteArrayInputStream(certRawBytes);
                X509Certificate cert = (X509Certificate)
                        CertificateFactory.getInstance("X509").generateCertificate(rawCertStream);
                String dn = cert.getSubjectX500Principal().getName("RFC1779");
                if (!pattern.matcher(dn).find()) {
                    // The first certificate without a match ends the check, and the result then
                    // depends only on the grace count being below 1.
                    return AppSettings.getGraceCount(this) < 1;
                }
            }
        } catch (Exception ex) {
            // Any failure to read or parse the certificates counts as invalid.
            return false;
        }
        // Reached only when every certificate's subject matches.
        return true;
    }

    private void continueStartup(){
        // The interstitial is preloaded first so that it may be ready when the user later enables
        // or disables monitoring.
        loadInterstitialAd();
        // While monitoring is already on, leftover retry flags are dropped so that the enable flow
        // is not re-entered below.
        if (AppSettings.isAlarmActive(getApplicationContext())) {
            exactAlarmPrompted = false;
            pendingPermissionRetry = false;
        }
        // The branches form a priority chain, and each one shows a single thing and returns:
        // blocked-notification notice, device instructions, feedback dialog, notification setup,
        // resumed enable flow, exact-alarm dialog, promo prompts, app-open ad, and finally the
        // celebration. Later items wait for a later resume.
        if (NotificationPermissionHelper.shouldShowNotificationPrompt(this)) {
            if (!isFinishing()) {
                // When notifications are blocked, monitoring is switched off before the notice is
                // shown, so the UI does not claim an alarm that cannot ring.
                stopMonitoring();
                MaterialAlertDialogBuilder alertDialogBuilder = NotificationPermissionHelper.buildPermissionDialogThree(this);
                alertDialogBuilder.setPositiveButton(R.string.notifications_blocked_ok, (dialog, id) -> {
                });
                alertDialogBuilder.create().show();
            }
        } else {
            // Device instructions come first.
            if (DeviceInstructions.needsSpecialInstructions() && AppSettings.isAlarmActive(getApplicationContext())) {
                if (!DeviceInstructions.isInstructionsShown(getApplicationContext())) {
                    DeviceInstructions.showInstructionsIfNeeded(this);
                    return;
                }
            }
            if (AppSettings.isAlarmActive(this) && !AppSettings.isForegroundCheckShown(this)) {
                AppSettings.showFeedbackDialogIfNeeded(this);
                return;
            }
            if (AppSettings.isAlarmActive(this) && AlarmNotifications.isNotificationSetupNeeded(this)) {
                AlarmNotifications.ensureNotificationsEnabled(this);
                return;
            }
            if (!AlarmNotifications.isNotificationSetupNeeded(this)) {
                // The alarm notification is cancelled only when no notification setup is pending.
                AlarmNotifications.cancelAlarmNotification(this);
            }
            if (exactAlarmPrompted || pendingPermissionRetry) {
                // The user came back from exact-alarm settings or from PermissionActivity, so the
                // enable flow runs again and continues from the next missing step.
                handleEnableClick();
                return;
            }
            if (AppSettings.isAlarmActive(getApplicationContext()) && AlarmPermissionHelper.shouldShowAlarmPermissionDialog(this)) {
                AlarmPermissionHelper.showExactAlarmPermissionDialog(this);
                return;
            }
            if ((AppSettings.isCompletionQtyAtLeastFour(this) || AppSettings.isCompletionQty2AtLeastSix(this)) && !promptShown) {
                showPromoDialog();
                return;
            }
            // Shows the app-open ad that was ready at startup. Its completion clears
            // appOpenAdLoaded and then reloads and resumes the banner that was held back. The
            // method returns whether or not the ad shows, so the celebration waits for a later
            // pass.
            if (isAppOpenAdEligible() && appOpenAdLoaded) {
                try {
                    ((SyrupyApplication) getApplication()).showAdWithCallback(this, new SyrupyApplication.AdCallback() {
                        @Override
                        public void onComplete() {
                            try {
                                appOpenAdLoaded = false;
                                if (ConsentManager.canShowAds(getApplicationContext())) {
                                    loadBannerAd();
                                    resumeBannerAd();
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    });
                } catch (Exception ignored2) {
                }
                return;
            }
            showKonfettiCelebration();
        }
    }

    private void openPlayStore() {
        String appPackageName = getPackageName();
        // The market: scheme opens the store app; the flags launch it as a separate document that
        // is not kept in history.
        Uri uri = Uri.parse("market://details?id=" + appPackageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // If no app handles market: links, the web listing opens instead; this second start is
            // not guarded.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Shows an Interstitial Ad.
     * If no Interstitial Ad has been loaded yet, this method is a no-op.
     */
    void showInterstitialAd() {
        if (AppSettings.shouldShowInterstitial(getApplicationContext()) && ConsentManager.canShowAds(this)) {
            try {
                if (isInterstitialLoaded()) {
                    // The callbacks are attached before show(). A dismissal drops the used ad and
                    // preloads the next one. A failed show drops it and reloads only for error
                    // code 1. A successful show resets the interstitial count in AppSettings.
                    interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdClicked() {
                            AdClickLimit.recordClick(getApplicationContext());
                            super.onAdClicked();
                        }

                        // Drop the used ad and load a new one.
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            super.onAdDismissedFullScreenContent();
                            interstitialAd = null;
                            loadInterstitialAd();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                            super.onAdFailedToShowFullScreenContent(adError);
                            interstitialAd = null;
                            if (adError.getCode() == 1) {
                                loadInterstitialAd();
                            }
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            AppSettings.resetIntCount(getApplicationContext());
                            super.onAdShowedFullScreenContent();
                        }
                    });
                    // Show this ad interstitial in this Activity
                    interstitialAd.show(this);
                }
            } catch (Exception e) {
            }
        }
    }

    void updateAdPreference(boolean personalizedAdRequests) {
        // All callers shown here pass false, so the disable branch is the one in use.
        if (personalizedAdRequests) {
            AppSettings.enableAdPreference(this);
        } else {
            AppSettings.disableAdPreference(this);
        }
    }


    @Override
    public void onClick(View view) {
        // Buttons are told apart by reference, which works because the fields hold the same view
        // objects that were registered in onCreate.
        if (view == enableButton) {
            // Enable alarm button was clicked
            handleEnableClick();
        } else if (view == disableButton) {
            // Disable alarm button was clicked - turn off the alarm
            stopMonitoring();
            // Show an interstitial ad to the user
            showInterstitialAd();
        } else if (view == settingsButton) {
            // Settings opens only when the signing check passes; otherwise the help dialog with a
            // store link appears. Preferences are moved to credential-protected storage before
            // SettingsActivity starts.
            if (!hasValidSignature()) {
                showPermissionHelpDialog();
            } else {
                DirectBootPrefs.migrateToCredentialed(this);
                startActivity(new Intent(this, SettingsActivity.class));
            }
        } else if (view == infoButton) {
            showBatteryTipsDialog();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that it takes effect for the window that
        // onCreate sets up.
        ThemeHelper.applyThemeFromPrefs(this);
        adsInitialized = false;

        super.onCreate(savedInstanceState);
        AppSettings.applyDynamicColors(this);

        // From here the order matters: the ad mode decides the layout, the layout must exist
        // before initStartupState looks up ad views, and the status views must be found before
        // refreshStatusAnimated uses them.
        WindowThemeHelper.apply(this, getWindow());

        // Choose the ad layout variant
        chooseAdMode();

        // Set up the display layout
        setContentLayout();

        // Reset per-activity guard for consent+ads flow
        consentRequested = false;
        // Back simply finishes this activity.
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                // Handle back press
                finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);

        // Initialize global state, ad views, and AppOpen load if eligible
        initStartupState();

        promptShown = false;

        // Runs on every creation, before the promo counters are read in continueStartup.
        AppSettings.syncCompletionQty2(getApplicationContext());

        startupFlag = false;
        // Grab a reference to the image views
        enabledIcon = findViewById(R.id.enabledicon);
        disabledIcon = findViewById(R.id.disabledicon);
        // ... and text views
        enabledText = findViewById(R.id.enabledtext);
        disabledText = findViewById(R.id.disabledtext);
        // ..and grab a reference to the enable and disable buttons
        enableButton = findViewById(R.id.enabledbutton);
        disableButton = findViewById(R.id.disabledbutton);
        // .. and to the settings and info buttons
        settingsButton = findViewById(R.id.settingsbutton);
        infoButton = findViewById(R.id.infobutton);
        // Raises the buttons and icons to the top of their parents' drawing order.
        enableButton.bringToFront();
        disableButton.bringToFront();
        settingsButton.bringToFront();
        infoButton.bringToFront();
        // .. and to the pulsator
        pulsator = findViewById(R.id.pulsator);
        enabledIcon.bringToFront();
        disabledIcon.bringToFront();
        // Allow enable and disable buttons
        enableButton.setOnClickListener(this);
        disableButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);
        // Restarts the polling service whenever the screen opens with monitoring saved as on.
        if (AppSettings.isAlarmActive(getApplicationContext())) {
            // Launch the service to poll for alarms
            BatteryService.startBatteryService(this);
        }
        BatteryAlarmSettings.lowerBatteryPercentage(this);
        // The initial status is drawn with animation on creation; onResume redraws it again
        // without animation.
        refreshStatusAnimated();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items are addressed by position in menu_main, so reordering the menu changes which items
        // these calls affect. Item 3 shows only for even version codes, for example 42 shows it
        // and 43 hides it; item 4 is hidden, items 5 and 6 are shown, items 8 and 9 follow
        // MenuHelper, and item 7 is left unchanged.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        boolean bCheck;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (pInfo.versionCode % 2 == 0) {
                bCheck = true;
            } else {
                bCheck = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            bCheck = false;
        }
        menu.getItem(3).setVisible(bCheck);
        menu.getItem(4).setVisible(false);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // The return value is not used.
            DeviceInstructions.needsSpecialInstructions();
        }
        menu.getItem(5).setVisible(true);
        menu.getItem(6).setVisible(true);
        menu.getItem(8).setVisible(MenuHelper.isBatteryOptimizationItemVisible(this));
        menu.getItem(9).setVisible(MenuHelper.isDeviceInstructionsItemVisible(this));
        return true;
    }

    @Override
    protected void onDestroy() {
        // Destroys the code-created banner before the activity is torn down.
        destroyBannerAd();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Grab the ID of the menu item selected
        int id = item.getItemId();
        // Launch the Settings Activity if the "Settings" menu item is selected
        if (id == R.id.SettingsItem) {
            // Same signing check and preference move as the settings button in onClick.
            if (!hasValidSignature()) {
                showPermissionHelpDialog();
            } else {
                DirectBootPrefs.migrateToCredentialed(this);
                Intent newIntent = new Intent(this, SettingsActivity.class);
                startActivity(newIntent);
            }
        } else if (id == R.id.ShareItem) {
            // Prompt the user to share the app
            shareApp();
        } else if (id == R.id.FeedbackItem) {
            // Feedback and Rating both open the store listing.
            openPlayStore();
        } else if (id == R.id.Rating) {
            // Give a rating here
            openPlayStore();
        } else if (id == R.id.EnableAlarm) {
            showInfoDialog();
        } else if (id == R.id.upgrade) {
            startActivity(new Intent(this, SubscriptionLoadingActivity.class));
        } else if (id == R.id.permission) {
            // Starts PermissionActivity without setting the retry flag, so returning does not
            // resume the enable flow.
            PermissionActivity.startNormal(this);
        } else if (id == R.id.batteryTips) {
            showBatteryTipsDialog();
        } else if (id == R.id.menu_ignore_battery_optimization) {
            MenuHelper.openBatteryOptimization(this);
        } else if (id == R.id.menu_device_instructions) {
            MenuHelper.openDeviceInstructions(this);
        } else {
            // Unhandled items fall through to the default handling; handled ones return true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on every pause, so it is true only while the activity is in the foreground.
        resumed = false;
        // The banner is paused whenever the activity leaves the foreground. resumeBannerAd resumes
        // it only when ads may be requested.
        pauseBannerAd();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 101 is the request code used by requestNotificationPermission. A grant re-enters
        // handleEnableClick to continue with the next step; a denial does nothing here.
        if (requestCode == 101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                handleEnableClick();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both retry counters start again from 0 on each return to the foreground.
        interstitialRetryCount = 0;
        bannerRetryCount = 0;
        resumed = true;
        // Update the UI to reflect the current monitoring state
        updateStatusViews(false);
        // If either the package name or the signing check fails, startup stops and a dialog with a
        // store link is shown. Dismissing it runs performStartupFlow through onRecheckDismissed.
        if (!matchesExpectedPackage() || !hasValidSignature()) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            builder.setTitle(R.string.title_permission_needed);
            builder.setMessage(Html.fromHtml(getString(R.string.message_permission_needed)));
            builder.setPositiveButton(R.string.alert_button_moreapps,
                    (dialog, which) -> onUpdateStoreClicked(dialog, which));
            builder.setOnCancelListener(dialog -> onRecheckDismissed(dialog)).show();
            return;
        }
        // Runs on every resume, so the dialog chain in continueStartup moves forward one step each
        // time the user comes back.
        performStartupFlow();
    }
}
