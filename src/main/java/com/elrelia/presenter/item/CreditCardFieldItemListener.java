/*
 * Receives view commands from CreditCardFieldItem: replace the text in each input, move focus with
 * a caret position, reshape the CVC input, report loading and error state, and lock or unlock
 * input. Each call passes the item, so one listener can serve several fields.
 */
package com.elrelia.presenter.item;

public interface CreditCardFieldItemListener {

    void reconfigureCVCField(String cvcHint, int cvcLength, CreditCardFieldItem item);

    void setCardNumberText(String text, CreditCardFieldItem item);

    void setExpiryText(String text, CreditCardFieldItem item);

    void setPostcodeText(String text, CreditCardFieldItem item);

    void setCVCText(String text, CreditCardFieldItem item);

    void focusCardNumber(int caretPosition, CreditCardFieldItem item);

    void focusExpiry(int caretPosition, CreditCardFieldItem item);

    void focusPostcode(CreditCardFieldItem item);

    void focusCVC(CreditCardFieldItem item);

    void loadingStateChanged(boolean loadingState, boolean error, CreditCardFieldItem item);

    void cardInputEditable(boolean editable, CreditCardFieldItem item);
}
