/*
 * Animates a map Marker through a queue of points, blending position and rotation over 250 ms per
 * point from a self-reposting Handler loop. addPathPoint queues a point and starts the loop. When
 * a segment ends, next(true) snaps the marker onto the reached point, drops it, and times the
 * following segment from the marker's current state. An empty queue sets shouldStop, and the next
 * tick ends the loop. A point added before that tick cancels the stop. Handler() binds to the
 * creating thread's Looper, so all calls belong on that thread.
 */
package com.wellavan.utils;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

public class MarkerAnimationHandler {

    /**
     * Called whenever a segment begins, with that segment's target position.
     */
    public interface MarkerAnimationListener {
        public void onStartNextPathPoint(LatLng nextPoint);
    }

    class MarkerPathPoint {

        LatLng position;

        float rotation;

        public MarkerPathPoint(LatLng position, float rotation) {
            this.position = position;
            this.rotation = rotation;
        }

        public LatLng getPosition() {
            return position;
        }

        public float getRotation() {
            return rotation;
        }
    }

    /**
     * Milliseconds per segment; the interpolation fraction is elapsed time divided by this value.
     */
    public static final long ANIMATION_DURATION = 250;

    Context context;

    Marker marker;

    MarkerAnimationListener markerAnimationListener;

    /**
     * isRunning stays true from start until a tick sees shouldStop. shouldStop is set only when
     * next finds the queue empty.
     */
    boolean isRunning = false, shouldStop = false;

    Handler handler;

    ArrayList<MarkerPathPoint> path;

    /**
     * The segment's starting position, rotation and uptime, captured in next and used as the
     * interpolation origin.
     */
    LatLng currentStartLatLng;

    float currentStartRotation;

    long currentStartTime;

    LinearInterpolator linearInterpolator;

    public MarkerAnimationHandler(Context context, Marker marker) {
        this.context = context;
        this.marker = marker;

        handler = new Handler();

        path = new ArrayList<>();

        linearInterpolator = new LinearInterpolator();
    }

    /**
     * Points are consumed in insertion order. Each call also tries to start or revive the loop.
     */
    public void addPathPoint(LatLng position, float rotation) {
        MarkerPathPoint markerPathPoint = new MarkerPathPoint(position, rotation);
        path.add(markerPathPoint);

        System.out.println("MARKER = addPathPoint " + position.toString() + " rotation = " + rotation);

        start();
    }

    /**
     * While the loop is stopping, clearing shouldStop keeps it alive, and next(false) restarts
     * timing from the marker's current position toward the new point. While it runs normally, the
     * new point simply waits in the queue.
     */
    private void start() {
        boolean wasStopping = shouldStop;
        shouldStop = false;

        if (isRunning) {
            if (wasStopping) {
                next(false);
            }
            return;
        }

        System.out.println("MARKER = START");

        next(false);

        isRunning = true;
        handler.post(runnable);
    }

    private void stop() {
        shouldStop = true;

        System.out.println("MARKER = SHOULD STOP");
    }

    private void next(boolean shouldRemoveFirst) {
        // Snapping to the exact target removes the small gap left by the last interpolated frame
        // before the point is dropped.
        if (shouldRemoveFirst && path.size() > 0) {
            MarkerPathPoint firstPoint = path.remove(0);

            marker.setPosition(firstPoint.getPosition());
        }

        // Only when points remain are the segment start values reset and the listener notified;
        // otherwise the loop is marked to stop.
        if (path.size() > 0) {
            currentStartTime = SystemClock.uptimeMillis();
            currentStartLatLng = marker.getPosition();
            currentStartRotation = marker.getRotation();

            if (markerAnimationListener != null) {
                markerAnimationListener.onStartNextPathPoint(path.get(0).getPosition());
            }
        } else {
            stop();
        }
    }

    public void setMarkerAnimationListener(MarkerAnimationListener markerAnimationListener) {
        this.markerAnimationListener = markerAnimationListener;
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Each tick computes t from elapsed time, capped at 1. For example, at 125 ms t is 0.5, and
     * the marker sits halfway in latitude and longitude. The target rotation is the point's
     * rotation plus 90, blended with the start rotation. A result below -180 is halved, so -200
     * becomes -100.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (shouldStop) {
                System.out.println("MARKER = LOOP STOPPED");
                isRunning = false;

                return;
            }

            isRunning = true;

            // The queue is non-empty here, because an empty queue always sets shouldStop and the
            // check above returns first.
            MarkerPathPoint targetPathPoint = path.get(0);
            long elapsed = SystemClock.uptimeMillis() - currentStartTime;
            float t = linearInterpolator.getInterpolation((float)elapsed/ANIMATION_DURATION);
            if (t > 1) {
                t = 1;
            }
            double lng = t * targetPathPoint.getPosition().longitude + (1 - t) * currentStartLatLng.longitude;
            double lat = t * targetPathPoint.getPosition().latitude + (1 - t) * currentStartLatLng.latitude;
            marker.setPosition(new LatLng(lat, lng));

            float rotation = t * (targetPathPoint.getRotation() + 90) + (1 - t) * currentStartRotation;

            if (-rotation > 180) {
                rotation /= 2;
            }

            marker.setRotation(rotation);

            // After advancing, the loop still reposts itself; the next tick either animates the
            // new segment or sees shouldStop and ends.
            if (t >= 1.0 || t < 0) {
                next(true);
            }

            // roughly one frame at 60 fps
            handler.postDelayed(runnable, 16);
        }
    };


}
