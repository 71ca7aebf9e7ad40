/*
 * Shows an order's address on a map and, when a driver is assigned, tracks that driver. The
 * address location is kept as an int state (pending, geocoding, failed or resolved). initialize
 * sets it, and the inner Listener then moves it as geocoding callbacks arrive. That same Listener
 * also runs as the deferred re-geocode task after address edits and receives driver updates from a
 * server event stream. The stream is opened only while the driver pin is visible and closed when
 * the pin hides or the subclass stops listening, with keep-screen-on switched to match. Driver
 * status text comes from localised templates chosen by ordering now, the driver's position time
 * and one hour after the order's slot.
 */
package com.elrelia.presenter.item;

import com.google.common.annotations.VisibleForTesting;
import com.wellavan.eventbus.Subscribe;
import com.wellavan.eventbus.Unsubscribe;
import com.wellavan.ioc.Container;
import com.wellavan.presenter.item.MapItem;
import com.wellavan.provider.ConfigurationProvider;
import com.wellavan.request.RequestFactory;
import com.wellavan.service.AnalyticsService;
import com.wellavan.service.AppConfigurationService;
import com.wellavan.service.EventSource;
import com.wellavan.service.EventSourceListener;
import com.wellavan.service.GeocodedAddress;
import com.wellavan.service.GeocodingService;
import com.wellavan.service.GeocodingServiceListener;
import com.wellavan.service.LocationService;
import com.wellavan.service.LoggingService;
import com.wellavan.service.RunLoopScheduler;
import com.wellavan.util.Formatter;
import com.elrelia.event.OrderChangeEvent;
import com.elrelia.model.Address;
import com.elrelia.model.Driver;
import com.elrelia.model.Order;
import com.elrelia.service.CustomerAppConfigurationService;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

@Unsubscribe
public abstract class OrderMapItem extends MapItem<Order, Address>
{
    /**
     * These four values are the only ones ever assigned to state and returned by getState.
     */
    public static final int LOCATION_PENDING = 0;

    public static final int GEOCODE_IN_PROGRESS = 1;

    public static final int GEOCODE_FAILED = 2;

    public static final int LOCATION_RESOLVED = 3;

    public static final String TYPE = "MAP";

    private final GeocodingService geocodingService;
    private final LocationService locationService;

    private final RunLoopScheduler scheduler;
    private final Listener listener;
    private final AnalyticsRunnable analyticsRunnable;
    private final boolean canRefineAddressLocation;

    private EventSource eventSource;

    private int state;
    /**
     * When true, a reverse-geocode result replaces the value whatever its postcode. initialize
     * clears it for an empty address, and every completed or failed lookup sets it back to true.
     */
    private boolean userInitiatedLocate = true;
    /**
     * Holds the address from before the user moved to a custom position. A later full-address
     * geocode is applied only when it lands more than 1000 m from this address.
     */
    private Address unrefinedAddress;

    public OrderMapItem(
        final String title,
        final GeocodingService geocodingService,
        final RunLoopScheduler scheduler)
    {
        super(title, "", TYPE, null);

        this.geocodingService = geocodingService;
        this.scheduler = scheduler;

        this.listener = new Listener();
        this.analyticsRunnable = new AnalyticsRunnable();
        // Read once at construction, so the refine option does not follow later configuration
        // changes.
        canRefineAddressLocation = Container.obtain(CustomerAppConfigurationService.class).canRefineAddressLocation();
        locationService = Container.obtain(LocationService.class);
    }

