/*
 * A check item with a third, unset state, because its Boolean value may be null. While the value
 * is unset the label is the item's own label, and once a value exists it becomes trueText or
 * falseText; isSet reports whether a value exists.
 */
package com.wellavan.presenter.item;

import com.wellavan.eventbus.Unsubscribe;

@Unsubscribe public abstract class ToggleFieldItem<T> extends CheckFieldItem<T> {

  public static final String TOGGLE = "TOGGLE";
  private final String trueText;
  private final String falseText;

  public ToggleFieldItem(String key, String label, String value, String trueText, String falseText) {
    super(key, label, TOGGLE, value);
    this.trueText = trueText;
    this.falseText = falseText;
  }

  @SuppressWarnings({ "WeakerAccess", "SameParameterValue" })
  public ToggleFieldItem(String key, String label, String value, String trueText, String falseText, boolean mandatory, String mandatoryMessage) {
    super(key, label, TOGGLE, value, mandatory, mandatoryMessage);
    this.trueText = trueText;
    this.falseText = falseText;
  }

  @Override public String getLabel() {
    // The null test must come first because the value is unboxed to choose between the two texts.
    return getValue() == null ? super.getLabel() : (getValue() ? trueText : falseText);
  }

  public boolean isSet() {
    return getValue() != null;
  }
}
