/*
 * Keeps the customer's basket as an Order and applies every change through setContent, which also
 * raises merchant-change events, tags analytics and schedules or cancels the basket and voucher
 * reminder notifications. Most edits are published as OrderChangeEvents and come back through
 * orderUpdated, which batches per-product "Product Added" analytics before storing the new order.
 * Account, sign-in and sign-out changes rebuild the order with the account's prepaid quantity map.
 * Onboarding and the Apple Pay selection add or remove the "APAYPROMO" voucher. Server calls
 * commit the basket, fetch vouchers and the merchant, and find the first free collection or
 * delivery slot.
 */
package com.elrelia.provider;

import com.google.common.base.Objects;
import com.wellavan.event.SignOutEvent;
import com.wellavan.eventbus.EventBus;
import com.wellavan.eventbus.Subscribe;
import com.wellavan.ioc.Container;
import com.wellavan.ioc.Inject;
import com.wellavan.provider.ConfigurationProvider;
import com.wellavan.provider.LocalisationProvider;
import com.wellavan.provider.ProviderListener;
import com.wellavan.provider.Providerable;
import com.wellavan.request.Request;
import com.wellavan.request.RequestException;
import com.wellavan.request.RequestListener;
import com.wellavan.service.AnalyticsService;
import com.wellavan.service.CalendarService;
import com.wellavan.service.DeviceInformation;
import com.wellavan.service.LoggingService;
import com.wellavan.service.PersistentStorage;
import com.wellavan.service.RunLoopScheduler;
import com.wellavan.service.ScheduleNotificationService;
import com.elrelia.event.AuthenticationEvent;
import com.elrelia.event.MerchantChangeEvent;
import com.elrelia.event.OnBoardingCompleteEvent;
import com.elrelia.event.OrderChangeEvent;
import com.elrelia.model.Account;
import com.elrelia.model.Address;
import com.elrelia.model.Category;
import com.elrelia.model.Displayable;
import com.elrelia.model.Merchant;
import com.elrelia.model.Moment;
import com.elrelia.model.Order;
import com.elrelia.model.Product;
import com.elrelia.model.Schedule;
import com.elrelia.model.Voucher;
import com.elrelia.service.CustomerAppConfigurationService;

import java.io.File;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.ocpsoft.prettytime.PrettyTime;

public class BasketDetailsProvider extends OrderDetailsProvider implements ProviderListener<Account>
{
    /**
     * Query parameter name, used in both timeslot endpoints.
     */
    private static final String PARAM_COUNTRY = "country";
    /**
     * Delay before a product's batched "Product Added" event is sent; each further change to that
     * product within it restarts the wait.
     */
    private static final long NOTIFY_PROVIDER_BATCHING_PERIOD_MS = 5000;
    /**
     * One reusable runnable per product, so repeated changes add to the same pending quantity
     * instead of sending one event each.
     */
    private final Map<Product, AnalyticsRunnable> analyticsRunnables;
    /**
     * Starts as true, so a promo voucher fetched before any call to setApplePaySelected is
     * applied.
     */
    private boolean applePaySelected = true;
    /**
     * The promo voucher while it is known; null until it is restored from the stored order or
     * fetched after onboarding, and reset to null when sign-in or sign-out removes it.
     */
    private Voucher applePayPromoVoucher;
    private final AnalyticsService analyticsService;
    private final CustomerAppConfigurationService appConfigurationService;

