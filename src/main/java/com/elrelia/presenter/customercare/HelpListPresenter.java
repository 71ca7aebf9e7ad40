/*
 * Base for the customer-care help lists, holding the optional order, the listener, localised
 * labels and the contact-us flow. Section and item queries are forwarded to the subclass's
 * HelpContentMap, whose sections list the subclass fills in its constructor, ending with the
 * contact-us section handled here. Selecting the contact-us cell opens a two-option dialog whose
 * actions start live chat with the account's details or an email prefilled with app and device
 * information.
 */
package com.elrelia.presenter.customercare;

import com.google.common.collect.Lists;
import com.wellavan.ioc.Container;
import com.wellavan.ioc.Inject;
import com.wellavan.presenter.ListPresenter;
import com.wellavan.presenter.Section;
import com.wellavan.presenter.WeakListener;
import com.wellavan.presenter.dialog.ActivityDialogPresenter;
import com.wellavan.presenter.item.StaticItem;
import com.wellavan.provider.ConfigurationProvider;
import com.wellavan.provider.Providerable;
import com.wellavan.service.DeviceInformation;
import com.elrelia.model.Account;
import com.elrelia.model.Order;
import com.elrelia.model.customercare.HelpCategory;
import com.elrelia.provider.AccountDetailsProvider;
import com.elrelia.provider.OrderDetailsProvider;
import com.elrelia.service.CustomerAppConfigurationService;

import java.util.ArrayList;
import java.util.List;

public abstract class HelpListPresenter<T, E> extends ListPresenter<T, E> {
    /**
     * Identifiers shared by the section layouts and cell types; sections are matched against them
     * by reference, so layouts must use these constants.
     */
    static final String HELP_SECTION = "HELP_SECTION";
    static final String CONTACT_US_SECTION = "CONTACT_US_SECTION";
    public static final String LIVE_ORDER_CELL = "LIVE_ORDER_CELL";
    public static final String YOUR_LAST_ORDER = "YOUR_LAST_ORDER";
    public static final String HELP_CELL = "HELP_CELL";
    public static final String CONTACT_US_CELL = "CONTACT_US_CELL";
    /**
     * Subclasses keep their own narrower listener field; this one serves the contact-us flow and
     * is set when each subclass's setListener calls super.
     */
    protected WeakListener<HelpListPresenterListener> listener;
    private final OrderDetailsProvider provider;

    /**
     * Creates a HelpListPresenter
     *
     * @param title to put in the navbar
     * @param provider provides the content of the list
     */
    @Inject
    HelpListPresenter(String title, Order order, Providerable<T> provider) {
        super(title, provider);
        // The order is wrapped in a details provider, and getOrder reads the order from that
        // provider's content; without an order getOrder returns null.
        this.provider = order == null ? null : OrderDetailsProvider.forOrder(order);
    }

    protected Order getOrder(){
    	return provider == null ? null : provider.getContent();
    }

    public void setListener(HelpListPresenterListener listener) {
        this.listener = new WeakListener<>(listener);
        // Also registers the listener with ListPresenter, besides keeping a weak reference here.
        super.addListener(listener);
    }

    public String getDialogOkButtonText() {
        return localise("dialog_ok_button_label");
    }

    public String getCannotSendEmailText() {
        return localise("cannot_send_email");
    }

    public String getCannotSendEmailMessageText(String address) {
        return localise("cannot_send_email_message", "address", address);
    }

    public String getBackButtonText() {
        return localise("back");
    }

    public String getCloseButtonText() {
        return localise("close");
    }

