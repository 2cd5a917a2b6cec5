/*
 * Chains the app-rating dialogs: a first rate-or-feedback question, then a store prompt or a
 * dismissal, with progress kept in AppSettings counters and the NR flag. showRateDialogIfNeeded
 * shows nothing until isCompletionQtyAtLeastFour holds. It then picks the first question, or the
 * shorter store prompt once the NR flag is set. Rating and dismissing both call
 * setCompletionQtyMax, while cancelling the first question calls resetCompletionQty instead. The
 * store listing opens through the market scheme, with a web URL as fallback.
 */
package apps.syrupy.fullbatterychargealarm;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

abstract class RateAppDialogs {
    static void showRateDialog(Activity activity) {
        showRateDialogIfNeeded(activity, false);
    }

    /**
     * test only swaps the message text; the flow stays the same.
     */
    static void showRateDialogIfNeeded(Activity activity, boolean test) {
        if (!AppSettings.isCompletionQtyAtLeastFour(activity)) {
            return;
        }
        if (AppSettings.isNrFlagSet(activity)) {
            showRatePromptVariant(activity, test);
        } else {
            showRateOrFeedbackDialog(activity, test);
        }
    }

    static void showRateOrFeedbackDialog(Activity activity, boolean test) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        if (test) {
            builder.setMessage(R.string.rateit2Text);
        } else {
            builder.setMessage(R.string.rateitText);
        }
        builder.setTitle(R.string.gemButton);
        builder.setPositiveButton(R.string.yesNo, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0, int arg1) {
                // Both answers set the NR flag, so the next call that passes the gate goes to
                // showRatePromptVariant instead of this dialog.
                AppSettings.setNrFlag(activity, true);
                showSecondaryRatePrompt(activity);
            }

        });
        builder.setNegativeButton(R.string.noButton, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0, int arg1) {
                AppSettings.setNrFlag(activity, true);
                dismissRatePrompt(activity);
                Toast.makeText(activity, R.string.feedbackText2, Toast.LENGTH_LONG).show();
            }

        });
        builder.setCancelable(true);
        // A back press or an outside tap leaves the NR flag unset, so this question can appear
        // again.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                AppSettings.resetCompletionQty(activity);
            }
        });
        builder.create().show();

    }

    static void showSecondaryRatePrompt(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setMessage(R.string.dialog_rate_app_body_yes);
        builder.setTitle(R.string.dialog_rate_app_positive_yes);
        builder.setPositiveButton(R.string.positive_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                markRated(activity);
                openStoreListing(activity);
            }
        });
        builder.setNegativeButton(R.string.rate_app_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissRatePrompt(activity);
            }
        });
        // Back presses and outside taps can't cancel this dialog, so the listener below runs only
        // if the dialog is cancelled from code.
        builder.setCancelable(false);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AppSettings.resetCompletionQty(activity);
            }
        });
        builder.create().show();
    }

    static void showRatePromptVariant(final Activity activity, boolean test) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        if (test) {
            builder.setMessage(R.string.dialog_rate_app_body);
        } else {
            builder.setMessage(R.string.dialog_rate_app_body1);
        }
        builder.setTitle(R.string.dialog_rate_app_title);
        builder.setPositiveButton(R.string.now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                markRated(activity);
                openStoreListing(activity);
            }
        });
        builder.setNegativeButton(R.string.rate_app_not_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissRatePrompt(activity);
            }
        });
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling this prompt is treated the same as pressing "not now".
                dismissRatePrompt(activity);
            }
        });
        builder.create().show();
    }

    static void markRated(Activity activity) {
        AppSettings.setCompletionQtyMax(activity);
    }

    /**
     * Both dismissal paths set the first counter to its maximum. Math.random() returns values in
     * [0, 1), so about three dismissals in four also set the second counter to its maximum.
     */
    static void dismissRatePrompt(Activity activity) {
        AppSettings.setCompletionQtyMax(activity);
        if (Math.random() < 0.75) {
            AppSettings.setCompletionQty2Max(activity);
        }
    }

    static void openStoreListing(Activity activity) {
        // A market: link is handled by an installed store app. Without one, startActivity throws
        // ActivityNotFoundException and the catch opens the web listing instead.
        Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket
                .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            activity.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
        }
    }
}
