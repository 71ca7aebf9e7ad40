/*
 * Drives an order confirmation dialog in two phases. While checkingAddress is true, sendRequest
 * asks the OrderDetailsProvider for alternative addresses; after that, it hands off to the
 * subclass's sendConfirmationRequest. If alternatives come back, the dialog switches to the
 * address-confirmation style with a disabled continue action. The address setters then edit an
 * Address working copy and enable that action. Selecting it writes the working copy into the order
 * through setOrder and moves to the confirmation-message style. Subclasses own the order through
 * getOrder/setOrder, and the other getters format its times, dates, total, payment text and icons
 * for the view.
 */
package com.elrelia.presenter;

import com.wellavan.ioc.Container;
import com.wellavan.presenter.dialog.DialogPresenter;
import com.wellavan.presenter.dialog.RequestDialogPresenter;
import com.wellavan.provider.LocalisationProvider;
import com.wellavan.request.Request;
import com.wellavan.request.RequestException;
import com.wellavan.request.RequestListener;
import com.wellavan.service.AnalyticsService;
import com.wellavan.service.LoggingService;
import com.wellavan.service.PersistentStorage;
import com.elrelia.model.Account;
import com.elrelia.model.Address;
import com.elrelia.model.Order;
import com.elrelia.model.Schedule;
import com.elrelia.provider.AccountDetailsProvider;
import com.elrelia.provider.OrderDetailsProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class OrderConfirmationDialogPresenter extends RequestDialogPresenter<Order> {
    /**
     * Style ids compared against getStyle() in getIcon and actionSelected to tell the dialog's
     * states apart.
     */
    public static final int CONFIRMATION_MESSAGE_STYLE = 5;
    public static final int ADDRESS_CONFIRMATION_STYLE = 7;
    public static final int INVALID_PRODUCT_STYLE = 10;

    private final LocalisationProvider localiser;
    private final PersistentStorage storage;
    private final OrderDetailsProvider provider;
    /**
     * The label and progress title are applied when the dialog moves to the confirmation-message
     * style, whether or not an address check found alternatives.
     */
    private final String buttonLabel;
    private final String progressTitle;
    /**
     * Used as the failure title only after the address check has finished; failures during the
     * check use the localised "address not found" title.
     */
    private final String comfirmFailureTitle;
    /**
     * Starts true so the first request is the address query; only a completed query clears it, so
     * a failed query is retried as an address query.
     */
    private boolean checkingAddress = true;
    private List<Address> alternativeAddresses = new ArrayList<>();
    /**
     * Null until the address query returns alternatives, so the line, postcode and delivery-note
     * accessors below need the address-confirmation state.
     */
    private Address workingCopy;

    OrderConfirmationDialogPresenter(String buttonLabel, String progressTitle,
                                     String comfirmFailureTitle, PersistentStorage storage,
                                     OrderDetailsProvider provider, LocalisationProvider localiser) {
        super(1, localiser.localise("ocdp_title"), null,
                localiser.localise("ocdp_button"), localiser.localise("ocdp_progress_text"),
                localiser.localise("ocdp_failure_text"), true);
        this.storage = storage;
        this.provider = provider;
        this.buttonLabel = buttonLabel;
        this.progressTitle = progressTitle;
        this.comfirmFailureTitle = comfirmFailureTitle;
        this.localiser = localiser;
    }

    @Override
    public String getIcon() {
        switch (getStyle()) {
            case ADDRESS_CONFIRMATION_STYLE:
                return "M";

            case INVALID_PRODUCT_STYLE:
                return "!";

            case CONFIRMATION_MESSAGE_STYLE:
                return "J";

            default:
                return super.getIcon();
        }
    }

    protected abstract Order getOrder();

    protected abstract void setOrder(Order order);

    public String getAddressText() {
        return getOrder().getAddress().toString();
    }

    public String getAddressLine1(){
        // A missing line is returned as an empty string rather than null.
        return workingCopy.getLine1() == null ? "" : workingCopy.getLine1();
    }

    public String getAddressLine2(){
        return workingCopy.getLine2() == null ? "" : workingCopy.getLine2();
    }

    public String getPostcode() {
        return workingCopy.getPostcode();
    }

    public String getCollectionTimeText() {
        Order order = getOrder();
        // Formats a one-hour slot from the collection hour, wrapping past midnight: hour 9 gives
        // "09:00 - 10:00", and hour 23 gives "23:00 - 00:00".
        return String.format("%02d",
                order.getCollectionTime().getHourOfDay()) + ":00 - " + String.format("%02d",
                ((order.getCollectionTime().getHourOfDay() + 1) % 24)) + ":00";
    }


    public String getScheduleText() {
        Order order = getOrder();
        // One-off orders return null instead of a schedule label.
        if (order.getSchedule() == Schedule.ONCE) {
            return null;
        }
        return Order.getLabel(order.getSchedule());
    }

    public String getCollectionText() {
        Order order = getOrder();
        // Formats the collection date with a localised pattern and passes it as the day_and_date
        // parameter of the localised sentence.
        return localiser.localise("ocdp_collection_day_date", "day_and_date",
                order.getCollectionDate().toString(
                        localiser.localise("ocdp_date_format")));
    }

    public String getDeliveryTimeText() {
        Order order = getOrder();
        // Same one-hour slot formatting as the collection time, applied to the delivery hour.
        return String.format("%02d",
                order.getDeliveryTime().getHourOfDay()) + ":00 - " + String.format("%02d",
                ((order.getDeliveryTime().getHourOfDay() + 1) % 24)) + ":00";
    }

    public String getDeliveryText() {
        Order order = getOrder();
        return localiser.localise("ocdp_delivery_day_date", "day_and_date",
                order.getDeliveryDate().toString(
                        localiser.localise("ocdp_date_format")));
    }

    public String getTotalText() {
        Order order = getOrder();
        int itemCount = order.getTotalItemQuantity();
        // With no items, only the price is shown; one item uses the singular text, and more use
        // the plural text with the count, e.g. 3 items fills num_of_items with 3.
        if (itemCount == 0) {
            return order.getFormattedTotalPrice();
        } else if (itemCount == 1) {
            return localiser.localise("ocdp_total_price_single", "total_price",
                    order.getFormattedTotalPrice());
        } else {
            return localiser.localise("ocdp_total_price_plural", "num_of_items", itemCount,
                    "total_price", order.getFormattedTotalPrice());
        }
    }

    public String getPaymentInformation() {
        boolean cashPayment = false;
        Account account = Container.obtain(AccountDetailsProvider.class).getContent();
        // Cash text is chosen only when an account exists and pays by cash; no account falls back
        // to the standard payment text.
        if (account != null) {
            if (account.getPaymentMethod() == Account.PaymentMethod.CASH) {
                cashPayment = true;
            }
        }
        return localiser.localise(cashPayment ? "ocdp_cash_payment_information" :
                "ocdp_payment_information");
    }

    public void setCalendarChecked(boolean isChecked) {
        storage.setBoolPreference("add_to_calendar", isChecked);
    }

    public boolean isCalendarChecked() {
        // Defaults to checked when the preference has never been stored; the choice persists under
        // "add_to_calendar" between dialogs.
        return storage.getBoolPreference("add_to_calendar", true);
    }

    public String getCalendarCheckText() {
        return localiser.localise("ocdp_add_dates_to_calendar");
    }

    public int getAddressCount(){
        return alternativeAddresses.size();
    }

    public String getDeliveryNotes(){
        return workingCopy.getDeliveryNotes();
    }

    public void setDeliveryNotes(String deliveryNotes){
        // Rebuilds the working copy from itself with the new notes, so later address edits and
        // selections carry these notes forward.
        workingCopy = Address.fromAddressWithDeliveryNotes(workingCopy, deliveryNotes);
    }

    public Address getAddress(int index){
        return alternativeAddresses.get(index);
    }

    public void setSelectedAddress(int index){
        // Keep the delivery notes of the current working copy on the selected address
        workingCopy = Address.fromAddressWithDeliveryNotes(alternativeAddresses.get(index), getDeliveryNotes());
        // Enables the continue action, which starts disabled in the address-confirmation state.
        activeAction();
    }

    public String getAlternativeAddressHeading(){
        return localiser.localise("ocdp_alternative_address_message");
    }

    public String getAddressLine1Hint() {
        return localiser.localise("ocdp_line_1");
    }

    public String getAddressLine2Hint() {
        return localiser.localise("ocdp_line_2");
    }

    @Override
    public void actionSelected(int index) {
        // Disabled actions are ignored, so the continue button does nothing until an address is
        // edited or selected.
        if (!getActions().get(index).isEnabled()) {
            return;
        }
        if(checkingAddress){
            super.actionSelected(index);
        } else {
            switch(getStyle()){
                case ADDRESS_CONFIRMATION_STYLE:
                    // Writes the edited address into the order, keeping its special instructions,
                    // packaging choice and area id, before asking for final confirmation.
                    setOrder(Order.fromOrderWithAddress(getOrder(), workingCopy,
                            getOrder().getSpecialInstructions(), getOrder().isPackagingReduced(),
                            getOrder().getAreaId()));
                    updateState(CONFIRMATION_MESSAGE_STYLE,
                            localiser.localise("ocdp_order_confirmation"), null, buttonLabel, progressTitle);
                    break;
                case INVALID_PRODUCT_STYLE:
                    //User has been notified of the error so dismiss
                    dismissAfterDelay(1.0);
                    break;
                default:
                    // In the confirmation-message style the base class handles the action; with
                    // checkingAddress now false, sendRequest routes to sendConfirmationRequest.
                    super.actionSelected(index);
                    break;
            }
        }
    }

    @Override
    protected void sendRequest() {
        if(checkingAddress) {
            provider.queryAddress(getOrder(), new RequestListener<List<Address>>() {
                @Override
                public void requestStarted(Request request) {
                    OrderConfirmationDialogPresenter.this.requestStarted(request);
                }

                @Override
                public void requestCompleted(List<Address> response, Request request) {
                    // Clearing the flag and the pending request here makes the next sendRequest go
                    // to the confirmation step.
                    checkingAddress = false;
                    OrderConfirmationDialogPresenter.this.request = null;

                    // A null or empty response means no alternatives, so the address step is
                    // skipped entirely.
                    if (response == null || response.size() == 0) {
                        updateState(CONFIRMATION_MESSAGE_STYLE,
                                localiser.localise("ocdp_order_confirmation"),
                                null, buttonLabel, progressTitle);
                    } else {
                        alternativeAddresses = response;
                        // The working copy starts from the order's own address, so edits begin
                        // from what was entered.
                        workingCopy = getOrder().getAddress();
                        Action cont = new Action(localiser.localise("continue_button_label"),
                                false, -6579301);
                        updateStateWithAction(ADDRESS_CONFIRMATION_STYLE,
                                localiser.localise("ocdp_confirm_address"),
                                localiser.localise("ocdp_confirm_address_message"),
                                cont);
                    }
                }

                @Override
                public void requestFailed(RequestException exception, boolean cancelled, Request request) {
                    // Routes failures through the outer requestFailed so address-query and
                    // confirmation failures share the same handling.
                    OrderConfirmationDialogPresenter.this.requestFailed(exception, cancelled, request);
                }
            });
        } else {
            sendConfirmationRequest();
        }

    }

    protected abstract void sendConfirmationRequest();

    @Override
    public void requestFailed(RequestException exception, boolean cancelled, Request request) {
        // Cancelled requests change nothing and send no analytics event.
        if (!cancelled) {
            String title;
            if(checkingAddress){
                title = localiser.localise("ocdp_address_not_found");
            } else {
                title = comfirmFailureTitle;
            }
            // An invalid-time failure shows the message in style 2 and dismisses the dialog after
            // 4 seconds.
            if (exception.getBoolValue("invalidTime")) {
                updateState(2, title, exception.getMessage(), null);
                dismissAfterDelay(4);
                this.request = null;
            }
            else if (exception.getBoolValue("invalidProducts")) {
                OrderDetailsProvider.InvalidProductsException invalidProducts =
                        (OrderDetailsProvider.InvalidProductsException) exception;
                setOrder(invalidProducts.getOrder());
                Action action = new Action("Ok", true, -46507);
                updateStateWithAction(INVALID_PRODUCT_STYLE, title, exception.getMessage(), action);
                this.request = null;
            } else {
                super.dialogRequestFailed(title, exception, cancelled);
            }
            // Tagging is wrapped so an analytics failure is logged and never interrupts failure
            // handling.
            try {
                Map<String, Object> eventData = new HashMap<>();
                eventData.put("Had error", "Yes");
                eventData.put("Error", exception.getMessage());
                Container.obtain(AnalyticsService.class).tagEvent("Order Button Pressed", eventData);
            } catch (Exception e) {
                Container.obtain(LoggingService.class).logException(e);
            }
        }
    }

    public void setAddressLine1(String line1){
        workingCopy = Address.fromAddressWithFields(workingCopy,
                line1, workingCopy.getLine2(),
                workingCopy.getTown(), workingCopy.getPostcode());
        activeAction();
    }

    public void setAddressLine2(String line2){
        workingCopy = Address.fromAddressWithFields(workingCopy,
                workingCopy.getLine1(), line2,
                workingCopy.getTown(), workingCopy.getPostcode());
        activeAction();
    }

    public void setAddressLines(String line1, String line2){
        workingCopy = Address.fromAddressWithFields(workingCopy,
                line1, line2,
                workingCopy.getTown(), workingCopy.getPostcode());
        activeAction();
    }

    private void activeAction(){
        // Rebuilds the actions only while action 0 is disabled: it becomes a single enabled action
        // with the same label, keeping the current title and message, so repeated edits do nothing
        // further.
        if (!isActionEnabled(0)) {
            List<Action> actions = new ArrayList<>();
            actions.add(new Action(getActionLabel(0), true));
            setStateWithActions(getTitle(), getMessage(), actions);
        }
    }

    public String getAddressIcon(){
        return "M";
    }

    public String getCollectionIcon() {
        return "R";
    }

    public String getDeliveryIcon(){
        return "Q";
    }

    public String getScheduleIcon(){
        return "\ue00a";
    }

    public String getTotalIcon() {
        return "J";
    }

    public int getDeliveryNotesMaxSize(){
        return 500;
    }
}
