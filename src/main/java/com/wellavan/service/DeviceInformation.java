package com.wellavan.service;

/**
 * The interface wrapper around the concrete DeviceInformation implementation.
 */
public interface DeviceInformation {

    /**
     * @return the name of the hardware platform the app is running on e.g. iPad5,4
     */
    String getDevicePlatform();

    /**
     * @return the name of the host
     */
    String getHostName();

    /**
     * @return the assigned name of the device
     */
    String getDeviceName();

    /**
     * @return a unique identifier for the app on this device.
     */
    String getDeviceIdentifier();

    /**
     * @return the advertising identifier of the device so you can associate resources with a particular advertising identifier.
     */
    String getAdvertisingIdentifier();

    /**
     * @return the version number of the app e.g. 2.1.5
     */
    String getAppVersionNumber();

    /**
     * @return the build number of the app
     */
    String getAppBuildNumber();

    /**
     * @return the android version that the app is compiled for e.g. 6.0, 6.0.1, 7.0 etc.
     */
    String getAppOSVersion();

    /**
     * @return true if the phone has a mobile network.
     */
    boolean canMakePhoneCalls();

    /**
     * Make a phone call by routing the call to the phone application.
     * @param phoneNumber the number to call.
     */
    void makePhoneCall(String phoneNumber);

    /**
     * Register new time listener
     */
    void addTimeChangeListener(TimeChangeListener listener);

    /**
     * Returns the users mobile network country
     */
    String getMobileNetworkCountry();

    /**
     * Whether the device can connect to and add calendar entries.
     */
    boolean canUpdateCalendar();

    /**
     * Measure of the GSM strength currently experienced by the device.
     */
    int getSignalStrength();

    /**
     * Returns whether the device supports tapping to pay with a card using Apple Pay
     * @return true if Apple Pay is supported by the device, and false otherwise
     */
    boolean supportsApplePay();

    /**
     * Returns whether the device supports tapping to pay with a card using Amazon Pay
     * @return true if Amazon Pay is supported by the device, and false otherwise
     */
    boolean supportsAmazonPay();

    /**
     * Returns whether the device supports tapping to pay with a card using Android Pay
     * @return true if Android Pay is supported by the device, and false otherwise
     */
    boolean supportsAndroidPay();
}
