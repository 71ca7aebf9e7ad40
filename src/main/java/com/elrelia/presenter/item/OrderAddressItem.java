/*
 * Edits the address of an Order as a mandatory form item. Each setter takes the current Address,
 * rebuilds it with one field replaced through Address.fromAddressWithFields and stores it, and
 * setValueTo places the result into a new Order that keeps the order's other fields. Visibility of
 * the postcode and town inputs comes from CustomerAppConfigurationService flags read once at
 * construction, while postcode formatting and keyboard type are asked of that service on each
 * call. Validation requires a valid postcode and at least one non-empty address line, and its
 * messages single out the postcode first.
 */
package com.elrelia.presenter.item;

import com.wellavan.eventbus.Unsubscribe;
import com.wellavan.ioc.Container;
import com.wellavan.presenter.Item;
import com.wellavan.provider.LocalisationProvider;
import com.elrelia.model.Address;
import com.elrelia.model.Order;
import com.elrelia.service.CustomerAppConfigurationService;

@Unsubscribe
public class OrderAddressItem extends Item<Order, Address> {

    public static final String TYPE = "ADDRESS_FIELD";
    private final boolean supportsPostcodes;
    private final boolean supportsTown;
    private final CustomerAppConfigurationService configurationService = Container.obtain(CustomerAppConfigurationService.class);

    public OrderAddressItem(final String id) {
        super(id, "", TYPE, "M", true, Container.obtain(LocalisationProvider.class).localise("mandatory_field_message"));
        CustomerAppConfigurationService configurationService = Container.obtain(CustomerAppConfigurationService.class);
        supportsPostcodes = configurationService.supportsPostcodes();
        supportsTown = configurationService.supportsTown();
    }

    @Override
    public String toString() {
        return getLabel() + ": " + getText();
    }

    public String getText() {
        // Flattens the Address string onto one line by turning each newline into ", ", e.g. "Line
        // A\nLine B" becomes "Line A, Line B"; the value must not be null.
        return getValue().toString().replace("\n", ", ");
    }

    public boolean isPostcodeFieldVisible() {
        return supportsPostcodes;
    }

    public boolean isTownFieldVisible() {
        return supportsTown;
    }

    public String getLine1Label() {
        return localise("address_item_line_1");
    }

    public String getLine2Label() {
        return localise("address_item_line_2");
    }

    public String getTownLabel() {
        return localise("City");
    }

    public String getPostCodeLabel() {
        return localise("address_item_postcode");
    }

    public String getLine1() {
        return getValue().getLine1();
    }

    public String getLine2() {
        return getValue().getLine2();
    }

    public String getPostcode() {
        return getValue().getPostcode();
    }

    public String getTown() {
        return getValue().getTown();
    }

    public int getPostcodeKeyboardType() {
        return configurationService.getPostcodeKeyboardType();
    }

    public void setLine1(final String line1) {
        final Address existingValue = getValue();
        setValue(Address.fromAddressWithFields(existingValue, line1, existingValue.getLine2(), existingValue.getTown(), existingValue.getPostcode()), true);
    }

    public void setLine2(final String line2) {
        final Address existingValue = getValue();
        setValue(Address.fromAddressWithFields(existingValue, existingValue.getLine1(), line2, existingValue.getTown(), existingValue.getPostcode()), true);
    }

    public void setTown(final String town) {
        final Address existingValue = getValue();
        setValue(Address.fromAddressWithFields(existingValue, existingValue.getLine1(), existingValue.getLine2(), town, existingValue.getPostcode()), true);
    }

    public void setPostcode(final String postcode) {
        final Address existingValue = getValue();
        final boolean valid = Address.isValidPostcode(postcode);
        // The raw postcode is checked before formatting, and that result is handed to
        // formatPostcode, which decides the stored form, so the stored postcode is the formatted
        // text rather than what was typed.
        final String transformedPostcode = configurationService.formatPostcode(postcode, valid);
        setValue(Address.fromAddressWithFields(existingValue, existingValue.getLine1(), existingValue.getLine2(), existingValue.getTown(), transformedPostcode), true);
    }

    @Override
    protected Address getValueFrom(final Order value) {
        return value.getAddress();
    }

    @Override
    protected Order setValueTo(final Order value, final Address address) {
        // Only the address is replaced; special instructions, the reduced-packaging flag and the
        // area id are copied from the existing order.
        return Order.fromOrderWithAddress(value, address, value.getSpecialInstructions(), value.isPackagingReduced(), value.getAreaId());
    }

    public boolean isPostcodeValid() {
        return getValue().hasValidPostcode();
    }

    @Override
    protected boolean isValid(final Order value) {
        return value.getAddress().hasValidPostcode() && (!(value.getAddress().getLine1().isEmpty() && value.getAddress().getLine2().isEmpty()));
    }


    @Override
    protected String getInvalidLabel() {

        // Postcode problems take precedence in both the label and the reason, so an address with a
        // bad postcode and no lines reports the postcode.
        if (!isPostcodeValid()) {
            return localise("address_item_postcode");
        }

        return localise("address_item_label");
    }

    @Override
    protected String getInvalidReason() {

        if (!isPostcodeValid()) {
            return localise("address_item_invalid_reason_invalid_postcode");
        }

        return localise("address_item_invalid_reason_invalid_address");
    }

    @Override
    protected boolean hasChanges(final Order modelValue, final Order value) {
        return !modelValue.getAddress().getLine1().equals(value.getAddress().getLine1()) || !modelValue.getAddress().getLine2().equals(value.getAddress().getLine2()) || !modelValue.getAddress().getTown().equals(value.getAddress().getTown()) || !modelValue.getAddress().getPostcode().equals(value.getAddress().getPostcode());

    }
}
