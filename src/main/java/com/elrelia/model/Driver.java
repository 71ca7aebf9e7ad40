/*
 * Snapshot of a driver's location and progress on one particular order, read from a driver JSON
 * object that lists all of that driver's orders. The factory finds the wanted order and takes
 * location, speed and course from the outer object. It takes state, time and the lock flag from
 * that order, and counts the unfinished orders listed before it. Thumbor, obtained from Container,
 * turns the driver image into a round thumbnail URL.
 */
package com.elrelia.model;

import com.wellavan.ioc.Container;
import com.squareup.pollexor.Thumbor;
import com.squareup.pollexor.ThumborUrlBuilder;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Driver implements Serializable {
    /**
     * Order state codes as read from each order's state value. The position count treats anything
     * below COMPLETED (NOT_STARTED, STARTED, ARRIVED) as pending, and COMPLETED and FAILED as
     * done.
     */
    public static final int NOT_STARTED = 0;
    public static final int STARTED = 1;
    public static final int ARRIVED = 2;
    public static final int COMPLETED = 3;
    public static final int FAILED = 4;
    private static final String JSON_DRIVER_NAME = "name";
    private static final String JSON_DRIVER_IMAGE_URL = "image";
    private static final String JSON_SPEED = "speed";
    private static final String JSON_COURSE = "course";
    private static final String JSON_ID = "id";
    private static final String JSON_LATITUDE = "latitude";
    private static final String JSON_LONGITUDE = "longitude";
    private static final long serialVersionUID = 5357712848082837644L;
    private static final String JSON_ORDERS = "orders";
    private static final String JSON_STATE = "state";
    private static final String JSON_TIME = "time";
    private static final String JSON_LOCKED = "locked";
    private final long id;
    private final String name;
    private final String imageUrl;
    private final double latitude;
    private final double longitude;
    private final double speed;
    private final double course;
    /**
     * Number of unfinished orders listed ahead of this one in the driver's orders array.
     */
    private final int position;
    private final int state;
    private final DateTime positionTime;
    private final boolean locked;

    public Driver(long id, String name, String imageUrl, double latitude, double longitude, double speed, double course, int position, int state, DateTime positionTime, boolean
            locked) {
        this.id = id;
        this.name = name;
        this.imageUrl = imageUrl;
        this.latitude = latitude;
        this.longitude = longitude;
        this.speed = speed;
        this.course = course;
        this.position = position;
        this.state = state;
        this.positionTime = positionTime;
        this.locked = locked;
    }

    /**
     * Scans orders in array order, and every non-matching order with a state below COMPLETED adds
     * one to count. For example, states COMPLETED, STARTED and NOT_STARTED ahead of the wanted id
     * give position 2. Each order scanned must have an id, and each skipped one a state, or
     * JSONException is thrown. Returns null when no order has that id, including for an empty
     * array. The order time is parsed in the merchant's zone, and a missing locked key reads as
     * false.
     */
    public static Driver fromJSONWithOrderIDAndTZ(JSONObject object, long orderId, DateTimeZone merchantTimeZone) throws JSONException {
        JSONArray orders = object.getJSONArray(JSON_ORDERS);
        int count = 0;
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (order.getLong(JSON_ID) == orderId) {
                return new Driver(object.getLong(JSON_ID), object.getString(JSON_DRIVER_NAME), object.getString(JSON_DRIVER_IMAGE_URL), object.getDouble(JSON_LATITUDE), object
                        .getDouble(JSON_LONGITUDE), object.getDouble(JSON_SPEED), object.getDouble(JSON_COURSE), count, order.getInt(JSON_STATE), DateTime.parse(order.getString(JSON_TIME), Container
                        .obtain(DateTimeFormatter.class).withZone(merchantTimeZone)), order.optBoolean(JSON_LOCKED));
            } else {
                if (order.getInt(JSON_STATE) < COMPLETED) {
                    ++count;
                }
            }
        }
        return null;
    }

    public long getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getState() {
        return state;
    }

    public int getPosition() {
        return position;
    }

    public DateTime getPositionTime() {
        return positionTime;
    }

    /**
     * Same round-corner scheme as a category thumbnail, radius size / 2, but without Thumbor's
     * smart crop. Null when the image text is null or empty.
     */
    public String getImageUrl(int size) {
        return (imageUrl != null && !imageUrl.isEmpty()) ? Container.obtain(Thumbor.class).buildImage(imageUrl).resize(size, size).filter(ThumborUrlBuilder.roundCorner(size / 2),
                ThumborUrlBuilder.format(ThumborUrlBuilder.ImageFormat.JPEG)).toUrl() : null;
    }

    public double getSpeed() {
        return speed;
    }

    public double getCourse() {
        return course;
    }

    /**
     * Strips surrounding whitespace on each read; the stored name keeps it.
     */
    public String getName() {
        return name.trim();
    }

    public boolean isLocked() {
        return locked;
    }
}
