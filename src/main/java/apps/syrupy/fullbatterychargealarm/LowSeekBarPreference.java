/*
 * A preference row that picks the low-battery percentage from 1 to 60 with a SeekBar whose
 * progress is the value minus one. While a drag is tracked only the label changes, and the value
 * is saved when the drag ends. User changes made outside a tracked drag save at once through
 * setValue.
 */
package apps.syrupy.fullbatterychargealarm;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class LowSeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    private SeekBar seekBar;
    private TextView valueText;
    public SeekBarPreference linked = null;
    public int value;

    /**
     * Progress 0..59 maps to values 1..60. For example, progress 14 shows and stores 15.
     */
    final int maxValue = 60;
    final int minValue = 1;

    public LowSeekBarPreference(final Context context) {
        this(context, null, 0);
    }

    public LowSeekBarPreference(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LowSeekBarPreference(final Context context,
                                final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setLayoutResource(R.layout.low_seekbarpreference);
    }

    public void setValue(int value) {
        if (shouldPersist()) {
            persistInt(value);
        }
        // The value is persisted even when unchanged, but views and change listeners are notified
        // only on a real change.
        if (value != this.value) {
            this.value = value;
            notifyChanged();
            callChangeListener(value);
        }
    }
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        valueText = (TextView) view.findViewById(R.id.text);
        seekBar = (SeekBar) view.findViewById(R.id.seekbar);
        seekBar.setMax(maxValue - 1);
        seekBar.setProgress(value - 1);
        seekBar.setOnSeekBarChangeListener(this);
        valueText.setText(String.format(getContext().getString(R.string.low_alarm_percentage_option_text), value));
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    public void onProgressChanged(SeekBar seek, int newValue,
                                  boolean fromTouch) {
        valueText.setText(String.format(getContext().getString(R.string.low_alarm_percentage_option_text), newValue+1));
        // During a tracked drag only the label moves; onStopTrackingTouch saves the final
        // position.
        if (fromTouch && !tracking) {
            setValue(newValue+1);
        }
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        // On restore, the saved int is read with the current value as the fallback. Otherwise the
        // XML default read by onGetDefaultValue is used.
        setValue(restore ? getPersistedInt(this.value) : (Integer) defaultValue);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) {
        tracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seek) {
        tracking = false;
        // Saves the final position, for example progress 19 as 20, and clears tracking first.
        setValue(seek.getProgress()+1);
    }

    private boolean tracking = false;
}
