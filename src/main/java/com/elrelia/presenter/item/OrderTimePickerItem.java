/*
 * Specializes the moment picker for an order's time. The current value is rebuilt from the order's
 * time and fee as a one-hour moment, so resetValue can match it against fetched moments by
 * equality. Choosing a moment writes its local time and fee back through the subclass's setTime.
 * Adds fee text and a fee-waiver footer, and needs an area id and a date before loading. A changed
 * date or hasFee flag triggers a reload. Opening and selecting are tagged with analytics, and
 * errors are logged.
 */
package com.elrelia.presenter.item;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.wellavan.eventbus.Unsubscribe;
import com.wellavan.ioc.Container;
import com.wellavan.service.AnalyticsService;
import com.wellavan.service.AppConfigurationService;
import com.wellavan.service.PersistentStorage;
import com.elrelia.model.Moment;
import com.elrelia.model.Order;
import com.elrelia.provider.OrderDetailsProvider;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

@Unsubscribe
public abstract class OrderTimePickerItem extends OrderMomentPickerItem
{
    private final AnalyticsService analyticsService;
    private final String collectionOrDelivery;

    public OrderTimePickerItem(String id, String label, String typeLabel, String collectionOrDelivery,
                               OrderDetailsProvider provider, PersistentStorage storage, AnalyticsService analyticsService)
    {
        super(id, label, typeLabel, provider, storage);

        this.collectionOrDelivery = collectionOrDelivery;
        this.analyticsService = analyticsService;
    }

    @Override
    public String getText()
    {
        // A failed load that can be retried replaces the text with a failure title.
        return (getState() == State.FAILED && isRefreshable(getContent())) ?
                localise("order_time_picker_failed_to_load_title") :
                super.getText();
    }

    @Override
    protected Moment getValueFrom(Order content)
    {
        // Builds a one-hour slot starting at the order's time
        return getTime(content) == null ? null :
            Moment.withNoExpiry(getTime(content).toString("HH:mm - ") + getTime(content).plusHours(1).toString("HH:mm"), getTime(content).toString("HH:mm"),
                    content.getAreaId(),
                    content.getMerchant().getTimeZone(),
                    getFee(content),
                    0);
    }

    @Override
    public String getFeeText()
    {
        return getFeeText(getContent());
    }

    public String getFeeText(Order content)
    {
        BigDecimal fee = getFee(content);
        // Null unless the order has a fee and it is non-zero; a zero fee gives no text even when
        // hasFee is true.
        return content.hasFee() && fee.compareTo(BigDecimal.ZERO) != 0 ?
                content.getMerchant().formatWithCurrencySymbol(fee, true) : null;
    }

    @Override
    protected boolean hasChanges(Order original, Order updated)
    {
        // A change in fee text alone counts as a change, so the fee display is refreshed.
        return super.hasChanges(original, updated) ||
                !Objects.equal(getFeeText(original), getFeeText(updated));
    }

