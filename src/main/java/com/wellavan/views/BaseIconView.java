/*
 * Image view that can also paint one text glyph from the icons typeface, centred over the image.
 * init sets up the paint and a white default colour. setImageFromString stores the glyph and picks
 * its colour, or, given an empty string, clears the glyph, background and bitmap. onDraw draws the
 * image first and then the glyph at 24dp.
 */
package com.wellavan.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.wellavan.android.R;
import com.wellavan.ioc.Container;
import com.wellavan.utils.HPTypeface;

public class BaseIconView extends AppCompatImageView {

  protected static final float ICON_RATIO = 0.55f;

  protected Paint paint;
  protected int iconColor;
  protected String icon;

  public BaseIconView(Context context) {
    super(context, null);
    init();
  }

  public BaseIconView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public BaseIconView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  /**
   * In edit mode paint stays null, and onDraw returns early in edit mode before it would use it.
   */
  private void init() {
    if (isInEditMode()) {
      return;
    }

    iconColor = getResources().getColor(R.color.primary_white);
    paint = new Paint();
    HPTypeface typeface = Container.obtain(HPTypeface.class);
    paint.setTypeface(typeface.getIconsTypeface());
    paint.setAntiAlias(true);

    setLayerType(View.LAYER_TYPE_SOFTWARE, paint);

    // Makes sure onDraw is called, so the glyph gets painted.
    setWillNotDraw(false);
  }

  public void setImageFromString(final String icon) {
    setImageFromString(icon, true);
  }

  public void setImageFromString(final String icon, boolean useCorpColor) {
    if (TextUtils.isEmpty(icon)) {
      invalidate();
      this.icon = "";
      setBackgroundColor(getResources().getColor(android.R.color.transparent));
      setImageBitmap(null);
      return;
    }

    setBackgroundColor(getResources().getColor(android.R.color.transparent));

    // Any non-empty icon replaces the default white: the corporate colour by default, or red when
    // useCorpColor is false.
    iconColor =
        useCorpColor
            ? getResources().getColor(R.color.primary_corp_color)
            : getResources().getColor(R.color.primary_red);

    this.icon = icon;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    if (isInEditMode()) {
      return;
    }

    if (TextUtils.isEmpty(icon)) {
      return;
    }

    // The halves are taken in integers before widening, so a 75px wide canvas gives x = 37.
    float x = canvas.getWidth() / 2;
    float y = canvas.getHeight() / 2;

    paint.setTextSize(
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
    paint.setColor(iconColor);
    // The glyph is treated as square, so its measured width also serves as its height. A 20px wide
    // glyph centred at (37, 37) starts at x 27 with its baseline at 47.
    float textWidth = paint.measureText(icon);
    canvas.drawText(icon, x - textWidth / 2, y + textWidth / 2, paint);
  }

  public void setIconRes(int res) {
    setImageResource(res);
  }

  public void setIconDrawable(Drawable drawable) {}
}
