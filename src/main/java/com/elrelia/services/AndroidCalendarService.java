/*
 * Writes events into the device calendar through the CalendarContract content provider, addressing
 * each event by its _ID value as a string. Adding and updating an entry report back through a
 * CalendarServiceCallback, while the note, location and delete methods only print any exception.
 * The event ID passed to the callback by addCalendarEntry is the _ID that the other methods match
 * on.
 */
package com.elrelia.services;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.wellavan.ioc.Inject;
import com.wellavan.service.CalendarService;
import com.wellavan.service.CalendarServiceCallback;

import java.util.TimeZone;

import org.joda.time.DateTime;

public class AndroidCalendarService implements CalendarService {

    Context context;

    @Inject
    public AndroidCalendarService(Context context) {
        this.context = context;
    }

    /**
     * Overwrites the start, end, time zone, title and description of the event whose _ID equals
     * eventId.
     */
    @Override
    public void updateCalendarEntry(String eventId, DateTime start, DateTime end, String title, String description, boolean promptUser, CalendarServiceCallback callback) {
        try {
            long startMillis;
            long endMillis;
            startMillis = start.getMillis();
            endMillis = end.getMillis();

            ContentResolver cr = context.getContentResolver();
            ContentValues values = new ContentValues();
            // The stored times are epoch milliseconds, and the event's time zone is always the
            // device's current default, whatever zone the DateTime values carry.
            TimeZone tz = TimeZone.getDefault();
            values.put(CalendarContract.Events.DTSTART, startMillis);
            values.put(CalendarContract.Events.DTEND, endMillis);
            values.put(CalendarContract.Events.EVENT_TIMEZONE, tz.getID());
            values.put(CalendarContract.Events.TITLE, title);
            values.put(CalendarContract.Events.DESCRIPTION, description);

            String where = CalendarContract.Events._ID + "=? ";
            String[] selectionArgs = new String[]{eventId};

            int result = cr.update(CalendarContract.Events.CONTENT_URI, values, where, selectionArgs);

            // Success needs exactly one updated row; zero rows, as for an unknown ID, are reported
            // as a failure.
            if (result == 1) {
                callback.operationComplete(eventId);
            } else {
                callback.operationFailed(new Throwable("Unable to update event: " + eventId), false);
            }
        } catch (java.lang.SecurityException e) {
            // Exceptions reach the callback as their cause, with false as the second argument.
            callback.operationFailed(e.getCause(), false);
        } catch (Exception e) {
            callback.operationFailed(e.getCause(), false);
        }
    }