    @Override
    public boolean isFooterVisible()
    {
        // Visible only with a positive waiver threshold and at least one moment, available or not,
        // charging a positive fee.
        if (getContent().getMerchant().getWaiveFeeThreshold().compareTo(BigDecimal.ZERO) > 0)
        {
            for (Moment moment : getElements())
            {
                if (moment.getFee().compareTo(BigDecimal.ZERO) > 0)
                {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public String getFooterTitle()
    {
        // The threshold is formatted with false as the second argument, unlike the fee text, which
        // passes true.
        return localise("ompi_waive_fee_footer", "delivery", this.collectionOrDelivery, "price", getContent().getMerchant().formatWithCurrencySymbol(getContent().getMerchant().getWaiveFeeThreshold(), false));
    }

    @Override
    protected Order setMoment(Order content, Moment moment)
    {
        // A null moment clears the time and resets the fee to zero.
        BigDecimal fee = BigDecimal.ZERO;
        LocalTime time = null;

        if (moment != null)
        {
            time = moment.toLocalTime();
            fee = moment.getFee();
        }

        return setTime(content, time, fee);
    }

    protected abstract LocalTime getTime(Order content);

    protected abstract BigDecimal getFee(Order content);

    protected abstract Order setTime(Order content, LocalTime time, BigDecimal fee);

    protected abstract LocalDate getDate(Order order);

    @Override
    protected boolean isRefreshable(Order order)
    {
        // Also needs a positive area id and a date, since both feed the request and the analytics.
        return super.isRefreshable(order) && order.getAreaId() > 0 && getDate(order) != null;
    }

    @Override
    protected boolean requiresRefresh(Order previous, Order updated)
    {
        // A different date or a toggled hasFee flag alone forces new moments to be fetched.
        return super.requiresRefresh(previous, updated) ||
                !Objects.equal(getDate(previous), getDate(updated)) ||
                previous.hasFee() != updated.hasFee();
    }

    @Override
    protected String getInvalidReason()
    {
        return hasExpired() ?
                localise("order_time_picker_not_available") :
                super.getInvalidReason();
    }


    @Override
    protected void onSelect()
    {
        if (!isButtonShown()) // Button takes precedence
        {
            super.onSelect();
            if (isEditable(getContent()) && !isRefreshable(getContent()))
            {
                // If the user can see the button, then the buttonSelected method will be called instead.
                presentAlert();
            }
            else
            {
                try
                {
                    // Only available moments are counted and listed in the analytics.
                    Collection<Moment> availableMoments = Collections2.filter(getElements(), new Predicate<Moment>()
                    {
                        @Override
                        public boolean apply(@Nullable Moment moment)
                        {
                            return moment.isAvailable();
                        }
                    });
                    // Day names come from the first supported locale.
                    Locale locale = Container.obtain(AppConfigurationService.class).getSupportedLocales().get(0);
                    Map<String, Object> customDimensions = new HashMap<String, Object>();
                    customDimensions.put("Day Selected", getDate(getContent()).dayOfWeek().getAsText(locale));
                    customDimensions.put("Days to Selected Day", Days.daysBetween(LocalDate.now(), getDate(getContent())).getDays());
                    customDimensions.put("Number of Choices", availableMoments.size());
                    customDimensions.put("Slots Available", Collections2.transform(availableMoments, new Function<Moment, Object>()
                    {
                        @Nullable
                        @Override
                        public Object apply(@Nullable Moment moment)
                        {
                            return moment.toString();
                        }
                    }));
                    // Uses the first available moment in list order, or -1 when none is available;
                    // hoursBetween truncates, so 10:20 to a 13:00 slot on the same day gives 2.
                    int hours = availableMoments.isEmpty() ? -1 : Hours.hoursBetween(LocalDateTime.now(), getDate(getContent()).toLocalDateTime(availableMoments.iterator().next().toLocalTime())).getHours();
                    customDimensions.put("Hours to First Available Slot", hours);
                    analyticsService.tagEvent(getTagEventLabel() + " Open", customDimensions);
                }
                catch (Exception ex)
                {
                    log.logException(ex);
                }
            }
        }
    }

    @Override
    public void setSelectedIndex(int index)
    {
        // The selection is applied first; the analytics then read the same index from the
        // elements.
        super.setSelectedIndex(index);

        try
        {
            Locale locale = Container.obtain(AppConfigurationService.class).getSupportedLocales().get(0);
            Map<String, Object> customDimensions = new HashMap<String, Object>();
            customDimensions.put("Day Selected", getDate(getContent()).dayOfWeek().getAsText(locale));
            customDimensions.put("Days to Selected Day", Days.daysBetween(LocalDate.now(), getDate(getContent())).getDays());
            customDimensions.put("Slot Selected", getElements().get(index).toString());
            customDimensions.put("Hours to Selected Slot", Hours.hoursBetween(LocalDateTime.now(), getDate(getContent()).toLocalDateTime(getElements().get(index).toLocalTime())).getHours());
            analyticsService.tagEvent(getTagEventLabel() + " Selected", customDimensions);
        }
        catch (Exception ex)
        {
            log.logException(ex);
        }
    }
}
