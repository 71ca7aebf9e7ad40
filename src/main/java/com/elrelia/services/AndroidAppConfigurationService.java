/*
 * Supplies customer app settings by combining three sources. Most values come from a
 * ConfigurationLoader, postcode formatting goes to a configuration service class found by
 * reflection at construction, and the URL scheme is read from the app's manifest meta-data. The
 * configured postcode keyboard name is translated into an Android InputType constant.
 */
package com.elrelia.services;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;

import com.wellavan.ioc.Inject;
import com.elrelia.config.ConfigurationLoader;
import com.elrelia.service.CustomerAppConfigurationService;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Locale;

public class AndroidAppConfigurationService implements CustomerAppConfigurationService {

    /**
     * Holds the instance created by reflection in the constructor; only the postcode formatting
     * calls go to it.
     */
    private final CustomerAppConfigurationService wrappedConfigurationService;
    private final Context context;
    private final ConfigurationLoader loader = new ConfigurationLoader();

    /**
     * Construction fails with one of the declared reflection exceptions if the class is missing or
     * has no public constructor taking a single boolean. The instance is built with true as that
     * argument.
     */
    @Inject
    public AndroidAppConfigurationService(Context context) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {

        String name1 = "laundro";
        // Capitalises the first letter, so the class loaded is
        // com.elrelia.service.LaundroConfigurationService.
        String toUpperCase = name1.substring(0, 1).toUpperCase() + name1.substring(1);
        Class<?> classTag = Class.forName("com.elrelia.service." + toUpperCase + "ConfigurationService");
        Constructor<?> constructor = classTag.getConstructor(Boolean.TYPE);

        wrappedConfigurationService = (CustomerAppConfigurationService) constructor.newInstance(true);
        this.context = context;
    }

    @Override
    public String getAppName() {
        return loader.getAppName();
    }

    @Override
    public String getUrlScheme() {
        try {
            // Looks up this app's own application info by the running package name, with meta-data
            // included; a NameNotFoundException is rethrown as a RuntimeException.
            Bundle bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;

            return bundle.getString("url.scheme");
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("url.scheme not loaded into Manifest", e);
        }
    }

    @Override
    public boolean isProduction() {
        // Fixed to true, whatever the loader holds.
        return true;
    }

    @Override
    public List<Locale> getSupportedLocales() {
        return loader.getSupportedLocales();
    }

    @Override
    public boolean supportsPostcodes() {
        return loader.supportsPostcodes();
    }

    @Override
    public boolean supportsTown() {
        return loader.supportsTown();
    }

    @Override
    public int getPostcodeKeyboardType() {
        // Maps the configured keyboard name to an InputType class. None configured means text; any
        // value other than "TEXT" or "NUMERIC" throws.
        switch (loader.getPostcodeKeyboardType()) {
            case "":
            case "TEXT":
                return InputType.TYPE_CLASS_TEXT;

            case "NUMERIC":
                return InputType.TYPE_CLASS_NUMBER;

            default:
                throw new UnsupportedOperationException("Postcode Keyboard type not found: " + loader.getPostcodeKeyboardType());
        }
    }

    @Override
    public int getDefaultMerchantId() {
        return loader.getDefaultMerchantId();
    }

    @Override
    public String formatPostcode(String postcode, boolean includingSpace) {
        // Postcode formatting rules come from the reflected service, not from the loader.
        return wrappedConfigurationService.formatPostcode(postcode, includingSpace);
    }

    @Override
    public String getDefaultMerchantTimeZone() {
        return loader.getDefaultMerchantTimeZone();
    }

    @Override
    public String outwardPostcode(String postcode) {
        // Like formatPostcode, this is handled by the reflected service.
        return wrappedConfigurationService.outwardPostcode(postcode);
    }

    @Override
    public boolean canRefineAddressLocation() {
        return loader.canRefineAddressLocation();
    }

    @Override
    public List<String> getSupportedCountryNames() {
        return loader.getSupportedCountryNames();
    }

    @Override
    public boolean supportsInlineCreditCardEditing() {
        return loader.supportsInlineCreditCardEditing();
    }
}
