/*
 * Shows an account's payment method as a two-option picker, card or cash, and converts between the
 * localised labels and the Account payment-method enum. getValueFrom reads the current label from
 * an Account and setValueTo writes a chosen label back. hasChanges additionally shows a warning
 * dialog when the value changes while orders are active. The itemChanged flag is shared by
 * hasChanges and setValueTo, so the warning appears at most once until a value is written back.
 */
package com.elrelia.presenter.item.registration;

import com.wellavan.presenter.WeakListener;
import com.wellavan.presenter.dialog.ActivityDialogPresenter;
import com.wellavan.presenter.item.PickerFieldItem;
import com.elrelia.model.Account;
import com.elrelia.presenter.RegistrationDetailsPresenterListener;
import com.elrelia.provider.OrderListProvider;

import java.util.Arrays;
import java.util.List;

public class CashPaymentFieldItem extends PickerFieldItem<Account, String> {
    private final OrderListProvider orderListProvider;
    /**
     * Index 0 is the card label and index 1 is the cash label. Both getValueFrom and setValueTo
     * depend on this order, so reordering the list swaps the mapping.
     */
    private final List<String> choices = Arrays.asList(localise("card"), localise("cash"));
    /**
     * Set once the warning dialog has been shown and cleared by setValueTo, so repeated hasChanges
     * calls during one edit present at most one dialog.
     */
    private boolean itemChanged;
    private WeakListener<RegistrationDetailsPresenterListener> listener;


    public CashPaymentFieldItem(OrderListProvider orderListProvider, WeakListener<RegistrationDetailsPresenterListener> listener, String title, String description, String initialValue) {
        super(title, description, initialValue, "PICKER_FIELD", "s", false, null);

        this.listener = listener;
        this.orderListProvider = orderListProvider;
    }

    @Override
    protected List<String> getElements() {
        return choices;
    }

    @Override
    protected String getValueFrom(Account object) {
        // Only CASH maps to index 1. Every other payment method, including MANUAL_ENTRY, is shown
        // with the card label.
        int selectedIndex = object.getPaymentMethod() == Account.PaymentMethod.CASH ? 1 : 0;
        return choices.get(selectedIndex);
    }

    @Override
    protected Account setValueTo(Account object, String value) {
        // Clearing the flag re-arms the active-order warning for the next change.
        itemChanged = false;
        // Any value other than the cash label, including null or an unknown string, is stored as
        // MANUAL_ENTRY. For example, picking the card label at index 0 gives MANUAL_ENTRY.
        return object.withPaymentMethod(choices.get(1).equals(value)
                ? Account.PaymentMethod.CASH : Account.PaymentMethod.MANUAL_ENTRY);
    }

    @Override
    protected boolean hasChanges(Account oldValue, Account newValue) {
        boolean itemHasChanges = super.hasChanges(oldValue, newValue);
        if (itemHasChanges && !itemChanged) {
            // The warning appears only when at least one order is active. The flag is set before
            // presenting, so later checks in the same edit skip the dialog.
            if (orderListProvider.getNumActiveOrders() > 0) {
                itemChanged = true;
                listener.get().presentDialog(new ActivityDialogPresenter(2,
                        localise("payment_method"),
                        localise("regdp_switching_payment_method"), localise("ok")) {
                    @Override
                    public void actionSelected(int actionType) {
                        super.closeDialog();
                    }

                    @Override
                    public void closeDialog() {
                        super.closeDialog();
                    }
                });
            }
        }
        // The result is always the superclass's change test, whether or not a dialog was shown.
        return itemHasChanges;
    }
}