    void presentContactUs() {
        // The dialog lists two actions in this order: live chat at position 0 and send email at
        // position 1.
        listener.get().presentContactOptionsDialog(new ActivityDialogPresenter(3, localise("csdp_contact_us"), localise("odp_contact_support_dialog_title"),
                Lists.newArrayList(localise("live_chat_button"), localise("dialog_action_send_email"))) {

            @Override
            public boolean isDismissible() {
                return true;
            }

            @Override
            public String getIcon() {
                return "/";
            }

            @Override
            public void actionSelected(int position) {
                // The dialog is dismissed before either action opens its screen.
                dismiss();
                if (position == 0) {
                	Account account = Container.obtain(AccountDetailsProvider.class).getContent();
                    // The full name is the first and last name separated by one space, from the
                    // account held by AccountDetailsProvider.
                    HelpListPresenter.this.listener.get().presentLiveChat(String.format("%s %s", account.getFirstName() , account.getLastName()), 
                    		account.getEmail(), account.getMobile());
                } else {
                	// Any position other than 0 takes the email path.
                	ConfigurationProvider configurationProvider = Container.obtain(ConfigurationProvider.class);
                	String appName = Container.obtain(CustomerAppConfigurationService.class).getAppName();
                    String appVersion = Container.obtain(DeviceInformation.class).getAppVersionNumber();
                    String deviceName = Container.obtain(DeviceInformation.class).getDeviceName();
                    String osVersion = Container.obtain(DeviceInformation.class).getAppOSVersion();
                    // The address comes from the support_email_address setting; the body is filled
                    // with app version, device name and OS version, the title with app name and
                    // app version.
                    HelpListPresenter.this.listener.get().presentEmailScreen(
                        configurationProvider.getStringSetting("support_email_address"),
                        HelpListPresenter.this.localise("csdp_support_email_body", "app_version", appVersion, "device", deviceName, "os_version", osVersion),
                        HelpListPresenter.this.localise("csdp_support_email_title", "app_name", appName, "app_version", appVersion)
                    );
                }
            }
        });
    }

    @Override
    public void selectItem(int item, int section) {
        // Only the contact-us cell is handled; other cell types are ignored here unless a subclass
        // handles them.
        if (this.getItemType(item, section).equals(CONTACT_US_CELL)) {
            presentContactUs();
        }
    }

    @Override
    public int getSectionCount() {
        return getContentMap().getSectionCount();
    }

    @Override
    public Section getSection(int section) {
        return getContentMap().getSection(section);
    }

    @Override
    public int getItemCount(int section) {
        return getContentMap().getItemCount(section);
    }

    @Override
    public String getItemType(int item, int section) {
        return getContentMap().getItemType(item, section);
    }

    @Override
    public Object getItem(int item, int section) {
        return getContentMap().getItem(item, section);
    }

    @Override
    public String getItemId(int item, int section) {
        // The id is the item's toString, so it depends on the item types' toString rather than on
        // HelpContentMap.getItemId.
        return getContentMap().getItem(item, section).toString();
    }
    
    protected abstract HelpContentMap getContentMap();

    /**
     * Subclasses add sections in their constructor and override item lookups for their own
     * sections, delegating the contact-us section to these defaults, which throw
     * UnsupportedOperationException for any other section.
     */
    abstract class HelpContentMap extends ListContentMap<T, E> {
        final List<Section> sections = new ArrayList<>();
        /**
         * One shared row object serves the contact-us section, labelled when the map is built.
         */
        private final StaticItem<HelpCategory> contactUsItem = new StaticItem<>(CONTACT_US_CELL, localise("csdp_contact_us"), CONTACT_US_CELL, "", StaticItem.NULL_LISTENER);
        
        HelpContentMap(T categories, List<E> content) {
            super(categories, content);
        }

        @Override
        public int getSectionCount() {
            return this.sections.size();
        }
        
        protected Object getItem(int item, int section) {
        	if(this.getSection(section).getIdentifier() != CONTACT_US_SECTION) {
        		throw new UnsupportedOperationException("Should be a contact us Section!");
        	}
        	return contactUsItem;
        }
        
        protected String getItemType(int item, int section) {
        	if(this.getSection(section).getIdentifier() != CONTACT_US_SECTION) {
        		throw new UnsupportedOperationException("Should be a contact us Section!");
        	}
            return CONTACT_US_CELL;
        }
        
        @Override
        protected Object getItemId(int item, int section) {
        	if(this.getSection(section).getIdentifier() != CONTACT_US_SECTION) {
        		throw new UnsupportedOperationException("Should be a contact us Section!");
        	}
            return CONTACT_US_CELL;
        }
        
        /**
         * An index outside the sections list throws IndexOutOfBoundsException from the list.
         */
        protected Section getSection(int section) {
            return sections.get(section);
        }
        
        @Override
        protected Object getSectionId(int section) {
        	return getSection(section).getIdentifier();
        }
    }
}
