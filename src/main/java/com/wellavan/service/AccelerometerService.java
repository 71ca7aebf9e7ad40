package com.wellavan.service;

/**
 * Callers pass a sensor type to start and stop. TYPE_SHAKE is the only type constant this
 * interface defines.
 */
public interface AccelerometerService {

    public static final int TYPE_SHAKE = 1;//device was shaked or moved to and fro

    /**
     * Start the sensor and start notifying listeners of movement events
     *
     * @param sensorType the sensor to start, AccelerometerService.TYPE_SHAKE for shake detection
     * @param listener impl. of AccelerometerServiceListener to receive sensor notifications.
     */
    void start(int sensorType, AccelerometerServiceListener listener);

    /**
     * Stop listening for sensor events and stop the sensors
     *
     * @param sensorType the sensor to stop monitoring.
     */
    void stop(int sensorType);

    /**
     * stop the sensors and remove all listeners.
     */
    void stopAll();
}
