/*
 * Button whose setBackgroundColor builds a state list of rounded rectangles. It uses the given
 * colour normally, a light grey while pressed, and another grey while disabled. Each rectangle is
 * a CustomShapeDrawable that paints a darker strip under the main shape as a bottom shadow. init
 * sets the corner radius to 3dp and reads both greys from resources.
 */
package com.wellavan.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.wellavan.android.R;

public class RoundedButton extends AppCompatButton {

  private float radius;
  private int disabledColor;
  private int shadowColor;
  private static final int DEFAULT_RADIUS = 3;

  public RoundedButton(Context context) {
    super(context);
    init();
  }

  public RoundedButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public RoundedButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    // 3dp in pixels, so 6px at density 2.
    radius = getResources().getDisplayMetrics().density * DEFAULT_RADIUS;
    disabledColor = getResources().getColor(R.color.primary_light_grey_for_disabled_field);
    shadowColor = getResources().getColor(R.color.primary_very_light_grey);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
  }

  @SuppressWarnings("deprecation")
  @Override
  public void setBackgroundColor(int color) {
    final StateListDrawable stateDrawable = getStateDrawable(color);
    setBackgroundDrawable(stateDrawable);
  }

  private StateListDrawable getStateDrawable(final int color) {
    final StateListDrawable mStateDrawable = new StateListDrawable();
    final Drawable selectedDrawable = new CustomShapeDrawable(color, radius);
    final Drawable shadowDrawable = new CustomShapeDrawable(shadowColor, radius);
    final Drawable disabledDrawable = new CustomShapeDrawable(disabledColor, radius);
    // A state list takes the first matching entry. Disabled is checked first, so a pressed
    // disabled button stays disabled grey.
    mStateDrawable.addState(new int[] {-android.R.attr.state_enabled}, disabledDrawable);
    mStateDrawable.addState(new int[] {android.R.attr.state_pressed}, shadowDrawable);
    mStateDrawable.addState(new int[] {-android.R.attr.state_pressed}, selectedDrawable);
    return mStateDrawable;
  }

  private static class CustomShapeDrawable extends Drawable {
    private final float radius;
    private final int mainColor;

    public CustomShapeDrawable(int color, float radius) {
      mainColor = color;
      this.radius = radius;
    }

    @Override
    public void draw(final Canvas canvas) {
      final Paint shadowPaint = new Paint();
      shadowPaint.setAntiAlias(true);
      shadowPaint.setDither(true);
      final float[] shadowHsv = new float[3];
      Color.colorToHSV(mainColor, shadowHsv);
      // The shadow keeps the same hue and saturation with 80% of the brightness value.
      shadowHsv[2] *= 0.8f;
      shadowPaint.setColor(Color.HSVToColor(shadowHsv));
      // The shadow strip spans the bottom two radii; with radius 6 on a 48px canvas it covers 36
      // to 48.
      final RectF shadowRect =
          new RectF(0, canvas.getHeight() - radius * 2, canvas.getWidth(), canvas.getHeight());
      canvas.drawRoundRect(shadowRect, radius, radius, shadowPaint);
      final Paint paint = new Paint();
      paint.setAntiAlias(true);
      paint.setDither(true);
      paint.setColor(mainColor);
      // The main shape stops radius / 1.5 above the bottom, 4px at radius 6, so that much of the
      // darker strip shows as the shadow.
      final RectF rect =
          new RectF(
              0, 0, canvas.getWidth(), canvas.getHeight() - radius / 1.5f);
      canvas.drawRoundRect(rect, radius, radius, paint);
    }

    @Override
    public void setAlpha(int alpha) {}

    @Override
    public void setColorFilter(ColorFilter cf) {}

    @Override
    public int getOpacity() {
      return 0;
    }

    @Override
    public boolean getPadding(Rect padding) {
      return true;
    }
  }
}