    @Inject
    BasketDetailsProvider(PersistentStorage persistentStorage, RunLoopScheduler scheduler, EventBus eventBus, CalendarService calendarService, DeviceInformation deviceInformation, CustomerAppConfigurationService appConfigurationService, AccountDetailsProvider accountDetailsProvider)
    {
        // The default content is an empty order for the default merchant, an address with an empty
        // postcode and the current account's prepaid quantities; a stored basket, if any, is what
        // getContent returns below.
        super("/basket", Order.class, Integer.MAX_VALUE, Order.fromOrderWithItems(Order.fromAddress(Address.fromPostcode(""), null, Merchant.defaultMerchant()), Collections.emptyList(), Container.obtain(AccountDetailsProvider.class).getContent().getPrepaidQuantityMap()), persistentStorage, scheduler, eventBus, null, calendarService, deviceInformation);

        this.appConfigurationService = appConfigurationService;

        // A restored basket may already carry the promo voucher, so remember it for later toggling
        // by setApplePaySelected.
        if (getContent().getVoucher() != null && "APAYPROMO".equals(getContent().getVoucher().getCode()))
        {
            applePayPromoVoucher = getContent().getVoucher();
        }

        // Sends a request to refresh the stored merchant; its result may replace the order's
        // merchant.
        updateMerchant();

        analyticsRunnables = new HashMap<Product, AnalyticsRunnable>();
        analyticsService = Container.obtain(AnalyticsService.class);

        // Account changes arrive through contentUpdated, which refreshes the prepaid quantities in
        // the basket.
        accountDetailsProvider.addListener(this);
    }

    @Override
    protected File getStorageDirectory(PersistentStorage persistentStorage)
    {
        return persistentStorage.getPermanentStorageDirectory();
    }

    /**
     * Empties the items, drops the voucher and resets the schedule to ONCE while keeping the
     * address and merchant; the result is published rather than stored directly, so it reaches
     * setContent through orderUpdated, and with no product attached no item analytics are sent.
     */
    public void clear()
    {
        Order currentOrder = getContent();
        Order newOrder = Order.fromOrderWithSchedule(Order.fromOrderWithVoucher(Order.fromOrderWithItems(currentOrder, Collections.emptyList(), Container.obtain(AccountDetailsProvider.class).getContent().getPrepaidQuantityMap()), null), Schedule.ONCE);

        eventBus.publish(new OrderChangeEvent(newOrder, currentOrder, null));
    }

    public int getTotalItemQuantity()
    {
        return getContent().getTotalItemQuantity();
    }

    public int getOrderItemQuantity(Product product)
    {
        return getContent().getItemQuantity(product);
    }

    /**
     * Stores the flag, then only touches the order if a promo voucher is known: deselecting
     * removes it only when it is the voucher in use, and selecting adds it only when the order has
     * no voucher, so a different voucher is never replaced.
     */
    public void setApplePaySelected(boolean applePaySelected)
    {
        this.applePaySelected = applePaySelected;

        if (applePayPromoVoucher == null)
        {
            return;
        }

        if (!applePaySelected && getContent().getVoucher() != null && getContent().getVoucher().getCode().equals(applePayPromoVoucher.getCode()))
        {
            setContent(Order.fromOrderWithVoucher(getContent(), (Voucher) null));
        }
        else if (applePaySelected && getContent().getVoucher() == null)
        {
            setContent(Order.fromOrderWithVoucher(getContent(), applePayPromoVoucher));
        }
    }

    @Subscribe
    @SuppressWarnings("UnusedDeclaration")
    void authenticationChanged(AuthenticationEvent event)
    {
        AccountDetailsProvider accountDetailsProvider = Container.obtain(AccountDetailsProvider.class);
        contentUpdated(null, accountDetailsProvider);
        accountDetailsProvider.addListener(this);

        if (applePayPromoVoucher == null)
        {
            return;
        }

        if (!event.isNewAccount() && getContent().getVoucher() != null && getContent().getVoucher().getCode().equals(applePayPromoVoucher.getCode()))
        {
            setContent(Order.fromOrderWithVoucher(getContent(), (Voucher) null));
            applePayPromoVoucher = null;
        }

    }

    @Override
    public void contentUpdated(Account account, Providerable accountProvider)
    {
        eventBus.publish(new OrderChangeEvent(Order.fromOrderWithItems(getContent(), getContent().getItems(), ((Account) accountProvider.getContent()).getPrepaidQuantityMap()), getContent(), null));
    }

    @Override
    public void loadStarted(Providerable loadable)
    {
    }

    @Override
    public void loadCompleted(Providerable loadable)
    {
    }

    @Override
    public void loadFailed(Throwable throwable, boolean offline, Providerable loadable)
    {
    }