    @Override
    protected void initialize(final Order order) {
        // Default overwritten by each branch below.
        state = GEOCODE_IN_PROGRESS;

        final Address address = order.getAddress();

        // An empty address waits for a location, and the first lookup after it is treated as
        // automatic rather than user initiated.
        if (address.isEmpty()) {
            state = LOCATION_PENDING;
            userInitiatedLocate = false;
        } else if (address.getGeocodeSource() == null
            || address.getGeocodeSource() == Address.GeocodeSource.FAILED_GEOCODE) {

            if (address.isEmpty()) {
                state = LOCATION_PENDING;
            } else {
                // A placed order with no usable geocode is shown as failed without retrying. An
                // unplaced one starts a forward geocode, whose Listener callbacks then move the
                // state.
                if (order.isPlaced()) {
                    state = GEOCODE_FAILED;
                } else {
                    state = LOCATION_PENDING;

                    geocodingService.geocodeAddress(address.getLine1(), address.getLine2(), address.getTown(),
                        address.getPostcode(),
                        listener);
                }
            }
        } else {
            // Any other geocode source means the stored coordinates are usable.
            state = LOCATION_RESOLVED;
        }

        // This runs after state is settled, so a visible driver pin opens the event stream
        // straight away.
        initEventSourceIfNecessary();
    }

    private void initEventSourceIfNecessary() {
        if (isDriverPinVisible()) {
            // The driver id is formatted into the URL template, so driver 42 gives a path ending
            // in /drivers/42/updates.
            String url = String.format(
                    Container.obtain(RequestFactory.class).createUrl("/drivers/%d/updates"),
                    getContent().getDriver().getId());
            eventSource = Container.obtain(EventSource.class, url);
            eventSource.setTimeout(15);
            eventSource.setListener(listener);

            // The screen is kept on while the stream is open. valueChanged and errorReceived
            // switch this off when they drop the stream.
            setKeepScreenOn(true);
        }
    }

    public int getState() {
        return state;
    }

    public void setLocation(final double latitude, final double longitude) {
        // Any pending forward geocode is cancelled so that its result cannot overwrite the
        // position the user chose.
        geocodingService.cancelGeocode(listener);

        geocodingService.reverseGeocodeLocation(latitude, longitude, listener);
    }

    @Override
    public double getLatitude() {
        return getValue().getLatitude();
    }

    @Override
    public double getLongitude() {
        return getValue().getLongitude();
    }

