/*
 * Answers device and app questions for the shared DeviceInformation interface, using Android
 * system services and build properties. Construction starts a background thread running run, which
 * asks the advertising ID client for the ID and stores it in a volatile field.
 * getAdvertisingIdentifier therefore returns null until that thread has finished, and stays null
 * if the lookup failed. Time changes are forwarded to the one listener last registered.
 */
package com.elrelia.services;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.wellavan.ioc.Inject;
import com.wellavan.service.DeviceInformation;
import com.wellavan.service.TimeChangeListener;
import com.wellavan.utils.HPExternalIntentBuilder;
import com.elrelia.common.utils.TextUtils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Locale;

public class AndroidDeviceInformation implements DeviceInformation, Runnable {

    private final Context context;
    /**
     * Written once by the background thread in run and read from other threads; volatile makes the
     * written value visible to them.
     */
    private volatile String advertisingIdentifier;
    private TimeChangeListener timeChangeListener;

    @Inject
    public AndroidDeviceInformation(Context context) {

        this.context = context;

        // getAdvertisingIdInfo must not run on the main thread, so the lookup runs on its own
        // thread and the constructor returns without waiting for it.
        new Thread(this).start();
    }

    @Override
    public String getDeviceIdentifier() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public String getHostName() {
        // Reads the net.hostname property through a reflected, non-public Build.getString; any
        // failure leaves the result null.
        String name = null;

        try {
            Method _mSystemProperties = android.os.Build.class.getDeclaredMethod("getString", String.class);
            _mSystemProperties.setAccessible(true);
            name = _mSystemProperties.invoke(null, "net.hostname").toString();
        } catch (Exception e) {
            // ignore
        }

        return name;
    }

    @Override
    public int getSignalStrength() {
        return 0;
    }

    @Override
    public String getDevicePlatform() {
        return "android";
    }

    @Override
    public String getDeviceName() {
        return android.os.Build.MODEL;
    }

    @Override
    public String getAppOSVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    @Override
    public String getAppBuildNumber() {
        return "102004003";
    }

    @Override
    public String getAppVersionNumber() {
        return "1.20.4_3";
    }

    @Override
    public String getMobileNetworkCountry() {
        // Starts from the default locale's country and prefers the SIM's country, then the
        // network's. For example, a SIM ISO of "gb" gives "GB". With no usable SIM value, a
        // roaming or CDMA phone keeps the locale country.
        String iso = Locale.getDefault().getCountry();

        TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (mTelephonyMgr != null) {
            // find sim provider region from sim card and force uppercase
            String simIso = mTelephonyMgr.getSimCountryIso();
            if (simIso != null && simIso.length() == 2) {
                iso = simIso.toUpperCase(Locale.US); // Country codes are always TWO CHARACTERS LONG
            }
            // otherwise fall back to the phone provider network
            else if (!mTelephonyMgr.isNetworkRoaming() && mTelephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                // Reached only when the SIM gave no two-letter code; while roaming, the network
                // country is the visited one, so it is not used then.
                String networkIso = mTelephonyMgr.getNetworkCountryIso();
                if (networkIso != null && networkIso.length() == 2) {
                    iso = networkIso.toUpperCase(Locale.US);
                }
            }
        }
        return iso;
    }

    @Override
    public boolean canUpdateCalendar() {
        return true;
    }

    /**
     * True only when READ_PHONE_STATE is granted and the phone reports a non-empty line-1 number;
     * without the permission, the number is never read.
     */
    @Override
    public boolean canMakePhoneCalls() {

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            String phone = telephonyManager.getLine1Number();
            return TextUtils.isNotEmpty(phone);
        }

        return false;
    }

    @Override
    public void makePhoneCall(String phoneNumber) {
        HPExternalIntentBuilder.dial(context, phoneNumber);
    }

    @Override
    public boolean supportsApplePay() {
        return false;
    }

    @Override
    public boolean supportsAndroidPay() {
        return false;
    }

    @Override
    public boolean supportsAmazonPay() {
        return false;
    }

    @Override
    public String getAdvertisingIdentifier() {
        return advertisingIdentifier;
    }

    @Override
    public void run() {

        AdvertisingIdClient.Info info = null;
        // Each failure the client can report is logged and leaves info null, so
        // advertisingIdentifier stays unset.
        try {
            info = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException e) {
            Log.e(AdvertisingIdClient.class.getSimpleName(), e.getMessage(), e);
        } catch (IllegalStateException e) {
            Log.e(AdvertisingIdClient.class.getSimpleName(), e.getMessage(), e);
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e(AdvertisingIdClient.class.getSimpleName(), e.getMessage(), e);
        } catch (GooglePlayServicesRepairableException e) {
            Log.e(AdvertisingIdClient.class.getSimpleName(), e.getMessage(), e);
        }

        try {
            // getId is guarded as well, so no exception from it escapes the background thread.
            if (info != null) {
                advertisingIdentifier = info.getId();
            } else {
                Log.d(AdvertisingIdClient.class.getSimpleName(), "No advertising id available");
            }
        } catch (Exception e) {
            Log.e(e.getClass().getSimpleName(), e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void addTimeChangeListener(TimeChangeListener timeChangeListener) {
        // Only one listener is held; a second call replaces the first.
        this.timeChangeListener = timeChangeListener;
    }

    /**
     * Forwards to the registered listener, or does nothing if none is set.
     */
    public void timeChanged() {
        if (this.timeChangeListener != null) {
            this.timeChangeListener.timeChanged();
        }
    }
}