    @Subscribe
    @SuppressWarnings("UnusedDeclaration")
    void authenticationChanged(SignOutEvent event)
    {
        AccountDetailsProvider accountDetailsProvider = Container.obtain(AccountDetailsProvider.class);
        contentUpdated(null, accountDetailsProvider);
        accountDetailsProvider.addListener(this);

        if (applePayPromoVoucher == null)
        {
            return;
        }

        if (getContent().getVoucher() != null && getContent().getVoucher().getCode().equals(applePayPromoVoucher.getCode()))
        {
            setContent(Order.fromOrderWithVoucher(getContent(), (Voucher) null));
            applePayPromoVoucher = null;
        }
    }

    @Subscribe
    @SuppressWarnings("UnusedDeclaration")
    void onboardingCompleted(OnBoardingCompleteEvent event)
    {
        final Order order = getContent();

        if (order.getVoucher() != null)
        {
            scheduleVoucherNotification(order.getVoucher());
        }
        else if (deviceInformation.supportsApplePay())
        {
            getVoucher("APAYPROMO", DateTime.now(), new RequestListener<Voucher>()
            {
                // Kept on the listener because the same instance is passed to each retry, so the
                // count spans all attempts.
                private int retryCount = 0;

                @Override
                public void requestStarted(Request request)
                {
                }

                @Override
                public void requestCompleted(Voucher voucher, Request request)
                {
                    // The response is rebuilt with the promo code, then the current selection is
                    // reapplied so the voucher goes on only if Apple Pay is selected and no other
                    // voucher is set.
                    applePayPromoVoucher = new Voucher(voucher, "APAYPROMO");
                    setApplePaySelected(applePaySelected);
                }

                @Override
                public void requestFailed(RequestException requestException, boolean offline, Request request)
                {
                    // Pre-incremented, so at most three requests are made in all: failures give
                    // counts 1 and 2 which retry, and the third failure gives 3 and stops.
                    if (++retryCount < 3 && (offline || !requestException.isClientError()))
                    {
                        // If the failure was due to a server error or network being unavailable, reissue the request.
                        // Any other failure should not be retried.

                        getVoucher("APAYPROMO", DateTime.now(), this);
                    }
                }
            });
        }
    }

    /**
     * Replaces any pending "VOUCHER" notification with one that fires a configured number of
     * minutes before expiry.
     */
    private void scheduleVoucherNotification(Voucher voucher)
    {
        ScheduleNotificationService scheduleNotificationService = Container.obtain(ScheduleNotificationService.class);
        LocalisationProvider localisationProvider = Container.obtain(LocalisationProvider.class);

        ConfigurationProvider configurationProvider = Container.obtain(ConfigurationProvider.class);
        // Minutes of warning, default 240; a non-numeric setting makes parseInt throw.
        int voucherNotificationTimeBeforeExpiry = Integer.parseInt(configurationProvider.getStringSetting("voucher_notification_time_before_expiry", "240"));

        // Cancelled first so that a voucher expiring too soon ends up with no reminder rather than
        // a stale one.
        scheduleNotificationService.cancelScheduledNotification("VOUCHER");

        // Only schedules if more than that many minutes remain: with 240 and expiry in 10 hours
        // the notification fires 6 hours from now, while with expiry in 3 hours nothing is
        // scheduled.
        if (DateTime.now().plusMinutes(voucherNotificationTimeBeforeExpiry).isBefore(voucher.getExpiryDate()))
        {
            PrettyTime prettyTime = Container.obtain(PrettyTime.class);
            scheduleNotificationService.scheduleNotification("VOUCHER",
                    localisationProvider.localise("basket_details_voucher_notification_title"),
                    localisationProvider.localise("basket_details_voucher_notification_body", "time", prettyTime.format(DateTime.now().plusMinutes(voucherNotificationTimeBeforeExpiry).toDate())),
                    localisationProvider.localise("basket_details_voucher_notification_action"),
                    "E",
                    voucher.getExpiryDate().toLocalDateTime().minusMinutes(voucherNotificationTimeBeforeExpiry), true
            );
        }
    }

