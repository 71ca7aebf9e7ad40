/*
 * Presents one order as a sectioned, editable details screen and runs the actions on it.
 * buildStandardSection lays out the address and map, an optional schedule picker, collection and
 * delivery date and time pickers, the items, special instructions and price rows. build then adds
 * either an amend button, or contact support plus a cancel or reorder button chosen by order
 * state. The order's own items are spliced into section 4 ahead of the built rows, and quantity
 * edits go out as an OrderChangeEvent and come back through orderUpdated. contentUpdated refreshes
 * the priced-item cache and reports validity and unsaved-change flips, while requiresRebuild
 * decides when the layout is built again.
 */
package com.elrelia.presenter;

import com.google.common.base.Objects;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.wellavan.event.ShakeEvent;
import com.wellavan.eventbus.EventBus;
import com.wellavan.eventbus.Subscribe;
import com.wellavan.ioc.Container;
import com.wellavan.ioc.Inject;
import com.wellavan.presenter.ContentMap;
import com.wellavan.presenter.ContentUpdates;
import com.wellavan.presenter.DetailsPresenter;
import com.wellavan.presenter.Item;
import com.wellavan.presenter.PresenterListener;
import com.wellavan.presenter.Section;
import com.wellavan.presenter.WeakListener;
import com.wellavan.presenter.dialog.ActivityDialogPresenter;
import com.wellavan.presenter.dialog.Alert;
import com.wellavan.presenter.dialog.RequestDialogPresenter;
import com.wellavan.presenter.item.ButtonItem;
import com.wellavan.presenter.item.SimpleValueItem;
import com.wellavan.presenter.item.StaticItem;
import com.wellavan.presenter.item.TextAreaItem;
import com.wellavan.provider.ConfigurationProvider;
import com.wellavan.provider.LocalisationProvider;
import com.wellavan.request.Request;
import com.wellavan.request.RequestFactory;
import com.wellavan.service.AnalyticsService;
import com.wellavan.service.CalendarServiceCallback;
import com.wellavan.service.DeviceInformation;
import com.wellavan.service.GeocodingService;
import com.wellavan.service.PersistentStorage;
import com.wellavan.service.RunLoopScheduler;
import com.elrelia.event.OrderChangeEvent;
import com.elrelia.model.Account;
import com.elrelia.model.Address;
import com.elrelia.model.Driver;
import com.elrelia.model.Merchant;
import com.elrelia.model.Moment;
import com.elrelia.model.Order;
import com.elrelia.model.OrderItem;
import com.elrelia.model.Product;
import com.elrelia.model.Schedule;
import com.elrelia.presenter.item.InstantOrderItem;
import com.elrelia.presenter.item.OrderAddressItem;
import com.elrelia.presenter.item.OrderDatePickerItem;
import com.elrelia.presenter.item.OrderMapItem;
import com.elrelia.presenter.item.OrderSchedulePickerFieldItem;
import com.elrelia.presenter.item.OrderTimePickerItem;
import com.elrelia.presenter.item.OrderVoucherItem;
import com.elrelia.provider.AccountDetailsProvider;
import com.elrelia.provider.BasketDetailsProvider;
import com.elrelia.provider.OrderDetailsProvider;
import com.elrelia.provider.ProductListProvider;
import com.elrelia.provider.customercare.HelpCategoryListProvider;
import com.elrelia.service.CustomerAppConfigurationService;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.ocpsoft.prettytime.PrettyTime;
import org.ocpsoft.prettytime.impl.DurationImpl;
import org.ocpsoft.prettytime.units.Hour;

public class OrderDetailsPresenter extends DetailsPresenter<Order> {

    /**
     * Ids given to built rows so each row can be told apart. TOTAL_AMOUNT_ID names the total row,
     * which is always added last in the checkout section.
     */
    public static final String TOTAL_AMOUNT_ID = "total_amount";
    public static final String DISCOUNT_AMOUNT_ID = "discount_amount";
    public static final String PREPAID_AMOUNT_ID = "prepaid_amount";
    public static final String ADDRESS_FIELD = "address";
    public static final String COLLECTION_DATE_PICKER = "collection date";
    public static final String COLLECTION_TIME_PICKER = "collection time";
    public static final String DELIVERY_DATE_PICKER = "delivery date";
    public static final String DELIVERY_TIME_PICKER = "delivery time";
    public static final String ADD_ITEM_BUTTON = "add_item_button";
    /**
     * Type reported by getItemType for the rows that show the order's own items in section 4.
     * Those rows have no built Item object behind them.
     */
    public static final String ORDER_ITEM_TYPE = "OrderItem";
    public static final String MERGED_ACTION_TYPE = "MERGED_ACTION_TYPE";
    public static final String SUB_TOTAL_AMOUNT_ID = "sub_total_amount";
    public static final String TOTAL_FEE_ID = "total_fee";
    public static final String TRANSACTION_FEE_ID = "transaction_fee";


    /**
     * Prices each order item for the current order's merchant, keyed by the unpriced item taken
     * from the order. The loader reads getContent() at load time, so contentUpdated clears the
     * cache on every update to keep entries in step with the current merchant and items.
     */
    private LoadingCache<OrderItem, OrderItem> orderItemCache = CacheBuilder.newBuilder().build(
            new CacheLoader<OrderItem, OrderItem>() {
                @Override
                public OrderItem load(OrderItem key) throws Exception {
                    return OrderItem.fromItemWithPricingForMerchant(key, getContent().getMerchant());
                }
            });

    private final ConfigurationProvider configProvider;
    /**
     * Last validity seen. getSectionCount seeds it and contentUpdated flips it, so the listener is
     * told only when validity actually changes.
     */
    private boolean isValid;

    protected final OrderDetailsProvider provider;
    protected final AnalyticsService analytics;
    protected final PersistentStorage storage;

    protected OrderDatePickerItem collectionDatePicker;
    protected OrderDatePickerItem deliveryDatePicker;
    /**
     * Mirror of hasChanges() for placed orders. contentUpdated updates it and requiresRebuild
     * compares it, so a difference forces a rebuild that adds or removes the amend button.
     */
    private boolean hasChanges;
    /**
     * Snapshot of the instant_order_dismissed preference, taken at each build. requiresRebuild
     * compares it with the stored value, so dismissing the instant-order row leads to a rebuild of
     * the layout.
     */
    private boolean instantOrderDismissed;
    /**
     * Starts true and changes only in the collection date picker's setValue. The map item, the
     * address validation, getErrorMessage, the collection date refresh test and the alerts all
     * read it.
     */
    private boolean areaCovered = true;
    /**
     * Starts empty and is replaced in setListener. Every typed callback to the view goes through
     * get() on it, and the map item treats a cleared listener as not listening.
     */
    protected WeakListener<OrderDetailsPresenterListener> listener = new WeakListener<OrderDetailsPresenterListener>();
    private final GeocodingService geoCoder;
    protected final RequestFactory requestFactory;
    protected final RunLoopScheduler scheduler;
    protected final EventBus eventBus;

    /**
     * Builds the title from the provider's current order id, so the provider must already hold an
     * order when the container creates this presenter.
     */
    @Inject
    OrderDetailsPresenter(
            OrderDetailsProvider provider,
            GeocodingService geoCoder,
            EventBus eventBus,
            RequestFactory requestFactory,
            RunLoopScheduler scheduler,
            AnalyticsService analytics,
            PersistentStorage storage,
            ConfigurationProvider configProvider) {

        this(Container.obtain(LocalisationProvider.class).localise("odp_title", "order_num",
                provider.getContent().getId()), provider, geoCoder, eventBus, requestFactory,
                scheduler, analytics, storage, configProvider);
    }

    /**
     * Passes null as the second base-class argument. It keeps its own references to the
     * collaborators that the built items and dialogs use later.
     */
    OrderDetailsPresenter(String title, OrderDetailsProvider provider, GeocodingService geoCoder,
                          EventBus eventBus, RequestFactory requestFactory,
                          RunLoopScheduler scheduler, AnalyticsService analytics,
                          PersistentStorage storage, ConfigurationProvider configProvider) {
        super(title, null, provider, eventBus);
        this.provider = provider;
        this.geoCoder = geoCoder;
        this.requestFactory = requestFactory;
        this.scheduler = scheduler;
        this.eventBus = eventBus;
        this.analytics = analytics;
        this.storage = storage;
        this.configProvider = configProvider;
    }

