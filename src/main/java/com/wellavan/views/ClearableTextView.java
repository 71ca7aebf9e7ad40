/*
 * Text view with a ClearAll clear button configured from XML attributes. init reads the attributes
 * before building the helper, with this view as its target and Clearable. onFinishInflate and
 * onDraw forward to the helper on every pass, and the helper itself checks isClearEnabled, focus
 * or ignoreFocus, and text. onClear notifies the listener, then clearAllTextOnClick decides
 * whether ClearAll empties the text.
 */
package com.wellavan.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.wellavan.android.R;

public class ClearableTextView extends AppCompatTextView implements Clearable {

  private ClearAll clearAll;
  private boolean isClearEnabled = true;
  private boolean useLocalVisibleRect = false;
  private boolean ignoreFocus = false;
  private boolean clearAllTextOnClick = true;

  public ClearableTextView(final Context context) {
    this(context, null);
  }

  public ClearableTextView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    init(attrs);
  }

  public ClearableTextView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    init(attrs);
  }

  private void init(AttributeSet attrs) {
    if (isInEditMode()) return;

    TypedArray a =
        getContext()
            .obtainStyledAttributes(attrs, R.styleable.ClearableTextView, 0, 0);

    try {
      isClearEnabled = a.getBoolean(R.styleable.ClearableTextView_clearEnabled, true);
      // Without the attribute this is true, overriding the field's false default.
      useLocalVisibleRect = a.getBoolean(R.styleable.ClearableTextView_useLocalVisibleRect, true);
      ignoreFocus = a.getBoolean(R.styleable.ClearableTextView_ignoreFocus, false);
      clearAllTextOnClick = a.getBoolean(R.styleable.ClearableTextView_clearAllTextOnClick, true);

    } finally {
      a.recycle();
    }

    clearAll = new ClearAll(this, this, useLocalVisibleRect);
    clearAll.setIgnoreFocus(ignoreFocus);

    // This runs before onFinishInflate, which still records padding and installs the touch
    // listener. That listener does nothing while isClearEnabled is false.
    if (!isClearEnabled) setReadOnly();
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    if (isInEditMode()) return;

    clearAll.onFinishInflate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    if (isInEditMode()) return;

    clearAll.onDraw(canvas);
  }

  /**
   * Restores the original right padding, then drops the key, touch and focus listeners, including
   * the touch listener ClearAll set.
   */
  public void setReadOnly() {
    isClearEnabled = false;

    clearAll.removePadding();

    setBackgroundColor(Color.TRANSPARENT);

    setKeyListener(null);

    setOnTouchListener(null);
    setOnFocusChangeListener(null);
  }

  @Override
  public boolean isClearEnabled() {
    return isClearEnabled;
  }

  @Override
  public boolean onClear() {
    if (onClearAllListener != null) onClearAllListener.onClearAll();
    // With clearAllTextOnClick true this returns false and ClearAll empties the text; when it is
    // false the text is kept.
    return !clearAllTextOnClick;
  }

  public void setClearEnable(boolean isClearEnabled) {
    this.isClearEnabled = isClearEnabled;

    // Enabling again does not reapply padding here; ClearAll.onDraw does that the next time it
    // shows the button.
    if (!isClearEnabled) setReadOnly();
  }

  private OnClearAllListener onClearAllListener;

  public void setOnClearAllListener(OnClearAllListener onClearAllListener) {
    this.onClearAllListener = onClearAllListener;
  }

  public interface OnClearAllListener {
    public void onClearAll();
  }
}
