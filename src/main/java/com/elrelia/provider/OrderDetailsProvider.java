package com.elrelia.provider;

import com.google.common.base.MoreObjects;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.wellavan.eventbus.EventBus;
import com.wellavan.eventbus.Unsubscribe;
import com.wellavan.ioc.Container;
import com.wellavan.ioc.Inject;
import com.wellavan.provider.ConfigurationProvider;
import com.wellavan.provider.DetailsProvider;
import com.wellavan.provider.LocalisationProvider;
import com.wellavan.request.Request;
import com.wellavan.request.RequestException;
import com.wellavan.request.RequestFactory;
import com.wellavan.request.RequestListener;
import com.wellavan.service.AppConfigurationService;
import com.wellavan.service.CalendarService;
import com.wellavan.service.CalendarServiceCallback;
import com.wellavan.service.DeviceInformation;
import com.wellavan.service.PersistentStorage;
import com.wellavan.service.RunLoopScheduler;
import com.elrelia.event.OrderTimeInvalidEvent;
import com.elrelia.model.Account;
import com.elrelia.model.Address;
import com.elrelia.model.Merchant;
import com.elrelia.model.Moment;
import com.elrelia.model.Order;
import com.elrelia.model.OrderItem;
import com.elrelia.model.Voucher;
import com.elrelia.service.CustomerAppConfigurationService;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.Seconds;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Order details provider.  Provides access to order creation and updating.
 */
@Unsubscribe
public class OrderDetailsProvider extends DetailsProvider<Order>
{
    // The moment cache - maintains a cache of moments that can be retrieved
    private final Cache<String, List<Moment>> momentCache = CacheBuilder.newBuilder().
                                                                    expireAfterWrite(Container.obtain(AppConfigurationService.class).isProduction() ? 30 : 0,
                                                                               TimeUnit.SECONDS).
                                                                    build();

    // The request factory
    protected final RequestFactory actualRequestFactory = Container.obtain(RequestFactory.class);

    // Fields
    private final PersistentStorage storage;
    private final CalendarService calendarService;
    protected final DeviceInformation deviceInformation;

    /**
     * Constructor.
     *
     * @param   uri                 the URI of where this provider can CRUD orders
     * @param   componentType       the type of component data
     * @param   timeout             the timeout
     * @param   order               the order
     * @param   storage             the persistent storage service
     * @param   runLoop             the run loop
     * @param   eventBus            the event bus
     * @param   requestFactory      the request factory
     * @param   calendarService     the calendar service
     * @param   deviceInformation   the device info
     */
    @Inject
    OrderDetailsProvider(final String uri, final Class<?> componentType, final long timeout, final Order order,
                         final PersistentStorage storage, final RunLoopScheduler runLoop, final EventBus eventBus,
                         final RequestFactory requestFactory, final CalendarService calendarService,
                         final DeviceInformation deviceInformation)
    {
        super(uri, componentType, timeout, true, order, storage, runLoop, eventBus, requestFactory);
        this.storage = storage;
        this.calendarService = calendarService;
        this.deviceInformation = deviceInformation;
    }

    /**
     * Obtains an OrderDetailsProvider for a specific order.
     *
     * @param   order   the order
     *
     * @return  an order details provider for the provided order
     */
    public static OrderDetailsProvider forOrder(final Order order)
    {
        // The path has the same shape as the one commitContent and cancelOrder build, so all three
        // address the same resource.
        final String uri = "/customers/" + Container.obtain(AccountDetailsProvider.class).getContent().getId() +
                           "/orders/"    + order.getId();
        // The four values match the first four constructor parameters: uri, component type, a
        // 60000 ms timeout and the order.
        return Container.obtain(OrderDetailsProvider.class, uri, Order.class, 60000L, order);
    }

    @Override
    public void updateContent(final Order content)
    {
        super.updateContent(content);
        // Only placed orders are pushed to the order list; orders not yet placed are kept out of
        // it.
        if (content.isPlaced())
        {
            Container.obtain(OrderListProvider.class).itemUpdated(content);
        }
    }