    /**
     * Registers with the base class and keeps a wrapped copy for the typed callbacks. For an order
     * in state 4, the rate-order dialog is presented as soon as a listener is attached, and again
     * each time one is set.
     */
    public void setListener(OrderDetailsPresenterListener listener) {
        super.setListener(listener);
        this.listener = new WeakListener<OrderDetailsPresenterListener>(listener);
        if (getContent().getState() == 4) {
            RateOrderDialogPresenter dialog = Container.obtain(RateOrderDialogPresenter.class, provider);
            this.listener.get().presentRateOrderDialog(dialog);
        }
    }

    /**
     * Returns null while the area is covered; otherwise it returns the localised not-covered
     * message. The collection date picker passes this same result with errorMessageChanged.
     */
    public String getErrorMessage() {
        return areaCovered ? null : Container.obtain(LocalisationProvider.class).localise("odp_postcode_not_covered");
    }

    @Override
    public int getSectionCount() {
        // Recomputes validity while the layout is counted. This seeds isValid before
        // contentUpdated compares against it, so the first real flip is the first one reported.
        int itemCount = super.getSectionCount();
        isValid = firstInvalidItem() == null; // hacky!
        return itemCount;
    }

    @Override
    public int getItemCount(int section) {
        int itemCount = super.getItemCount(section);
        // Section 4 is the fifth section opened by buildStandardSection (your_items). Its rows are
        // the order's items followed by the built rows, so the item list length is added. Example:
        // 3 items plus the add-item button gives 4.
        return section == 4 ? itemCount + getContent().getItems().size() : itemCount;
    }

    @Override
    public Item<Order, ?> getItem(int item, int section) {
        // Order item rows have no built Item, so indices below the item count yield null. Later
        // indices are shifted down to the built rows: with 3 items, row 3 maps to built row 0.
        if (section == 4) {
            return item < getContent().getItems().size() ? null : super
                    .getItem(item - getContent().getItems().size(), section);
        } else {
            return super.getItem(item, section);
        }
    }

    @Override
    public String getItemId(int item, int section) {
        // your_items holds at most one built row, at index equal to the item count. Any other
        // index is an order item, and its product id becomes the row id.
        if (section == 4 && item != getContent().getItems().size()) {
            return String.valueOf(getContent().getItems().get(item).getProduct().getId());
        } else {
            return super.getItemId(item, section);
        }
    }

    @Override
    public String getItemType(int item, int section) {
        if (section == 4) {
            // Order rows report ORDER_ITEM_TYPE; the built row takes the base type at the shifted
            // index.
            return item < getContent().getItems().size() ? ORDER_ITEM_TYPE : super.getItemType(item
                    - getContent().getItems().size(), section);
        } else {
            return super.getItemType(item, section);
        }
    }

    /**
     * The base count excludes order items. This is therefore true only when build added the
     * instant-order row or the add-item row, which it does only below state 2.
     */
    public boolean hasMutableOrderItems() {
        return super.getItemCount(4) > 0;
    }

    @Override
    public boolean isItemEnabled(int item, int section) {
        // Every row in section 4, order items included, shares this one flag. Item rows thus stop
        // being enabled once the order reaches state 2.
        if (section == 4) {
            return hasMutableOrderItems();
        } else {
            return super.isItemEnabled(item, section);
        }
    }

    /**
     * Returns the priced copy from the cache, loading it on first use. The index must lie within
     * the order's item list.
     */
    public OrderItem getOrderItem(int item) {
        return orderItemCache.getUnchecked(getContent().getItems().get(item));
    }

    @Override
    public void selectItem(int item, int section) {
        // Tapping an order item adds one unit, so quantity 2 becomes 3 through
        // setOrderItemQuantity. The trailing built row goes to the base handling instead.
        if (section == 4 && item != getContent().getItems().size()) {
            OrderItem orderItem = getOrderItem(item);
            setOrderItemQuantity(item, orderItem.getQuantity().intValue() + 1);
        } else {
            super.selectItem(item, section);
        }
    }

    public void setOrderItemQuantity(int item, int quantity) {
        // The product comes from the priced item. The new order is derived from the current
        // content, which is not changed here.
        Product product = getOrderItem(item).getProduct();
        Order before = getContent();
        Order after = before.setItemQuantity(quantity, product);

        // For a placed order, the prepaid quantities of the provider's order and of the account
        // are merged into the new order before it is published. The add-item button takes the same
        // step.
        if (after.isPlaced()) {
            after = Order.fromOrderWithItems(after, after.getItems(),
                    OrderItem.mergePrepaidQuantityMaps(provider.getContent().getPrepaidQuantityMap(),
                            Container.obtain(AccountDetailsProvider.class).getContent().getPrepaidQuantityMap()));
        }

        // The change is only published here. This presenter takes it up in orderUpdated like any
        // other subscriber, and the event carries the old order, the new order and the product.
        eventBus.publish(new OrderChangeEvent(after, before, product));
    }

    @Subscribe
    void orderUpdated(OrderChangeEvent event) {
        // Events about other orders are ignored by comparing ids.
        if (getContent().getId() == event.getOrder().getId()) {
            setContent(event.getOrder());
        }
    }

    @Override
    protected boolean requiresRebuild(Order oldContent, Order newContent) {
        // True when the old order is placed and either no longer live, or has a known collection
        // time that is not in the future. afterCollection applies the same test to the new order.
        boolean beforeCollection =
                oldContent.isPlaced()
                        && (!oldContent.isLive() || oldContent.getCollectionDateTime() != null
                        && !oldContent.getCollectionDateTime().isAfterNow());
        boolean afterCollection =
                newContent.isPlaced()
                        && (!newContent.isLive() || newContent.getCollectionDateTime() != null
                        && !newContent.getCollectionDateTime().isAfterNow());
        // Most tests mirror choices made in build and buildStandardSection. State picks the
        // cancel, reorder and editable rows. The voucher, fee, transaction-fee and prepaid flags
        // pick the price rows. The schedule and merchant tests decide the schedule picker. The
        // unsaved-change and preference tests decide the amend button and the instant-order row.
        // Any difference forces a full rebuild instead of row updates.
        return oldContent.getState() != newContent.getState()
                || oldContent.getItems().isEmpty() != newContent.getItems().isEmpty()
                || (oldContent.getVoucher() == null) != (newContent.getVoucher() == null)
                || oldContent.hasFee() != newContent.hasFee()
                || oldContent.hasPrepaidDiscount() != newContent.hasPrepaidDiscount()
                || beforeCollection != afterCollection
                || newContent.isPlaced() && hasChanges() != hasChanges
                || instantOrderDismissed != storage.getBoolPreference("instant_order_dismissed", false)
                || oldContent.hasTransactionFee() != newContent.hasTransactionFee()
                || (oldContent.getSchedule() == Schedule.ONCE) != (newContent.getSchedule() == Schedule.ONCE)
                || oldContent.getMerchant().supportsRepeatOrders() != newContent.getMerchant().supportsRepeatOrders();
    }

    @Override
    protected ContentMap mapContent(Order content, List<Section> structure, List<List<Item<Order, ?>>> items) {
        // Content map used to diff old and new snapshots. Inside it, an unqualified getContent()
        // resolves to the map's own inherited member, so each snapshot is read with its own item
        // list.
        return new DetailsPresenter.DetailsContentMap<Order>(content, structure, items) {
            @Override
            protected Object getItemId(int index, int section) {
                // Order item rows use the product id as their identity, so a row keeps its
                // identity across quantity changes. The built row uses the base id after the index
                // shift.
                if (section == 4) {
                    return index < getContent().getItems().size()
                            ? getContent().getItems().get(index).getProduct().getId()
                            : super.getItemId(index - getContent().getItems().size(), section);
                } else {
                    return super.getItemId(index, section);
                }
            }

            @Override
            protected int getItemCount(int section) {
                int itemCount = super.getItemCount(section);
                return section == 4 ? itemCount + getContent().getItems().size() : itemCount;
            }

            @Override
            protected boolean hasItemChanged(int index, int section,
                                             ContentMap<Order> oldContent, int oldIndex, int oldSection) {
                // An order item row counts as changed when its OrderItem differs from the old one
                // at the matched index. Objects.equal is used, so a null on either side does not
                // throw.
                if (section == 4) {
                    return index < getContent().getItems().size()
                            ? !Objects.equal(getContent().getItems().get(index), oldContent.getContent().getItems()
                            .get(oldIndex))
                            : super.hasItemChanged(index - getContent().getItems().size(), section, oldContent,
                            oldIndex, oldSection);
                } else {
                    return super.hasItemChanged(index, section, oldContent, oldIndex, oldSection);
                }
            }
        };
    }

