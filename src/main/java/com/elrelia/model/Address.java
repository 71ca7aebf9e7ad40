/*
 * Immutable postal address with coordinates and a record of how they were obtained. It is built
 * from server JSON, from a platform geocoding result, from a bare postcode, or as a copy with some
 * fields changed. The constructor turns every text field into a non-null string and blanks town
 * and postcode when the customer app configuration does not support them, so every factory passes
 * through the same rules. toJSONObject writes the server form back, and toString joins the
 * non-blank parts onto separate lines for display.
 */
package com.elrelia.model;

import com.wellavan.ioc.Container;
import com.wellavan.provider.ConfigurationProvider;
import com.wellavan.request.JSONSerializable;
import com.wellavan.service.GeocodedAddress;
import com.elrelia.service.CustomerAppConfigurationService;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Address implements Serializable, JSONSerializable {

    private static final long serialVersionUID = 878394998287694797L;

    private static final String JSON_LINE_ONE = "line_1";
    private static final String JSON_LINE_TWO = "line_2";
    private static final String JSON_TOWN = "town";
    private static final String JSON_POSTCODE = "postcode";
    private static final String JSON_COUNTRY = "country";
    private static final String JSON_DELIVERY_NOTES = "delivery_notes";
    private static final String JSON_LATITUDE = "latitude";
    private static final String JSON_LONGITUDE = "longitude";
    private static final String JSON_GEOCODE_SOURCE = "geocode_source";

    private final long id;
    private final String line1;
    private final String line2;
    private final String town;
    private final String postCode;
    private final String country;
    private final String deliveryNotes;
    private final double latitude;
    private final double longitude;
    /**
     * Null on addresses from fromPostcode and fromAddressWithFields; a JSON null reads as
     * FAILED_GEOCODE.
     */
    private final GeocodeSource geocodeSource;

    /**
     * Country comes from the default merchant, coordinates are 0,0 and there is no geocode source.
     */
    public static Address fromPostcode(String postCode) {
        return new Address(0, "", "", "", postCode, Merchant.defaultMerchant().getCountry(), "", 0d, 0d, null);
    }

    /**
     * Keeps country, notes and coordinates from previous but drops its id and geocode source, so
     * the result is treated as a new address that has not been geocoded.
     */
    public static Address fromAddressWithFields(Address previous, String line1, String line2, String town, String postCode) {
        return new Address(0, line1, line2, town, postCode, previous.getCountry(), previous.getDeliveryNotes(), previous.getLatitude(), previous.getLongitude(), null);
    }

    /**
     * Resets the id to 0 but keeps the geocode source.
     */
    public static Address fromAddressWithDeliveryNotes(Address address, String deliveryNotes) {
        return new Address(0, address.getLine1(), address.getLine2(), address.getTown(), address.getPostcode(), address.getCountry(), deliveryNotes, address.getLatitude(), address.getLongitude(), address.getGeocodeSource());
    }

    /**
     * The only copy factory that keeps the id.
     */
    public static Address fromAddressWithLocation(Address address, double latitude, double longitude, String country, GeocodeSource geocodeSource) {
        return new Address(address.getId(), address.getLine1(), address.getLine2(), address.getTown(), address.getPostcode(), country, address.getDeliveryNotes(), latitude, longitude, geocodeSource);
    }

    public Address(long id, String line1, String line2, String town, String postCode, String country,
                   String deliveryNotes, double latitude, double longitude, GeocodeSource geocodeSource) {
        this.id = id;
        this.line1 = line1 != null ? line1 : "";
        this.line2 = line2 != null ? line2 : "";
        // Town and postcode are kept only when the configuration service supports them; otherwise
        // they are stored as empty strings.
        this.town = town != null && Container.obtain(CustomerAppConfigurationService.class).supportsTown() ? town : "";
        this.postCode = postCode != null && Container.obtain(CustomerAppConfigurationService.class).supportsPostcodes() ? postCode : "";
        this.country = country != null ? country : "";
        this.deliveryNotes = deliveryNotes != null ? deliveryNotes : "";
        this.latitude = latitude;
        this.longitude = longitude;
        this.geocodeSource = geocodeSource;
    }

    public static Address fromJSON(JSONObject json) throws JSONException {
        return new Address(
                json.getLong("id"),
                json.getString(JSON_LINE_ONE),
                json.optString(JSON_LINE_TWO),
                json.getString(JSON_TOWN),
                json.getString(JSON_POSTCODE),
                json.getString(JSON_COUNTRY),
                json.optString(JSON_DELIVERY_NOTES),
                json.optDouble(JSON_LATITUDE),
                json.optDouble(JSON_LONGITUDE),
                json.isNull(JSON_GEOCODE_SOURCE) ? GeocodeSource.FAILED_GEOCODE : GeocodeSource.valueOf(json.getString(JSON_GEOCODE_SOURCE).toUpperCase(Locale.ROOT))
        );
    }

    public static Address fromGeocodedAddress(GeocodedAddress geocodedAddress, String deliveryNotes) {

        String line1 = "";
        if (!geocodedAddress.getFeatureName().isEmpty() &&
                !geocodedAddress.getFeatureName().contains(geocodedAddress.getSubThoroughfare()) &&
                !geocodedAddress.getFeatureName().contains(geocodedAddress.getThoroughfare())) {
            line1 = geocodedAddress.getFeatureName().trim();
        }

        String line2 = "";
        if (geocodedAddress.getThoroughfare().isEmpty()) {             // No thoroughfare (road name)? => Leave line2 empty
            // No-op
        } else if (!geocodedAddress.getSubThoroughfare().isEmpty() &&
                geocodedAddress.getFeatureName().contains(geocodedAddress.getSubThoroughfare()) &&
                geocodedAddress.getFeatureName().contains(geocodedAddress.getThoroughfare())) {
            line2 = geocodedAddress.getSubThoroughfare().trim() + " " + geocodedAddress.getThoroughfare().trim(); // Got number and thoroughfare? => Use line2
        } else if (geocodedAddress.getFeatureName().contains(geocodedAddress.getSubThoroughfare()) &&
                !geocodedAddress.getFeatureName().contains(geocodedAddress.getThoroughfare())) {
            // Also reached when the number is empty, since contains("") is true. The result then
            // starts with a space, which the trim below removes.
            line2 = geocodedAddress.getSubThoroughfare().trim() + " " + geocodedAddress.getThoroughfare().trim(); // Got number and thoroughfare? => Use line2
        } else {
            // The feature name lacks the number, for example a named place, so only the street is
            // used.
            line2 = geocodedAddress.getThoroughfare().trim(); // Got only thoroughfare.
        }
        line2 = line2.trim();

        String town = "";
        // Locality is preferred, and sub-locality is used only when locality is empty.
        if (geocodedAddress.getLocality().isEmpty()) {      // Locality : city or town
            if (geocodedAddress.getSubLocality().isEmpty()) {
                // No-op
            } else {
                 town = geocodedAddress.getSubLocality().trim();
            }
        } else {  town = geocodedAddress.getLocality().trim(); }

        String postcode = "";
        if (geocodedAddress.getPostalCode().isEmpty()) {
            // No-op
        } else {
            postcode = geocodedAddress.getPostalCode().trim();
        }

        String countryCode = "";
        if (geocodedAddress.getCountryCode().isEmpty()) {
            // No-op
        } else {
            countryCode = geocodedAddress.getCountryCode().trim();
        }

        // Geocoded addresses are always new (id 0) and marked FULL_ADDRESS, whichever parts were
        // found.
        return new Address(0, // id
                line1, // line1
                line2, // line2
                town, // town/city
                postcode, // postcode
                countryCode, // countryCode
                deliveryNotes,
                geocodedAddress.getLatitude(),
                geocodedAddress.getLongitude(),
                GeocodeSource.FULL_ADDRESS
        );
    }


    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("id", id);
        result.put(JSON_LINE_ONE, line1);
        result.put(JSON_LINE_TWO, line2);
        result.put(JSON_TOWN, town);
        result.put(JSON_POSTCODE, postCode);
        result.put(JSON_DELIVERY_NOTES, deliveryNotes);
        result.put(JSON_LATITUDE, latitude);
        result.put(JSON_LONGITUDE, longitude);
        result.put(JSON_COUNTRY, country);

        // Both null and FAILED_GEOCODE leave the key out, and fromJSON reads a missing key back as
        // FAILED_GEOCODE.
        if (geocodeSource != null && geocodeSource != GeocodeSource.FAILED_GEOCODE) {
            result.put(JSON_GEOCODE_SOURCE, geocodeSource.name().toLowerCase(Locale.ROOT));
        }

        return result;
    }

    private Object readResolve() throws ObjectStreamException {
        return upgradeToCountry(this);
    }

    private static Address upgradeToCountry(Address address) {
        // The constructor never stores null, so a null country can only come from deserialization.
        // Such an address takes the default merchant's country and keeps its id and coordinates.
        if (address.country == null) {
            return fromAddressWithLocation(address, address.getLatitude(), address.getLongitude(), Merchant.defaultMerchant().getCountry(), address.getGeocodeSource());
        }
        return address;
    }

    public GeocodeSource getGeocodeSource() {
        return geocodeSource;
    }

    /**
     * Country, notes and coordinates are ignored, so an address that has only coordinates still
     * counts as empty.
     */
    public boolean isEmpty() {
        return line1.isEmpty() && line2.isEmpty() && town.isEmpty() && postCode.isEmpty();
    }

    public long getId() {
        return id;
    }

    public String getPostcode() {
        return postCode;
    }

    public String getLine1() {
        return line1;
    }

    public String getLine2() {
        return line2;
    }

    public String getTown() {
        return town;
    }

    public String getCountry() {
        return country;
    }

    public String getDeliveryNotes() {
        return deliveryNotes;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    /**
     * Prefixes a newline only for non-blank text, so whitespace alone gives an empty string.
     */
    private static String linebreak(String string) {
        return string.trim().isEmpty() ? "" : "\n"+string;
    }

    public boolean hasValidPostcode() {
        return isValidPostcode(postCode);
    }

    /**
     * The regex is read from configuration on every call and must match the whole postcode, as
     * String.matches requires.
     */
    public static boolean isValidPostcode(String postcode) {
        return postcode.matches(Container.obtain(ConfigurationProvider.class).getStringSetting("postcode_regex"));
    }

    @Override
    public String toString() {
        return (getLine1() + linebreak(getLine2()) + linebreak(getTown()) + linebreak(getPostcode())).trim();
    }

    public enum GeocodeSource {
        FAILED_GEOCODE,
        FULL_ADDRESS,
        WITHOUT_LINE1,
        WITHOUT_LINE2,
        POSTCODE_ONLY,
        OUTWARD_POSTCODE_ONLY,
        CUSTOM_LAT_LONG,
    }

    /**
     * Compares coordinates, notes, both lines, town and postcode. Id, country and geocode source
     * are ignored, so a copy with a different id still equals the original.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Address)) return false;

        Address address = (Address) other;
        if (Double.compare(address.latitude, latitude) != 0) return false;
        if (Double.compare(address.longitude, longitude) != 0) return false;
        if (deliveryNotes != null ? !deliveryNotes.equals(address.deliveryNotes) : address.deliveryNotes != null)
            return false;
        if (line1 != null ? !line1.equals(address.line1) : address.line1 != null) return false;
        if (line2 != null ? !line2.equals(address.line2) : address.line2 != null) return false;
        if (town != null ? !town.equals(address.town) : address.town != null) return false;
        if (postCode != null ? !postCode.equals(address.postCode) : address.postCode != null)
            return false;

        return true;
    }

    /**
     * Hashes the same fields as equals except delivery notes, which still gives equal addresses
     * the same hash.
     */
    @Override
    public int hashCode() {
        int result;
        long temp;
        result = line1 != null ? line1.hashCode() : 0;
        result = 31 * result + (line2 != null ? line2.hashCode() : 0);
        result = 31 * result + (postCode != null ? postCode.hashCode() : 0);
        result = 31 * result + (town != null ? town.hashCode() : 0);
        temp = Double.doubleToLongBits(latitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }
}
