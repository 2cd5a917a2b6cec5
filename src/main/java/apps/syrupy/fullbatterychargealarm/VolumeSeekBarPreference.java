/*
 * Stores a volume setting from 1 to 100 using a seek bar whose range of 0 to 99 is offset by one.
 * The text updates on every progress change, but a drag saves its value only when the finger
 * lifts. Changes outside a drag are saved immediately. setValue always persists its input, when
 * persistence is enabled, and notifies listeners only on an actual change.
 */
package apps.syrupy.fullbatterychargealarm;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class VolumeSeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
  /**
   * The bounds 1 and 100 match the seek bar maximum of 99 and the +1 offset used in onBindView and
   * in the seek bar callbacks.
   */
  final int maxValue;
  final int minValue;
  public int value;

  /**
   * True between onStartTrackingTouch and onStopTrackingTouch, so intermediate drag positions
   * update only the label.
   */
  private boolean isTracking;

  private TextView valueText;

  private SeekBar seekBar;

  public VolumeSeekBarPreference(Context context) {
    this(context, null, 0);
  }

  public VolumeSeekBarPreference(Context context, AttributeSet attributeSet) {
    this(context, attributeSet, 0);
  }

  public VolumeSeekBarPreference(Context context, AttributeSet attributeSet, int defStyleAttr) {
    super(context, attributeSet, defStyleAttr);
    this.maxValue = 100;
    this.minValue = 1;
    this.isTracking = false;
    setLayoutResource(2131492994);
  }

  /**
   * Persists even an unchanged value, but redraws and calls the change listener only when the
   * value really differs.
   */
  public void setValue(int newValue) {
    if (shouldPersist()) {
      persistInt(newValue);
    }
    if (newValue != this.value) {
      this.value = newValue;
      notifyChanged();
      callChangeListener(newValue);
    }
  }

  protected void onBindView(View view) {
    super.onBindView(view);
    this.valueText = (TextView) view.findViewById(2131296792);
    this.seekBar = (SeekBar) view.findViewById(2131296719);
    this.seekBar.setMax(99);
    // Converts from the 1 to 100 value to the 0 to 99 progress scale; a value of 50 gives progress
    // 49.
    this.seekBar.setProgress(this.value - 1);
    this.seekBar.setOnSeekBarChangeListener(this);
    this.valueText.setText(String.format(getContext().getString(2131886517), this.value));
  }

  protected Object onGetDefaultValue(TypedArray typedArray, int index) {
    // The default value from XML, or 0 if the attribute has no integer.
    return typedArray.getInt(index, 0);
  }

  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Progress 0 becomes 1 and progress 99 becomes 100, so a value of 0 cannot be chosen from the
    // bar.
    int newValue = progress + 1;
    this.valueText.setText(String.format(getContext().getString(2131886517), newValue));
    if (fromUser && !this.isTracking) {
      setValue(newValue);
    }
  }

  protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
    // Uses the persisted int when restoring, with the current value as its fallback; otherwise it
    // applies the XML default.
    setValue(restorePersistedValue ? getPersistedInt(this.value) : (Integer) defaultValue);
  }

  public void onStartTrackingTouch(SeekBar seekBar) {
    this.isTracking = true;
  }

  public void onStopTrackingTouch(SeekBar seekBar) {
    this.isTracking = false;
    // Saves the final position once the drag ends, applying the same +1 offset.
    setValue(seekBar.getProgress() + 1);
  }
}