    /**
     * Decides whether an order is still before the given arrival state. With 2 as the state: order
     * state 0 gives true. State 1 with no driver, or a driver below state 2, gives true. State 1
     * with a driver at 2 or more gives false. State 2 or above gives false. The collection pickers
     * pass 2 and the delivery pickers pass 4.
     */
    public boolean isBeforeDriverArrivingFor(Order order, int state) {

        boolean isBeforeDriverArriving;
        if (order.getState() >= state) {
            // driver has arrived already.
            isBeforeDriverArriving = false;
        }
        else if (order.getState() < state - 1) {
            // order state is still before the state last before arrival.
            isBeforeDriverArriving = true;
        }
        else {
            // order state is at the state immediately before arrival.  Now check the driver.
            Driver driver = order.getDriver();
            if (driver == null || driver.getState() < 2) {
                // Can't be sure where the driver is.
                isBeforeDriverArriving = true;
            }
            else {
                // We can be sure the driver is arriving or has arrived.
                isBeforeDriverArriving = false;
            }
        }
        return isBeforeDriverArriving;
    }

    @Override
    protected void build(final Order order, Builder builder) {
        // The standard sections come first in every build. The sections after them depend on
        // unsaved changes and on order state.
        buildStandardSection(order, builder);
        // With unsaved changes only the amend button is added, so contact, cancel and reorder stay
        // hidden until the changes are saved or discarded.
        if (hasChanges()) {
            builder.section("amend_section").commitButton("amend order button",
                    localise("odp_amend_order_button"), ButtonItem.ButtonColorState.POSITIVE,
                    new StaticItem.SelectListener() {
                        @Override
                        public void onSelect(int section, int item) {
                            amendSelected();
                        }
                    });
        } else {
            builder.section("email_us_section").button("email_us_button",
                    localise("odp_contact_support_button"), ButtonItem.ButtonColorState.INTERMEDIATE, null,
                    new StaticItem.SelectListener() {
                        @Override
                        public void onSelect(int section, int item) {
                            // Help articles replace the contact dialog only when three things
                            // hold: the order is not in state 5, has_zendesk is on, and a
                            // YOUR_LAST_ORDER help category exists.
                            boolean showHelpArticles = order.getState() != 5
                                    && configProvider.getBooleanSetting("has_zendesk")
                                    && Container.obtain(HelpCategoryListProvider.class).hasHelpCategory("YOUR_LAST_ORDER");
                            if (showHelpArticles) {
                                listener.get().presentHelpArticleList(order);
                            } else {
                                // Actions are live chat then email when has_zendesk or
                                // has_live_chat is on; otherwise the list holds email alone.
                                listener.get().presentDialog(
                                        new ActivityDialogPresenter(3,
                                                localise("csdp_contact_us"),
                                                localise("odp_contact_support_dialog_title"),
                                                Lists.newArrayList(
                                                        configProvider.getBooleanSetting("has_zendesk")
                                                                || configProvider
                                                                .getBooleanSetting("has_live_chat") ? new String[]{
                                                                localise("live_chat_button"),
                                                                localise("dialog_action_send_email")}
                                                                : new String[]{localise("dialog_action_send_email")})) {
                                            @Override
                                            public void actionSelected(int actionIndex) {
                                                // Dismisses first, then acts. Index 0 opens live
                                                // chat only when the settings check passes, with the
                                                // has_live_chat value given as the second argument.
                                                // Every other choice composes a support email.
                                                dismiss();
                                                if (actionIndex == 0
                                                        && configProvider
                                                        .getBooleanSetting(
                                                                "has_zendesk",
                                                                configProvider.getBooleanSetting(
                                                                        "has_live_chat", false))) {
                                                    // Live chat is prefilled with the account's first
                                                    // and last name joined by a space, its email and its
                                                    // mobile number.
                                                    Account account = Container.obtain(
                                                            AccountDetailsProvider.class).getContent();
                                                    OrderDetailsPresenter.this.listener.get().presentLiveChat(
                                                            String.format("%s %s",
                                                                    account.getFirstName(),
                                                                    account.getLastName()),
                                                            account.getEmail(),
                                                            account.getMobile());
                                                } else {
                                                    // This branch reads the support address from the
                                                    // container's configuration provider. The email body
                                                    // carries the app version, device and OS version;
                                                    // the subject carries the app name and version.
                                                    ConfigurationProvider configProvider = Container
                                                            .obtain(ConfigurationProvider.class);
                                                    String appName = Container.obtain(
                                                            CustomerAppConfigurationService.class)
                                                            .getAppName();
                                                    String appVersionNumber = Container.obtain(
                                                            DeviceInformation.class).getAppVersionNumber();
                                                    String deviceName = Container.obtain(
                                                            DeviceInformation.class).getDeviceName();
                                                    String osVersion = Container.obtain(
                                                            DeviceInformation.class).getAppOSVersion();
                                                    OrderDetailsPresenter.this.listener.get().presentEmailScreen(
                                                            configProvider
                                                                    .getStringSetting("support_email_address"),
                                                            localise("csdp_support_email_body",
                                                                    "app_version", appVersionNumber,
                                                                    "device", deviceName,
                                                                    "os_version", osVersion),
                                                            localise("csdp_support_email_title",
                                                                    "app_name", appName,
                                                                    "app_version", appVersionNumber));
                                                }
                                            }

                                            @Override
                                            public String getIcon() {
                                                return "/";
                                            }

                                            @Override
                                            public boolean isDismissible() {
                                                return true;
                                            }
                                        });
                            }
                        }
                    });
            // Only states 1, 4, 5 and 6 add a button here; every other state ends with the contact
            // section.
            switch (order.getState()) {
                case 1:
                    builder.section("cancel_section").item(
                            new ButtonItem<Order>("cancel order button",
                                    localise("odp_cancel_order_button"), "BUTTON_ITEM", null,
                                    ButtonItem.ButtonColorState.NEGATIVE, null) {
                                // The cancel button is built in state 1. It stays enabled only
                                // while the order is before collection arrival, by the same rule
                                // the collection pickers use.
                                @Override
                                protected boolean isEnabled(Order content) {
                                    return isBeforeDriverArrivingFor(content, 2);
                                }

                                @Override
                                protected void onSelect() {
                                    // Asked once per tap. The answer picks the dialog text and
                                    // decides whether analytics are tagged when the dialog is
                                    // dismissed and when it sends.
                                    boolean feeApplies = provider.doCancellationFeesApply(false,
                                            getContent());

                                    PrettyTime prettyTime = Container.obtain(PrettyTime.class);
                                    DurationImpl time = new DurationImpl();
                                    time.setUnit(prettyTime.getUnit(Hour.class));
                                    // The minutes setting (default 240) is converted to whole
                                    // hours by integer division, so 240 gives 4 and 90 gives 1. "
                                    // ago" and " from now" are then stripped from PrettyTime's
                                    // wording to leave a bare period.
                                    time.setQuantity(Container.obtain(ConfigurationProvider.class)
                                            .getIntegerSetting("cancellation_fee_minutes", 4 * 60).intValue() / 60);

                                    // With a fee, the message shows the cancellation_fee setting
                                    // (default 0) in the merchant's currency, plus the period.
                                    // Without one, it is the plain message for a once-only order,
                                    // or the schedule message with its label in lower case.
                                    listener.get().presentDialog(
                                            new RequestDialogPresenter(
                                                    2,
                                                    localise(feeApplies ? "odp_cancel_order_dialog_title_with_fees"
                                                            : "odp_cancel_order_dialog_title"),
                                                    !feeApplies
                                                            ? getContent().getSchedule() == Schedule.ONCE ? localise("odp_cancel_order_dialog_message_new")
                                                            : localise(
                                                            "odp_cancel_order_dialog_message_with_schedule",
                                                            "schedule",
                                                            Order.getLabel(
                                                                    getContent().getSchedule()).toLowerCase())
                                                            : localise(
                                                                    "odp_cancel_order_dialog_message_with_fees",
                                                                    "fee",
                                                                    getContent()
                                                                            .getMerchant()
                                                                            .formatWithCurrencySymbol(
                                                                                    new BigDecimal(Container.obtain(
                                                                                            ConfigurationProvider.class)
                                                                                            .getDoubleSetting(
                                                                                                    "cancellation_fee", 0.)),
                                                                                    true),
                                                                    "period",
                                                                    prettyTime
                                                                            .format(time)
                                                                            .replace(" ago", "")
                                                                            .replace(" from now",
                                                                                    "")),
                                                    localise("odp_cancel_order_dialog_progress_title"),
                                                    localise("odp_cancel_order_dialog_failure_title"),
                                                    Lists.newArrayList(localise("odp_cancel_order_dialog_button"))
                                            ) {
                                                // set once the cancellation succeeded, so the order screen closes with the dialog
                                                private boolean dismissParentPresenterOnDismiss = false;

                                                @Override
                                                public void dismissCompleted() {
                                                    super.dismissCompleted();
                                                    if (dismissParentPresenterOnDismiss) {
                                                        OrderDetailsPresenter.this.listener.get().dismiss();
                                                    }
                                                }

                                                @Override
                                                public void dismiss() {
                                                    super.dismiss();
                                                    if (feeApplies) {
                                                        sendAnalyticServiceFeeInformation("Cancellation", "No");
                                                    }
                                                }

                                                @Override
                                                protected void sendRequest() {
                                                    // With a fee, Yes is tagged before the cancellation
                                                    // request goes out. The dialog itself is passed as
                                                    // the request callback.
                                                    if (feeApplies) {
                                                        sendAnalyticServiceFeeInformation("Cancellation", "Yes");
                                                    }
                                                    provider.cancelOrder(this);
                                                }

                                                @Override
                                                public void requestCompleted(Object content, Request request) {
                                                    // The flag is set before the base handling runs, so
                                                    // any dismissal that handling starts already sees
                                                    // it.
                                                    dismissParentPresenterOnDismiss = true;
                                                    super.requestCompleted(content, request);
                                                    // Updates the calendar with the cancelled order from
                                                    // the response, passing true as the flag. Only a
                                                    // non-null error is shown, as a calendar_error
                                                    // alert.
                                                    provider.updateCalendarIfRequired((Order) content, true,
                                                            new CalendarServiceCallback() {
                                                                @Override
                                                                public void operationFailed(Throwable error, boolean serviceOmitted) {
                                                                    if (error != null) {
                                                                        OrderDetailsPresenter.this.listener.get().presentAlert(new Alert("calendar_error",
                                                                                error.getMessage()));
                                                                    }
                                                                }

                                                                @Override
                                                                public void operationComplete(String identifier) {
                                                                }
                                                            });
                                                }
                                            });
                                }
                            });
                    break;
                case 4:
                case 5:
                case 6:
                    // The reorder button is added in states 4, 5 and 6.
                    if (order.getSchedule() == Schedule.ONCE || order.getState() >= 4) {
                        builder.section("reorder_section").button("reorder_button",
                                localise("odp_reorder_button"), ButtonItem.ButtonColorState.POSITIVE, null,
                                new StaticItem.SelectListener() {
                                    @Override
                                    public void onSelect(int section, int item) {
                                        // Reorder fills the basket. If the basket already holds
                                        // the same merchant, that merchant object and its product
                                        // list are passed; otherwise the order's merchant is
                                        // passed with no product list. The account's prepaid
                                        // quantities go along, then the basket screen is shown.
                                        BasketDetailsProvider basketDetails = Container
                                                .obtain(BasketDetailsProvider.class);
                                        Merchant merchant = getContent().getMerchant();
                                        List<Product> products = null;
                                        if (basketDetails.getContent().getMerchant().getId() == getContent()
                                                .getMerchant().getId()) {
                                            merchant = basketDetails.getContent().getMerchant();
                                            products = Container.obtain(ProductListProvider.class,
                                                    getContent().getMerchant()).getContent();
                                        }
                                        basketDetails.setContent(getContent().reorder(
                                                merchant,
                                                products,
                                                Container.obtain(AccountDetailsProvider.class).getContent().getPrepaidQuantityMap()));
                                        listener.get().presentBasketDetails();
                                    }
                                });
                    }
                    break;
            }
        }
    }