    /**
     * Inserts a new event with the given times, title and description, and passes its new row ID
     * to the callback.
     */
    @Override
    public void addCalendarEntry(DateTime start, DateTime end, String title, String description, boolean promptUser, CalendarServiceCallback callback) {
        long startMillis;
        long endMillis;
        String uri;

        try {
            startMillis = start.getMillis();
            endMillis = end.getMillis();

            ContentResolver cr = context.getContentResolver();
            ContentValues values = new ContentValues();
            TimeZone tz = TimeZone.getDefault();
            values.put(CalendarContract.Events.DTSTART, startMillis);
            values.put(CalendarContract.Events.DTEND, endMillis);
            values.put(CalendarContract.Events.EVENT_TIMEZONE, tz.getID());
            values.put(CalendarContract.Events.TITLE, title);
            values.put(CalendarContract.Events.DESCRIPTION, description);
            // New events go into the first calendar the user can write to. With none, getLong
            // throws and the failure is reported below.
            Cursor calendars = cr.query(CalendarContract.Calendars.CONTENT_URI, new String[]{CalendarContract.Calendars._ID},
                    CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + ">=?", new String[]{String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)}, null);
            try {
                calendars.moveToFirst();
                values.put(CalendarContract.Events.CALENDAR_ID, calendars.getLong(0));
            } finally {
                calendars.close();
            }

            Uri setUri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
            // The inserted row's URI ends in the new event ID, so a URI ending in /events/42
            // yields "42".
            uri = setUri.getLastPathSegment();

            if (uri != null) {
                callback.operationComplete(uri);
            } else {
                callback.operationFailed(new Throwable("No Event ID returned!"), false);
            }

        } catch (java.lang.SecurityException e) {
            callback.operationFailed(e.getCause(), false);
        } catch (Exception e) {
            callback.operationFailed(e.getCause(), false);
        }
    }

    @Override
    public void addCalendarUrl(String eventId, String url) {
        // fail silently
    }

    /**
     * Appends note to the event's existing description, so "Pickup" plus "Ring bell" is stored as
     * "Pickup\nRing bell". If the query finds no matching row, note is written unchanged.
     */
    @Override
    public void addCalendarNote(String eventId, String note) {
        try {
            ContentResolver cr = context.getContentResolver();
            String where = CalendarContract.Events._ID + "=? ";
            String[] selectionArgs = new String[]{eventId};
            String[] calCols = new String[]{
                    CalendarContract.Events._ID,                           // 0
                    CalendarContract.Events.TITLE,
                    CalendarContract.Events.DESCRIPTION
            };

            Cursor calCursor = cr.query(Uri.parse("content://com.android.calendar/events"), calCols, where, selectionArgs, null);
            try {
                if (calCursor.getCount() > 0) {
                    // Stops at the first row whose ID matches; DESCRIPTION is index 2 in calCols.
                    while (calCursor.moveToNext()) {
                        if (calCursor.getString(0).equals(eventId)) {
                            calCursor.getString(1);
                                /* DESCRIPTION */
                            note = calCursor.getString(2) + "\n" + note;
                            break;
                        }
                    }
                }
            } catch (java.lang.AssertionError e) {
                e.printStackTrace();
                // A read failure returns before the update, so the description is left as it was.
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            } finally {
                if (calCursor != null) {
                    calCursor.close();
                }
            }

            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.DESCRIPTION, note);
            cr.update(CalendarContract.Events.CONTENT_URI, values, where, selectionArgs);
        } catch (java.lang.SecurityException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void addCalendarLocation(String eventId, String line1, String line2, String line3, String line4, double lat, double lon) {
        // Adding a location replaces any existing one, the same as updating it.
        updateCalendarLocation(eventId, line1, line2, line3, line4, lat, lon);
    }

    /**
     * Replaces the whole description, unlike addCalendarNote, which keeps the old text in front.
     */
    @Override
    public void updateCalendarNote(String eventId, String note) {
        try {
            ContentResolver cr = context.getContentResolver();

            String where = CalendarContract.Events._ID + "=? ";
            String[] selectionArgs = new String[]{eventId};

            ContentValues values = new ContentValues();

            values.put(CalendarContract.Events.DESCRIPTION, note);

            cr.update(CalendarContract.Events.CONTENT_URI, values, where, selectionArgs);
        } catch (java.lang.SecurityException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateCalendarLocation(String eventId, String line1, String line2, String line3, String line4, double lat, double lon) {
        try {

            ContentResolver cr = context.getContentResolver();

            String where = CalendarContract.Events._ID + "=? ";
            String[] selectionArgs = new String[]{eventId};


            // Lines are joined with newlines in order, so "1 High St", "Flat 2", "Town" and "AB1
            // 2CD" become a four-line location.
            String location = line1 + "\n" + line2 + "\n" + line3 + "\n" + line4;

            ContentValues values = new ContentValues();

            values.put(CalendarContract.Events.EVENT_LOCATION, location);

            cr.update(CalendarContract.Events.CONTENT_URI, values, where, selectionArgs);
        } catch (java.lang.SecurityException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the event with this _ID; any failure is only printed.
     */
    @Override
    public void deleteCalendarEntry(String eventId) {
        try {

            ContentResolver cr = context.getContentResolver();

            String where = CalendarContract.Events._ID + "=? ";
            String[] selectionArgs = new String[]{eventId};

            cr.delete(CalendarContract.Events.CONTENT_URI, where, selectionArgs);
        } catch (java.lang.SecurityException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
