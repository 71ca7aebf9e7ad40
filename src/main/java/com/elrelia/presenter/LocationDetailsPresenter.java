/*
 * Lets the user move the delivery pin for the order's address and, on confirmation, publishes an
 * order change carrying the new coordinates. The constructor seeds the pending latitude and
 * longitude from the order's address. setNewLocation overwrites them as the map moves.
 * comfirmSelected builds a new Order whose address carries those coordinates and publishes it
 * alongside the original order on the event bus. A one-time hint alert is shown when a listener is
 * first attached, tracked by a persistent boolean preference.
 */
package com.elrelia.presenter;

import com.wellavan.eventbus.EventBus;
import com.wellavan.ioc.Inject;
import com.wellavan.presenter.WeakListener;
import com.wellavan.presenter.dialog.Alert;
import com.wellavan.provider.LocalisationProvider;
import com.wellavan.service.PersistentStorage;
import com.elrelia.event.OrderChangeEvent;
import com.elrelia.model.Address;
import com.elrelia.model.Order;

public class LocationDetailsPresenter extends com.wellavan.presenter.LocationDetailsPresenter {

    /**
     * Preference key for the refine-location hint; once it is stored as true, setListener never
     * presents the alert again.
     */
    private static final String LOCATION_DETAILS_ALERT_SHOWN = "location_details_alert_shown";
    private final Order order;
    private final LocalisationProvider localiser;
    private final EventBus eventBus;
    /**
     * Starts as an empty WeakListener so the field is never null before setListener replaces it.
     */
    private WeakListener<LocationDetailsPresenterListener> listener = new WeakListener<LocationDetailsPresenterListener>();
    /**
     * Pending pin position: it holds the saved address coordinates until setNewLocation reports a
     * move, and comfirmSelected publishes whatever it holds at that moment.
     */
    private double longitude;
    private double latitude;
    private final PersistentStorage storage;

    @Inject
    LocationDetailsPresenter(final Order order, LocalisationProvider localiser, EventBus eventBus, PersistentStorage storage) {
        super();
        this.order = order;
        this.localiser = localiser;
        this.eventBus = eventBus;
        this.storage = storage;
        latitude = order.getAddress().getLatitude();
        longitude = order.getAddress().getLongitude();
    }

    /**
     * The preference is written before the alert is presented, so the hint is shown at most once
     * across calls; a null listener still replaces the held one but triggers no alert.
     */
    public void setListener(final LocationDetailsPresenterListener listener) {
        this.listener = new WeakListener<LocationDetailsPresenterListener>(listener);

        if(listener != null && ! storage.getBoolPreference(LOCATION_DETAILS_ALERT_SHOWN, false)) {
            storage.setBoolPreference(LOCATION_DETAILS_ALERT_SHOWN, true);
            this.listener.get().presentAlert(new Alert("Refine your location", localiser.localise("Drag the map to position the pin at your precise location")));
        }
    }

    @Override
    public String getTitle() {
        return localiser.localise("Refine Location");
    }

    @Override
    public String getAddress() {
        // Flattens the multi-line address text into one line; each line break becomes a comma and
        // a space.
        return order.getAddress().toString().replace("\n", ", ");
    }

    @Override
    public double getCurrentLocationPinLongitude() {
        // Reads the order's stored coordinates rather than the pending values, so the pin always
        // starts at the saved position even after setNewLocation.
        return order.getAddress().getLongitude();
    }

    @Override
    public double getCurrentLocationPinLatitude() {
        return order.getAddress().getLatitude();
    }

    @Override
    public void setNewLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getConfirmLabel() {
        return localiser.localise("Confirm location");
    }

    public void comfirmSelected() {
        // The rebuilt address keeps the original country and is tagged CUSTOM_LAT_LONG, while
        // instructions, packaging choice and area id are copied over; the event carries the new
        // order, the original order and null. The listener is dismissed only after publishing.
        eventBus.publish(new OrderChangeEvent(
                Order.fromOrderWithAddress(
                        order,
                        Address.fromAddressWithLocation(
                                order.getAddress(),
                                latitude,
                                longitude,
                                order.getAddress().getCountry(),
                                Address.GeocodeSource.CUSTOM_LAT_LONG),
                        order.getSpecialInstructions(),
                        order.isPackagingReduced(),
                        order.getAreaId()),
                order, null));
        listener.get().dismiss();
    }

    public String getCancelLabel() {
        return localiser.localise("cancel");
    }

    public void cancelSelected() {
        listener.get().dismiss();
    }
}