    /**
     * Text to display on a cancel button during a live edit.
     *
     * @return cancel button text
     */
    public String getCancelButtonText() {
        return localise("cancel");
    }

    /**
     * Callback to handle the user pushing the cancel button during a live edit.
     */
    public void cancelSelected() {
        // Changes are discarded before the view is dismissed.
        discardChanges();
        listener.get().dismiss();
    }

    /**
     * Title for the amended order unsaved alert.
     * @return the text
     */
    public String getAmendedOrderUnsavedTitle() {
        return localise("You've made changes");
    }

    /**
     * Message for the amended order unsaved alert.
     * @return the text
     */
    public String getAmendedOrderUnsavedMessage() {
        return localise("unsaved_amended_order_message");
    }

    /**
     * Done button text for the amended order unsaved alert.
     * @return the text
     */
    public String getAmendedOrderUnsavedSaveButton() {
        return localise("done_button");
    }

    /**
     * Cancel button text for the amended order unsaved alert.
     * @return the text
     */
    public String getAmendedOrderUnsavedCancelButton() {
        return localise("unsaved_amended_order_cancel");
    }

    /**
     * Text to display on a close button after a live edit is completed.
     *
     * @return close button text
     */
    public String getCloseButtonText() {
        return localise("close");
    }

    /**
     * Callback to handle the user pushing the close button after a live edit is complete.
     */
    public void closeSelected() {
        listener.get().dismiss();
    }

    /**
     * Callback to indicate that the dismiss animation has finished.
     */
    public void dismissCompleted() {
        // Clears the keep-screen-on request that the map item may have set through
        // setKeepScreenOn.
        listener.get().setKeepScreenOn(false);
    }

    /**
     * Tags one analytics event, Cancellation Fee Dialog Appeared, through the container's
     * analytics service. Its only attribute is the completed flag.
     */
    public void sendAnalyticServiceFeeInformation(String eventCategory, String completed) {
        Map<String, Object> attributes = new HashMap<String, Object>();
        AnalyticsService analytics = Container.obtain(AnalyticsService.class);
        attributes.put("User Completed Cancellation", completed);
        analytics.tagEvent("Cancellation Fee Dialog Appeared", attributes);
    }

    public void amendSelected() {
        // The cancel path asks the same question with false; this one passes true. Without a fee,
        // the confirmation dialog opens straight away.
        boolean feeApplies = provider.doCancellationFeesApply(true, getContent());

        if (feeApplies) {
            PrettyTime prettyTime = Container.obtain(PrettyTime.class);
            DurationImpl time = new DurationImpl();
            time.setUnit(prettyTime.getUnit(Hour.class));
            // The period comes from reschedule_fee_minutes (default 240), in whole hours. The
            // amount shown comes from the cancellation_fee setting.
            time.setQuantity(Container.obtain(ConfigurationProvider.class).getIntegerSetting(
                    "reschedule_fee_minutes", 4 * 60).intValue() / 60);

            listener.get().presentDialog(
                    new ActivityDialogPresenter(2,
                            localise("odp_amend_order_dialog_title_with_fees"), localise(
                            "odp_amend_order_dialog_message_with_fees", "fee",
                            getContent().getMerchant()
                                    .formatWithCurrencySymbol(
                                            new BigDecimal(Container.obtain(ConfigurationProvider.class)
                                                    .getDoubleSetting("cancellation_fee", 0.)), true), "period",
                            prettyTime.format(time).replace(" ago", "").replace(" from now", "")), Lists
                            .newArrayList(localise("odp_amend_order_button_with_fees_ok"))) {
                        @Override
                        public void actionSelected(int actionIndex) {
                            // Index 0 is the only listed action: it tags Yes and moves on to the
                            // confirmation dialog. Any other index dismisses.
                            if (actionIndex == 0) {
                                sendAnalyticServiceFeeInformation("Rescheduling", "Yes");
                                confirmationDialogPresentation();
                            } else {
                                dismiss();
                            }
                        }


                        @Override
                        public void dismiss() {
                            // Every dismissal of the fee dialog tags No.
                            super.dismiss();
                            sendAnalyticServiceFeeInformation("Rescheduling", "No");
                        }
                    });
        } else {
            confirmationDialogPresentation();
        }
    }

