/*
 * Presents an order's date choice as a moment picker. Subclasses read and write the date on an
 * Order through getDate and setDate, and this class wraps that date in a Moment with no expiry, a
 * zero amount and the order's area and merchant time zone. Choosing a moment unpacks it back into
 * a date, an area id and a time zone. Opening the picker and picking an index send analytics
 * events with weekday names in the first supported locale and day counts from today. Helpers
 * report whether today or tomorrow is offered by measuring the days from today to the first
 * element.
 */
package com.elrelia.presenter.item;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.wellavan.eventbus.Unsubscribe;
import com.wellavan.ioc.Container;
import com.wellavan.service.AnalyticsService;
import com.wellavan.service.AppConfigurationService;
import com.wellavan.service.LoggingService;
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

import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.Period;

@Unsubscribe
public abstract class OrderDatePickerItem extends OrderMomentPickerItem {
    private final AnalyticsService analyticsService;

    public OrderDatePickerItem(
        final String id,
        final String title,
        final String invalidText,
        final OrderDetailsProvider detailsProvider,
        final PersistentStorage storage,
        final AnalyticsService analyticsService)
    {
        super(id, title, invalidText, detailsProvider, storage);
        this.analyticsService = analyticsService;
    }

    @Override
    public String getPickerTitle() {
        return getSection().getHeaderTitle();
    }

    @Override
    public String getText() {
        final String text;

        // Only a failed load whose content can still be refreshed gets the load-failure text; a
        // failure that cannot be refreshed keeps the inherited text.
        if (getState() == State.FAILED && isRefreshable(getContent())) {
            text = localise("order_date_picker_failed_to_load_dates");
        } else {
            text = super.getText();
        }

        return text;
    }

    protected abstract LocalDate getDate(Order order);

    protected abstract Order setDate(Order order, LocalDate date, long areaId, DateTimeZone locationTimeZone);

    @Override
    protected Moment getValueFrom(final Order content) {
        // getDate is called up to three times. The label comes from formatDate and the raw value
        // from the date's string form, so both must describe the same date.
        return getDate(content) != null
            ? Moment.withNoExpiry(
                formatDate(getDate(content)),
                String.valueOf(getDate(content)),
                content.getAreaId(),
                content.getMerchant().getTimeZone(),
                BigDecimal.ZERO,
                0)
            : null;
    }

    @Override
    protected Order setMoment(final Order order, final Moment moment) {
        // These defaults are what a null moment becomes: setDate receives a null date, area 0 and
        // no time zone.
        LocalDate date = null;
        long areaId = 0;
        DateTimeZone locationTimeZone = null;

        if (moment != null) {
            date = moment.toLocalDate();
            areaId = moment.getAreaId();
            locationTimeZone = moment.getTimeZone();
        }

        return setDate(order, date, areaId, locationTimeZone);
    }

    @Override
    protected String getInvalidReason() {
        final String result;

        // An expired selection takes precedence over any inherited invalid reason.
        if (hasExpired()) {
            result = localise("order_date_picker_date_expired");
        } else {
            result = super.getInvalidReason();
        }

        return result;
    }

