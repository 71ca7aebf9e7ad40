/*
 * Holds one immutable location fix, with every value set once by the constructor. Only latitude
 * and longitude have getters; speed, bearing, time and accuracy can be read only through toString.
 */
package com.wellavan.service;

import org.joda.time.DateTime;

/**
 * A location fix, independent of android.location.Location.
 */
public class Location {

    private final double latitude;
    private final double longitude;
    private final float speed;
    private final float bearing;
    /**
     * May be null, and toString then prints "time=null" through string concatenation.
     */
    private final DateTime time;
    private final float accuracy;

    public Location(double latitude, double longitude, float speed, float bearing, DateTime time, float accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.speed = speed;
        this.bearing = bearing;
        this.time = time;
        this.accuracy = accuracy;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        return "Location{" + latitude + "," + longitude + " speed=" + speed + " bearing=" + bearing
                + " time=" + time + " accuracy=" + accuracy + "}";
    }
}