    @Override
    public void setContent(Order order)
    {
        // Captured before the superclass call, which replaces what getContent returns.
        Order oldOrder = getContent();

        super.setContent(order);

        // A different merchant id announces the change; CategoryListProvider listens for it to
        // point at the new merchant's categories.
        if (order.getMerchant().getId() != oldOrder.getMerchant().getId())
        {
            eventBus.publish(new MerchantChangeEvent(order.getMerchant(), oldOrder.getMerchant()));

            // Analytics failures are logged and swallowed so the notification handling below still
            // runs.
            try
            {
                Map<String, Object> map = new HashMap<String, Object>();
                AnalyticsService analyticsService = Container.obtain(AnalyticsService.class);
                map.put("Merchant Id", order.getMerchant().getId());
                analyticsService.tagEvent("Save Merchant", map);
            }
            catch (Exception ex)
            {
                Container.obtain(LoggingService.class).logException(ex);
            }

        }

        ScheduleNotificationService scheduleNotificationService = Container.obtain(ScheduleNotificationService.class);

        // Only the empty and non-empty transitions change the basket reminder; adding to a basket
        // that already has items leaves its reminder time unchanged.
        if (oldOrder.getItems().size() != 0 && order.getItems().size() == 0)
        {
            scheduleNotificationService.cancelScheduledNotification("BASKET");
        }
        else if (oldOrder.getItems().size() == 0 && order.getItems().size() > 0)
        {
            scheduleNotificationService.cancelScheduledNotification("BASKET");
            LocalisationProvider localisationProvider = Container.obtain(LocalisationProvider.class);

            ConfigurationProvider configurationProvider = Container.obtain(ConfigurationProvider.class);
            // Minutes until the reminder, default 2880, counted from the moment the first item is
            // added.
            int basketNotificationTime = Integer.parseInt(configurationProvider.getStringSetting("basket_notification_time", "2880"));

            String notificationText = localisationProvider.localise("basket_notification_text");

            scheduleNotificationService.scheduleNotification("BASKET",
                    appConfigurationService.getAppName(),
                    notificationText,
                    localisationProvider.localise("basket_details_items_in_basket_action"),
                    "E",
                    LocalDateTime.now().plusMinutes(basketNotificationTime), true
            );
        }

        // Reminders follow a voucher being added or removed; swapping one voucher for another
        // leaves the existing reminder in place.
        if (oldOrder.getVoucher() == null && order.getVoucher() != null)
        {
            scheduleVoucherNotification(order.getVoucher());
        }
        else if (oldOrder.getVoucher() != null && order.getVoucher() == null)
        {
            scheduleNotificationService.cancelScheduledNotification("VOUCHER");
        }
    }

    @Subscribe
    @SuppressWarnings("UnusedDeclaration")
    void orderUpdated(final OrderChangeEvent event)
    {
        // Events for other orders, matched by id, are ignored entirely.
        if (getContent().getId() == event.getOrder().getId())
        {
            if (event.getProduct() != null)
            {
                try
                {
                    // Only increases count as added: going from 2 to 5 gives 3, and going from 5
                    // to 2 gives 0.
                    int additionalQuantity = event.getOrder().getItemQuantity(event.getProduct()) - getContent().getItemQuantity(event.getProduct());

                    if (additionalQuantity <= 0)
                    {
                        additionalQuantity = 0;
                    }

                    AnalyticsRunnable analyticsRunnable = analyticsRunnables.get(event.getProduct());

                    if (analyticsRunnable == null)
                    {
                        analyticsRunnable = new AnalyticsRunnable();
                        analyticsRunnable.product = event.getProduct();
                        analyticsRunnable.quantity = additionalQuantity;

                        analyticsRunnables.put(analyticsRunnable.product, analyticsRunnable);
                    }
                    else
                    {
                        // A pending send is cancelled and its quantity extended, so adding 1 and
                        // then 2 within the batching period sends a single event with quantity 3.
                        scheduler.cancelDeferred(analyticsRunnable);
                        analyticsRunnable.quantity += additionalQuantity;
                    }

                    analyticsRunnable.totalQuantity = event.getOrder().getItemQuantity(event.getProduct());

                    // A pending batch whose quantity is still above zero is rescheduled even when
                    // this change removed items.
                    if (analyticsRunnable.quantity > 0)
                    {
                        scheduler.scheduleDeferred(NOTIFY_PROVIDER_BATCHING_PERIOD_MS, analyticsRunnable);
                    }

                    Map<String, Object> map = new HashMap<String, Object>();
                    final CategoryListProvider categoryListProvider = Container.obtain(CategoryListProvider.class, getContent().getMerchant());
                    map.put("Total Quantity", event.getOrder().getItemQuantity(event.getProduct()));
                    map.put("Product Name", event.getProduct().getName());
                    map.put("Product ID", event.getProduct().getId());
                    map.put("Category ID", event.getProduct().getParentCategoryId());
                    // If the category is not in the list, indexOfCategory gives -1 and the lookup
                    // throws; the catch logs it and the event is not tagged.
                    map.put("Category Name", categoryListProvider.getContent().get(categoryListProvider.indexOfCategory(event.getProduct().getParentCategoryId())).getName());
                    map.put("Quantity", additionalQuantity);
                    analyticsService.tagEvent("Basket Items Updated", map);
                }
                catch (Exception ex)
                {
                    Container.obtain(LoggingService.class).logException(ex);
                }
            }

            // Outside the try, so the order is stored even when the analytics above fail.
            setContent(event.getOrder());
        }
    }