    /**
     * The confirmation dialog is wired to this presenter. It reads and writes the order through
     * getContent and setContent, and commits the edit with itself as the callback.
     */
    private void confirmationDialogPresentation() {
        listener.get().presentConfirmationDialog(
                new OrderConfirmationDialogPresenter(
                        localise("odp_order_confirmation_dialog_button"),
                        localise("odp_order_confirmation_dialog_progress_title"),
                        localise("odp_order_confirmation_dialog_failure_title"),
                        storage,
                        provider,
                        Container.obtain(LocalisationProvider.class)) {
                    // set once the amendment succeeded, so the order screen closes with the dialog
                    boolean dismissParentPresenterOnDismiss = false;

                    @Override
                    public void dismissCompleted() {
                        // Closes the order screen after the dialog, but only once the amendment
                        // has succeeded.
                        super.dismissCompleted();
                        if (dismissParentPresenterOnDismiss) {
                            OrderDetailsPresenter.this.listener.get().dismiss();
                        }
                    }

                    @Override
                    protected void sendConfirmationRequest() {
                        // commitChanges sends the edited order, and the dialog receives the
                        // outcome.
                        OrderDetailsPresenter.this.commitChanges(this);
                    }

                    @Override
                    protected void setOrder(Order order) {
                        OrderDetailsPresenter.this.setContent(order);
                    }

                    @Override
                    public Order getOrder() {
                        return OrderDetailsPresenter.this.getContent();
                    }

                    @Override
                    protected void requestDidComplete(Order order) {
                        // The flag is set first. The dialog then schedules its own dismissal with
                        // a delay of 1.0, and the calendar is updated with false as the flag. Only
                        // non-null errors become a calendar_error alert.
                        dismissParentPresenterOnDismiss = true;
                        dismissAfterDelay(1.);
                        provider.updateCalendarIfRequired(order, false,
                                new CalendarServiceCallback() {
                                    @Override
                                    public void operationFailed(Throwable error, boolean serviceOmitted) {
                                        if (error != null) {
                                            OrderDetailsPresenter.this.listener.get().presentAlert(new Alert("calendar_error",
                                                    error.getMessage()));
                                        }
                                    }

                                    @Override
                                    public void operationComplete(String identifier) {
                                    }
                                });
                    }
                });
    }

    @Override
    protected boolean hasChangesFrom(Order oldContent, Order newContent) {
        // Adds the item list to the base change test, so a quantity edit on its own counts as an
        // unsaved change.
        return super.hasChangesFrom(oldContent, newContent) ||
                !newContent.getItems().equals(oldContent.getItems());
    }

    @Override
    protected void contentUpdated(ContentUpdates updates) {
        // Cleared first, so getOrderItem reprices against the new items and merchant.
        orderItemCache.invalidateAll();
        // The listener hears only flips of validity, not every update.
        if (isValid != (firstInvalidItem() == null)) {
            isValid = !isValid; // hacky!
            listener.get().validityChanged(isValid);
        }
        // Unsaved changes are tracked only for placed orders. For an unplaced order the field
        // keeps its value and no detailsChanged is sent.
        if (provider.getContent().isPlaced() && hasChanges != hasChanges()) {
            hasChanges = !hasChanges;
            listener.get().detailsChanged(hasChanges);
        }
        // The base update runs last, after the flags and the cache are current.
        super.contentUpdated(updates);
    }

