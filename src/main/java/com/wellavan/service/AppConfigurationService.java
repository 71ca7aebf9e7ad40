package com.wellavan.service;

import java.util.List;
import java.util.Locale;

/**
 * Returns settings unique uo the app.
 */
public interface AppConfigurationService {

    /**
     * Keyboard types for the getPostcodeKeyboardType method
     */
    int KB_TEXT = 1;
    /**
     * KB_TEXT, KB_NUMERIC and KB_PHONE must stay distinct. getPostcodeKeyboardType reports its
     * choice as one of them, and a reused value could not be told apart.
     */
    int KB_NUMERIC = 2;
    int KB_PHONE = 3;

    /**
     * get the name of the app.
     */
    String getAppName();

    /**
     * Boolean to control access to postcode text fields
     * @return true if postcodes are required or used by the app
     */
    boolean supportsPostcodes();

    /**
     * @return true if town is also required or used by the app
     */
    boolean supportsTown();

    /**
     * The constant corresponding to the keyboard type to use for postcode text fields.
     * @return one of KB_TEXT, KB_NUMERIC, KB_PHONE
     */
    int getPostcodeKeyboardType();

    /**
     * Specifies which server url to use for API calls.
     * @return true to use the live service, false to use the QA service
     */
    boolean isProduction();

    /**
     * The set of locales supported by the app.
     */
    List<Locale> getSupportedLocales();

    /**
     * The scheme of URL that will be handled by the app.
     */
    String getUrlScheme();
}
