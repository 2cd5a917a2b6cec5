package apps.syrupy.fullbatterychargealarm;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.google.android.material.button.MaterialButton;

public class VectorDrawableButton extends MaterialButton {
  public VectorDrawableButton(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    applyVectorDrawables(context, attributeSet);
  }

  /**
   * The relative setter takes start, top, end, bottom, so attribute index 2 goes to start, 3 to
   * top, 1 to end and 0 to bottom. With a null AttributeSet no drawables are set. The TypedArray
   * is recycled once it has been read.
   */
  void applyVectorDrawables(Context context, AttributeSet attributeSet) {
    if (attributeSet != null) {
      TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, R.styleable.VectorDrawableButton);
      Drawable drawable = obtainStyledAttributes.getDrawable(1);
      setCompoundDrawablesRelativeWithIntrinsicBounds(obtainStyledAttributes.getDrawable(2), obtainStyledAttributes.getDrawable(3), drawable, obtainStyledAttributes.getDrawable(0));
      obtainStyledAttributes.recycle();
    }
  }
}