    protected void buildStandardSection(final Order order, Builder builder) {
        // Holds the map, the address and the delivery notes. All three are editable only below
        // state 2 and before a driver is assigned.
        builder.section("address_section", null, "O");
        builder.item(new OrderMapItem("location_map", geoCoder, scheduler) {

            @Override
            protected boolean isAreaCovered() {
                return areaCovered;
            }

            @Override
            protected boolean isEnabled(Order content) {
                return content.getState() < 2
                        && content.getDriver() == null;
            }

            @Override
            protected boolean isListening() {
                return !listener.isCleared();
            }

            @Override
            protected void setKeepScreenOn(boolean keepScreenOn) {
                listener.get().setKeepScreenOn(keepScreenOn);
            }

            @Override
            protected void updateDriver(Driver driver) {
                // A driver update from the map is pushed into the provider via syncContent, as a
                // copy of the current order with that driver. It passes false and no callback.
                provider.syncContent(Order.fromOrderWithDriver(getContent(), driver), false, null);
            }

            @Override
            protected void reportError(IOException e) {
                // Location errors go to every listener registered with the base class, not only
                // the typed listener.
                for (PresenterListener listener : listeners()) {
                    listener.loadFailed(e, false, OrderDetailsPresenter.this);
                }
            }

            @Override
            protected Order getProviderContent() {
                return provider.getContent();
            }

            @Override
            public void refineLocationSelected() {
                listener.get().presentLocationDetails(getContent());
            }

        });
        builder.item(new OrderAddressItem(ADDRESS_FIELD) {
            @Override
            protected boolean isEnabled(Order content) {
                return content.getState() < 2
                        && content.getDriver() == null;
            }

            @Override
            protected String getInvalidReason() {
                // When the area is not covered, the not-covered message replaces the address's own
                // invalid reason.
                return areaCovered ? super.getInvalidReason() : Container
                        .obtain(LocalisationProvider.class).localise("odp_postcode_not_covered");
            }
        });
        builder.item(new TextAreaItem<Order>("delivery_notes_field",
                localise("odp_delivery_notes"), "TEXT_AREA", "P", 336, 500L, 1, true, false,
                null) {
            @Override
            protected String getValueFrom(Order value) {
                return value.getAddress().getDeliveryNotes();
            }

            @Override
            protected Order setValueTo(Order content, String value) {
                // Delivery notes live on the address. A new address is built with the notes, and
                // the order is copied with its instructions, packaging choice and area id kept.
                return Order.fromOrderWithAddress(content, Address.fromAddressWithDeliveryNotes(content.getAddress(), value),
                        content.getSpecialInstructions(), content.isPackagingReduced(), content.getAreaId());
            }

            @Override
            protected boolean isEnabled(Order content) {
                return content.getState() < 2
                        && content.getDriver() == null;
            }
        });

        builder.section("schedule_section");

        // A placed order shows the picker only for a schedule other than ONCE. An unplaced order
        // shows it only when the merchant supports repeat orders.
        if (order.isPlaced() ? order.getSchedule() != Schedule.ONCE : order.getMerchant()
                .supportsRepeatOrders()) {
            builder.item(new OrderSchedulePickerFieldItem("schedule picker", eventBus) {

                @Override
                public void footerButtonSelected() {
                    // The footer button offers to stop repeating. The request commits the order
                    // with Schedule.ONCE, and on completion the picker hides. The change to ONCE
                    // also trips requiresRebuild.
                    listener.get().presentDialog(
                            new RequestDialogPresenter(2,
                                    localise("odp_cancel_schedule_dialog_title"),
                                    localise("odp_cancel_schedule_dialog_message"),
                                    localise("odp_cancel_schedule_dialog_button"),
                                    localise("odp_cancel_schedule_dialog_progress_title"),
                                    localise("odp_cancel_schedule_dialog_failure_title"))
                            {
                                @Override
                                protected void sendRequest() {
                                    provider.commitContent(Order.fromOrderWithSchedule(
                                            (Order) getContent(), Schedule.ONCE), this);
                                }

                                @Override
                                protected void requestDidComplete(Object content) {
                                    hidePicker();
                                }
                            });
                }
            });
        }
        // The collection section. Its date picker is the only code that sets areaCovered.
        builder.section("collection", localise("odp_collection_section_title"),
                "R");
        // Kept in a field so the collection date picker can be reached after build; each rebuild
        // replaces it.
        builder.item(collectionDatePicker = new OrderDatePickerItem(COLLECTION_DATE_PICKER,
                localise("odp_collection_date_item_title"), "N", provider, storage, analytics) {

            @Override
            protected boolean requiresRefresh(Order oldContent, Order newContent) {
                // Parsed as (areaCovered && base test) || address tests. The base reason counts
                // only while the area is covered, but a moved location, a new country or a newly
                // set geocode source always refreshes. Double.compare treats 0.0 and -0.0 as
                // different.
                return areaCovered && super.requiresRefresh(oldContent, newContent)
                        || Double.compare(newContent.getAddress().getLatitude(),
                        oldContent.getAddress().getLatitude()) != 0
                        || Double.compare(newContent.getAddress().getLongitude(),
                        oldContent.getAddress().getLongitude()) != 0
                        || !newContent.getAddress().getCountry()
                        .equals(oldContent.getAddress().getCountry())
                        || (oldContent.getAddress().getGeocodeSource() == null
                        && newContent.getAddress().getGeocodeSource() != null);
            }

            @Override
            protected String requestUri(Order content) {
                Account account = Container.obtain(AccountDetailsProvider.class).getContent();
                // Query for the offered collection dates. Postcode and country are URL-encoded;
                // ids and coordinates are appended as plain numbers, and product ids in whatever
                // form Order.toProductIds gives.
                return "/collection-dates?order_id=" +
                        content.getId() +
                        "&customer_id=" + account.getId() +
                        "&schedule=" + content.getSchedule().toString().toLowerCase() +
                        "&products=" + Order.toProductIds(content) +
                        "&address_id=" + content.getAddress().getId() +
                        "&postcode=" + URLEncoder.encode(content.getAddress().getPostcode()) +
                        "&country=" + URLEncoder.encode(content.getAddress().getCountry()) +
                        "&latitude=" + content.getAddress().getLatitude() +
                        "&longitude=" + content.getAddress().getLongitude();
            }

            @Override
            public boolean isEditable(Order content) {
                // Collection dates stay editable until state 2, or until state 1 is reached with a
                // driver at state 2 or higher.
                return isBeforeDriverArrivingFor(content, 2);
            }

            @Override
            protected LocalDate getDate(Order content) {
                return content.getCollectionDate();
            }

            @Override
            protected Order setDate(Order content, LocalDate date, long areaId, DateTimeZone zone) {
                // Picking another collection date clears the collection time and sets its fee to
                // zero, while delivery values are kept; the date already set keeps its time (slots
                // reloaded for a new address). The area id and zone passed in are used.
                boolean same = Objects.equal(date, content.getCollectionDate());
                return Order.fromOrderWithTimes(content, same ? content.getCollectionTime() : null, date,
                        same ? content.getCollectionFee() : BigDecimal.ZERO, content.getDeliveryTime(),
                        content.getDeliveryDate(), content.getDeliveryFee(), areaId, zone);
            }

            @Override
            protected void setValue(Moment value, boolean allowNotifications) {
                // no dates offered and nothing pending means the address is outside the covered area
                boolean noDatesAvailable = getElementCount() == 0 && !isButtonShown() && !isLoading();
                // Toggles only on a mismatch. If the area is covered but there are no dates, no
                // button and nothing loading, areaCovered flips to false and the not-covered error
                // is sent. When dates later arrive, it flips back and sends the null message. All
                // of this happens before the base setValue runs.
                if (noDatesAvailable == areaCovered) {
                    areaCovered = !noDatesAvailable;
                    listener.get().errorMessageChanged(!areaCovered, getErrorMessage());
                }
                super.setValue(value, allowNotifications);
            }

            @Override
            protected void onSelect() {
                // After the base handling, an uncovered area also gets an alert.
                super.onSelect();
                if (!areaCovered) {
                    presentAlert();
                }
            }

            @Override
            protected void presentAlert() {
                // The alert text depends on coverage: not covered gives the not-covered message;
                // otherwise it is the invalid-postcode description.
                listener.get().presentAlert(
                        new Alert("invalid_postcode",
                                localise(areaCovered ? "odp_invalid_postcode_description"
                                        : "odp_postcode_not_covered")));
            }

            @Override
            protected String getTagEventLabel() {
                return "Collection Date";
            }

        });
        builder.item(new OrderTimePickerItem(COLLECTION_TIME_PICKER,
                localise("odp_collection_time_item_title"), "L", localise("collection"),
                provider, storage, analytics) {

            @Override
            public String getPickerTitle() {
                // The picker title is the formatted collection date.
                return formatDate(getContent().getCollectionDate());
            }

            @Override
            protected LocalDate getDate(Order content) {
                return content.getCollectionDate();
            }

            @Override
            protected String requestUri(Order content) {
                Account account = Container.obtain(AccountDetailsProvider.class).getContent();
                // Adds the order's area id and the collection date in yyyy-MM-dd with Locale.US,
                // so the format does not follow the device locale. A collection date must be set
                // by the time this runs.
                return "/collection-times?order_id=" +
                        content.getId() +
                        "&area_id=" + content.getAreaId() +
                        "&customer_id=" + account.getId() +
                        "&schedule=" + content.getSchedule().toString().toLowerCase() +
                        "&products=" + Order.toProductIds(content) +
                        "&date=" + content.getCollectionDate().toString("yyyy-MM-dd", Locale.US) +
                        "&address_id=" + content.getAddress().getId() +
                        "&postcode=" + URLEncoder.encode(content.getAddress().getPostcode()) +
                        "&country=" + URLEncoder.encode(content.getAddress().getCountry()) +
                        "&latitude=" + content.getAddress().getLatitude() +
                        "&longitude=" + content.getAddress().getLongitude();
            }

            @Override
            public boolean isEditable(Order content) {
                return isBeforeDriverArrivingFor(content, 2);
            }

            @Override
            protected LocalTime getTime(Order content) {
                return content.getCollectionTime();
            }

            @Override
            protected Order setTime(Order content, LocalTime time, BigDecimal fee) {
                // Only the collection time and its fee change. The collection date, all delivery
                // values, the order's area and the merchant's time zone are kept.
                return Order.fromOrderWithTimes(content, time, content.getCollectionDate(), fee,
                        content.getDeliveryTime(), content.getDeliveryDate(), content.getDeliveryFee(),
                        content.getAreaId(), content.getMerchant().getTimeZone());
            }

            @Override
            protected BigDecimal getFee(Order order) {
                return order.getCollectionFee();
            }

            @Override
            protected void presentAlert() {
                listener.get().presentAlert(
                        new Alert("odp_collection_alert_title",
                                localise("odp_collection_alert_message")));
            }

            @Override
            protected String getTagEventLabel() {
                return "Collection Time";
            }
        });
        builder.section("delivery", localise("odp_delivery_section_title"),
                "Q");
        builder.item(deliveryDatePicker = new OrderDatePickerItem(DELIVERY_DATE_PICKER,
                localise("odp_delivery_date_item_title"), "N", provider, storage, analytics) {

            @Override
            protected boolean isRefreshable(Order content) {
                // Delivery dates need a positive area id and a known collection date-time, since
                // requestUri formats that date-time.
                return super.isRefreshable(content) && content.getAreaId() > 0
                        && content.getCollectionDateTime() != null;
            }

            @Override
            protected boolean requiresRefresh(Order oldContent, Order newContent) {
                // Also refreshes when the collection date-time changes, which the request carries,
                // or when the turnaround changes.
                return super.requiresRefresh(oldContent, newContent)
                        || !Objects.equal(oldContent.getCollectionDateTime(),
                        newContent.getCollectionDateTime())
                        || !oldContent.getTurnaround().equals(newContent.getTurnaround());
            }

            @Override
            protected String requestUri(Order content) {
                Account account = Container.obtain(AccountDetailsProvider.class).getContent();
                // The collection date-time pattern writes %20 as literal characters between date
                // and time, so that value arrives already percent-encoded.
                return "/delivery-dates?order_id=" +
                        content.getId() +
                        "&area_id=" + content.getAreaId() +
                        "&customer_id=" + account.getId() +
                        "&schedule=" + content.getSchedule().toString().toLowerCase() +
                        "&products=" + Order.toProductIds(content) +
                        "&collection=" + content.getCollectionDateTime().toString("yyyy-MM-dd%20HH:mm:ss", Locale.US) +
                        "&address_id=" + content.getAddress().getId() +
                        "&postcode=" + URLEncoder.encode(content.getAddress().getPostcode()) +
                        "&country=" + URLEncoder.encode(content.getAddress().getCountry()) +
                        "&latitude=" + content.getAddress().getLatitude() +
                        "&longitude=" + content.getAddress().getLongitude();
            }

            @Override
            public boolean isEditable(Order content) {
                // Delivery stays editable until state 4, or until state 3 is reached with a driver
                // at state 2 or higher.
                return isBeforeDriverArrivingFor(content, 4);
            }

            @Override
            protected LocalDate getDate(Order content) {
                return content.getDeliveryDate();
            }

            @Override
            protected Order setDate(Order content, LocalDate date, long areaId, DateTimeZone zone) {
                // Picking another delivery date clears the delivery time and sets its fee to zero;
                // the date already set keeps its time. The order's own area id and the merchant's
                // time zone are used, not the values passed in.
                boolean same = Objects.equal(date, content.getDeliveryDate());
                return Order.fromOrderWithTimes(content, content.getCollectionTime(),
                        content.getCollectionDate(), content.getCollectionFee(), same ? content.getDeliveryTime() : null, date,
                        same ? content.getDeliveryFee() : BigDecimal.ZERO, content.getAreaId(), content.getMerchant().getTimeZone());
            }

            @Override
            protected void presentAlert() {
                listener.get().presentAlert(
                        new Alert("odp_delivery_date_alert_title",
                                localise("odp_delivery_date_alert_message")));
            }

            @Override
            protected String getTagEventLabel() {
                return "Delivery Date";
            }
        });
        builder.item(new OrderTimePickerItem(DELIVERY_TIME_PICKER,
                localise("odp_delivery_time_item_title"), "L", localise("delivery"),
                provider, storage, analytics) {

            @Override
            public String getPickerTitle() {
                // The picker title is the formatted delivery date.
                return formatDate(getContent().getDeliveryDate());
            }

            @Override
            protected LocalDate getDate(Order content) {
                return content.getDeliveryDate();
            }

            @Override
            protected boolean requiresRefresh(Order oldContent, Order newContent) {
                return super.requiresRefresh(oldContent, newContent) ||
                        !Objects.equal(oldContent.getCollectionDateTime(),
                                newContent.getCollectionDateTime()) ||
                        !oldContent.getTurnaround().equals(newContent.getTurnaround());
            }

            @Override
            protected boolean isRefreshable(Order content) {
                // Refreshing waits for a collection date-time, because requestUri formats it.
                return super.isRefreshable(content) && content.getCollectionDateTime() != null;
            }

            @Override
            protected String requestUri(Order content) {
                Account account = Container.obtain(AccountDetailsProvider.class).getContent();
                // Same query shape as the delivery dates, plus the chosen delivery date in
                // yyyy-MM-dd.
                return "/delivery-times?order_id=" +
                        content.getId() +
                        "&area_id=" + content.getAreaId() +
                        "&customer_id=" + account.getId() +
                        "&schedule=" + content.getSchedule().toString().toLowerCase() +
                        "&products=" + Order.toProductIds(content) +
                        "&date=" + content.getDeliveryDate().toString("yyyy-MM-dd", Locale.US) +
                        "&collection=" + content.getCollectionDateTime().toString("yyyy-MM-dd%20HH:mm:ss", Locale.US) +
                        "&address_id=" + content.getAddress().getId() +
                        "&postcode=" + URLEncoder.encode(content.getAddress().getPostcode()) +
                        "&country=" + URLEncoder.encode(content.getAddress().getCountry()) +
                        "&latitude=" + content.getAddress().getLatitude() +
                        "&longitude=" + content.getAddress().getLongitude();
            }

            @Override
            public boolean isEditable(Order content) {
                return isBeforeDriverArrivingFor(content, 4);
            }

            @Override
            protected LocalTime getTime(Order content) {
                return content.getDeliveryTime();
            }

            @Override
            protected Order setTime(Order content, LocalTime time, BigDecimal fee) {
                // Only the delivery time and its fee change. The collection values, the delivery
                // date, the order's area and the merchant's time zone are kept.
                return Order.fromOrderWithTimes(content, content.getCollectionTime(),
                        content.getCollectionDate(), content.getCollectionFee(), time,
                        content.getDeliveryDate(), fee, content.getAreaId(),
                        content.getMerchant().getTimeZone());
            }

            @Override
            protected BigDecimal getFee(Order order) {
                return order.getDeliveryFee();
            }

            @Override
            protected void presentAlert() {
                listener.get().presentAlert(
                        new Alert("odp_delivery_time_alert_title",
                                localise("odp_delivery_time_alert_message")));
            }

            @Override
            protected String getTagEventLabel() {
                return "Delivery Time";
            }
        });

        builder.section("your_items", localise("odp_your_items_section"),
                "0");
        // Read on every build; requiresRebuild compares this snapshot with the stored value.
        instantOrderDismissed = storage.getBoolPreference("instant_order_dismissed", false);
        // Items can be added only below state 2. Later states get no built row, so section 4 shows
        // only the order items.
        if (order.getState() < 2) {
            // An order with no quantity shows the instant-order row until it has been dismissed
            // once. After that, or once it has items, the add-item button shows instead.
            if (order.getTotalItemQuantity() <= 0 && !instantOrderDismissed) {
                builder.item(new InstantOrderItem() {
                    @Override
                    protected void onSelect() {
                        // The preference records the dismissal. performUpdates then runs with the
                        // presenter's and the provider's orders, and requiresRebuild counts the
                        // changed preference as a reason to rebuild.
                        storage.setBoolPreference("instant_order_dismissed", true);
                        performUpdates(getContent(), provider.getContent());
                    }
                });
            } else {
                builder.item(new StaticItem<Order>(ADD_ITEM_BUTTON,
                        localise("odp_add_item_item"), "DETAIL_ITEM", "&",
                        StaticItem.NULL_LISTENER) {

                    @Override
                    protected void onSelect() {
                        Order before = getContent();
                        Order after = before;

                        // For a placed order the prepaid maps are merged before the order goes to
                        // the product screen, matching setOrderItemQuantity.
                        if (after.isPlaced()) {
                            after = Order.fromOrderWithItems(after, after.getItems(),
                                    OrderItem.mergePrepaidQuantityMaps(provider.getContent().getPrepaidQuantityMap(),
                                            Container.obtain(AccountDetailsProvider.class).getContent().getPrepaidQuantityMap()));
                        }

                        // Passes this row's index and section along with the order.
                        listener.get().presentProductAdd(after, getItemIndex(), getSectionIndex());
                    }

                    @Override
                    public int getItemIndex() {
                        // The button is the last row of its section as this presenter counts it,
                        // order items included. With 3 items the count is 4 and the index is 3.
                        return OrderDetailsPresenter.this.getItemCount(getSectionIndex()) - 1;
                    }

                    @Override
                    protected boolean isEnabled(Order content) {
                        // Always enabled, though it is built only below state 2.
                        return true;
                    }
                });
            }
        }

        builder.section("special_instructions").item(
                new TextAreaItem<Order>("special_instructions_field", localise("odp_special_instructions"),
                        "TEXT_AREA", "*", 336, 500L, 1, true, false, null) {
                    @Override
                    protected String getValueFrom(Order value) {
                        return value.getSpecialInstructions();
                    }

                    @Override
                    protected Order setValueTo(Order content, String value) {
                        // Address, packaging choice and area id are kept; only the instructions
                        // change.
                        return Order.fromOrderWithAddress(content, content.getAddress(), value, content.isPackagingReduced(), content.getAreaId());
                    }

                    @Override
                    protected boolean isEnabled(Order content) {
                        // Unlike the address fields, special instructions stay editable after a
                        // driver is assigned, until state 2.
                        return content.getState() < 2;
                    }
                });

        builder.section("checkout", localise("odp_checkout_section_title"), "J");

        // Voucher entry appears only for an unplaced order without a voucher. Selecting it
        // publishes a ShakeEvent on the bus.
        if (order.getVoucher() == null && !order.isPlaced()) {
            builder.item(new StaticItem("enter voucher button",
                    localise("odp_voucher_code_text"), "STATIC", "",
                    new StaticItem.SelectListener() {
                        @Override
                        public void onSelect(int section, int item) {
                            eventBus.publish(new ShakeEvent());
                        }
                    }) {
                @Override
                protected int getStyle() {
                    return 56;
                }
            });
        }

        // The breakdown rows appear only when something separates subtotal from total: a voucher,
        // a fee, a transaction fee or a prepaid discount.
        if (order.getVoucher() != null || order.hasFee() || order.hasTransactionFee() || order.hasPrepaidDiscount()) {
            builder.item(new SimpleValueItem<Order, String>(SUB_TOTAL_AMOUNT_ID,
                    localise("odp_subtotal_text")) {
                @Override
                protected String getValueFrom(Order content) {
                    return content.getFormattedSubtotalPrice();
                }

                @Override
                protected boolean hasChanges(Order oldContent, Order newContent) {
                    // Also reports a change when the minimum-order state or the minimum value
                    // changes, so the error text updates even if the formatted price stays the
                    // same.
                    return super.hasChanges(oldContent, newContent)
                            || oldContent.isUnderMinimumOrderValue() !=
                            newContent.isUnderMinimumOrderValue()
                            || oldContent.getMinimumValue().compareTo(
                            newContent.getMinimumValue()) != 0;
                }

                @Override
                public String getErrorText() {
                    // Null when the order meets the minimum; otherwise the message shows the
                    // minimum in the merchant's currency. The subtotal carries this error whenever
                    // the breakdown rows exist, and the total row's check keeps it off the total.
                    return !getContent().isUnderMinimumOrderValue() ? null
                            : localise("odp_under_min_order_error_text",
                            "min_order_amount", getContent().getMerchant()
                                    .formatWithCurrencySymbol(
                                            getContent().getMinimumValue(), false));
                }

                @Override
                protected int getStyle() {
                    return 448;
                }
            });

            // Prepaid row, shown only when the order has a prepaid discount.
            if (order.hasPrepaidDiscount()){
                builder.item(new SimpleValueItem<Order, String>(PREPAID_AMOUNT_ID,
                        localise("Prepaid")) {
                    @Override
                    protected String getValueFrom(Order content) {
                        return content.getFormattedTotalPrepaid();
                    }

                    @Override
                    protected int getStyle() {
                        return 452;
                    }
                });
            }

            if (order.getVoucher() != null) {
                builder.item(new OrderVoucherItem(DISCOUNT_AMOUNT_ID, order.getVoucher().getCode()) {
                    @Override
                    protected int getStyle() {
                        // The 32 bit is set only for an unplaced order; the other bits are fixed.
                        return (getContent().isPlaced() ? 0 : 32) | 0x104 | 0x40 | 0x80;
                    }
                });
            }
            // Fee row, shown only when the order has a fee.
            if (order.hasFee()) {
                builder.item(new SimpleValueItem<Order, String>(TOTAL_FEE_ID,
                        localise("delivery_fees")) {
                    @Override
                    protected String getValueFrom(Order content) {
                        return content.getFormattedTotalFee();
                    }

                    @Override
                    protected int getStyle() {
                        return 448;
                    }
                });
            }

            if (order.hasTransactionFee()) {
                builder.item(new SimpleValueItem<Order, String>(TRANSACTION_FEE_ID,
                        localise("transaction_fee")) {
                    @Override
                    protected String getValueFrom(Order content) {
                        return content.getFormattedTransactionFee();
                    }

                    @Override
                    public String getErrorText() {
                        // A zero threshold gives an empty error text; compareTo is used, so 0.00
                        // also counts as zero. Otherwise the waiver text shows the threshold in
                        // the merchant's currency.
                        if (getContent().getMerchant().getWaiveFeeThreshold().compareTo(BigDecimal.ZERO) == 0) {
                            return "";
                        }
                        return localise("waive_applied_to orders_under", "waive_threshold",
                                getContent().getMerchant().formatWithCurrencySymbol(getContent().getMerchant().getWaiveFeeThreshold(), false));
                    }

                    @Override
                    protected int getStyle() {
                        return 448;
                    }
                });
            }
        }

        // The total row is added for every order, last in the checkout section.
        builder.item(new SimpleValueItem<Order, String>(TOTAL_AMOUNT_ID,
                localise("odp_total_text")) {

            @Override
            protected String getValueFrom(Order content) {
                return content.getFormattedTotalPrice();
            }

            private boolean isUnderMinimumOrderValue(Order content) {
                // When no voucher, fee, transaction fee or prepaid row exists, the minimum-order
                // error is shown on the total.
                return content.getVoucher() == null && !content.hasFee() && !content.hasTransactionFee() && !content.hasPrepaidDiscount() && content.isUnderMinimumOrderValue();
            }

            @Override
            protected boolean hasChanges(Order oldContent, Order newContent) {
                // Mirrors the subtotal's change test but uses the helper. A change in the
                // breakdown conditions that moves the error onto or off the total therefore counts
                // as a change.
                return super.hasChanges(oldContent, newContent)
                        || isUnderMinimumOrderValue(oldContent) !=
                        isUnderMinimumOrderValue(newContent)
                        || oldContent.getMinimumValue().compareTo(
                        newContent.getMinimumValue()) != 0;
            }

            @Override
            public String getErrorText() {
                return !isUnderMinimumOrderValue(getContent()) ? null
                        : (localise("odp_under_min_order_error_text",
                        "min_order_amount", getContent().getMerchant()
                                .formatWithCurrencySymbol(
                                        getContent().getMinimumValue(), false)));
            }

            @Override
            protected int getStyle() {
                // The 256 bit is added when any breakdown row exists, which is exactly when the
                // total leaves the minimum-order error to the subtotal. The other bits are fixed.
                return (getContent().getVoucher() == null
                        && !getContent().hasFee() && !getContent().hasTransactionFee() && !getContent().hasPrepaidDiscount() ? 0 : 256)
                        | 8 | 0x10 | 0x40 | 0x80;
            }
        });
    }

