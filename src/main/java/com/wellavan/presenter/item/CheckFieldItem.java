/*
 * Boolean-valued form item whose selection toggles the value and whose validity depends on the
 * mandatory flag.
 */
package com.wellavan.presenter.item;

import com.google.common.base.MoreObjects;
import com.wellavan.eventbus.Unsubscribe;
import com.wellavan.presenter.Item;

@Unsubscribe
public abstract class CheckFieldItem<T> extends Item<T, Boolean> {

  public static final String TYPE = "CHECK";

  public CheckFieldItem(final String identifier,
      final String label,
      final String hint) {
    this(identifier, label, TYPE, hint);
  }

  public CheckFieldItem(final String identifier,
      final String label,
      final String type,
      final String hint) {
    this(identifier, label, type, hint, false, null);
  }

  public CheckFieldItem(final String identifier,
      final String label,
      final String type,
      final String hint,
      final boolean mandatory,
      final String mandatoryLabel) {
    super(identifier, label, type, hint, mandatory, mandatoryLabel);
  }

  //
  // Public API
  //

  @Override
  protected boolean isValid(final T content) {
    // Valid when the item is not mandatory. When it is mandatory, only a true value counts, with
    // null treated as false.
    return !isMandatory() || MoreObjects.firstNonNull(getValueFrom(content), false);
  }

  @Override
  protected void onSelect() {
    // Toggles the value, treating null as unchecked, so the first select sets it to true.
    setValue(getValue() == null || !getValue(), false);
  }

  public Boolean isChecked() {
    return getValue();
  }
}
