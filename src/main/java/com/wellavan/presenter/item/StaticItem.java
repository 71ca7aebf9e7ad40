/*
 * A display-only item with a key, label, icon and fixed value that never writes back: setting a
 * value into a field throws, and reading one returns null. Selecting it passes its item and
 * section index to the listener. It counts as enabled only when a listener other than the shared
 * NULL_LISTENER was given.
 */
package com.wellavan.presenter.item;

import com.wellavan.eventbus.Unsubscribe;
import com.wellavan.presenter.Item;

@Unsubscribe
public class StaticItem<T> extends Item<T, Object> {

  public static final int STYLE_DEFAULT = 1;
  /**
   * Styles are bit flags that subclasses OR together in getStyle; hasStyle tests for any overlap,
   * so with the default style 1, hasStyle(STYLE_NO_ICON) is 1 & 16 = 0, which is false.
   */
  public static final int STYLE_NO_ICON = 1 << 4;
  public static final int STYLE_EMPHASIZED = 1 << 3;
  public static final int STYLE_NO_SEPARATOR = 1 << 2;
  public static final int STYLE_UPPERCASE = 1 << 5;

  public static final SelectListener NULL_LISTENER = (itemIndex, sectionIndex) -> {};

  public static final String TYPE = "STATIC";

  private final SelectListener listener;

  public StaticItem(String key, String label, String iconResource, String value, SelectListener listener) {
    // Static items are never mandatory and carry no mandatory message.
    super(key, label, iconResource, value, false, null);
    this.listener = listener;
  }

  @Override protected T setValueTo(T field, Object value) {
    throw new UnsupportedOperationException();
  }

  @Override protected Object getValueFrom(T field) {
    return null;
  }

  @Override protected boolean isEnabled(T field) {
    // This compares references, so only the shared NULL_LISTENER disables the item; a separate
    // empty lambda still enables it.
    return listener != NULL_LISTENER;
  }

  @Override protected void onSelect() {
    listener.onSelect(getItemIndex(), getSectionIndex());
  }

  public boolean hasStyle(int style) {
    return (style & getStyle()) != 0;
  }

  protected int getStyle() {
    return STYLE_DEFAULT;
  }

  public interface SelectListener {
    void onSelect(int itemIndex, int sectionIndex);
  }
}