    /**
     * Builds the driver status line from the provider order, so a driver must be present. Driver
     * states 0 and 1 give an ETA sentence, 2 arriving now, 3 complete and 4 failed; any other
     * state throws. Orders with state above 2 use delivery wording, the rest collection wording.
     */
    public String getDriverMessage() {
        final Order order = getProviderContent();
        final Driver driver = order.getDriver();

        final DateTimeFormatter formatter = DateTimeFormat.forPattern("HH:mm").withZone(
                order.getMerchant().getTimeZone()).withLocale(Locale.US);
        DateTime positionTime = driver.getPositionTime();

        String message;

        switch (driver.getState()) {
            case 0:
            case 1:
                // Driver state 1 means the driver is on the way
                boolean isOnTheWay = driver.getState() == 1;
                final DateTime now = DateTime.now();

                // All three times are formatted in the merchant's zone before any shift. A
                // position time of 14:00 with the default setting of 10 gives 14:00, 13:50 and
                // 14:10.
                String eta = formatter.print(positionTime);

                final DateTime endOfSlot = calculateEndOfSlot(order);
                final String rangeMinus = formatter.print(
                    positionTime.minusMinutes(Container.obtain(ConfigurationProvider.class)
                        .getIntegerSetting("driver_eta_plus_minus", 10)));

                final String rangePlus = formatter.print(
                    positionTime.plusMinutes(Container.obtain(ConfigurationProvider.class)
                        .getIntegerSetting("driver_eta_plus_minus", 10)));

                // For a driver not yet on the way, only the template choice uses the position time
                // plus 9 minutes. The displayed times keep the unshifted values.
                if (!isOnTheWay) {
                    positionTime = positionTime.plusMinutes(9);
                }
                // Without a collection or delivery time there is no slot to compare against, so no
                // message is shown.
                if (endOfSlot == null) {
                    return "";
                }

                final String messageTemplate = calculateMessageTemplate(isOnTheWay, positionTime, now, endOfSlot);

                // The agent is the driver's name once the driver is locked or on the way;
                // otherwise it is a localised company-driver phrase with the app name. A waiting
                // driver gets the ETA range, an on-the-way driver a single time.
                message = localise(messageTemplate.toLowerCase(),
                    "agent_title",
                    driver.isLocked() || isOnTheWay
                        ? driver.getName()
                        : localise("company_driver", "company", Container.obtain(AppConfigurationService.class)
                        .getAppName()),
                    "eta_value",
                    localise(
                        isOnTheWay ? "omi_eta" : "omi_eta_range", "eta", eta, "eta-X", rangeMinus, "eta+X", rangePlus));
                message = Formatter.capitalizeFirstWord(message);

                // When the localised text comes back equal to the template key, ignoring case, the
                // generic omi_is_estimated wording is used with the same placeholders.
                if (message.equalsIgnoreCase(messageTemplate)) {
                    message = localise("omi_is_estimated",
                        "agent_title",
                        driver.isLocked() || isOnTheWay
                            ? driver.getName()
                            : localise("company_driver",
                            "company",
                            Container.obtain(AppConfigurationService.class).getAppName()),
                        "eta_value",
                        localise(
                            isOnTheWay ? "omi_eta" : "omi_eta_range", "eta", eta, "eta-X", rangeMinus, "eta+X",
                            rangePlus));
                    message = Formatter.capitalizeFirstWord(message);
                }
                break;
            case 4:
                // Order state above 2 counts as a delivery and anything else as a collection. The
                // day and time are rendered relative, using HH:mm.
                message =
                    order.getState() > 2
                        ? localise("omi_failed_delivery",
                        "driver_name",
                        driver.getName(),
                        "day_time",
                        Formatter.formatDateToRelativeWithTime(positionTime, new SimpleDateFormat("HH:mm")))
                        : localise("omi_failed_collection",
                        "driver_name",
                        driver.getName(),
                        "day_time",
                        Formatter.formatDateToRelativeWithTime(positionTime, new SimpleDateFormat("HH:mm")));
                break;
            case 3:
                message =
                    order.getState() > 2
                        ? localise("omi_complete_delivered",
                        "driver_name",
                        driver.getName(),
                        "time",
                        Formatter.formatDateToRelativeWithTime(positionTime, new SimpleDateFormat("HH:mm")))
                        : localise("omi_complete_collected",
                        "driver_name",
                        driver.getName(),
                        "time",
                        Formatter.formatDateToRelativeWithTime(positionTime, new SimpleDateFormat("HH:mm")));
                break;
            case 2:
                message = localise("omi_arriving_now", "driver_name", driver.getName());
                break;
            default:
                throw new IllegalStateException();
        }

        return message;
    }

    /**
     * Picks a key from the order of now, position time and end of slot, earliest first as named.
     * For example, now 13:00, position 13:30 and end 15:00 give omi_now_eta_eos. Index 4 covers
     * both orders in which now comes last. Because isBefore is strict, any tie falls through to
     * index 5.
     */
    @Nonnull
    @VisibleForTesting
    String calculateMessageTemplate(
        final boolean isOnTheWay,
        @Nonnull final DateTime positionTime,
        @Nonnull final DateTime now,
        @Nonnull final DateTime endOfSlot)
    {
        final String[] wayMessages = {"omi_now_eta_eos_on_way",
            "omi_eta_now_eos_on_way",
            "omi_now_eos_eta_on_way",
            "omi_eos_now_eta_on_way",
            "omi_eos_eta_now_on_way",
            "_on_way"};

        final String[] awaitMessages = {
            "omi_now_eta_eos",
            "omi_eta_now_eos",
            "omi_now_eos_eta",
            "omi_eos_now_eta",
            "omi_eos_eta_now",
            "",
        };

        final String[] messages = isOnTheWay ? wayMessages : awaitMessages;
        final String message;

        if (now.isBefore(positionTime) && positionTime.isBefore(endOfSlot)) {
            message = messages[0];
        } else if (positionTime.isBefore(now) && now.isBefore(endOfSlot)) {
            message = messages[1];
        } else if (now.isBefore(endOfSlot) && endOfSlot.isBefore(positionTime)) {
            message = messages[2];
        } else if (endOfSlot.isBefore(now) && now.isBefore(positionTime)) {
            message = messages[3];
        } else if (endOfSlot.isBefore(positionTime) && positionTime.isBefore(now)
            || positionTime.isBefore(endOfSlot) && endOfSlot.isBefore(now))
        {
            message = messages[4];
        } else {
            message = messages[5];
        }

        return message;
    }

