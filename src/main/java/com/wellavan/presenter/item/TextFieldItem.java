/*
 * A text-valued item that holds the input settings a view needs (maximum length, keyboard type,
 * text trait bit flags and editability) and checks values against them. The constructors chain to
 * one of two final constructors. The one without a mandatory argument always makes the item
 * mandatory, and both paths fetch the message from the container's LocalisationProvider, so that
 * provider must be obtainable whenever an item is built. isValid reads the value from the bound
 * field, applies the mandatory and length checks, then applies an e-mail pattern or a phone-number
 * parse according to the keyboard type.
 */
package com.wellavan.presenter.item;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.wellavan.eventbus.Unsubscribe;
import com.wellavan.ioc.Container;
import com.wellavan.presenter.Item;
import com.wellavan.provider.LocalisationProvider;

import java.util.Locale;
import java.util.regex.Pattern;

@Unsubscribe public abstract class TextFieldItem<T> extends Item<T, String> implements TextTraits {

  public static final int STYLE_DEFAULT = 1;
  public static final int STYLE_HIDE_ICON_IF_NULL = 1 << 2;

  public static final String TYPE = "TEXT_FIELD";
  public static final Pattern EMAIL_PATTERN = Pattern.compile("[a-zA-Z0-9+._%\\-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

  /**
   * A value of 0 disables the length check in isValid.
   */
  private final long maxLength;
  private final int keyboardType;
  private final int textTraits;
  private final boolean editable;

  public TextFieldItem(String key, String label) {
    this(key, label, null);
  }

  @SuppressWarnings("WeakerAccess")
  public TextFieldItem(String key, String label, boolean mandatory) {
    this(key, label, TYPE, mandatory);
  }

  public TextFieldItem(String key, String label, String type, boolean mandatory) {
    // The message is localised even when mandatory is false.
    this(key, label, type, null, TEXT_DEFAULT, 0L, KB_DEFAULT, true, mandatory,
         Container.obtain(LocalisationProvider.class).localise("mandatory_field_message"));
  }

  @SuppressWarnings("WeakerAccess")
  public TextFieldItem(String key, String label, String value) {
    this(key, label, value, TEXT_DEFAULT);
  }

  public TextFieldItem(String key, String label, String value, int textTraits) {
    this(key, label, value, textTraits, 0L, KB_DEFAULT);
  }

  public TextFieldItem(String key, String label, String value, int textTraits, long maxLength, int keyboardType) {
    this(key, label, TYPE, value, textTraits, maxLength, keyboardType, true);
  }

  @SuppressWarnings("WeakerAccess")
  public TextFieldItem(String key, String label, String type, String value, int textTraits, long maxLength, int keyboardType, boolean editable) {
    super(key, label, type, value, true, Container.obtain(LocalisationProvider.class).localise("mandatory_field_message"));
    this.maxLength = maxLength;
    this.keyboardType = keyboardType;
    this.textTraits = textTraits;
    this.editable = editable;
  }

  @SuppressWarnings({ "WeakerAccess", "SameParameterValue" })
  public TextFieldItem(String key, String label, String type, String value, int textTraits, long maxLength, int keyboardType, boolean editable,
                       boolean mandatory, String mandatoryMessage) {
    super(key, label, type, value, mandatory, mandatoryMessage);
    this.maxLength = maxLength;
    this.keyboardType = keyboardType;
    this.textTraits = textTraits;
    this.editable = editable;
  }

  public void setText(String text) {
    setValue(text, true);
  }

  public String getText() {
    return getValue();
  }

  public long getMaxLength() {
    return maxLength;
  }

  @Override public boolean hasTextTrait(int trait) {
    return (trait & textTraits) != 0;
  }

  @Override public int getKeyboardType() {
    return keyboardType;
  }

  @SuppressWarnings("WeakerAccess") public boolean isEditable() {
    return editable;
  }

  @Override protected boolean isValid(T field) {
    String value = getValueFrom(field);
    // A null value is judged only by the superclass rule.
    if (value == null) return super.isValid(field);
    else if (isMandatory() && value.isEmpty() || (maxLength != 0L && value.length() > maxLength)) return false;
    // An empty optional value still fails here, because the pattern needs at least one character
    // before the @.
    if (getKeyboardType() == KB_EMAIL) return EMAIL_PATTERN.matcher(value).matches();
    else if (getKeyboardType() == KB_PHONEPAD) {
      PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
      try {
        // The device locale's country is the default region, so numbers without a leading + are
        // read as national numbers of that country; any parse failure makes the value invalid.
        Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(value, Locale.getDefault().getCountry());
        // Only mobile numbers or those that may be mobile pass; a number classified as fixed-line
        // is rejected.
        return phoneUtil.getNumberType(phoneNumber) == PhoneNumberUtil.PhoneNumberType.MOBILE
            || phoneUtil.getNumberType(phoneNumber) == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE;
      } catch (NumberParseException err) { return false; }
    }
    // Other keyboard types accept any value that passed the mandatory and length checks.
    return true;
  }

  public boolean hasStyle(int style) {
    return (style & getStyle()) != 0;
  }

  protected int getStyle() {
    return STYLE_DEFAULT;
  }

  @Override protected T setValueTo(T field, String value) {
    throw new UnsupportedOperationException();
  }
}
