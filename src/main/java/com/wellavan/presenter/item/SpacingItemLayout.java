/*
 * A list row that only takes up space: it inflates the field_spacing layout and ignores field
 * binding, clicks, separator visibility and read-only requests, so it shows no data and reacts to
 * no input.
 */
package com.wellavan.presenter.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellavan.android.R;

public class SpacingItemLayout extends BaseItemLayout {

  public static final String TYPE = "SPACING";

  public SpacingItemLayout(Context context) {
    super(context);
  }

  public SpacingItemLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SpacingItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public static BaseItemLayout inflate(ViewGroup parent) {
    // The view is inflated without being attached (false), so the caller adds it to the parent;
    // the cast requires the layout's root to be a BaseItemLayout.
    return (BaseItemLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.field_spacing, parent, false);
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();
  }

  @Override public void setField(Object field) {
  }

  @Override public void performOnClick(View field) {
  }

  @Override public void setSeparatorVisibility(int visibility) {
  }

  @Override public void setReadOnly() {
  }
}
