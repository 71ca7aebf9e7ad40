/*
 * Turns raw accelerometer readings into higher-level events for callers of the
 * AccelerometerService interface. start hands a type and listener to the inner SensorFactory,
 * which builds the matching HBSensor, registers it with the system SensorManager and keeps it in a
 * map by type so that stop and stopAll can unregister it later. Only type 1, the ShakeSensor, is
 * built. It filters gravity out of each reading and calls the listener once enough strong
 * movements land within a short window.
 */
package com.elrelia.services;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.wellavan.ioc.Inject;
import com.wellavan.service.AccelerometerService;
import com.wellavan.service.AccelerometerServiceListener;

import java.util.HashMap;
import java.util.Map;

public class AndroidAccelerometerService implements AccelerometerService {
    private final SensorManager sensorManager;
    private final SensorFactory factory;
    /**
     * Holds the most recently built ShakeSensor, set by SensorFactory.registerType, and stays null
     * until type 1 has been started.
     */
    private ShakeSensor shakeSensor;

    @Inject
    public AndroidAccelerometerService(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        factory = new SensorFactory();
    }

    public ShakeSensor getShakeSensor() {
        return shakeSensor;
    }

    @Override
    public void start(int type, AccelerometerServiceListener listener) {
        factory.registerType(type, listener);
    }

    @Override
    public void stop(int type) {
        factory.unregisterType(type);
    }

    @Override
    public void stopAll() {
        factory.unregisterAll();
    }

    /**
     * Common type for the sensors SensorFactory can build and keep in its map.
     */
    private interface HBSensor extends SensorEventListener {

    }

    public class ShakeSensor implements HBSensor {

        /**
         * Weight of the previous gravity estimate in the low-pass filter; each new reading
         * contributes the remaining 0.2.
         */
        private static final float ALPHA = 0.8f; // constant for our filter below
        private float[] gravity = new float[3];
        private final AccelerometerServiceListener listener;
        private final int MOV_THRESHOLD = 13;
        private static final int MOV_COUNTS = 5;
        private static final int SHAKE_WINDOW_TIME_INTERVAL = 750; //ms
        private long firstMovTime;
        private int counter;

        public ShakeSensor(AccelerometerServiceListener listener) {
            this.listener = listener;
        }

        /**
         * Counts readings whose filtered acceleration reaches MOV_THRESHOLD. The first sets
         * counter to 1 and starts the window. Later ones within SHAKE_WINDOW_TIME_INTERVAL of it
         * add to counter, and the listener fires on the fifth hit and on every further hit inside
         * the same window.
         */
        public void shaken(float x, float y, float z) {
            float maxAcceleration = calcMaxAcceleration(x, y, z);
            if (maxAcceleration >= MOV_THRESHOLD) {
                Log.d("SwA", "Max Acc [" + maxAcceleration + "]");
                if (counter == 0) {
                    counter++;
                    firstMovTime = System.currentTimeMillis();
                    Log.d("SwA", "First mov..");
                } else {
                    long now = System.currentTimeMillis();

                    if ((now - firstMovTime) < SHAKE_WINDOW_TIME_INTERVAL) {
                        counter++;
                        Log.d("SwA", "Mov counter [" + counter + "]");

                        if (counter >= MOV_COUNTS && listener != null) {
                            listener.iSensed(1);
                        }
                    } else {
                        // A hit after the window has expired restarts the count with this hit as
                        // the first, so counter becomes 1 and the window begins now.
                        resetAllData();
                        counter++;
                    }
                }
            }
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            shaken(event.values[0], event.values[1], event.values[2]);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        /**
         * For example, starting from zero gravity, a reading of z = 9.8 gives gravity[2] = 0.2 *
         * 9.8 = 1.96 and a z acceleration of 7.84. The largest signed axis is returned, so a
         * movement that is strongly negative on every axis never reaches the threshold.
         */
        private float calcMaxAcceleration(float x, float y, float z) {

            gravity[0] = calcGravityForce(x, 0);
            gravity[1] = calcGravityForce(y, 1);
            gravity[2] = calcGravityForce(z, 2);

            float accelationX = x - gravity[0];
            float accelationY = y - gravity[1];
            float accelationZ = z - gravity[2];

            return Math.max(Math.max(accelationX, accelationY), accelationZ);

        }

        private float calcGravityForce(float currentVal, int index) {
            return ALPHA * gravity[index] + (1 - ALPHA) * currentVal;
        }

        private void resetAllData() {
            Log.d("SwA", "Reset all data");
            counter = 0;
            firstMovTime = System.currentTimeMillis();
        }
    }

    private class SensorFactory {

        private Map<Integer, HBSensor> activetypes = new HashMap<>();

        SensorFactory() {
        }

        /**
         * Unsupported types throw before anything is registered. The new sensor is registered at
         * the fastest delay before the map is updated, so a replaced sensor is only unregistered
         * after its successor is already listening.
         */
        void registerType(int type, AccelerometerServiceListener listener) {
            HBSensor sensor;
            switch (type) {
                case 1:
                    sensor = new ShakeSensor(listener);
                    shakeSensor = (ShakeSensor) sensor;
                    break;
                default:
                    throw new UnsupportedOperationException("Type not supported! " + type);
            }

            sensorManager.registerListener(sensor, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
            // Registering the same type again replaces the map entry and its listener.
            HBSensor previous = activetypes.put(type, sensor);
            if (previous != null) {
                sensorManager.unregisterListener(previous);
            }
        }

        void unregisterType(int type) {
            sensorManager.unregisterListener(activetypes.get(type));
            activetypes.remove(type);
        }

        void unregisterAll() {
            for (Integer temp : activetypes.keySet()) {
                unregisterType(temp);
            }
            activetypes = new HashMap<>();
        }
    }
}
