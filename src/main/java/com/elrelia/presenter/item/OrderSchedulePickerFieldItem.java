/*
 * Presents the schedule choices for an order. Choosing one does not write through setValueTo:
 * setSelectedIndex publishes an OrderChangeEvent carrying a copy of the order with the new
 * schedule, next to the current order. Placed orders leave ONCE out of the list and keep only the
 * current selection enabled. Opening and selecting are tagged with analytics, and analytics errors
 * are logged.
 */
package com.elrelia.presenter.item;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.wellavan.eventbus.EventBus;
import com.wellavan.ioc.Container;
import com.wellavan.presenter.item.PickerFieldItem;
import com.wellavan.provider.LocalisationProvider;
import com.wellavan.service.AnalyticsService;
import com.elrelia.event.OrderChangeEvent;
import com.elrelia.model.Order;
import com.elrelia.model.OrderItem;
import com.elrelia.model.Schedule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public abstract class OrderSchedulePickerFieldItem extends PickerFieldItem<Order, Schedule>
{
    public static final String TYPE = "ORDER_SCHEDULE_PICKER_FIELD";

    private final EventBus eventBus;
    private List<Schedule> elements;

    public OrderSchedulePickerFieldItem(String id, EventBus eventBus)
    {
        super(id, Container.obtain(LocalisationProvider.class).localise("odp_schedule_title"), TYPE, "\ue00a");

        this.eventBus = eventBus;
    }

    @Override
    protected void initialize(Order content)
    {
        super.initialize(content);

        // Placed orders get three choices without ONCE; others get all four, with ONCE first.
        elements = getContent().isPlaced() ?
                Lists.newArrayList(Schedule.WEEKLY, Schedule.FORTNIGHTLY, Schedule.MONTHLY) :
                Lists.newArrayList(Schedule.ONCE, Schedule.WEEKLY, Schedule.FORTNIGHTLY, Schedule.MONTHLY);
    }

    @Override
    protected List<Schedule> getElements()
    {
        return elements;
    }

    @Override
    protected Schedule getValueFrom(Order content)
    {
        return content.getSchedule();
    }

    @Override
    protected boolean isEnabled(Order content)
    {
        return content.getState() < 4;
    }

    @Override
    public boolean isElementEnabled(int i)
    {
        // We should always enable the currently selected index
        return i == getSelectedIndex() || !getContent().isPlaced();
    }

    @Override
    public String getText()
    {
        // Returns the label of the selected schedule, or null when the order has none.
        return getValue() == null ? null : getElement(getSelectedIndex());
    }

    @Override
    public String getElement(int index)
    {
        return Order.getLabel(getElements().get(index));
    }

    @Override
    protected Order setValueTo(Order content, Schedule newSchedule)
    {
        // Never calls this as we override setSelectedIndex
        throw new UnsupportedOperationException();
    }

    @Override
    public void setSelectedIndex(int index)
    {
        // The third event argument is null; the new order is built from the current content and
        // the schedule at the chosen index.
        eventBus.publish(new OrderChangeEvent(Order.fromOrderWithSchedule(getContent(), getElements().get(index)), getContent(), null));

        try
        {
            Map<String, Object> customDimensions = new HashMap<String, Object>();
            // getValue() is read after publishing; any failure here, including a null value, is
            // logged and does not undo the published change.
            customDimensions.put("Schedule", getValue().toString());
            Container.obtain(AnalyticsService.class).tagEvent("Schedule Selected", customDimensions);
        }
        catch (Exception ex)
        {
            log.logException(ex);
        }
    }

    public boolean isFooterButtonVisible()
    {
        // Iterables.all returns true for an order with no items, so a placed empty order shows the
        // button.
        return getContent().isPlaced() && Iterables.all(getContent().getItems(), new Predicate<OrderItem>()
        {
            @Override
            public boolean apply(@Nullable OrderItem orderItem)
            {
                return orderItem.getProduct().getSchedule() == Schedule.ONCE;
            }
        });
    }

    public String getFooterButtonTitle()
    {
        return localise("odp_cancel_schedule_button");
    }

    public abstract void footerButtonSelected();

    @Override
    protected void onSelect()
    {
        super.onSelect();

        // The open event is tagged only when the picker is enabled.
        if (isEnabled())
        {
            try
            {
                Container.obtain(AnalyticsService.class).tagEvent("Schedule Open");
            }
            catch (Exception ex)
            {
                log.logException(ex);
            }
        }
    }
}
