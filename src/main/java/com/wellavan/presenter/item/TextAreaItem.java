/*
 * A multi-line text item that reuses TextFieldItem's validation, traits and keyboard settings but
 * reports TEXT_AREA as its type. Its constructors chain down to the two TextFieldItem constructors
 * and fill in defaults: TEXT_DEFAULT traits, a length limit of 0 (none), the default keyboard and
 * editable.
 */
package com.wellavan.presenter.item;

import com.wellavan.eventbus.Unsubscribe;

@Unsubscribe public abstract class TextAreaItem<T> extends TextFieldItem<T> {

  public static final String TYPE = "TEXT_AREA";

  public TextAreaItem(String key, String label) {
    this(key, label, null);
  }

  public TextAreaItem(String key, String label, String Value) {
    this(key, label, Value, TEXT_DEFAULT);
  }

  public TextAreaItem(String key, String label, boolean mandatory) {
    // This is the only path here that controls the mandatory flag, and it passes a null mandatory
    // message.
    this(key, label, TYPE, null, TEXT_DEFAULT, 0L, KB_DEFAULT, true, mandatory, null);
  }

  public TextAreaItem(String key, String label, String value, int textTraits) {
    this(key, label, value, textTraits, 0L, KB_DEFAULT, true);
  }

  public TextAreaItem(String key, String label, String value, int textTraits, long maxLength, int keyboardType, boolean editable) {
    // The 8-argument super constructor always marks the item mandatory with the localised message.
    super(key, label, TYPE, value, textTraits, maxLength, keyboardType, editable);
  }

  public TextAreaItem(String key, String label, String type, String value, int textTraits, long maxLength, int keyboardType, boolean editable,
                      boolean mandatory, String mandatoryMessage) {
    super(key, label, type, value, textTraits, maxLength, keyboardType, editable, mandatory, mandatoryMessage);
  }
}
