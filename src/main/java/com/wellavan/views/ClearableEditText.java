/*
 * Edit text whose clear button is a ClearAll helper, with this view as both its target and its
 * Clearable, sized from the local visible rect. onFinishInflate installs the helper's touch
 * listener and padding, and onDraw draws the button only while isClearEnabled is true. onClear
 * always returns false. A tap on the button therefore notifies the listener when clearing is
 * enabled, and then the text is emptied.
 */
package com.wellavan.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.wellavan.android.R;
import com.wellavan.ioc.Container;
import com.wellavan.utils.HPTypeface;

public class ClearableEditText extends AppCompatEditText implements Clearable {

  private ClearAll clearAll;
  private boolean isClearEnabled = true;

  public ClearableEditText(final Context context) {
    this(context, null);
  }

  public ClearableEditText(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public ClearableEditText(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    // clearAll stays null in edit mode, so the later hooks repeat this check before using it.
    if (isInEditMode()) return;

    clearAll = new ClearAll(this, this, true);

    Container.obtain(HPTypeface.class).setMediumFontOn(this);

    setTextColor(getResources().getColor(R.color.primary_text));

    setHintTextColor(getResources().getColor(R.color.placeholder_text));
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

    if (isClearEnabled) clearAll.onDraw(canvas);
  }

  /**
   * Turns off clearing and editing. A null key listener stops typing, and a null touch listener
   * removes the one ClearAll installed.
   */
  public void setReadOnly() {
    isClearEnabled = false;

    setBackgroundColor(Color.TRANSPARENT);
    setOnClearAllListener(null);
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
    if (isClearEnabled && onClearAllListener != null) onClearAllListener.onClearAll();
    return false;
  }

  public void setClearEnable(boolean isClearEnabled) {
    this.isClearEnabled = isClearEnabled;
  }

  private OnClearAllListener onClearAllListener;

  public void setOnClearAllListener(OnClearAllListener onClearAllListener) {
    this.onClearAllListener = onClearAllListener;
  }

  public interface OnClearAllListener {
    public void onClearAll();
  }
}