    /**
     * Text for telling the user that the app cannot send an email.
     *
     * @return the text
     */
    public String getCannotSendEmailText() {
        return localise("cannot_send_email");
    }

    /**
     * Text for telling the user that the app cannot send an email.
     *
     * @param emailAddress the email address that would have been used if possible
     * @return the text
     */
    public String getCannotSendEmailMessageText(String emailAddress) {
        // The address given fills the address placeholder of the localised message.
        return localise("cannot_send_email_message", "address", emailAddress);
    }

    /**
     * The text for an OK button on a dialog.
     *
     * @return the text
     */
    public String getOKText() {
        return localise("dialog_ok_button_label");
    }

    /**
     * Text for pull to refresh on the list
     *
     * @return pull to refresh text
     */
    public String getPullToRefreshMessage() {
        return localise("odp_pull_to_refresh");
    }

    /**
     * A generic done button
     *
     * @return the done text
     */
    public String getDoneText() {
        return localise("done_button");
    }

    /**
     * A generic error message that can be displayed when something unexpectedly goes wrong.
     *
     * @return a generic error message
     */
    public String getErrorText(){
        // Distinct from getErrorMessage, which reports only area coverage.
        return localise("error_text");
    }

    /**
     * The generic cancel text
     *
     * @return cancel text
     */
    public String getCancelText(){
        return localise("cancel");
    }

    /**
     * Generic title for a missing permission
     *
     * @return missing permission title text
     */
    public String getMissingPermissionTitle(){
        return localise("missing_permission");
    }

    /**
     * Generic text explaining the missing permission with details regarding the calendar
     *
     * @return permission explanation text
     */
    public String getMissingCalendarPermissionTitle(){
        return localise("missing_calendar_permission_text");
    }

    /**
     * Generic text explaining missing permission with details regarding the location service.
     *
     * @return permission explanation text
     */
    public String getMissingLocationPermissionText(){
        return localise("missing_location_permission_text");
    }

    /**
     * The generic enable string.
     *
     * @return enable text
     */
    public String getEnableText(){
        return localise("enable");
    }

    /**
     * The generic dismiss string.
     *
     * @return dismiss text
     */
    public String getDismissText(){
        return localise("dismiss");
    }

}