    /**
     * The slot ends one hour after the collection time for order state 1, and one hour after the
     * delivery time otherwise. A delivery at 18:00 gives 19:00, and a missing time gives null.
     */
    @Nullable
    private DateTime calculateEndOfSlot(final Order order) {
        final DateTime endOfSlot;

        if (order.getState() == 1) {
            endOfSlot = order.getCollectionDateTime();

        } else {
            endOfSlot = order.getDeliveryDateTime();
        }
        return endOfSlot == null ? null : endOfSlot.plusHours(1);
    }

    public boolean isDriverMessageVisible() {
        return getProviderContent().getDriver() != null;
    }

    public boolean isDriverImageVisible() {
        // The image appears once the driver's state is above 0 or the driver is locked.
        return getProviderContent().getDriver() != null && (
            getProviderContent().getDriver().getState() > 0
                || getProviderContent().getDriver().isLocked());
    }

    public String getDriverImageUrl(final int sizeInPx) {
        return isDriverImageVisible()
            ? getProviderContent().getDriver().getImageUrl(sizeInPx)
            : null;
    }

    public boolean isDriverPinVisible() {
        final Order order = getProviderContent();
        final Driver driver = order.getDriver();

        // Visible when a driver exists whose state is 1 or 2, or whose state is below 3 and who is
        // locked.
        return driver != null
            && driver.getState() < 3
            && (
            driver.getState() > 0
                || driver.isLocked()
                || (order.getState() == 1
                && order.getCollectionDateTime().isBeforeNow()
                && driver.getState() > 0)
                || (order.getState() == 3
                && order.getDeliveryDateTime().isBeforeNow()
                && driver.getState() > 0));

    }

    public double getDriverLatitude() {
        return getProviderContent().getDriver().getLatitude();
    }

    public double getDriverLongtude() {
        return getProviderContent().getDriver().getLongitude();
    }

    public double getDriverCourse() {
        return getProviderContent().getDriver().getCourse();
    }

    public double getDriverSpeed() {
        return getProviderContent().getDriver().getSpeed();
    }

    @Override
    protected Address getValueFrom(final Order content) {
        return content.getAddress();
    }

    public boolean isRefineLocationVisible() {
        // Refinement needs the configuration flag, an enabled item and a resolved location.
        return canRefineAddressLocation && isEnabled() && state == LOCATION_RESOLVED;
    }

    public String getRefineLocationLabel() {
        return localise("Refine location");
    }

    @Override
    protected Order setValueTo(final Order order, final Address value) {
        // Only a postcode change resets the area id to 0. Edits to the other lines keep the
        // current area id.
        final boolean addressHasChanged = !order.getAddress().getPostcode().equals(value.getPostcode());

        return Order.fromOrderWithAddress(
            order,
            value,
            order.getSpecialInstructions(),
            order.isPackagingReduced(),
            addressHasChanged ? 0 : order.getAreaId());
    }

    @Override
    protected void valueChanged(final Order oldContent, final Order newContent) {
        // A non-empty address without a usable geocode schedules a re-geocode after 1000 and an
        // analytics event after 5000. Cancelling each one first means repeated edits restart both
        // timers, so only the last edit fires them.
        if (!newContent.getAddress().isEmpty()
            && (newContent.getAddress().getGeocodeSource() == null
            || newContent.getAddress().getGeocodeSource() == Address.GeocodeSource.FAILED_GEOCODE))
        {
            scheduler.cancelDeferred(listener);
            scheduler.scheduleDeferred(1000, listener);

            scheduler.cancelDeferred(analyticsRunnable);
            scheduler.scheduleDeferred(5000, analyticsRunnable);
        }

        // The stream opens when the driver pin becomes visible. It closes, and the screen is
        // released, once the pin hides or listening stops.
        if (eventSource == null) {
            initEventSourceIfNecessary();
        } else if (!isDriverPinVisible() || !isListening()) {
            eventSource.close();
            eventSource = null;

            setKeepScreenOn(false);
        }
    }

