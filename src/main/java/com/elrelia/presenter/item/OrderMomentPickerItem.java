/*
 * Drives a picker whose choices are moments fetched for an order, tracking a load state and the
 * one outstanding request. Initialization, an order-time-invalid event, a button press or a
 * qualifying content change starts refresh. Refresh empties the moments, sends a provider request
 * and, on completion, stores the list, marks it loaded, and then either opens the picker or picks
 * a default through resetValue. Subclasses decide how a moment is written into the order, when the
 * order is editable, the request URI, the alert and the analytics label. While a request is
 * outstanding, or the chosen moment's expiry has passed, isValid returns false.
 */
package com.elrelia.presenter.item;

import com.google.common.base.Objects;
import com.wellavan.eventbus.Subscribe;
import com.wellavan.presenter.item.PickerFieldItem;
import com.wellavan.request.Request;
import com.wellavan.request.RequestException;
import com.wellavan.request.RequestListener;
import com.wellavan.service.PersistentStorage;
import com.elrelia.event.OrderTimeInvalidEvent;
import com.elrelia.model.Address;
import com.elrelia.model.Moment;
import com.elrelia.model.Order;
import com.elrelia.provider.OrderDetailsProvider;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public abstract class OrderMomentPickerItem extends PickerFieldItem<Order, Moment>
{
    public static final String TYPE = "MOMENT_PICKER_FIELD";

    private final OrderDetailsProvider provider;
    private final PersistentStorage storage;
    /**
     * Starts empty so getElements, resetValue and getPopupMessage can iterate before the first
     * load; refresh empties it again before each request and requestCompleted replaces it.
     */
    private List<Moment> moments = Collections.emptyList();
    /**
     * Non-null only from the provider call until a completion or failure callback clears it;
     * isValid treats its presence as invalid and valueChanged cancels it.
     */
    private Request request;
    private State state;
    /**
     * Expiry of the moment last written by setValueTo, or null when the value was cleared; read by
     * hasExpired.
     */
    private DateTime expiry;

    enum State
    {
        LOADING, FAILED, LOADED
    }

    public OrderMomentPickerItem(String id, String label, String typeLabel, OrderDetailsProvider provider, PersistentStorage storage)
    {
        super(id, label, TYPE, typeLabel);

        this.provider = provider;
        // Starts LOADED so no spinner or retry button appears until a refresh begins.
        this.state = State.LOADED;
        this.storage = storage;
    }

    @Override
    protected void initialize(Order content)
    {
        // Loads only when the item is dirty and the order refreshable; otherwise the state stays
        // LOADED with no moments.
        if (isItemDirty() && isRefreshable(content))
        {
            updateState(State.LOADING);
            refresh(false, false);
        }
    }

    @Subscribe
    void refreshAll(OrderTimeInvalidEvent event)
    {
        // Reacts only to events for the order this item shows, and passes true as evictCache so
        // the provider fetches fresh moments.
        if (event.getOrder().getId() == getContent().getId() && isRefreshable(getContent()))
        {
            updateState(State.LOADING);
            refresh(true, false);
        }
    }

    State getState()
    {
        return state;
    }

    void updateState(State newState)
    {
        this.state = newState;
        notifyUpdated();
    }

    /**
     * Walks available moments in list order, keeping as default the zero-fee moment with the
     * lowest preference seen so far and stopping at the first that equals the current value.
     * Example with no current value: A (preference 2, fee 0), B (preference 1, fee 1.50), C
     * (preference 1, fee 0) gives A, then B is skipped for its fee, then C replaces A.
     */
    protected void resetValue()
    {
        Moment bestDeliveryMoment = null;
        Moment selectedMoment = null;

        for(Moment moment : moments)
        {
            if (!moment.isAvailable())
            {
                continue;
            }

            // Strictly lower preference is needed, so on a tie the earlier free moment stays the
            // default.
            if (bestDeliveryMoment == null || moment.getPreference() < bestDeliveryMoment.getPreference())
            {
                if (moment.getFee().compareTo(BigDecimal.ZERO) == 0)
                {
                    bestDeliveryMoment = moment;
                }
            }

            if (moment.equals(getValue()))
            {
                // Restore the selection from our old value
                selectedMoment = moment;
                break;
            }
        }

        // A matching moment is written back only when the item is dirty; a clean item keeps its
        // value untouched.
        if (selectedMoment != null)
        {
            if (isItemDirty())
            {
                setValue(selectedMoment, false);
            }
        }
        else
        {
            // With no match, a dirty item takes the free default, or null when there is none, and
            // a clean item is cleared.
            setValue(isItemDirty() ? bestDeliveryMoment : null, false);
        }
    }

    protected abstract Order setMoment(Order content, Moment moment);

    @Override
    protected List<Moment> getElements()
    {
        return moments;
    }

    @Override
    protected boolean isValid(Order order)
    {
        return super.isValid(order) && !hasExpired() && this.request == null;
    }

    protected boolean hasExpired()
    {
        return this.expiry != null && this.expiry.isBeforeNow();
    }

    @Override
    public boolean isElementEnabled(int i)
    {
        return getElements().get(i).isAvailable();
    }

    public String getPopupMessage()
    {
        // The flag defaults to false and popupCloseSelected sets it, so the explanation shows
        // until dismissed; any moment with a non-zero fee, available or not, triggers it.
        if (!storage.getBoolPreference("hide_surge_fee_explanation", false))
        {
            for(Moment m : moments)
            {
                if (m.getFee().compareTo(BigDecimal.ZERO) != 0)
                {
                    return localise("surge_fee_explanation");
                }
            }
        }

        return null;
    }

    public void popupCloseSelected()
    {
        storage.setBoolPreference("hide_surge_fee_explanation", true);
    }

    public String getElementDescription(int i)
    {
        Moment moment = getElements().get(i);
        // Available moments show their fee with the merchant's currency symbol, or an empty string
        // when free; unavailable ones show their description.
        return moment.isAvailable() ?
                (moment.getFee().compareTo(BigDecimal.ZERO) == 0 ? "" : getContent().getMerchant().formatWithCurrencySymbol(moment.getFee(), true)) :
                moment.getDescription();
    }

    public String getElementWarning(int i)
    {
        return getElements().get(i).getWarning();
    }

    public String getElementBadge(int i)
    {
        Moment moment = getElements().get(i);
        // Gives the description as a badge only for available free moments, the case where
        // getElementDescription returns an empty string.
        return moment.isAvailable() && moment.getFee().compareTo(BigDecimal.ZERO) == 0 ? moment.getDescription() : null;
    }

    public boolean isLoading()
    {
        return this.state == State.LOADING;
    }

    public boolean isButtonShown()
    {
        // Shown when not loading and either a failed load can be retried or the item is clean but
        // the order editable.
        return !isLoading() && ((state == State.FAILED && isRefreshable(getContent())) || (!isItemDirty() && isEditable(getContent())));
    }

    public String buttonLabel()
    {
        return (this.state == State.FAILED) ?
                localise("order_moment_picker_retry") :
                localise("order_moment_picker_edit");
    }

    protected String formatDate(LocalDate date)
    {
        // Other dates use the pattern of the default full-style DateFormat, applied through Joda's
        // toString.
        return date.isEqual(LocalDate.now()) ?
                localise("today") :
                (date.isEqual(LocalDate.now().plusDays(1)) ?
                        localise("tomorrow") :
                        date.toString(((SimpleDateFormat)DateFormat.getDateInstance(DateFormat.FULL)).toPattern()));
    }

    @Override
    protected Order setValueTo(Order content, Moment moment)
    {
        // Recorded before delegating so hasExpired reflects the moment just written.
        this.expiry = (moment == null) ? null : moment.getExpiry();
        return setMoment(content, moment);
    }

    @Override
    public String getText()
    {
        // if we are loading, we will be showing a spinner
        // if we are invalid, we will be showing a label
        return isLoading() || !isValid(getContent()) ? null : super.getText();
    }

    @Override
    public String getLabel()
    {
        return isLoading() ? localise("order_moment_picker_loading") : super.getLabel();
    }

    protected boolean requiresRefresh(Order previous, Order updated)
    {
        // Area ids and schedules are compared with != rather than equals.
        return previous.getAreaId() != updated.getAreaId() ||
               updated.getSchedule() != previous.getSchedule() ||
                // If load succeeds and returns no results, then retry load until results are had.
               (this.state == State.LOADED && this.moments.isEmpty());
    }

    @Override
    protected boolean hasChanges(Order original, Order updated)
    {
        return super.hasChanges(original, updated) || isEditable(original) != isEditable(updated) ||
                (isRefreshable(getContent()) && requiresRefresh(original, updated));
    }

    @Override
    protected boolean isEnabled(Order content)
    {
        // Blocks opening the picker while loading, after a failed load, for a clean item, or when
        // no reload is possible.
        return super.isEnabled(content) && state == State.LOADED && isRefreshable(content) && isItemDirty();
    }

    @Override
    protected void valueChanged(Order previous, Order updated)
    {
        // When content is dirty, an in-flight request is cancelled and always forces a reload; the
        // spinner state is set only for a dirty item, though refresh still runs for a clean one.
        boolean refresh = requiresRefresh(previous, updated);

        if (isContentDirty())
        {
            if (this.request != null)
            {
                this.request.cancel();
                refresh = true;
            }

            if (refresh && isRefreshable(getContent()))
            {
                if (isItemDirty())
                {
                    updateState(State.LOADING);
                }

                refresh(false, false);
            }
            else if (!Objects.equal(getValueFrom(previous), getValueFrom(updated)))
            {
                // With no reload, a changed order value is re-matched against the current moments.
                resetValue();
            }
        }
        else if (refresh)
        {
            // Content is not dirty, so stale moments are dropped without starting a load.
            this.moments = Collections.emptyList();
        }
    }

    public String getFeeText() { return null; }

    public boolean isFooterVisible() { return false; }

    public String getFooterTitle() { return null; }

    protected abstract boolean isEditable(Order content);

    protected boolean isRefreshable(Order content)
    {
        // Requires an editable order, a valid postcode and a geocode source that is present and
        // not FAILED_GEOCODE.
        return isEditable(content) && content.getAddress().hasValidPostcode() &&
                content.getAddress().getGeocodeSource() != null &&
                content.getAddress().getGeocodeSource() != Address.GeocodeSource.FAILED_GEOCODE;
    }

    public void buttonSelected()
    {
        // Opens the picker only when the last load did not fail and there are moments; otherwise
        // reloads with showPicker true so the picker opens on success, or alerts when a reload is
        // impossible.
        if (state != State.FAILED && getElementCount() > 0)
        {
            showPicker();
        }
        else if (isRefreshable(getContent())) // Otherwise refresh if we can
        {
            updateState(State.LOADING);
            refresh(false, true);
        }
        else
        {
            presentAlert();
        }
    }

    protected abstract void presentAlert();

    protected abstract String getTagEventLabel();

    private void refresh(final boolean evictCache, final boolean showPicker)
    {
        this.moments = Collections.emptyList();
        this.request = provider.getMoments(requestUri(getContent()), evictCache, new RequestListener<List<Moment>>()
        {
            @Override
            public void requestStarted(Request request)
            {

            }

            @Override
            public void requestCompleted(List<Moment> result, Request request)
            {
                // State is set directly here so a single notifyUpdated at the end publishes the
                // moments, state and value together.
                moments = result;
                state = State.LOADED;

                if (showPicker)
                {
                    showPicker();
                }
                else
                {
                    resetValue();
                }

                // Cleared only after showPicker or resetValue, so isValid still reports invalid
                // while the value is being chosen.
                OrderMomentPickerItem.this.request = null;
                notifyUpdated();
            }

            @Override
            public void requestFailed(RequestException error, boolean evictCache, Request request)
            {
                // This evictCache is the callback's own parameter, shadowing refresh's flag; when
                // true, the current value is kept and the state returns to LOADED.
                if (evictCache)
                {
                    updateState(State.LOADED);
                }
                else
                {
                    // Otherwise the value is cleared and a dirty item enters FAILED, which shows
                    // the retry button.
                    setValue(null, true);
                    updateState(isItemDirty() ? State.FAILED : State.LOADED);
                }

                OrderMomentPickerItem.this.request = null;
                notifyUpdated();
            }
        });

        // Sent only after the field is assigned, so a callback that runs during send clears the
        // stored request rather than having it set afterwards.
        this.request.send();
    }

    protected abstract String requestUri(Order order);
}