    @Override
    public void commitContent(Order order, RequestListener<Order> requestListener)
    {
        // The order is posted under the current account's id; the wrapping listener updates the
        // basket before the caller's listener is told.
        Account accountSnapshot = Container.obtain(AccountDetailsProvider.class).getContent();

        Request commitContentRequest = actualRequestFactory.createRequest("/customers/" + accountSnapshot.getId() + "/orders", "POST", Order.class);

        commitContentRequest.setBody(order);
        commitContentRequest.setListener(new BasketCommitContentRequestListener(requestListener));
        commitContentRequest.send();
    }

    /**
     * With an expiry date present, the voucher is rebuilt from itself and its code and stored
     * through setContent.
     */
    public void expireVoucherIfNeeded()
    {
        if (getContent().getVoucher() != null && getContent().getVoucher().getExpiryDate() != null)
        {
            setContent(Order.fromOrderWithVoucher(getContent(), new Voucher(getContent().getVoucher(), getContent().getVoucher().getCode())));
        }
    }

    public void getVoucher(final String code, DateTime dateTime, RequestListener<Voucher> requestListener)
    {
        Account account = Container.obtain(AccountDetailsProvider.class).getContent();
        // The code and date are URL-encoded with the platform default charset through the
        // one-argument encode; the merchant and customer ids are inserted as they are.
        Request getVoucherRequest = actualRequestFactory.createRequest("/merchants/" + getContent().getMerchant().getId() + "/voucher?code=" + URLEncoder.encode(code) + "&date=" + URLEncoder.encode(dateTime.toString()) + "&customer=" + account.getId(), "GET", Voucher.class);
        getVoucherRequest.setListener(requestListener);
        getVoucherRequest.send();
    }

    private void updateMerchant()
    {
        Request getMerchantRequest = actualRequestFactory.createRequest("/merchants/" + getContent().getMerchant().getId(), "GET", Merchant.class);

        getMerchantRequest.setListener(new RequestListener<Merchant>()
        {
            @Override
            public void requestStarted(Request request)
            {
            }

            @Override
            public void requestCompleted(Merchant response, Request request)
            {
                // Objects.equal tolerates nulls; an identical merchant leaves the order untouched.
                if (!Objects.equal(response, getContent().getMerchant()))
                {
                    setContent(Order.fromOrderWithMerchant(BasketDetailsProvider.this.getContent(), response));

                    if (response.getId() != getContent().getMerchant().getId())
                    {
                        Map<String, Object> map = new HashMap<String, Object>();
                        AnalyticsService analyticsService = Container.obtain(AnalyticsService.class);
                        map.put("Merchant Id", response.getId());
                        analyticsService.tagEvent("Save Merchant", map);
                    }
                }
            }

            @Override
            public void requestFailed(RequestException requestException, boolean offline, Request request)
            {
                // Offline and server failures keep the stored merchant; only a client error
                // replaces it.
                if (!offline && requestException.isClientError())
                {
                    // the stored merchant was rejected by the server, so fall back to the default merchant

                    setContent(Order.fromOrderWithMerchant(getContent(), Merchant.defaultMerchant()));
                    loggingService.logException(requestException);
                }
            }
        });
        getMerchantRequest.send();
    }

