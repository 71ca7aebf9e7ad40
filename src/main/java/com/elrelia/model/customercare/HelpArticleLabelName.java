/*
 * Lists the label names an article can carry, each built by one of four constructors. A status
 * label carries an order status. A form label carries an empty template and a duplication flag and
 * also requires a submit button. A button label sets isButton, and a plain label sets nothing.
 * Labels without a status report -1.
 */
package com.elrelia.model.customercare;

public enum HelpArticleLabelName {
    HIDE_ON_MOBILE,
    WHEN_PLACED(1),
    WHEN_COLLECTED(2),
    WHEN_IN_PROGRESS(3),
    WHEN_DELIVERED(4),
    WHEN_COMPLETED(6),
    DESCRIPTION_FORM(Form.EMPTY_DESCRIPTION_FORM, false),
    ITEM_FORM(DamagedItemForm.EMPTY_FORM, true),
    DETAILED_ITEM_FORM(MissingItemForm.EMPTY_FORM, true),
    VOUCHER_FORM(VoucherForm.EMPTY_FORM, false),
    /**
     * Built with the form constructor, so needsSubmitButton is true despite its null template.
     */
    NO_FORM(null, false),
    /**
     * Uses the no-argument constructor, so isButton is false for this label and for BUTTON_NONE.
     */
    BUTTON_SUBMIT,
    BUTTON_LIVECHAT(true),
    BUTTON_ORDERS(true),
    BUTTON_REFERAL(true),
    BUTTON_NONE;

    private final Integer status;
    private final Form emptyForm;
    private final boolean canDuplicate;
    private final boolean needsSubmitButton;
    private final boolean isButton;

    HelpArticleLabelName(boolean isButton) {
        this.status = -1;
        this.emptyForm = null;
        this.canDuplicate = false;
        this.needsSubmitButton = false;
        this.isButton = isButton;
    }

    HelpArticleLabelName() {
        this.status = -1;
        this.emptyForm = null;
        this.canDuplicate = false;
        this.needsSubmitButton = false;
        this.isButton = false;
    }

    HelpArticleLabelName(int status) {
        this.status = status;
        this.emptyForm = null;
        this.canDuplicate = false;
        this.needsSubmitButton = false;
        this.isButton = false;
    }

    HelpArticleLabelName(Form emptyForm, boolean canDuplicate) {
        this.status = -1;
        this.emptyForm = emptyForm;
        this.canDuplicate = canDuplicate;
        this.needsSubmitButton = true;
        this.isButton = false;
    }

    public int getStatus() {
        return status;
    }

    public Form getEmptyField() {
        return emptyForm;
    }

    public boolean canDuplicate() {
        return canDuplicate;
    }

    public boolean needsSubmitButton() {
        return needsSubmitButton;
    }

    public boolean isButton() {
        return isButton;
    }
}
