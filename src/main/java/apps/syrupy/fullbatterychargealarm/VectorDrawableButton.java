package apps.syrupy.fullbatterychargealarm;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.google.android.material.button.MaterialButton;

public class VectorDrawableButton extends MaterialButton {
  public VectorDrawableButton(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    applyVectorDrawables(context, attributeSet);
  }

  /**
   * The relative setter takes start, top, end, bottom. With a null AttributeSet no drawables are
   * set. The TypedArray is recycled once it has been read.
   */
  void applyVectorDrawables(Context context, AttributeSet attributeSet) {
    if (attributeSet != null) {
      TypedArray attributes = context.obtainStyledAttributes(attributeSet, R.styleable.VectorDrawableButton);
      setCompoundDrawablesRelativeWithIntrinsicBounds(attributes.getDrawable(R.styleable.VectorDrawableButton_vectorDrawableStart),
          attributes.getDrawable(R.styleable.VectorDrawableButton_vectorDrawableTop),
          attributes.getDrawable(R.styleable.VectorDrawableButton_vectorDrawableEnd),
          attributes.getDrawable(R.styleable.VectorDrawableButton_vectorDrawableBottom));
      attributes.recycle();
    }
  }
}
