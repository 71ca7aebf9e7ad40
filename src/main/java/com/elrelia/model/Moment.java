/*
 * Models a selectable option, parsed from JSON, whose string value serves as its identity and as
 * ISO date, time or date-time text. fromJSON reads the fields and resolves the expiry in the given
 * time zone through a formatter taken from the container. isAvailable and getWarning compare that
 * expiry with the current clock, so their answers change as time passes even though no field
 * changes.
 */
package com.elrelia.model;

import com.wellavan.ioc.Container;
import com.wellavan.provider.LocalisationProvider;
import com.wellavan.request.JSONSerializable;

import java.io.Serializable;
import java.math.BigDecimal;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class Moment implements JSONSerializable, Serializable {
    private final String label;
    private final String value;
    private final String description;
    private final boolean available;
    private final long areaId;
    private final DateTime expiry;
    private final DateTimeZone timeZone;
    private final BigDecimal fee;
    private final int preference;

    public static Moment fromJSON(JSONObject json) throws JSONException {
        DateTimeFormatter dateTimeFormatter = Container.obtain(DateTimeFormatter.class);
        // A missing time_zone passes null to forID, which Joda answers with the default zone. The
        // same zone drives the expiry parse below and is kept on the instance.
        DateTimeZone timeZone = DateTimeZone.forID(json.optString("time_zone", null));
        // label, value, available and fee are required, with fee given as a decimal string. An
        // absent description becomes an empty string, absent merchant_id and preference become
        // zero, and an absent expiry stays null.
        return new Moment(
                json.getString("label"),
                json.getString("value"),
                json.optString("description"),
                json.getBoolean("available"),
                json.optLong("merchant_id"),
                json.has("expiry") ? DateTime.parse(json.getString("expiry"), dateTimeFormatter.withZone(timeZone)) : null,
                timeZone,
                new BigDecimal(json.getString("fee")),
                json.optInt("preference")
        );
    }

    public static Moment withNoExpiry(String label, String value, long areaId, DateTimeZone timeZone, BigDecimal fee, int preference) {
        return new Moment(label, value, "", true, areaId, null, timeZone, fee, preference);
    }

    public Moment(String label, String value, String description, boolean available, long areaId, DateTime expiry, DateTimeZone timeZone, BigDecimal fee, int preference) {
        this.label = label;
        this.value = value;
        this.description = description;
        this.available = available;
        this.areaId = areaId;
        this.expiry = expiry;
        this.timeZone = timeZone;
        this.fee = fee;
        this.preference = preference;
    }

    @Override
    public JSONObject toJSONObject() {
        return null;
    }

    @Override
    public String toString() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }

    public boolean isAvailable() {
        // Needs both the flag and, when an expiry exists, a strictly future expiry: with expiry
        // 18:00, 17:59 is available and 18:00 is not.
        return available && ((expiry == null) || expiry.isAfterNow());
    }

    public long getAreaId() {
        return areaId;
    }

    /**
     * Each of these three parsers expects value in the matching ISO text form and throws when it
     * is not.
     */
    public LocalDate toLocalDate() {
        return LocalDate.parse(value);
    }

    public LocalTime toLocalTime() {
        return LocalTime.parse(value);
    }

    public LocalDateTime toLocalDateTime() {
        return LocalDateTime.parse(value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Moment moment = (Moment) o;
        // Identity rests on value alone, matching hashCode, so two options with the same value but
        // different labels or fees are equal.
        if (!value.equals(moment.value))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    public DateTime getExpiry() {
        return expiry;
    }

    public DateTimeZone getTimeZone() {
        return timeZone;
    }

    public String getWarning() {
        // Warns only in the final hour before an available expiry. With expiry 18:00 at 17:15,
        // 17:00 is no longer after now, so the message names 18:00, formatted in the expiry's own
        // zone; at 16:30 it returns an empty string.
        if (isAvailable() && ((expiry != null) && !expiry.minusHours(1).isAfterNow()))
            return Container.obtain(LocalisationProvider.class).localise("order_before_message", "time", expiry.toString("HH:mm"));
        else
            return "";
    }

    public BigDecimal getFee() {
        return fee;
    }

    public int getPreference() {
        return preference;
    }
}