    protected abstract void updateDriver(final Driver driver);

    protected abstract Order getProviderContent();

    protected abstract void setKeepScreenOn(final boolean keepScreenOn);

    public abstract void refineLocationSelected();

    protected abstract boolean isAreaCovered();

    protected abstract boolean isListening();

    protected abstract void reportError(final IOException error);

    @Subscribe
    void orderUpdated(final OrderChangeEvent event) {
        // Only updates to this item's own order are considered. A change from a full-address
        // geocode to a custom position remembers the earlier address.
        if (getContent() != null && getContent().getId() == event.getOrder().getId()) {
            if (event.getOldOrder().getAddress().getGeocodeSource() == Address.GeocodeSource.FULL_ADDRESS
                && event.getOrder().getAddress().getGeocodeSource() == Address.GeocodeSource.CUSTOM_LAT_LONG) {
                unrefinedAddress = event.getOldOrder().getAddress();
            }
        }
    }

    @Override
    protected boolean hasChanges(final Order oldContent, final Order newContent) {
        // A change counts only when the address coordinates or text lines change, a driver appears
        // or disappears, or the driver's position moves. A driver state change alone does not
        // count.
        return Double.compare(oldContent.getAddress().getLatitude(), newContent.getAddress().getLatitude()) != 0
            || Double.compare(oldContent.getAddress().getLongitude(), newContent.getAddress().getLongitude()) != 0
            || !oldContent.getAddress().getLine1().equals(newContent.getAddress().getLine1())
            || !oldContent.getAddress().getLine2().equals(newContent.getAddress().getLine2())
            || !oldContent.getAddress().getTown().equals(newContent.getAddress().getTown())
            || !oldContent.getAddress().getPostcode().equals(newContent.getAddress().getPostcode())
            // Check Driver pins
            || (oldContent.getDriver() == null) != (newContent.getDriver() == null)
            || oldContent.getDriver() != null && newContent.getDriver() != null
            && (newContent.getDriver().getLatitude() != oldContent.getDriver().getLatitude()
            || newContent.getDriver().getLongitude() != oldContent.getDriver().getLongitude());
    }

    public String getLocationProvidersNotAvailable() {
        return localise("omi_location_providers_not_available");
    }

    public String getPleaseEnableLocationServicesMessage() {
        return localise("omi_please_enable_location_services");
    }

    /**
     * One instance plays all three roles, so cancelGeocode, scheduler cancellation and the stream
     * listener all refer to the same object.
     */
    private class Listener implements Runnable, GeocodingServiceListener, EventSourceListener
    {
        /**
         * Runs as the deferred task from valueChanged. It cancels any lookup in flight, then
         * geocodes the current address.
         */
        @Override
        public void run() {
            final Address address = getContent().getAddress();

            geocodingService.cancelGeocode(listener);
            geocodingService.geocodeAddress(address.getLine1(), address.getLine2(), address.getTown(),
                address.getPostcode(),
                listener);
        }

        @Override
        public void lookupStarted() {
            state = GEOCODE_IN_PROGRESS;
            notifyUpdated();
        }

        @Override
        public void lookupFailed(final Throwable error, boolean refining) {
            userInitiatedLocate = true;
            geocodeFailed(refining);
        }

        /**
         * A failed forward lookup marks the value FAILED_GEOCODE with its old coordinates, so
         * valueChanged and initialize keep treating the address as needing geocoding. A refining
         * lookup leaves the value as it was.
         */
        private void geocodeFailed(boolean refining) {
            state = GEOCODE_FAILED;
            notifyUpdated();

            if (!refining) {
                setValue(
                    Address.fromAddressWithLocation(
                        getValue(),
                        getValue().getLatitude(),
                        getValue().getLongitude(),
                        getContent().getAddress().getCountry(),
                        Address.GeocodeSource.FAILED_GEOCODE),
                    true);
            }
        }

