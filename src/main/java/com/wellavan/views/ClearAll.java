/*
 * Adds a clear button to a TextView: a grey circle with a white icon glyph at the right edge. It
 * is drawn while the view has text, has focus (or focus is ignored), and the Clearable host allows
 * clearing. The host calls onFinishInflate once to install a touch listener and record padding,
 * then calls onDraw on each draw. onDraw stores the width and height that the touch listener later
 * hit-tests against. Right padding is widened while the button shows, so text stays clear of it,
 * and restored when the button hides.
 */
package com.wellavan.views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.MotionEventCompat;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.wellavan.android.R;
import com.wellavan.ioc.Container;
import com.wellavan.utils.HPTypeface;

public class ClearAll {
  private static final boolean DEBUG = false;

  private static final String REMOVE_ICON = "Z";
  private static final float CLEAR_ICON_RATIO = 0.6f;
  private static final int SIZE = 11;

  private final Clearable clearable;
  private Paint circlePaint;
  private Paint iconPaint;
  private HPTypeface typeface;
  private TextView view;
  /**
   * Circle radius in pixels: 11dp, so 22px at density 2.
   */
  private float radiusSize = 0;
  private boolean usingPadding = false;
  private boolean ignoreFocus = false;
  private int initialPaddingRight;
  /**
   * Set only in onDraw. Both stay 0 until the button is first drawn, so until then the hit band
   * lies left of x = 0.
   */
  private float width;
  private float height;
  private boolean useLocalVisibleRect;
  private boolean paddingRemoved = false;

  public ClearAll(TextView view, Clearable clearable, boolean useLocalVisibleRect) {
    this.view = view;
    this.clearable = clearable;

    circlePaint = new Paint();
    circlePaint.setAntiAlias(true);
    circlePaint.setColor(view.getResources().getColor(R.color.secondary_text));

    iconPaint = new Paint();
    iconPaint.setAntiAlias(true);

    typeface = Container.obtain(HPTypeface.class);

    iconPaint.setTypeface(typeface.getIconsTypeface());

    iconPaint.setColor(view.getResources().getColor(R.color.primary_white));

    radiusSize = view.getContext().getResources().getDisplayMetrics().density * SIZE;

    this.useLocalVisibleRect = useLocalVisibleRect;
  }

  public void onFinishInflate() {

    view.setOnTouchListener(
        new View.OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
            if (!hasText() || !(v.hasFocus() || ignoreFocus) || !(radiusSize > 0)
                || !clearable.isClearEnabled()) {
              return false;
            }
            float touchX = event.getX();

            // The hit band is the rightmost four radii of the stored width, 88px at radius 22.
            // DOWN and MOVE are consumed so that UP arrives here, and UP clears the text.
            if (width - (radiusSize * 4) < touchX && touchX < width) {
              final int action = MotionEventCompat.getActionMasked(event);

              switch (action) {
                case MotionEvent.ACTION_DOWN:
                  return true;
                case MotionEvent.ACTION_MOVE:
                  return true;
                case MotionEvent.ACTION_UP:
                  clearText();
                  return true;
              }
            }
            return false;
          }
        });

    // initialPaddingRight is recorded only here, from the layout padding at inflate.
    usingPadding = clearable.isClearEnabled();
    initialPaddingRight = view.getPaddingRight();

    if (usingPadding) {
      resetPadding();
    }
  }

  public void onDraw(Canvas canvas) {
    if (hasText() && (view.hasFocus() || ignoreFocus) && clearable.isClearEnabled()) {
      if (!usingPadding) resetPadding();

      if (useLocalVisibleRect) {
        Rect rect = new Rect();
        view.getLocalVisibleRect(rect);
        width = rect.right;
        height = rect.height();
      } else {
        width = view.getMeasuredWidth();
        height = view.getMeasuredHeight();
      }

      // The centre sits one radius inside the original right padding, within the extra three radii
      // of padding that resetPadding adds.
      float cx = width - radiusSize - initialPaddingRight;

      canvas.drawCircle(cx, height / 2, radiusSize, circlePaint);

      // The glyph size is 60% of the diameter, so radius 22 gives 26.4px. Half of that shifts the
      // glyph left of the centre and drops its baseline below it.
      float iconSize = radiusSize * 2 * CLEAR_ICON_RATIO;
      iconPaint.setTextSize(iconSize);
      float textWidth = iconSize / 2;
      canvas.drawText(REMOVE_ICON, cx - textWidth, height / 2 + textWidth, iconPaint);
    } else if (!usingPadding && !paddingRemoved) {
      removePadding();
    }
  }

  public void removePadding() {
    usingPadding = false;
    view.setPadding(
        view.getPaddingLeft(), view.getPaddingTop(), initialPaddingRight, view.getPaddingBottom());
    paddingRemoved = true;
  }

  private void resetPadding() {
    usingPadding = true;
    view.setPadding(
        view.getPaddingLeft(),
        view.getPaddingTop(),
        (int) (initialPaddingRight + radiusSize * 3),
        view.getPaddingBottom());

    paddingRemoved = false;
  }

  private boolean hasText() {
    return !TextUtils.isEmpty(view.getText());
  }

  private void clearText() {
    // A host returning true from onClear keeps the text.
    if (clearable.onClear()) return;

    view.setText("");
  }

  public void setIgnoreFocus(boolean ignoreFocus) {
    this.ignoreFocus = ignoreFocus;
  }
}
