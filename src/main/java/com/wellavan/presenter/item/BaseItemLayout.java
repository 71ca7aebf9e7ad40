/*
 * Base view for one form item in a list. setItem stores the item and lets the subclass bind it
 * through setField; it then sets the content description from the item's identifier and shows or
 * hides the icon. After inflation the layout becomes its own click listener with descendant focus
 * blocked. A tap therefore first notifies the registered ItemOnClickListener and reaches the
 * subclass's performOnClick only when the item is an enabled Item. The view also carries
 * first/last position flags, a mutable flag, font helpers and a hook that switches a scroll
 * blocker on or off.
 */
package com.wellavan.presenter.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellavan.android.R;
import com.wellavan.ioc.Container;
import com.wellavan.presenter.Item;
import com.wellavan.utils.HPTypeface;
import com.wellavan.views.BaseIconView;
import com.wellavan.views.PositionAwareView;
import com.wellavan.views.recycler.ScrollableBlockerListener;

public abstract class BaseItemLayout extends RelativeLayout implements View.OnClickListener,
    ItemOnClickListener, PositionAwareView {

  /**
   * Kept as Object so that subclasses cast it to their own item type in setField.
   */
  protected Object item;
  protected ItemOnClickListener listener;

  private ScrollableBlockerListener scrollableBlockerListener;
  private boolean isFirst;
  private boolean isLast;
  private boolean isMutable;
  /**
   * Chooses how an absent icon is hidden. True keeps its space (INVISIBLE); false removes it
   * (GONE).
   */
  private boolean iconInvisible;

  protected BaseIconView iconView;

  public BaseItemLayout(Context context) {
    this(context, null);
  }

  public BaseItemLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }


  public BaseItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initialize(attrs);
  }

  //
  // Private API
  //

  private void initialize(final AttributeSet attrs) {
    // Absent icons keep their space by default until a subclass calls setIconInvisible(false).
    iconInvisible = true;
  }

  //
  // Protected API
  //

  protected void refreshIcon(Item item) {
    setIcon(item);
  }

  protected int getImageResourceId(final String resourceName) {
    return 0;
  }

  protected void setIconInvisible(boolean iconInvisible) {
    this.iconInvisible = iconInvisible;
  }

  protected int getIconId() {
    return R.id.icon;
  }

  public void setListener(ItemOnClickListener listener) {
    this.listener = listener;
  }

  @Override
  public void onItemClick() {
    // With no listener set, the notification does nothing.
    if (listener != null) {
      listener.onItemClick();
    }
  }

  protected void setRegularFontOn(final TextView... textViews) {
    // In the layout editor preview (isInEditMode) the IoC container is not consulted, and the
    // fonts stay as inflated.
    if (isInEditMode()) {
      return;
    }

    final HPTypeface typeface = Container.obtain(HPTypeface.class);
    typeface.setRegularFontOn(textViews);
  }

  protected void setBoldFontOn(final TextView... textViews) {
    if (isInEditMode()) {
      return;
    }

    final HPTypeface typeface = Container.obtain(HPTypeface.class);
    typeface.setBoldFontOn(textViews);
  }

  protected void setMediumFontOn(final TextView... textViews) {
    if (isInEditMode()) {
      return;
    }

    final HPTypeface typeface = Container.obtain(HPTypeface.class);
    typeface.setMediumFontOn(textViews);
  }

  @Override
  public boolean isFirst() {
    return isFirst;
  }

  @Override
  public void setFirst(final boolean isFirst) {
    this.isFirst = isFirst;
  }

  @Override
  public boolean isLast() {
    return isLast;
  }

  @Override
  public void setLast(final boolean isLast) {
    this.isLast = isLast;
  }

  public void setScrollableBlockerListener(ScrollableBlockerListener listener) {
    this.scrollableBlockerListener = listener;
  }

  protected void enableVerticalScrolling(boolean scrollable) {
    if (this.scrollableBlockerListener == null) {
      return;
    }

    // The mapping is inverted: asking for no scrolling starts the blocker, and allowing scrolling
    // stops it. With no blocker set, nothing happens.
    if (!scrollable) {
      this.scrollableBlockerListener.start();
    } else {
      this.scrollableBlockerListener.stop();
    }
  }

  public void setIsMutable(boolean isMutable) {
    this.isMutable = isMutable;
  }

  public boolean isMutable() {
    return isMutable;
  }

  @Override
  public void clearFocus() {
    super.clearFocus();
    InputMethodManager imm;
    imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    // Hides the soft keyboard for this view's window whenever focus is cleared.
    imm.hideSoftInputFromWindow(getWindowToken(), 0);
  }

  public abstract void setField(Object object);

  public abstract void performOnClick(View v);

  public abstract void setReadOnly();

  public abstract void setSeparatorVisibility(final int visibility);

  protected void setIcon(final Item item) {
    if (iconView == null) {
      return;
    }
    String icon = item.getIcon();
    try {
      // For picker items, the picker icon replaces the generic one.
      if (item instanceof PickerFieldItem) {
        icon = ((PickerFieldItem) item).getPickerIcon();
      }
    } catch (Exception e) {
    }

    // A null or empty icon string hides the view. Otherwise the view is shown and drawn with the
    // item's validity passed along.
    if (icon != null && !icon.isEmpty()) {
      iconView.setVisibility(View.VISIBLE);
      iconView.setImageFromString(icon, item.isValid());
    } else {
      iconView.setVisibility(iconInvisible ? View.INVISIBLE : View.GONE);
    }
  }

  //
  // Overrides
  //

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    if (isInEditMode()) {
      return;
    }

    // Outside edit mode the layout handles its own clicks, and FOCUS_BLOCK_DESCENDANTS stops child
    // views from taking focus.
    this.setOnClickListener(this);
    setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    View iconView = findViewById(R.id.icon);
    if (iconView != null) {
      this.iconView = (BaseIconView) iconView;
    }
  }

  @Override
  public void onClick(View view) {
    // The listener is told of every tap, even on disabled items. Only the subclass action is gated
    // by isEnabled.
    onItemClick();
    if (item instanceof Item && ((Item) item).isEnabled()) {
      performOnClick(view);
    }
  }

  public void setItem(final Object item) {
    this.item = item;
    // setField runs before the icon is set, so it already sees the new item. Objects that are not
    // Items are bound but get no content description or icon.
    setField(this.item);

    if (item != null && item instanceof Item) {
      setContentDescription(((Item) item).getIdentifier());
      setIcon((Item) this.item);
    }
  }
}