    public void getFirstAvailableCollection(final RequestListener<Moment> listener)
    {
        Account user = Container.obtain(AccountDetailsProvider.class).getContent();
        // The products, schedule and address of the current basket make up the query; postcode and
        // country are URL-encoded, the other values are inserted as they are.
        String collectionTimeslotDatesEndpoint = "/collection-dates?order_id=0&customer_id=" + user.getId() + "&schedule=" + getContent().getSchedule().toString().toLowerCase() + "&products=" + Order.toProductIds(getContent()) + "&address_id=" + getContent().getAddress().getId() + "&postcode=" + URLEncoder.encode(getContent().getAddress().getPostcode()) + "&" + PARAM_COUNTRY + "=" + URLEncoder.encode(getContent().getAddress().getCountry()) + "&latitude=" + getContent().getAddress().getLatitude() + "&longitude=" + getContent().getAddress().getLongitude();

        getFirstAvailableTimeslot(collectionTimeslotDatesEndpoint, listener);
    }

    public void getFirstAvailableDelivery(Moment collection, final RequestListener<Moment> listener)
    {
        Account user = Container.obtain(AccountDetailsProvider.class).getContent();
        // The area and time are taken from the given collection moment, and the time is formatted
        // with a space already encoded as %20. Locale.US keeps the digits ASCII.
        String deliveryTimeslotDatesEndpoint = "/delivery-dates?order_id=0&area_id=" + collection.getAreaId() + "&customer_id=" + user.getId() + "&schedule=" + getContent().getSchedule().toString().toLowerCase() + "&products=" + Order.toProductIds(getContent()) + "&collection=" + collection.toLocalDateTime().toString("yyyy-MM-dd%20HH:mm:ss", Locale.US) + "&address_id=" + getContent().getAddress().getId() + "&postcode=" + URLEncoder.encode(getContent().getAddress().getPostcode()) + "&" + PARAM_COUNTRY + "=" + URLEncoder.encode(getContent().getAddress().getCountry()) + "&latitude=" + getContent().getAddress().getLatitude() + "&longitude=" + getContent().getAddress().getLongitude();

        getFirstAvailableTimeslot(deliveryTimeslotDatesEndpoint, listener);
    }

    /**
     * The listener finishes the two-step date-then-time lookup and reports one combined Moment or
     * a failure to the caller.
     */
    private void getFirstAvailableTimeslot(String uri, RequestListener<Moment> listener)
    {
        getMoments(uri, false, new FirstAvailableTimeslotRequestListener(listener, uri)).send();
    }

    /**
     * Remembers the dates URI so the times URI can be derived from it and the whole lookup
     * restarted.
     */
    private class FirstAvailableTimeslotRequestListener implements RequestListener<List<Moment>>
    {
        private final RequestListener<Moment> listener;
        private final String uri;

        public FirstAvailableTimeslotRequestListener(RequestListener<Moment> listener, String uri)
        {
            this.listener = listener;
            this.uri = uri;
        }

        @Override
        public void requestStarted(Request request)
        {
            listener.requestStarted(request);
        }

        @Override
        public void requestCompleted(List<Moment> list, final Request request)
        {
            // The first available entry in server order is chosen, not the earliest by time.
            final Moment date = firstAvailableMoment(list);

            if (date != null)
            {
                // The dates endpoint becomes its times counterpart, so "/collection-dates?..." is
                // queried as "/collection-times?...&area_id=…&date=…" for the chosen day.
                getMoments(uri.replace("-dates", "-times") + "&area_id=" + date.getAreaId() + "&date=" + date.toLocalDate().toString("yyyy-MM-dd", Locale.US), false, new RequestListener<List<Moment>>()
                {
                    @Override
                    public void requestStarted(Request request)
                    {
                    }

                    @Override
                    public void requestCompleted(List<Moment> list, Request request)
                    {
                        Moment time = firstAvailableMoment(list);
                        if (time != null)
                        {
                            // Joins the two results: the value is the date value, "T", then the
                            // time value, the description puts the time before the date, and the
                            // area comes from the date while expiry, time zone, fee and preference
                            // come from the time.
                            listener.requestCompleted(new Moment(time.toString(), date.getValue() + "T" + time.getValue(), time.getDescription() + " " + date.getDescription(), true, date.getAreaId(), time.getExpiry(), time.getTimeZone(), time.getFee(), time.getPreference()), request);
                        }
                        else
                        {
                            // A day with no free time restarts the whole lookup from the dates
                            // request.
                            getFirstAvailableTimeslot(uri, listener);
                        }
                    }

                    @Override
                    public void requestFailed(RequestException requestException, boolean offline, Request request)
                    {
                        listener.requestFailed(requestException, offline, request);
                    }
                }).send();
            }
            else
            {
                // No available date is reported as a failure with a null exception and offline set
                // to false.
                listener.requestFailed(null, false, request);
            }
        }

