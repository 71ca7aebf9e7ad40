/*
 * Orders addresses so those in the given locale's country come first and the rest follow by
 * country code in string order. Each address is reduced to its country code and the comparison is
 * delegated to a LowestValueComparator seeded with the locale's country.
 */
package com.wellavan.services;

import android.location.Address;

import java.util.Comparator;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class LocaleCountryComparator implements Comparator<Address> {

    @Nonnull
    private final Comparator<String> countryComparator;

    /**
     * @param locale the locale of the country which should be prioritized.
     */
    LocaleCountryComparator(@Nonnull final Locale locale) {
        // Locale.getCountry gives the region code, e.g. "DE" for a German locale, or an empty
        // string if the locale has none.
        final String priorityCountry = locale.getCountry();
        countryComparator = new LowestValueComparator<>(priorityCountry, String::compareTo);
    }

    /**
     * @param address1 may be null
     * @param address2 may be null
     */
    @Override
    public int compare(@Nullable final Address address1, @Nullable final Address address2) {
        final String countryCode1 = countryCode(address1);
        final String countryCode2 = countryCode(address2);
        return countryComparator.compare(countryCode1, countryCode2);
    }

    @Nonnull
    private String countryCode(@Nullable final Address address) {
        String countryCode;
        if (address == null) {
            // Null addresses compare as the empty code, which sorts after the priority country but
            // before any other non-empty code.
            countryCode = "";
        } else {
            countryCode = address.getCountryCode();
        }
        return countryCode;
    }
}
