/*
 * A framework preference that shows a seek bar from 20 to 100 with a text label and persists the
 * chosen value as an int. The bar's progress runs from 0 to 80 and is shifted by minValue in both
 * directions. While a drag is in progress only the label changes. The value is stored once when
 * the touch is released, while a touch change made outside tracking is stored immediately.
 */
package apps.syrupy.fullbatterychargealarm;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    public int value;
    public LowSeekBarPreference lowPreference = null;
    private TextView valueText;
    private SeekBar seekBar;
    final int minValue = 20;
    final int maxValue = 100;
    private boolean tracking = false;

    public SeekBarPreference(Context context) {
        this(context, null);
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutResource(R.layout.seekbar_layout);
    }

    /**
     * The value is persisted even when unchanged. Only a real change notifies and calls the change
     * listener, and the listener's return value is ignored, so it cannot veto the change.
     */
    public void setValue(int newValue) {
        if (shouldPersist()) {
            persistInt(newValue);
        }
        if (newValue != value) {
            value = newValue;
            notifyChanged();
            callChangeListener(newValue);
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        valueText = (TextView) view.findViewById(R.id.seekbar_value);
        seekBar = (SeekBar) view.findViewById(R.id.seekbar);
        // The seek bar progress is offset by minValue
        seekBar.setMax(maxValue-minValue);
        // For example, a value of 85 gives progress 65.
        seekBar.setProgress(value-minValue);
        seekBar.setOnSeekBarChangeListener(this);
        valueText.setText(String.format(getContext().getString(R.string.seekbar_unit), value));
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A missing default attribute gives 0.
        return a.getInt(index, 0);
    }

    public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
        // The parameter value shadows the field. The label shows progress plus 20, so progress 30
        // reads as 50.
        valueText.setText(String.format(getContext().getString(R.string.seekbar_unit), value+minValue));
        // While dragging, the value is stored once on release
        if (fromTouch && !tracking) {
            setValue(value+minValue);
        }
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Restoring falls back to the current field value when nothing is persisted yet.
        setValue(restoreValue ? getPersistedInt(value) : (Integer) defaultValue);
    }

    public void onStartTrackingTouch(SeekBar seek) {
        tracking = true;
    }

    public void onStopTrackingTouch(SeekBar seek) {
        tracking = false;
        // Release stores the final position, so progress 60 stores 80.
        setValue(seek.getProgress()+minValue);
    }
}