        /**
         * Returns the first entry marked available, or null for an empty list or when none is
         * available.
         */
        private Moment firstAvailableMoment(List<Moment> list)
        {
            for (Moment moment : list)
            {
                if (moment.isAvailable())
                {
                    return moment;
                }
            }

            return null;
        }

        @Override
        public void requestFailed(RequestException requestException, boolean offline, Request request)
        {
            listener.requestFailed(requestException, offline, request);
        }
    }

    /**
     * A pending analytics send for one product; orderUpdated mutates its fields while it waits on
     * the scheduler.
     */
    private class AnalyticsRunnable implements Runnable
    {
        public Product product;
        public int quantity;
        public int totalQuantity;

        @Override
        public void run()
        {
            try
            {
                Map<String, Object> map = new HashMap<String, Object>();
                // The merchant is read from the container's basket provider at send time, which is
                // the one whose categories are searched.
                Merchant merchant = Container.obtain(BasketDetailsProvider.class).getContent().getMerchant();

                map.put("Product Name", product.getName());

                // Reports the top-level category above the product rather than its immediate
                // parent.
                Displayable parentCategory = getParentCategory(product, merchant);

                map.put("Product ID", product.getId());
                map.put("Total Quantity", totalQuantity);
                map.put("Quantity", quantity);
                map.put("Category Name", parentCategory.getName());
                map.put("Category ID", parentCategory.getId());
                analyticsService.tagEvent("Product Added", map);

                // Reset after a successful send so the next batch for this product starts from
                // zero; if sending fails the quantity is kept.
                this.quantity = 0;
            }
            catch (Exception ex)
            {
                Container.obtain(LoggingService.class).logException(ex);
            }
        }

        /**
         * Climbs parent ids through the merchant's category list until an entry whose parent id is
         * 0 is reached; a missing parent makes the list lookup throw, which run catches and logs.
         */
        private Displayable getParentCategory(Displayable category, Merchant merchant)
        {
            if (category.getParentCategoryId() == 0)
            {
                // this should be the top level category

                return category;
            }

            CategoryListProvider categoryListProvider = Container.obtain(CategoryListProvider.class, merchant);
            Category parentCategory = categoryListProvider.getContent().get(categoryListProvider.indexOfCategory(category.getParentCategoryId()));

            return getParentCategory(parentCategory, merchant);
        }
    }

    private class BasketCommitContentRequestListener extends CommitContentRequestListener
    {
        public BasketCommitContentRequestListener(RequestListener<Order> requestListener)
        {
            super(requestListener);
        }

        @Override
        public void requestCompleted(Order order, Request request)
        {
            // A null response skips the basket update, but the wrapped listener is still notified
            // below.
            if (order != null)
            {
                // Adopts the merchant returned by the server; a different id triggers the merchant
                // change event in setContent.
                setContent(Order.fromOrderWithMerchant(getContent(), order.getMerchant()));

                ScheduleNotificationService scheduleNotificationService = Container.obtain(ScheduleNotificationService.class);
                scheduleNotificationService.cancelScheduledNotification("BASKET");
                scheduleNotificationService.cancelScheduledNotification("VOUCHER");
                Container.obtain(OrderListProvider.class).itemUpdated(order);
            }

            super.requestCompleted(order, request);
        }
    }
}