    @Override
    public void commitContent(final Order order, final RequestListener<Order> listener)
    {
        // Build the URI for the order, appending cancellation fee data if it applies
        final StringBuilder commitContentURI = new StringBuilder();
        // This needs the account content to be present, since its ID forms the first part of the
        // path.
        commitContentURI.append("/customers/" + Container.obtain(AccountDetailsProvider.class).getContent().getId() + "/orders/" + order.getId());

        // Only orders with an ID above 0 get the fee parameters, and the check runs as a
        // modification. An ID of 0 or less always commits without them.
        if (order.getId() > 0 && doCancellationFeesApply(true, order))
        {
            // N.B. On modification the reschedule fee minutes are sent rather than the cancellation fee minutes
            commitContentURI.append("?cf="  + Container.obtain(ConfigurationProvider.class).getDoubleSetting("cancellation_fee", 0));
            commitContentURI.append("&rfm=" + Container.obtain(ConfigurationProvider.class).getIntegerSetting("reschedule_fee_minutes", 120));
            commitContentURI.append("&cgp=" + Container.obtain(ConfigurationProvider.class).getIntegerSetting("cancellation_grace_period", 5));
        }

        // Commit the content
        this.uri = commitContentURI.toString();
        // The uri field is overwritten before delegating, so the base commit uses this order's
        // path with any fee query. The value stays set after the call returns.
        super.commitContent(order, new CommitContentRequestListener(listener));
    }

    /**
     * Rates an order, including feedback.
     *
     * @param   rating      the rating
     * @param   feedback    the feedback
     * @param   listener    the completed listener
     */
    public void rateOrder(final int rating, final String feedback, final RequestListener<Order> listener)
    {
        // Score and feedback go in the query string of a POST. Feedback is encoded with the
        // one-argument encode and must not be null.
        final Request request = actualRequestFactory.createRequest("/customers/" + Container.obtain(AccountDetailsProvider.class).getContent().getId() + "/orders/" + getContent().getId() + "/rating?score=" + rating + "&feedback=" + URLEncoder.encode(feedback), "POST", Order.class);
        request.setListener(new RequestListener<Order>()
        {
            @Override
            public void requestStarted(final Request request)
            {
                listener.requestStarted(request);
            }

            @Override
            public void requestCompleted(final Order order, final Request request)
            {
                // Update our content and call the completed listener
                if (order != null)
                {
                    // A null response leaves the content unchanged, but the listener is still told
                    // that the request completed.
                    updateContent(order);
                }

                listener.requestCompleted(order, request);
            }

            @Override
            public void requestFailed(final RequestException requestException, final boolean networkError,
                                      final Request request)
            {
                listener.requestFailed(requestException, networkError, request);
            }
        });
        request.send();
    }

