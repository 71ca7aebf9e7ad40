package com.wellavan.service;

import org.joda.time.DateTime;

/**
 * A service to add calendar entries to the OS calendar
 */
public interface CalendarService {

    /**
     * addCalendarEntry and updateCalendarEntry report through CalendarServiceCallback.
     * operationComplete carries the entry id that the delete, location, note and URL methods take.
     * Those other methods take no callback, so they report no outcome to the caller.
     * ADD_TO_CALENDAR is a fixed text key, and any code comparing against it depends on its exact
     * value.
     */
    String ADD_TO_CALENDAR = "add_to_calendar";

    /**
     *
     * @param start start date time
     * @param end end date time
     * @param title title to give to the calendar event
     * @param description description text for the event
     * @param all_day if this is an all day event
     * @param callback callback when asynchronous operation completes
     */
    void addCalendarEntry(
            DateTime start,
            DateTime end,
            String title,
            String description,
            boolean all_day,
            CalendarServiceCallback callback);

    /**
     * Update an existing calendar entry
     */
    void updateCalendarEntry(String entryId, DateTime start, DateTime end, String title, String description, boolean all_day, CalendarServiceCallback callback);

    /**
     * Delete the specified entry from the calendar
     * @param entryId calendar entry
     */
    void deleteCalendarEntry(String entryId);

    /**
     * Add a location field to the calendar entry
     *
     * @param entryId calendar entry
     * @param locationName name to display
     * @param street street address to add to location
     * @param city city information to add to the location field
     * @param postcode of the location
     * @param longitude GPS longitude
     * @param latitude GPS latitude
     */
    void addCalendarLocation(String entryId, String locationName, String street, String city, String postcode, double longitude, double latitude);

    /**
     * Update an existing location field in the calendar entry
     */
    void updateCalendarLocation(String entryId, String locationName, String street, String city, String postcode, double longitude, double latitude);

    /**
     * Add a note to a calendar entry
     * @param entryId calendar entry
     * @param note the note text
     */
    void addCalendarNote(String entryId, String note);

    /**
     * Update the note in a calendar entry.  The whole note is replaces with the new content
     */
    void updateCalendarNote(String entryId, String note);

    /**
     * Add a URL to a calendar entry
     * @param entryId calendar entry
     * @param urlString the URL to add
     */
    void addCalendarUrl(String entryId, String urlString);

}
