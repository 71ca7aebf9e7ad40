/*
 * Adds a text-entry state to a request dialog presenter. It holds the typed text, the keyboard
 * input type, a text-trait bit mask, a placeholder and a multiline flag, and it remembers the
 * icon, title, message and button label it was built with. Every constructor funnels into the
 * package-private full constructor. Values a constructor does not take default to TYPE_CLASS_TEXT,
 * an empty placeholder, single-line and, where no style is passed, TEXT_FIELD_STYLE. While the
 * dialog shows the negative message style, any selected action switches it back to the text-field
 * style with the remembered strings, and the action is not passed to the superclass.
 */
package com.wellavan.presenter.dialog;

import android.text.InputType;

import com.wellavan.presenter.item.TextTraits;

public abstract class TextFieldDialogPresenter<T> extends RequestDialogPresenter<T> implements TextTraits {

  /**
   * Style code for the text-entry state. getIcon returns this class's own icon only while the
   * current style equals this value.
   */
  public static final int TEXT_FIELD_STYLE = 4;

  private final String icon;
  /**
   * These are kept alongside the values handed to the superclass so that actionSelected can
   * restore the text-field state after the dialog has shown another style.
   */
  private final String originalTitle;
  private final String originalMessage;
  private final String buttonLabel;

  private final String placeholder;

  //
  // Traits
  //

  private int keyboardType;
  /**
   * Bit mask of traits. It is zero until setTextTraits is called, so hasTextTrait answers false
   * for every trait by default.
   */
  private int textTraits;
  protected boolean multiline;


  //
  // Content
  //

  private String text = "";


  /**
   * Full constructor that every other constructor reaches. The title, message and button label go
   * both to the superclass and to the fields above.
   */
  TextFieldDialogPresenter(final int style,
      final String icon,
      final String originalTitle,
      final String originalMessage,
      final String buttonLabel,
      final String requestTitle,
      final String failureTitle,
      final int keyboardType,
      final String placeholder,
      final boolean multiline) {

    super(
        style,
        originalTitle,
        originalMessage,
        buttonLabel,
        requestTitle,
        failureTitle
    );

    this.icon = icon;
    this.originalTitle = originalTitle;
    this.originalMessage = originalMessage;
    this.buttonLabel = buttonLabel;
    this.keyboardType = keyboardType;
    this.placeholder = placeholder;
    this.multiline = multiline;
  }

  //
  // Constructors
  //

  protected TextFieldDialogPresenter(final String icon,
      final String title,
      final String message,
      final String buttonText,
      final String requestTitle,
      final String failureTitle) {
    // Resolves to the overload taking keyboardType and multiline, which then supplies
    // TEXT_FIELD_STYLE and an empty placeholder.
    this(icon, title, message, buttonText, requestTitle, failureTitle, InputType.TYPE_CLASS_TEXT,
        false
    );
  }

  protected TextFieldDialogPresenter(final String icon,
      final String title,
      final String message,
      final String buttonText,
      final String requestTitle,
      final String failureTitle,
      final boolean multiline) {
    this(icon, title, message, buttonText, requestTitle, failureTitle, InputType.TYPE_CLASS_TEXT,
        multiline
    );
  }

  protected TextFieldDialogPresenter(final String icon,
      final String title,
      final String message,
      final String buttonText,
      final String requestTitle,
      final String failureTitle,
      final int keyboardType) {
    this(TEXT_FIELD_STYLE, icon, title, message, buttonText, requestTitle, failureTitle, keyboardType,
        "", false
    );
  }

  protected TextFieldDialogPresenter(final String icon,
      final String title,
      final String message,
      final String buttonText,
      final String requestTitle,
      final String failureTitle,
      final int keyboardType,
      final boolean multiline) {
    this(TEXT_FIELD_STYLE, icon, title, message, buttonText, requestTitle, failureTitle, keyboardType,
        "", multiline
    );
  }

  //
  // Constructors
  //

  protected TextFieldDialogPresenter(final int style,
      final String icon,
      final String originalTitle,
      final String originalMessage,
      final String buttonLabel,
      final String requestTitle,
      final String failureTitle) {
    this(style, icon, originalTitle, originalMessage, buttonLabel, requestTitle, failureTitle,
        InputType.TYPE_CLASS_TEXT, "", false
    );
  }

  protected TextFieldDialogPresenter(final int style,
      final String icon,
      final String originalTitle,
      final String originalMessage,
      final String buttonLabel,
      final String requestTitle,
      final String failureTitle,
      final boolean multiline) {
    this(style, icon, originalTitle, originalMessage, buttonLabel, requestTitle, failureTitle,
        InputType.TYPE_CLASS_TEXT, "", multiline
    );
  }

  protected TextFieldDialogPresenter(final int style,
      final String icon,
      final String originalTitle,
      final String originalMessage,
      final String buttonLabel,
      final String requestTitle,
      final String failureTitle,
      final String placeholder) {
    this(style, icon, originalTitle, originalMessage, buttonLabel, requestTitle, failureTitle,
        InputType.TYPE_CLASS_TEXT, placeholder, false
    );
  }

  protected TextFieldDialogPresenter(final int style,
      final String icon,
      final String title,
      final String message,
      final String buttonText,
      final String requestTitle,
      final String failureTitle,
      final String placeholder,
      final boolean multiline) {
    this(style, icon, title, message, buttonText, requestTitle, failureTitle, InputType.TYPE_CLASS_TEXT,
        placeholder, multiline
    );
  }

  //
  // Public API
  //

  @Override
  public void actionSelected(final int action) {
    // In the negative message style the action is consumed here. The four-argument updateState
    // returns the dialog to TEXT_FIELD_STYLE with the original strings and leaves multiline as it
    // was.
    if (getStyle() == NEGATIVE_MESSAGE_STYLE) {
      updateState(TEXT_FIELD_STYLE, originalTitle, originalMessage, buttonLabel);
    } else {
      super.actionSelected(action);
    }
  }

  @Override
  public String getIcon() {
    // Outside the text-field style the superclass decides the icon.
    return (getStyle() == TEXT_FIELD_STYLE) ? icon : super.getIcon();
  }

  public String getText() {
    return text;
  }

  public void setText(final String text) {
    this.text = text;
  }

  protected final void setKeyboardType(final int keyboardType) {
    this.keyboardType = keyboardType;
  }

  @Override
  public int getKeyboardType() {
    return keyboardType;
  }

  protected final void setTextTraits(final int textTraits) {
    this.textTraits = textTraits;
  }

  public String getPlaceholder() {
    return placeholder;
  }

  @Override
  public boolean hasTextTrait(final int textTrait) {
    // True when any bit of textTrait is also set in the mask. For example, a mask of 5 (binary
    // 101) with trait 4 gives 4 & 5 = 4, so true. Trait 2 gives 0, so false.
    return ((textTrait & textTraits) != 0);
  }

  public boolean isMultiline() {
    return multiline;
  }

  protected void updateState(final int style,
      final String title,
      final String message,
      final String positiveButtonLabel,
      final boolean multiline) {
    // The superclass state is updated first, then multiline is replaced. Unlike the four-argument
    // form, this one also changes the line mode.
    super.updateState(style, title, message, positiveButtonLabel);
    this.multiline = multiline;
  }
}