    /**
     * Asks us if cancellation fees apply to this order if it is modified or cancelled.
     *
     * @param   isModification  true if the modification use case, false if the cancellation use case
     *
     * @return  true if fees apply, false otherwise
     */
    public boolean doCancellationFeesApply(final boolean isModification, final Order order)
    {
        DateTime scheduledDelivery;
        // State 3 selects the delivery time as the schedule that matters, and every other state
        // uses the collection time. The passed order's time below is picked by the same test, so
        // both sides of the comparison must be changed together.
        if (order.getState() == 3)
        {
            // The schedule is read from this provider's current content, not from the passed
            // order. A modification therefore compares the held schedule against the time in the
            // order being committed.
            scheduledDelivery = this.getContent().getDeliveryDateTime();
        }
        else
        {
            scheduledDelivery = this.getContent().getCollectionDateTime();
        }
        // With no scheduled time there is nothing to charge against, so no fee applies.
        if (scheduledDelivery == null)
        {
            return false;
        }

        // Business-account customers are never charged by this check, whatever the timing.
        if (Container.obtain(AccountDetailsProvider.class).getContent().getPaymentMethod() == Account.PaymentMethod.BUSINESS_ACCOUNT)
        {
            return false;
        }

        // Compare the current schedule with the passed order's schedule; an unchanged schedule on modification, or
        // no configured fee, means no fee applies
        boolean deliverySchedulesAreTheSame = scheduledDelivery.equals(order.getState() == 3 ? order.getDeliveryDateTime() : order.getCollectionDateTime());
        // A modification that keeps the same time is always free. A cancellation_fee of 0, which
        // is also the default when the setting is absent, turns fees off for both modification and
        // cancellation.
        if ((isModification && deliverySchedulesAreTheSame) || Container.obtain(ConfigurationProvider.class).getDoubleSetting("cancellation_fee", 0) == 0)
        {
            return false;
        }

        // Otherwise... determine when the delivery slot latest ends along with when cancelling or modifying
        // starts to attract a fee
        final DateTime now                   = DateTime.now();
        // The slot is treated as lasting one hour from its scheduled start, which is the same span
        // the calendar entries use.
        final DateTime scheduledDeliveryEnd  = scheduledDelivery.plusHours(1);
        // Modification and cancellation use different thresholds: reschedule_fee_minutes (default
        // 120) and cancellation_fee_minutes (default 240). For example, 240 minutes before a 14:00
        // collection is 10:00.
        final DateTime subjectToFeeTime      = scheduledDelivery.minusMinutes(Container.obtain(ConfigurationProvider.class).getIntegerSetting(isModification ? "reschedule_fee_minutes" :
                                                                                                                                                      "cancellation_fee_minutes", isModification ? 120 :
                                                                                                                                                                                                   240));
        // Without a driver the scheduled start is used, and it is always before the one-hour end,
        // so this condition never blocks the fee.
        final DateTime deliveryEstimate      = order.getDriver() != null ? order.getDriver().getPositionTime() : scheduledDelivery; // no driver info?  fees apply
        // The setting is in minutes and is converted to seconds for comparison with the elapsed
        // time. The default of 5 gives 300 s.
        final long     gracePeriod           = 60 * Container.obtain(ConfigurationProvider.class).getIntegerSetting("cancellation_grace_period", 5);
        // The comparison below is strict, so an order placed exactly 300 s ago is still inside the
        // default grace period.
        final long     secondsSinceOrderPlace= Seconds.secondsBetween(order.getOrderPlacedAt(), DateTime.now()).getSeconds();

        // A fee applies only when all four conditions hold: now is past the fee threshold, now is
        // before the slot's one-hour end, the driver's estimate is before that end, and more than
        // the grace period has passed since the order was placed. For example, a collection at
        // 14:00 modified with the default 120 minutes gives a threshold of 12:00 and an end of
        // 15:00. A change at 13:00 on an order placed ten minutes earlier (600 s > 300 s) attracts
        // the fee.
        return (now.isAfter(subjectToFeeTime) && now.isBefore(scheduledDeliveryEnd) && deliveryEstimate.isBefore(scheduledDeliveryEnd) && secondsSinceOrderPlace > gracePeriod);
    }

    /**
     * Cancels this order.  If the order should attract a cancellation fee, performs this automatically.
     *
     * @param   listener    the listener
     */
    public void cancelOrder(final RequestListener<Order> listener)
    {
        // Build the URI for order cancellation, appending cancellation fee data if it applies
        final StringBuilder cancelURI = new StringBuilder();
        cancelURI.append("/customers/" + Container.obtain(AccountDetailsProvider.class).getContent().getId() + "/orders/" + this.getContent().getId());

        // Cancellation checks against this provider's own content and uses the cancellation
        // thresholds, so the query sends cfm where a modification would send rfm.
        if (doCancellationFeesApply(false, this.getContent()))
        {
            // The fee check above has already required a non-zero fee, so the 0 default is never
            // sent here.
            cancelURI.append("?cf="  + Container.obtain(ConfigurationProvider.class).getDoubleSetting("cancellation_fee", 0));
            cancelURI.append("&cfm=" + Container.obtain(ConfigurationProvider.class).getIntegerSetting("cancellation_fee_minutes", 240));
            cancelURI.append("&cgp=" + Container.obtain(ConfigurationProvider.class).getIntegerSetting("cancellation_grace_period", 5));
        }

        // Create and send the request
        final Request deleteRequest = actualRequestFactory.createRequest(cancelURI.toString(), "DELETE", Order.class);
        deleteRequest.setListener(new RequestListener<Order>()
        {
            @Override
            public void requestStarted(final Request request)
            {
                listener.requestStarted(request);
            }

            @Override
            public void requestCompleted(final Order order, final Request request)
            {
                if (order != null)
                {
                    // A successful cancellation replaces the content, which also refreshes the
                    // order list if the returned order is placed.
                    updateContent(order);
                }

                listener.requestCompleted(order, request);
            }

            @Override
            public void requestFailed(final RequestException requestException, final boolean networkError, final Request request)
            {
                listener.requestFailed(requestException, networkError, request);
            }
        });
        deleteRequest.send();
    }

