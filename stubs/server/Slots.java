// Stand-in for the backend's booking slots: collection/delivery moments computed from the seed's rules.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class Slots {
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("EEE d MMM", Locale.US);
    private static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("HH:mm", Locale.US);

    private final ZoneId zone;
    private final int days;
    private final int lead;
    private final int[] collectionHours;
    private final int[] deliveryHours;
    private final Set<Integer> closed = new HashSet<>();
    private final Set<Integer> surge = new HashSet<>();
    private final String surgeFee;

    Slots(JsonObject rules, ZoneId zone) {
        this.zone = zone;
        days = rules.get("days_ahead").getAsInt();
        lead = rules.get("lead_minutes").getAsInt();
        collectionHours = pair(rules.getAsJsonArray("collection_hours"));
        deliveryHours = pair(rules.getAsJsonArray("delivery_hours"));
        for (JsonElement e : rules.getAsJsonArray("closed_weekdays")) closed.add(e.getAsInt());
        for (JsonElement e : rules.getAsJsonArray("surge_hours")) surge.add(e.getAsInt());
        surgeFee = rules.get("surge_fee").getAsString();
    }

    private static int[] pair(JsonArray a) {
        return new int[]{a.get(0).getAsInt(), a.get(1).getAsInt()};
    }

    LocalDateTime now() {
        return LocalDateTime.now(zone).withSecond(0).withNano(0);
    }

    String fee(LocalDateTime start) {
        return surge.contains(start.getHour()) ? surgeFee : "0.00";
    }

    JsonArray collectionDates(long areaId) {
        LocalDate today = now().toLocalDate();
        return dates(areaId, today, null, 0);
    }

    JsonArray collectionTimes(LocalDate date) {
        LocalDate today = now().toLocalDate();
        boolean inRange = !date.isBefore(today) && date.isBefore(today.plusDays(days));
        return times(date, collectionHours, inRange, now().plusMinutes(lead));
    }

    JsonArray deliveryDates(long areaId, LocalDateTime collection, long turnaroundSeconds) {
        return dates(areaId, collection.plusSeconds(turnaroundSeconds).toLocalDate(), collection, turnaroundSeconds);
    }

    JsonArray deliveryTimes(LocalDate date, LocalDateTime collection, long turnaroundSeconds) {
        LocalDateTime earliest = collection.plusSeconds(turnaroundSeconds);
        LocalDate first = earliest.toLocalDate();
        boolean inRange = !date.isBefore(first) && date.isBefore(first.plusDays(days));
        LocalDateTime soonest = now().plusMinutes(lead);
        return times(date, deliveryHours, inRange, earliest.isAfter(soonest) ? earliest : soonest);
    }

    /** Null when the collection slot can be booked, else the reason. */
    String checkCollection(LocalDateTime c) {
        return offered(collectionTimes(c.toLocalDate()), c) ? null : "This collection time is no longer available";
    }

    String checkDelivery(LocalDateTime c, LocalDateTime d, long turnaroundSeconds) {
        return offered(deliveryTimes(d.toLocalDate(), c, turnaroundSeconds), d) ? null : "This delivery time is no longer available";
    }

    private static boolean offered(JsonArray times, LocalDateTime t) {
        if (t.getMinute() != 0 || t.getSecond() != 0) return false;
        for (JsonElement e : times) {
            JsonObject m = e.getAsJsonObject();
            if (m.get("available").getAsBoolean() && m.get("value").getAsString().equals(t.toLocalTime().format(HOUR))) return true;
        }
        return false;
    }

    private JsonArray dates(long areaId, LocalDate first, LocalDateTime collection, long turnaround) {
        JsonArray out = new JsonArray();
        LocalDate today = now().toLocalDate();
        for (int i = 0; i < days; i++) {
            LocalDate date = first.plusDays(i);
            JsonArray times = collection == null ? collectionTimes(date) : deliveryTimes(date, collection, turnaround);
            boolean available = false;
            for (JsonElement t : times) available |= t.getAsJsonObject().get("available").getAsBoolean();
            JsonObject m = new JsonObject();
            m.addProperty("label", date.equals(today) ? "Today" : date.equals(today.plusDays(1)) ? "Tomorrow" : date.format(DAY));
            m.addProperty("value", date.toString());
            if (!available) m.addProperty("description", closed.contains(date.getDayOfWeek().getValue()) ? "Closed" : "Fully booked");
            m.addProperty("available", available);
            m.addProperty("merchant_id", areaId);
            m.addProperty("time_zone", zone.getId());
            m.addProperty("fee", "0.00");
            m.addProperty("preference", i);
            out.add(m);
        }
        return out;
    }

    private JsonArray times(LocalDate date, int[] hours, boolean inRange, LocalDateTime notBefore) {
        JsonArray out = new JsonArray();
        boolean open = inRange && !closed.contains(date.getDayOfWeek().getValue());
        for (int h = hours[0]; open && h < hours[1]; h++) {
            LocalDateTime start = date.atTime(h, 0);
            boolean available = !start.isBefore(notBefore);
            JsonObject m = new JsonObject();
            m.addProperty("label", LocalTime.of(h, 0).format(HOUR) + " - " + LocalTime.of(h, 0).plusHours(1).format(HOUR));
            m.addProperty("value", LocalTime.of(h, 0).format(HOUR));
            if (surge.contains(h)) m.addProperty("description", "Busy time");
            m.addProperty("available", available);
            m.addProperty("time_zone", zone.getId());
            if (available) m.addProperty("expiry", start.minusMinutes(lead).format(Store.STAMP));
            m.addProperty("fee", fee(start));
            m.addProperty("preference", h - hours[0]);
            out.add(m);
        }
        return out;
    }
}
