/*
 * Lists the user's orders from an OrderListProvider in an in-progress section and a history
 * section. An inner content map splits the provider's list after its leading run of live orders
 * and maps section/item pairs back to flat list indices. When the base list presenter compares old
 * and new maps, an order newly reaching the delivered state triggers the rate-order dialog. At
 * most one such dialog is shown per setListener call, counting the check setListener makes itself.
 * The current map is built lazily and replaced when mapContent is given the current content.
 * Authentication and sign-out events drop this class's container binding.
 */
package com.elrelia.presenter;

import com.wellavan.event.SignOutEvent;
import com.wellavan.eventbus.Subscribe;
import com.wellavan.ioc.Container;
import com.wellavan.ioc.Inject;
import com.wellavan.presenter.ContentMap;
import com.wellavan.presenter.ListPresenter;
import com.wellavan.presenter.Section;
import com.wellavan.presenter.WeakListener;
import com.wellavan.provider.LocalisationProvider;
import com.wellavan.service.AnalyticsService;
import com.wellavan.service.LoggingService;
import com.elrelia.event.AuthenticationEvent;
import com.elrelia.model.Order;
import com.elrelia.provider.OrderDetailsProvider;
import com.elrelia.provider.OrderListProvider;
import com.elrelia.service.CustomerAppConfigurationService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class OrderListPresenter extends ListPresenter<List<Order>, Order> {
    public static final String IN_PROGRESS_CELL = "InProgressCell";
    public static final String ORDER_HISTORY_CELL = "OrderHistoryCell";
    private final Section LIVE_SECTION;
    private final Section HISTORY_SECTION;

    private WeakListener<OrderListPresenterListener> listener;
    private OrderListContentMap contentMap;
    private boolean rateDialogShown;

    protected final OrderListProvider provider;

    @Inject
    OrderListPresenter(OrderListProvider orderListProvider) {
        super(Container.obtain(LocalisationProvider.class).localise("olp_title"), orderListProvider);
        this.provider = orderListProvider;

        // Sections are built after super() so localise is available; getSection returns these same
        // instances.
        LIVE_SECTION = new Section("in_progress", localise("olp_in_progress"), "a");
        HISTORY_SECTION = new Section("order_history", localise("olp_order_history"), "N");

        // The open event is tagged inside a try so an analytics failure is logged and does not
        // stop construction.
        try {
            Map<String, Object> eventValues = new HashMap<>();
            eventValues.put("No of Active Orders", orderListProvider.getNumActiveOrders());
            Container.obtain(AnalyticsService.class).tagEvent("Order List Open", eventValues);
        } catch (Exception e) {
            Container.obtain(LoggingService.class).logException(e);
        }
    }

    private OrderListContentMap getContentMap() {
        // Built lazily from the provider's current content on first use; mapContent replaces it
        // afterwards.
        if (contentMap == null) {
            contentMap = new OrderListContentMap(provider.getContent());
        }
        return contentMap;
    }

    public void setListener(OrderListPresenterListener listener) {
        this.listener = new WeakListener<>(listener);
        addListener(listener);
        // Resetting the flag allows one rating dialog for each new listener, either here or later
        // during an update.
        rateDialogShown = false;

        // Only the first order in the list is checked; if it is already delivered, the rating
        // dialog is shown straight away.
        if (!provider.getContent().isEmpty() && provider.getContent().get(0).getState() == Order.ORDER_DELIVERED) {
            RateOrderDialogPresenter rateOrderPresenter = Container.obtain(RateOrderDialogPresenter.class, OrderDetailsProvider.forOrder(provider.getContent().get(0)));
            listener.presentRateOrderDialog(rateOrderPresenter);
            rateDialogShown = true;
        }
    }

    @Subscribe
    void authenticationChanged(AuthenticationEvent event) {
        // Removes this class's container binding whenever authentication changes.
        Container.unbind(getClass());
    }

    @Subscribe
    void authenticationChanged(SignOutEvent event) {
        Container.unbind(getClass());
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
        provider.getContent(); // Ensure there is up to date data
        return getContentMap().getItemCount(section);
    }

    @Override
    public Order getItem(int item, int section) {
        provider.getContent(); // Ensure there is up to date data
        return getContentMap().getItem(item, section);
    }

    @Override
    public void selectItem(int item, int section) {
        listener.get().presentOrderDetails(getItem(item, section));
    }

    public boolean isPlaceholderVisible() {
        return provider.getContent().isEmpty();
    }

    public String getPlaceholderTitle() {
        return localise("olp_placeholder_title");
    }

    public String getPlaceholderSubtitle() {
        return localise("olp_placeholder_subtitle",
                "app_name", Container.obtain(CustomerAppConfigurationService.class).getAppName());
    }

    @Override
    protected ContentMap mapContent(List<Order> orders) {
        OrderListContentMap contentMap = new OrderListContentMap(orders);
        // Only a map for the presenter's current list becomes the cached map; maps built for other
        // lists during comparison are returned but not kept.
        if (orders == getContent()) {
            this.contentMap = contentMap;
        }
        return contentMap;
    }

    @Override
    protected void performUpdates(List<Order> oldContent, List<Order> newContent) {
        // The placeholder is notified only when the list flips between empty and non-empty.
        if (oldContent.isEmpty() != newContent.isEmpty()) {
            listener.get().placeholderVisibilityChanged();
        }
        super.performUpdates(oldContent, newContent);
    }

    @Override
    public String getItemId(int item, int section) {
        return Long.toString(getItem(item, section).getId());
    }

    public String getCloseButtonText() {
        return localise("close");
    }

    public String getUnableToGetOrderList() {
        return localise("olp_unable_to_get_order_list");
    }

    public String getPlacedText(){
       return  Container.obtain(LocalisationProvider.class).
            localise("order_status_placed");
    }

    public String getCollectedText(){
        return  Container.obtain(LocalisationProvider.class).
            localise("order_status_collected");
    }

    public String getProgressText(){
        return  Container.obtain(LocalisationProvider.class).
            localise("order_status_in_progress");
    }

    public String getDeliveredText(){
        return  Container.obtain(LocalisationProvider.class).
            localise("order_status_delivered");
    }

    @Override
    public String getItemType(int item, int section) {
        // The cell type is chosen by section, not by item.
        return section == 0 ? IN_PROGRESS_CELL : ORDER_HISTORY_CELL;
    }

    private class OrderListContentMap extends ListContentMap<List<Order>, Order> {
        private int sectionSplit;

        public OrderListContentMap(List<Order> data) {
            super(data, data);
            Iterator<Order> it = data.iterator();
            // Counts only the leading run of live orders: for [live, live, delivered, live] the
            // split is 2, and the fourth order falls into history.
            while (it.hasNext() ? it.next().isLive() : false) {
                sectionSplit++;
            }
        }

        public Section getSection(int section) {
            // Section 0 is the live section unless the list is empty, in which case the single
            // section shown is history.
            return section == 0 && !getContent().isEmpty() ? LIVE_SECTION : HISTORY_SECTION;
        }

        @Override
        protected Object getSectionId(int section) {
            return getSection(section).getIdentifier();
        }

        public Order getItem(int item, int section) {
            // History items are offset by the split: with a split of 2, history item 0 is list
            // index 2.
            return getContent().get(section == 0 ? item : item + sectionSplit);
        }

        @Override
        public int getSectionCount() {
            // An empty list has one section, while a non-empty list always has two, even if one of
            // them has no items.
            return getContent().isEmpty() ? 1 : 2;
        }

        @Override
        public int getItemCount(int section) {
            // With 5 orders and a split of 2, section 0 has 2 items and section 1 has 3.
            return section == 0 ? sectionSplit : getContent().size() - sectionSplit;
        }

        @Override
        protected Object getItemId(int item, int section) {
            Order order = getItem(item, section);
            // Packs the live flag into the low bit, so id 5 is 11 while live and 10 once not live;
            // an order moving to history gets a new item id.
            return (order.getId() << 1) | (order.isLive() ? 1 : 0);
        }

        @Override
        protected boolean hasItemChanged(int item, int section, ContentMap<List<Order>> newContentMap,
                int newItem, int newSection) {
            int oldIndex = section == 0 ? item : item + sectionSplit;
            // Both positions are turned into flat list indices, each using its own map's split.
            int newIndex = newSection == 0 ? newItem : newItem + ((OrderListContentMap) newContentMap).sectionSplit;
            // The rating dialog is shown only for an order that was not delivered before and is
            // delivered now, and only if none has been shown since setListener.
            if(!rateDialogShown
                    && getContent().get(oldIndex).getState() != Order.ORDER_DELIVERED
                    && newContentMap.getContent().get(newIndex).getState() == Order.ORDER_DELIVERED){
                RateOrderDialogPresenter rateOrderPresenter =
                        Container.obtain(RateOrderDialogPresenter.class, OrderDetailsProvider.forOrder(newContentMap.getContent().get(newIndex)));
                listener.get().presentRateOrderDialog(rateOrderPresenter);
                rateDialogShown = true;
            }
            // The base comparison receives flat indices with section 0.
            return super.hasItemChanged(item + (section == 0 ? 0 : sectionSplit), 0, newContentMap,
                    newItem + (newSection == 0 ? 0 : ((OrderListContentMap) newContentMap).sectionSplit), 0);
        }
    }
}