    /**
     * The request to obtain a list of moments for an order.
     *
     * @param   uri             the URI
     * @param   ignoreCache     true to refresh from server, false to use the cache
     * @param   listener        the completed listener
     *
     * @return  the request
     */
    public Request getMoments(final String uri, final boolean ignoreCache, final RequestListener<List<Moment>> listener)
    {
        // Return the cached list if we've cached it previously
        final List<Moment> moments = momentCache.getIfPresent(uri);
        // A null from the cache means the entry is absent or has expired. ignoreCache forces a
        // fetch, and a successful fetch still repopulates the cache.
        if (ignoreCache || moments == null)
        {
            // Get the request, updating the cached list of moments if needed
            final Request request = actualRequestFactory.createRequest(uri, "GET", Moment.class);
            request.setListener(new RequestListener<List<Moment>>()
            {
                @Override
                public void requestStarted(final Request request)
                {
                    listener.requestStarted(request);
                }

                @Override
                public void requestCompleted(final List<Moment> moments, final Request request)
                {
                    // Replace null moments with the empty list
                    final List<Moment> nonNullMoments = MoreObjects.firstNonNull(moments, Collections.<Moment>emptyList());

                    // Update the cache and tell the listener that the request is complete
                    momentCache.put(uri, nonNullMoments);
                    // A null response is cached as an empty list, so later calls within the expiry
                    // time skip the network instead of refetching. A failed request stores
                    // nothing.
                    listener.requestCompleted(nonNullMoments, request);
                }

                @Override
                public void requestFailed(final RequestException requestException, final boolean networkError,
                                          final Request request)
                {
                    listener.requestFailed(requestException, networkError, request);
                }
            });

            // The request is returned unsent, so the caller must call send() on it.
            return request;
        }

        // Construct the no-op request that returns the moments list
        return new Request()
        {
            // Request
            @Override
            public void send()
            {
                // Start the request
                listener.requestStarted(this);

                // Post the moments asynchronously to the listener
                final Request request = this;
                // The result is deferred even with a zero delay, so completion arrives after
                // send() returns, in the same order a network request would produce.
                scheduler.scheduleDeferred(0, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // This delivers the list captured at lookup time, even if the cache entry
                        // has since expired or been replaced.
                        listener.requestCompleted(moments, request);
                    }
                });
            }

            @Override
            public void cancel()
            {
                // No-op - no need to cancel, as we have no network activity
            }

            @Override
            public <T> void setListener(final RequestListener<T> listener)
            {
                // No-op - listener is already set at construction
            }

            @Override
            public void setHeader(final String name, final String value)
            {
                // No-op - headers aren't relevant here
            }

            @Override
            public void setBody(final Object body)
            {
                // No-op - body isn't relevant here
            }

            @Override
            public String getResponseHeader(final String name)
            {
                // Return nothing - response headers aren't relvant here
                return null;
            }

            @Override
            public void setURL(final String url)
            {
                // No-op - URL is already set at construction
            }

            @Override
            public void setTimeout(final int timeout)
            {
                // No-op - timeout isn't relevant here
            }

            @Override
            public int getTimeout()
            {
                // Return a dummy timeout, as we don't have one here
                return 0;
            }

