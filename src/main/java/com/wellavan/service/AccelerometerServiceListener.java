/*
 * Callback an AccelerometerService calls with the type of the sensor that fired.
 */
package com.wellavan.service;

public interface AccelerometerServiceListener {
    void iSensed (int sensorType);
}
