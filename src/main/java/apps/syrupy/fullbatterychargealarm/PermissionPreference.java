/*
 * A preference row whose layout holds an icon, a title, a summary and an action button, filled in
 * according to the row's key. onBindViewHolder caches those views and the holder, then
 * bindPermissionState dispatches on the key to one of five bind methods. Each bind method reads
 * the current system state and sets a check or error icon, the summary text and the button's
 * action. PermissionActivity's fragment calls bindPermissionState again on resume, so rows reflect
 * changes made in system settings. Rows that need the permission dialog reach the hosting
 * PermissionActivity by unwrapping the context chain.
 */
package apps.syrupy.fullbatterychargealarm;

import android.app.AlarmManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class PermissionPreference extends Preference {

    /**
     * These fields are set only in onBindViewHolder and stay null until the first bind. Any
     * earlier bind call throws, and bindPermissionState swallows that.
     */
    PreferenceViewHolder viewHolder;
    ImageView icon;
    TextView titleView;
    TextView summaryView;
    Button actionButton;

    public PermissionPreference(Context context) {
        this(context, null);
    }

    public PermissionPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PermissionPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The custom layout must contain the four ids looked up in onBindViewHolder.
        setLayoutResource(R.layout.permission_preference);
    }

    /**
     * Unwraps ContextWrapper layers until a PermissionActivity appears. It returns null if the
     * chain ends without one or if any step throws.
     */
    private PermissionActivity findActivity() {
        try {
            Context ctx = getContext();
            while (ctx instanceof ContextWrapper) {
                if (ctx instanceof PermissionActivity) {
                    return (PermissionActivity) ctx;
                }
                ctx = ((ContextWrapper) ctx).getBaseContext();
            }
        } catch (Exception e) {}
        return null;
    }

    private void bindNotificationPermission() {
        final Context ctx = viewHolder.itemView.getContext();
        final PermissionActivity activity = findActivity();

        titleView.setText(R.string.permission_notification);

        // Before Android 13, notifications need no runtime grant, so the row shows an automatic
        // grant with the button hidden.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
            icon.setImageResource(R.drawable.ic_check_black);
            summaryView.setText(R.string.permission_notification_granted_auto);
            actionButton.setVisibility(View.INVISIBLE);
            return;
        }

        if (NotificationPermissionHelper.hasNotificationPermission(ctx)) {
            icon.setImageResource(R.drawable.ic_check_black);
            summaryView.setText(R.string.permission_notification_granted);
            actionButton.setVisibility(View.INVISIBLE);
            return;
        }

        icon.setImageResource(R.drawable.ic_error_black);
        actionButton.setVisibility(View.VISIBLE);

        // The dialog path is chosen when the system asks for a rationale or the app has never
        // asked. After an earlier request with no rationale, the user is sent to the app details
        // page instead. If no activity was found, showDialog stays false and the settings path is
        // used.
        boolean showDialog = false;
        if (activity != null) {
            try {
                showDialog = NotificationPermissionHelper
                        .shouldShowPermissionRationale(activity)
                        || !NotificationPermissionHelper.wasNotificationPermissionAsked(ctx);
            } catch (Exception e) {}
        }

        if (showDialog) {
            summaryView.setText(R.string.permission_notification_send_alarms);
            actionButton.setText(R.string.action_allow);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // activity is non-null here, because showDialog can only become true inside
                    // the activity != null branch.
                    activity.requestNotificationPermission();
                }
            });
        } else {
            summaryView.setText(R.string.permission_notification_denied);
            actionButton.setText(R.string.action_settings);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", ctx.getPackageName(), null);
                    intent.setData(uri);
                    // The activity is tried first. The fallback through the plain context needs
                    // FLAG_ACTIVITY_NEW_TASK, because starting an activity from a non-activity
                    // context requires a new task.
                    if (activity != null) {
                        try {
                            activity.startActivity(intent);
                            return;
                        } catch (Exception e) {}
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(intent);
                }
            });
        }
    }

    private void bindFullScreenIntent() {
        final Context ctx = viewHolder.itemView.getContext();
        final PermissionActivity activity = findActivity();

        titleView.setText(R.string.permission_full_screen_intent);

        // Before Android 14, full-screen intents need no user grant, so the row shows an automatic
        // grant.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            icon.setImageResource(R.drawable.ic_check_black);
            summaryView.setText(R.string.permission_full_screen_granted_auto);
            actionButton.setVisibility(View.INVISIBLE);
            return;
        }

        if (FullScreenIntentHelper.canUseFullScreenIntent(ctx)) {
            icon.setImageResource(R.drawable.ic_check_black);
            summaryView.setText(R.string.permission_full_screen_granted);
            actionButton.setVisibility(View.INVISIBLE);
            return;
        }

        icon.setImageResource(R.drawable.ic_error_black);
        summaryView.setText(R.string.permission_full_screen_announce);
        actionButton.setText(R.string.action_settings);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tries the activity first and falls back to the plain context on failure or when
                // no activity was found. Every attempt is wrapped, so a failed launch does nothing
                // instead of crashing the click.
                if (activity != null) {
                    try {
                        FullScreenIntentHelper.openFullScreenIntentSettings(activity);
                        return;
                    } catch (Exception e) {
                        try {
                            FullScreenIntentHelper.openFullScreenIntentSettings(ctx);
                        } catch (Exception e2) {}
                        return;
                    }
                }
                try {
                    FullScreenIntentHelper.openFullScreenIntentSettings(ctx);
                } catch (Exception e) {}
            }
        });
        actionButton.setVisibility(View.VISIBLE);
    }

    /**
     * The button listener is always attached, but the button is shown only while the app is not
     * exempt from battery optimizations.
     */
    private void bindBatteryOptimization() {
        titleView.setText(R.string.permission_background_activity);
        actionButton.setText(R.string.action_settings);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                view.getContext().startActivity(intent);
            }
        });

        PowerManager pm = (PowerManager) viewHolder.itemView.getContext().getSystemService(Context.POWER_SERVICE);
        // Not exempt means the row is marked as required. Once exempt, it shows the optional text
        // with the button hidden.
        if (!pm.isIgnoringBatteryOptimizations(viewHolder.itemView.getContext().getPackageName())) {
            icon.setImageResource(R.drawable.ic_error_black);
            summaryView.setText(R.string.permission_background_activity_required);
            actionButton.setVisibility(View.VISIBLE);
        } else {
            icon.setImageResource(R.drawable.ic_check_black);
            summaryView.setText(R.string.permission_background_activity_optional);
            actionButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * This row has no granted or missing state. It always shows the same icon, with a title and
     * summary built from DeviceInstructions and a tips button.
     */
    private void bindDeviceSpecific() {
        Context ctx = viewHolder.itemView.getContext();

        String instructionsMessage = DeviceInstructions.getInstructionsMessage(ctx);
        String instructionsUrl = DeviceInstructions.getInstructionsUrl(ctx);

        icon.setImageResource(R.drawable.ic_girl_24);
        titleView.setText(String.format(
                ctx.getString(R.string.permission_work_reliably_on_instructions),
                DeviceInstructions.getInstructionsMessage(ctx)));
        // The format receives the message once and the URL twice to fill its placeholders, and the
        // result is rendered as legacy-mode HTML.
        summaryView.setText(HtmlCompat.fromHtml(String.format(
                ctx.getString(R.string.tap_here_permission_instructions), instructionsMessage, instructionsUrl,
                instructionsUrl), HtmlCompat.FROM_HTML_MODE_LEGACY));
        actionButton.setText(R.string.action_tips);

        // The tips button opens the instructions URL with an ACTION_VIEW intent.
        actionButton.setOnClickListener(view -> view.getContext().startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(instructionsUrl))));
    }

    private void bindExactAlarm() {
        titleView.setText(R.string.permission_alarms_and_reminders);
        actionButton.setText(R.string.action_settings);

        // The listener is attached only on Android 12 and later, where
        // ACTION_REQUEST_SCHEDULE_EXACT_ALARM exists. On older versions the button is hidden
        // below.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
            actionButton.setOnClickListener(view -> {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                view.getContext().startActivity(intent);
            });

        AlarmManager manager = (AlarmManager) viewHolder.itemView.getContext().getSystemService(Context.ALARM_SERVICE);
        // The first else pairs with the canScheduleExactAlarms check, and the second else pairs
        // with this version check. Before Android 12, exact alarms count as granted automatically.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
            if (manager.canScheduleExactAlarms()) {
                icon.setImageResource(R.drawable.ic_check_black);
                summaryView.setText(R.string.permission_alarms_and_reminders_granted);
                actionButton.setVisibility(View.INVISIBLE);
            } else {
                icon.setImageResource(R.drawable.ic_error_black);
                summaryView.setText(R.string.permission_alarms_and_reminders_required);
                actionButton.setVisibility(View.VISIBLE);
            }
        else {
            icon.setImageResource(R.drawable.ic_check_black);
            summaryView.setText(R.string.permission_alarms_and_reminders_granted_auto);
            actionButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Called by onBindViewHolder and again by the fragment on resume. An unknown key leaves the
     * row as it is. Any exception, including a null key in the switch or views not yet bound, is
     * swallowed and the previous contents stay.
     */
    public void bindPermissionState() {
        try {
            switch (getKey()) {
                case "pref_permission_SCHEDULE_EXACT_ALARM":
                    bindExactAlarm();
                    break;
                case "pref_permission_BACKGROUND_SETTINGS":
                    bindBatteryOptimization();
                    break;
                case "pref_permission_DEVICE_SPECIFIC":
                    bindDeviceSpecific();
                    break;
                case "pref_permission_FULL_SCREEN_INTENT":
                    bindFullScreenIntent();
                    break;
                case "pref_permission_POST_NOTIFICATIONS":
                    bindNotificationPermission();
                    break;
            }
        } catch (Exception e) {}
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        icon = (ImageView) holder.findViewById(R.id.permission_icon);
        titleView = (TextView) holder.findViewById(R.id.permission_title);
        summaryView = (TextView) holder.findViewById(R.id.permission_summary);
        actionButton = (Button) holder.findViewById(R.id.permission_button);
        // The holder is kept so the bind methods can reach the item view's context on later
        // refreshes.
        viewHolder = holder;

        bindPermissionState();
    }

}
