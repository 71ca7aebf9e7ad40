// Stand-in for Play services' (old) AutocompleteFilter: the stand-in search finds nothing in any country.
package com.google.android.gms.location.places;

public final class AutocompleteFilter {

    private AutocompleteFilter() {
    }

    public static final class Builder {

        public Builder setCountry(String countryCode) {
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter();
        }
    }
}