        @Override
        public void lookupCompleted(final List<GeocodedAddress> addresses, boolean refining) {
            // An empty result list takes the same path as a failed lookup.
            if (addresses.size() == 0) {
                geocodeFailed(refining);
            } else {
                GeocodedAddress geocode = addresses.get(0);
                state = LOCATION_RESOLVED;

                if (!refining) {
                    // && binds tighter than ||. A forward result is applied when there is no
                    // pre-refinement address, or when it lies more than 1000 m from both that
                    // address and the current value. A result 300 m from a refined pin is
                    // therefore dropped and the pin stays.
                    if (unrefinedAddress == null
                        || locationService.getDistanceInMetresBetween(geocode.getLatitude(), geocode.getLongitude(),
                        unrefinedAddress.getLatitude(), unrefinedAddress.getLongitude()) > 1000
                        && locationService.getDistanceInMetresBetween(geocode.getLatitude(), geocode.getLongitude(),
                        getValue().getLatitude(), getValue().getLongitude()) > 1000) {
                        setValue(
                            Address.fromAddressWithLocation(
                                getValue(),
                                geocode.getLatitude(),
                                geocode.getLongitude(),
                                geocode.getCountryCode(),
                                Address.GeocodeSource.FULL_ADDRESS),
                            true);
                    }
                } else {
                    // Use result with postal code
                    if (geocode.getPostalCode() == null || geocode.getPostalCode().isEmpty()) {
                        // When the first result has no postcode, the first later result that has
                        // one supplies it, combined with the first result into a new
                        // GeocodedAddress.
                        for (int n = 1, N = addresses.size(); n < N; ++n) {
                            final GeocodedAddress address = addresses.get(n);

                            if (address.getPostalCode() != null && !address.getPostalCode().isEmpty()) {
                                geocode = new GeocodedAddress(geocode, address.getPostalCode());
                                break;
                            }
                        }
                    }

                    // A reverse result replaces the address only if the locate was user initiated,
                    // the current postcode is empty, or the postcodes match. An automatic locate
                    // that lands in a different postcode leaves the address unchanged.
                    if (userInitiatedLocate
                        || getValue().getPostcode().isEmpty()
                        || getValue().getPostcode().equals(geocode.getPostalCode())) {
                        setValue(Address.fromGeocodedAddress(geocode, getValue().getDeliveryNotes()), true);
                    }
                }

                notifyUpdated();
            }

            // Reset after every completed lookup, so only the lookup that follows an empty-address
            // initialize is treated as automatic.
            userInitiatedLocate = true;
        }

        @Override
        public void errorReceived(IOException error) {
            Container.obtain(LoggingService.class).logException(error);

            // While the subclass is listening, the error is passed on to it; otherwise the stream
            // is dropped.
            if (isListening()) {
                reportError(error);
            } else {
                // Not listening any more: the stream is closed and dropped and the screen is
                // released instead of reporting the error.
                if (eventSource != null) {
                    eventSource.close();
                }
                eventSource = null;

                setKeepScreenOn(false);
            }
        }

        @Override
        public void eventReceived(String event, String data) {
            try {
                // Each event payload is parsed as JSON into a Driver, using this order's id and
                // the merchant's time zone. Malformed JSON goes through the same path as stream
                // errors.
                updateDriver(
                    Driver.fromJSONWithOrderIDAndTZ(new JSONObject(data), getContent().getId(),
                        getContent().getMerchant()
                            .getTimeZone()));
            } catch (JSONException e) {
                errorReceived(new IOException(e));
            }
        }
    }

    private class AnalyticsRunnable implements Runnable {
        @Override
        public void run() {
            // Reports the postcode and whether the area is covered. Any failure is logged and
            // never reaches the scheduler.
            try {
                final Address address = getContent().getAddress();

                final Map<String, Object> properties = new HashMap<>();
                properties.put("Postcode", address.getPostcode());
                properties.put("Covered", isAreaCovered() ? "Yes" : "No");

                Container.obtain(AnalyticsService.class).tagEvent("Address Updated", properties);
            } catch (Exception e) {
                Container.obtain(LoggingService.class)
                    .logException(e);
            }
        }
    }
}