            @Override
            public void setIfModifiedSince(final long since)
            {
                // No-op - nothing to do here
            }
        };
    }

    /**
     * Updates the calendar with details for the order if we're allowed to do so.  Only updates the calendar if
     * the 'add to calendar' option is selected in settings.  If the order has already been added to the calendar
     * and the option is selected, we update the entry.  If the option is de-selected, we delete the entry.
     *
     * The callback is told of the outcome of each calendar entry that is added or updated.
     *
     * @param   order               the order, if any - if null, we call the callback with an error
     * @param   deleteCalendarEntry true if we need to delete a calendar entry, false otherwise
     * @param   callback            the callback
     */
    public void updateCalendarIfRequired(final Order order, final boolean deleteCalendarEntry, final CalendarServiceCallback callback)
    {
        // Ensure if this device can edit the calendar
        if (!deviceInformation.canUpdateCalendar())
        {
            return;
        }

        // Obtain the localisation provider
        final LocalisationProvider localiser = Container.obtain(LocalisationProvider.class);
        // The device check above comes first. Without calendar access, a null order returns
        // silently and the callback is never called.
        if (order == null)
        {
            // Without an order, inform the user that we can't use the calendar
            callback.operationFailed(new Exception(localiser.localise("order_details_cant_access_calendar")), false);
            return;
        }

        // The preference defaults to true, so calendar entries are added unless the user has
        // turned the option off.
        final boolean addToCalendar = storage.getBoolPreference("add_to_calendar", true);

        // Obtain the existing calendar entry for this order, if any
        final String collectionEntryId = storage.getStringPreference("CALENDAR_COLLECTION_" + order.getId(), null);
        final String deliveryEntryId = storage.getStringPreference("CALENDAR_DELIVERY_" + order.getId(), null);
        // Deletion needs both stored IDs. It runs either when the caller asks for it or when the
        // preference has been turned off.
        if (collectionEntryId != null && deliveryEntryId != null && (deleteCalendarEntry || !addToCalendar))
        {
            // Remove entries for this order
            calendarService.deleteCalendarEntry(collectionEntryId);
            calendarService.deleteCalendarEntry(deliveryEntryId);
            storage.removePreference("CALENDAR_COLLECTION_" + order.getId());
            storage.removePreference("CALENDAR_DELIVERY_" + order.getId());
        }
        else
        {
            // If we're not deleting the entry, and the add to calendar preference is set to true, we need to add to the calendar
            if (!deleteCalendarEntry && addToCalendar)
            {
                // Determine the end date/time points
                final DateTime collectionMax = order.getCollectionDateTime();
                final DateTime deliveryMax   = order.getDeliveryDateTime();
                // If either time is missing, this returns without calling the callback.
                if (collectionMax == null || deliveryMax == null) return;

                // Each entry spans one hour from its slot time.
                final DateTime collectionEnd = collectionMax.plus(Period.hours(1));
                final DateTime deliveryEnd = deliveryMax.plus(Period.hours(1));

                final StringBuilder itemsList = new StringBuilder();
                // The item list is built once and shared by the notes of both entries. For
                // example, two shirts give "2 x Shirt", followed by a line "* " plus the product
                // description when that description is non-empty.
                for (final OrderItem orderItem : order.getItems())
                {
                    itemsList.append(orderItem.getQuantity() + " x " + orderItem.getProduct().getName() + "\n");

                    final String description = orderItem.getProduct().getDescription();
                    if (description != null && !description.isEmpty())
                    {
                        // Add the description prefixed with an asterisk
                        itemsList.append("* " + orderItem.getProduct().getDescription() + "\n");
                    }
                }
                final String applicationName = Container.obtain(CustomerAppConfigurationService.class).getAppName();

                if (collectionEntryId == null && deliveryEntryId == null && addToCalendar)
                {
                    // Add a calendar entry for the collection
                    calendarService.addCalendarEntry(order.getCollectionDateTime(), collectionEnd, localiser.localise(
                                    "order_details_calendar_collection_title", "app_name",
                                    applicationName), localiser.localise(
                                    "order_details_calendar_collection_description", "app_name", applicationName,
                                    "order_num", order.getId()), false,
                                                     new CalendarServiceCallback()
                                                     {
                                                         @Override
                                                         public void operationComplete(final String entryId)
                                                         {
                                                             // A null entry ID skips storing and decorating the
                                                             // entry, but the outer callback is still called with
                                                             // null.
                                                             if (entryId != null)
                                                             {
                                                                 // Store this calendar entry ID
                                                                 storage.setStringPreference("CALENDAR_COLLECTION_" + order.getId(), entryId);

                                                                 // Add a note with the items that make up the order
                                                                 final StringBuilder sb = new StringBuilder().append(localiser.localise(
                                                                                 "order_details_calendar_collection_notes", "app_name", applicationName,
                                                                                 "order_num", order.getId()))
                                                                                 .append(itemsList);

                                                                 // Also add a location for the collection address
                                                                 final Address address = order.getAddress();

                                                                 calendarService.addCalendarNote(entryId, sb.toString());
                                                                 calendarService.addCalendarLocation(entryId, address.getLine1(), address.getLine2(), address.getTown(),
                                                                                                     address.getPostcode(), address.getLatitude(), address.getLongitude());
                                                                 // This builds a link back to the order in the app's
                                                                 // own URL scheme; order 42 gives
                                                                 // "<scheme>://order=42".
                                                                 final String uri = String.format("%s://order=%d",
                                                                                                  Container.obtain(CustomerAppConfigurationService.class).getUrlScheme(),
                                                                                                  order.getId());
                                                                 calendarService.addCalendarUrl(entryId, uri);
                                                             }
                                                             // The callback is called once per calendar entry, so
                                                             // adding the collection and delivery entries gives
                                                             // two calls.
                                                             callback.operationComplete(entryId);
                                                         }

                                                         @Override
                                                         public void operationFailed(final Throwable throwable,
                                                                                     final boolean cancelled)
                                                         {
                                                             callback.operationFailed(throwable, cancelled);
                                                         }
                                                     });

                    // Add a calendar entry for the delivery
                    calendarService.addCalendarEntry(order.getDeliveryDateTime(), deliveryEnd, localiser.localise(
                                    "order_details_calendar_delivery_title", "app_name",
                                    applicationName), localiser.localise(
                                    "order_details_calendar_delivery_description", "app_name", applicationName,
                                    "order_num", order.getId()), false,
                                                     new CalendarServiceCallback()
                                                     {
                                                         @Override
                                                         public void operationComplete(final String entryId)
                                                         {
                                                             if (entryId != null)
                                                             {
                                                                 // Store this calendar entry ID
                                                                 storage.setStringPreference("CALENDAR_DELIVERY_" + order.getId(), entryId);

                                                                 // Also add a note with the items that make up the order
                                                                 final StringBuilder sb = new StringBuilder().append(localiser.localise(
                                                                                 "order_details_calendar_delivery_notes", "app_name", applicationName,
                                                                                 "order_num", order.getId()))
                                                                                 .append(itemsList);

                                                                 // And finally a location for the address of the order
                                                                 final Address address = order.getAddress();

                                                                 calendarService.addCalendarNote(entryId, sb.toString());
                                                                 calendarService.addCalendarLocation(entryId, address.getLine1(), address.getLine2(), address.getTown(),
                                                                                                     address.getPostcode(), address.getLatitude(), address.getLongitude());
                                                                 final String uri = String.format("%s://order=%d",
                                                                                                  Container.obtain(CustomerAppConfigurationService.class).getUrlScheme(),
                                                                                                  order.getId());
                                                                 calendarService.addCalendarUrl(entryId, uri);
                                                             }
                                                             callback.operationComplete(entryId);
                                                         }

                                                         @Override
                                                         public void operationFailed(final Throwable throwable,
                                                                                     final boolean cancelled)
                                                         {
                                                             callback.operationFailed(throwable, cancelled);
                                                         }
                                                     });
                }
                else if (addToCalendar)
                {
                    // Update the calendar entry for the collection
                    calendarService.updateCalendarEntry(collectionEntryId, order.getCollectionDateTime(), collectionEnd,
                                    localiser.localise("order_details_calendar_collection_title", "app_name", applicationName),
                                    localiser.localise("order_details_calendar_collection_description", "app_name", applicationName, "order_num", order.getId()), false,
                                    new CalendarServiceCallback()
                                    {
                                        @Override
                                        public void operationComplete(final String entryId)
                                        {
                                            if (entryId != null)
                                            {
                                                // Store this calendar entry ID
                                                storage.setStringPreference("CALENDAR_COLLECTION_" + order.getId(),
                                                                            entryId);

                                                // Add a note with the items that make up the order
                                                final StringBuilder sb =
                                                                new StringBuilder().append(localiser.localise("order_details_calendar_collection_notes",
                                                                                                     "app_name", applicationName,
                                                                                                     "order_num", order.getId()))
                                                                                .append(itemsList);

                                                // Also add a location for the collection address
                                                final Address address = order.getAddress();

                                                calendarService.updateCalendarNote(entryId, sb.toString());
                                                calendarService.updateCalendarLocation(entryId,
                                                                                       address.getLine1(),
                                                                                       address.getLine2(),
                                                                                       address.getTown(),
                                                                                       address.getPostcode(),
                                                                                       address.getLatitude(),
                                                                                       address.getLongitude());
                                                final String uri = String.format("%s://order=%d",
                                                                                 Container.obtain(CustomerAppConfigurationService.class).getUrlScheme(),
                                                                                 order.getId());
                                                calendarService.addCalendarUrl(entryId, uri);
                                            }
                                            callback.operationComplete(entryId);
                                        }

                                        @Override
                                        public void operationFailed(final Throwable throwable,
                                                                    final boolean cancelled)
                                        {
                                            callback.operationFailed(throwable, cancelled);
                                        }
                                    });

                    // Update the calendar entry for the delivery
                    calendarService.updateCalendarEntry(deliveryEntryId, order.getDeliveryDateTime(), deliveryEnd,
                                    localiser.localise("order_details_calendar_delivery_title", "app_name", applicationName),
                                    localiser.localise("order_details_calendar_delivery_description", "app_name", applicationName, "order_num", order.getId()), false,
                                    new CalendarServiceCallback()
                                    {
                                        @Override
                                        public void operationComplete(final String entryId)
                                        {
                                            if (entryId != null)
                                            {
                                                // Store this calendar entry ID
                                                storage.setStringPreference("CALENDAR_DELIVERY_" + order.getId(),
                                                                            entryId);

                                                // Also add a note with the items that make up the order
                                                final StringBuilder sb =
                                                                new StringBuilder().append(localiser.localise("order_details_calendar_delivery_notes",
                                                                                                     "app_name",
                                                                                                     applicationName,
                                                                                                     "order_num",
                                                                                                     order.getId()))
                                                                                .append(itemsList);

                                                // And finally a location for the address of the order
                                                final Address address = order.getAddress();

                                                calendarService.updateCalendarNote(entryId, sb.toString());
                                                calendarService.updateCalendarLocation(entryId,
                                                                                       address.getLine1(),
                                                                                       address.getLine2(),
                                                                                       address.getTown(),
                                                                                       address.getPostcode(),
                                                                                       address.getLatitude(),
                                                                                       address.getLongitude());
                                                final String uri = String.format("%s://order=%d",
                                                                                 Container.obtain(CustomerAppConfigurationService.class).getUrlScheme(),
                                                                                 order.getId());
                                                calendarService.addCalendarUrl(entryId, uri);
                                            }
                                            callback.operationComplete(entryId);
                                        }

                                        @Override
                                        public void operationFailed(final Throwable throwable,
                                                                    final boolean cancelled)
                                        {
                                            callback.operationFailed(throwable, cancelled);
                                        }
                                    });
                }
            }
        }
    }

    /**
     * Gets a list of address objects matching the address of the provided order.
     *
     * @param   order       the order
     * @param   listener    the listener
     */
    public void queryAddress(final Order order, final RequestListener<List<Address>> listener)
    {
        final Address address = order.getAddress();
        // All five address parts are URL-encoded, and any null part makes the one-argument encode
        // throw before a request is made.
        final String uri =   "/checkaddress?line_1="   + URLEncoder.encode(address.getLine1()) +
                           "&line_2="    + URLEncoder.encode(address.getLine2()) +
                           "&town="      + URLEncoder.encode(address.getTown()) +
                           "&country="   + URLEncoder.encode(address.getCountry()) +
                           "&postcode="  + URLEncoder.encode(address.getPostcode());
        final Request verifyRequest = actualRequestFactory.createRequest(uri, "GET", Address.class);
        // The caller's listener receives the result directly, with no caching and no change to
        // this provider's content.
        verifyRequest.setListener(listener);

        verifyRequest.send();
    }

    /**
     * Inner class - commit content request listener.
     */
    protected class CommitContentRequestListener implements RequestListener<Order>
    {
        // Our listener
        private final RequestListener<Order> listener;

        /**
         * Constructor.
         *
         * @param   listener    the listener
         */
        public CommitContentRequestListener(final RequestListener<Order> listener)
        {
            this.listener = listener;
        }

        // RequestListener
        @Override
        public void requestStarted(final Request request)
        {
            listener.requestStarted(request);
        }

        @Override
        public void requestCompleted(final Order content, final Request request)
        {
            // Reload the account, then post our result
            Container.obtain(AccountDetailsProvider.class).reload(false);
            listener.requestCompleted(content, request);
        }

        @Override
        public void requestFailed(final RequestException requestException, final boolean networkError, final Request request)
        {
            RequestException reportedException = requestException;

            // Network errors are passed through unchanged; only server responses are inspected for
            // the invalidTime and invalidProducts flags.
            if (!networkError)
            {
                // Check if the reason this request failed was because the order time was invalid
                if (requestException.getBoolValue("invalidTime"))
                {
                    // Post an order time invalid event
                    eventBus.publish(new OrderTimeInvalidEvent(OrderDetailsProvider.this.getContent()));
                }
                else if (requestException.getBoolValue("invalidProducts"))
                {
                    try
                    {
                        // Recreate the product prices according to the server
                        Order        order      = getContent();
                        // setItemQuantity returns an order rather than changing this one, so the
                        // result must be reassigned on each pass for the quantities to accumulate.
                        for (final OrderItem item : requestException.getListValue("items", OrderItem.class))
                        {
                            order = order.setItemQuantity(item.getQuantity().intValue(), item.getProduct());
                        }
                            
                        final Voucher  voucher    = requestException.getObjectValue("voucher", Voucher.class);
                        final Merchant merchant   = requestException.getObjectValue("merchant", Merchant.class);
                        // The voucher is applied first and the merchant second, each step
                        // producing a new order from the previous one.
                        order = Order.fromOrderWithMerchant(Order.fromOrderWithVoucher(order, voucher), merchant);

                        // Replace the request exception with one carrying the corrected order
                        reportedException = new InvalidProductsException(requestException.getObject(), 400, requestException, order);

                        // Update the account's prepaid prices, as these may have changed too
                        final HashMap<Long, BigDecimal> prepaidPrices = new HashMap<Long, BigDecimal>();
                        // The prepaid_items array is read from the response JSON into a map of
                        // Long to BigDecimal. A missing array throws JSONException, which the
                        // catch below handles.
                        OrderItem.getOrderItemsFromJSONArray(reportedException.getObject().getJSONArray("prepaid_items"), prepaidPrices);

                        final AccountDetailsProvider accountDetailsProvider = Container.obtain(AccountDetailsProvider.class);
                        final Account account = accountDetailsProvider.getContent();
                        // The account is rebuilt with every field copied except the prepaid
                        // prices, which come from the server response. The argument order must
                        // match the Account constructor exactly.
                        accountDetailsProvider.resetContent(new Account(account.getId(),
                                                                        account.getFirstName(),
                                                                        account.getLastName(),
                                                                        account.getEmail(),
                                                                        account.getMobileNumber(),
                                                                        account.getDateOfBirth(),
                                                                        account.isMale(),
                                                                        account.getStripeToken(),
                                                                        account.getCardNumberSuffix(),
                                                                        account.getPaymentMethod(),
                                                                        account.isOptIn(),
                                                                        account.isTermsAccepted(),
                                                                        account.isSecondaryTermsAccepted(),
                                                                        account.getReferralCode(),
                                                                        account.getReferralLink(),
                                                                        account.getModified(),
                                                                        account.getPassword(),
                                                                        prepaidPrices,
                                                                        account.getAttributionChannel()));
                    }
                    catch (final JSONException | ParseException je)
                    {
                        loggingService.logException(je);
                    }
                }
            }

            // Fire off the provided request requestFailed listener method
            listener.requestFailed(reportedException, networkError, request);
        }
    }

    /**
     * Inner class - invalid products exception.
     */
    public static class InvalidProductsException extends RequestException
    {
        // The order
        private final Order order;

        /**
         * Constructor.
         *
         * @param   object          the JSON object returned from the API
         * @param   statusCode      the HTTP status code
         * @param   cause           the cause exception
         * @param   order           the order
         *
         * @throws  JSONException   iff JSON exceptions occur
         */
        public InvalidProductsException(final JSONObject object, final int statusCode, final Throwable cause,
                                        final Order order) throws JSONException
        {
            // The caller passes a status of 400 together with the original exception as the cause,
            // so the server payload and the corrected order travel together.
            super(object, statusCode, cause);
            this.order = order;
        }

        /**
         * Obtains the associated order.
         *
         * @return  the order
         */
        public Order getOrder()
        {
            // This returns the order rebuilt from the server's items, voucher and merchant, so
            // callers can show the corrected prices.
            return order;
        }
    }
}