    @Override
    protected void onSelect() {
        // Nothing happens while a button is shown in place of the picker.
        if (!isButtonShown()) {
            super.onSelect();

            // Editable content that cannot be refreshed gets an alert. In every other case the
            // opening is reported to analytics.
            if (isEditable(getContent()) && !isRefreshable(getContent())) {
                presentAlert();
            } else {
                // super.onSelect has already run, so a failure while building the analytics event
                // is only logged and does not stop the picker.
                try {
                    final Collection<Moment> availableDays = Collections2.filter(getElements(),
                        new Predicate<Moment>() {
                            @Override
                            public boolean apply(@Nullable Moment input) {
                                return input.isAvailable();
                            }
                        });

                    final String title = getPickerTitle();

                    final String deliveryTitle = localise("odp_delivery_section_title");

                    final Locale locale =
                        Container.obtain(AppConfigurationService.class).getSupportedLocales()
                            .get(0);

                    final Map<String, Object> properties = new HashMap<>();
                    properties.put("Number of Choices", availableDays.size());

                    // The days to the first delivery day are added only when the picker title
                    // equals the localised delivery section title, so other date pickers omit that
                    // property.
                    if (title.equals(deliveryTitle)) {
                        properties.put("Days to First Delivery Day", getDaysToFirstAvailableDay());
                    }

                    // One weekday name is added per available day, in the first supported locale.
                    // For example, available Monday and Wednesday give two names.
                    properties.put("Days Available",
                        Collections2.transform(getAvailableDays(), new Function<Moment, Object>() {
                            @Nullable
                            @Override
                            public Object apply(@Nullable Moment input) {
                                return input.toLocalDate().dayOfWeek().getAsText(locale);
                            }
                        }));

                    analyticsService.tagEvent(getTagEventLabel() + " Open", properties);
                } catch (Exception e) {
                    log.logException(e);
                }
            }
        }
    }

    @Override
    public void setSelectedIndex(int index) {
        // The selection is applied before any analytics, so a failing event cannot undo it.
        super.setSelectedIndex(index);
        try {
            final Locale locale = Container.obtain(AppConfigurationService.class).getSupportedLocales().get(0);

            final Map<String, Object> properties = new HashMap<>();
            properties.put("Day Selected", getElements().get(index).toLocalDate().dayOfWeek().getAsText(locale));
            // Whole days from today. A selected date two days ahead gives 2, and a past date gives
            // a negative number.
            properties.put("Days to Selected Day", Days.daysBetween(
                    LocalDate.now(), getElements().get(index).toLocalDate()).getDays());

            Container.obtain(AnalyticsService.class).tagEvent(getTagEventLabel() + " Selected", properties);
        } catch (Exception e) {
            Container.obtain(LoggingService.class).logException(e);
        }
    }

    /**
     * getDays reads only the day field of a field-by-field difference. Today the 30th and a first
     * element on the 1st of next month give -29, not 2. A list with no elements gives -1.
     */
    private int getNumberOfDaysToFirstOption() {
        int days;
        if (!getElements().isEmpty()) {
            final Period p = Period.fieldDifference(
                new LocalDate(),
                getElements().get(0).toLocalDate());
            days = p.getDays();
        } else {
            days = -1;
        }
        return days;
    }

    private Collection<Moment> getAvailableDays() {
        return Collections2.filter(getElements(), new Predicate<Moment>() {
            @Override
            public boolean apply(@Nullable Moment input) {
                return input.isAvailable();
            }
        });

    }

    public boolean isTodayAvailable() {
        final boolean availability;
        // Today counts only when the first element is dated today, and then that element's
        // availability decides.
        if (getNumberOfDaysToFirstOption() == 0) {
            availability = getElements().get(0).isAvailable();
        } else {
            availability = false;
        }
        return availability;
    }

    public boolean isTomorrowAvailable() {
        final boolean availability;

        // Tomorrow sits at index 1 minus the offset: element 1 when the list starts today, element
        // 0 when it starts tomorrow. Any other offset, including -1 for an empty list, gives
        // false.
        if (getNumberOfDaysToFirstOption() >= 0 && getNumberOfDaysToFirstOption() <= 1) {
            availability = getElements().get(1 - getNumberOfDaysToFirstOption()).isAvailable();
        } else {
            availability = false;
        }

        return availability;
    }

    public int getDaysToFirstAvailableDay() {
        int days;
        // This uses the first available element in list order, not the first element. It counts
        // whole days with Days.daysBetween and returns -1 when no element is available.
        if (!getAvailableDays().isEmpty()) {
            final Days daysToFirstOption = Days.daysBetween(
                    LocalDate.now(),
                    getAvailableDays().iterator().next().toLocalDate());
            days = daysToFirstOption.getDays();
        } else {
            days = -1;
        }
        return days;
    }
}
