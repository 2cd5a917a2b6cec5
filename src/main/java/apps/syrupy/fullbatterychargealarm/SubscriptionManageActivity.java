/*
 * Shows the stored subscription state: an icon, a status text that depends on which SKU is held,
 * and whether auto-renew is on. All values are read from PurchaseVerifier. Each resume refreshes
 * the views and reopens SubscriptionLoadingActivity when the stored SKU is empty or not in
 * PurchaseVerifier.AD_FREE_SKUS. Two buttons lead to the parent screen and to the store's
 * subscription page for the stored SKU.
 */
package apps.syrupy.fullbatterychargealarm;

import app.attrs.ActivityInitializer;
import app.attrs.WindowThemeHelper;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import java.util.Arrays;

public class SubscriptionManageActivity extends AppCompatActivity {

    private ImageView statusIcon;
    private TextView statusText;
    private TextView autoRenewText;

    /**
     * Reads state, SKU and auto-renew from PurchaseVerifier each time, so it always shows the
     * latest stored values.
     */
    private void refreshStatusViews() {

        // Only state 1 counts as active. Any other value shows the needs-attention status.
        if (PurchaseVerifier.getState(getApplicationContext()) == 1) {

            statusIcon.setImageResource(R.drawable.status_ok);

            // The first entry of AD_FREE_SKUS counts as the ad-free plan. Any other stored SKU is
            // shown as ad-supported.
            if (PurchaseVerifier.getSku(getApplicationContext())
                    .equals(PurchaseVerifier.AD_FREE_SKUS[0])) {

                statusText.setText(R.string.subscription_status_active_ad_free);
            } else {
                statusText.setText(R.string.subscription_status_active_ad_supported);
            }

        } else {

            statusIcon.setImageResource(R.drawable.status_unknown);
            statusText.setText(R.string.subscription_status_needs_attention);
        }

        if (PurchaseVerifier.getAutoRenew(getApplicationContext())) {

            autoRenewText.setText(R.string.subscription_auto_renew_on);
        } else {

            autoRenewText.setText(R.string.subscription_auto_renew_off);
        }
    }

    /**
     * If the parent needs a new task, its back stack is rebuilt. Otherwise it navigates up, and
     * with no declared parent it just finishes.
     */
    private void openSubscriptionSettings() {
        Intent playStore = NavUtils.getParentActivityIntent(this);

        if (playStore != null) {
            if (NavUtils.shouldUpRecreateTask(this, playStore)) {
                TaskStackBuilder.create(this).addNextIntentWithParentStack(playStore)
                        .startActivities();
            } else {
                NavUtils.navigateUpTo(this, playStore);
            }
        } else finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings.applyDynamicColors(this);
        WindowThemeHelper.apply(this, this.getWindow());
        // Schedules BRefreshWorker on every create, before the layout is set.
        BRefreshWorker.schedule(this);
        ActivityInitializer.initialize(this);
        setContentView(R.layout.activity_subscription_manage);

        statusIcon = findViewById(R.id.status_icon);
        statusText = findViewById(R.id.status_text);

        Button settingsButton = findViewById(R.id.settings_button);
        Button manageOnlineButton = findViewById(R.id.manage_online_button);

        autoRenewText = findViewById(R.id.subscription_auto_renew_text);

        settingsButton.setOnClickListener(v -> onSettingsClicked(v));

        manageOnlineButton.setOnClickListener(v -> onManageOnlineClicked(v));

        // The views are filled right after they are found. onResume then fills them again.
        refreshStatusViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        refreshStatusViews();

        String sku = PurchaseVerifier.getSku(getApplicationContext());

        // Without a known subscription SKU, go through the loading page again
        if (sku.isEmpty() || !Arrays.asList(PurchaseVerifier.AD_FREE_SKUS).contains(sku)) {

            // The loading activity starts on top without finishing this one. When it finishes,
            // this screen resumes and refreshes with any newly stored state.
            Intent intent = new Intent(this, SubscriptionLoadingActivity.class);
            startActivity(intent);
        }
    }

    private void onSettingsClicked(View view) {
        openSubscriptionSettings();
    }

    private void onManageOnlineClicked(View view) {
        // The store URL carries the stored SKU and this app's package name as query parameters.
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/account/subscriptions?sku=" + PurchaseVerifier.getSku(getApplicationContext()) + "&package=" + getApplicationContext().getPackageName())));
    }
}
