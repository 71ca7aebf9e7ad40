/*
 * Immutable, serializable address built from geocoding results. The main constructor turns null
 * into "" for most string fields. It keeps subAdminArea, adminArea, locality and subLocality as
 * given, so those four can be null. The copy constructor rebuilds an address with only the postal
 * code replaced. toJSONObject writes just the area fields.
 */
package com.wellavan.service;

import com.wellavan.request.JSONSerializable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Identical to Address from Android SDK except it is serializable.
 */
public class GeocodedAddress implements Serializable, JSONSerializable {

    /**
     * Fixed so serialized instances stay readable; changing it makes existing serialized data fail
     * to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = -7279382514258074083L;
    private final String phone;
    private final String premises;
    private final double latitude;
    private final double longitude;
    private final String featureName;
    private final String postalCode;
    private final String subAdminArea;
    private final String adminArea;
    private final String countryCode;
    private final String countryName;
    private final String locality;
    private final String subLocality;
    private final String subThoroughfare;
    private final String thoroughfare;
    private final String url;

    /**
     * Copy constructor with a replacement postal code
     *
     * @param other the address to copy
     * @param postalCode the postal code to use
     */
    public GeocodedAddress(GeocodedAddress other, String postalCode) {
        // Goes through the main constructor, so a null postalCode becomes "" here too, and the
        // other values come from the getters of an already-normalized address; a null other throws
        // NullPointerException.
        this(other.getPhone(),
                other.getPremises(),
                other.getLatitude(),
                other.getLongitude(),
                other.getFeatureName(),
                postalCode,
                other.getSubAdminArea(),
                other.getAdminArea(),
                other.getCountryCode(),
                other.getCountryName(),
                other.getLocality(),
                other.getSubLocality(),
                other.getSubThoroughfare(),
                other.getThoroughfare(),
                other.getUrl());
    }

    public GeocodedAddress(String phone, String premises, double latitude, double longitude,
                           String featureName,
                           String postalCode,
                           String subAdminArea,
                           String adminArea,
                           String countryCode,
                           String countryName,
                           String locality,
                           String subLocality,
                           String subThoroughfare,
                           String thoroughfare,
                           String url) {
        // Replacing null with "" means these getters and toString never yield null for these
        // fields.
        this.phone = phone == null ? "" : phone;
        this.premises = premises == null ? "" : premises;
        this.latitude = latitude;
        this.longitude = longitude;
        this.featureName = featureName == null ? "" : featureName;
        this.postalCode = postalCode == null ? "" : postalCode;
        // subAdminArea and adminArea are stored as passed, so null reaches their getters, toString
        // and the JSON output.
        this.subAdminArea = subAdminArea;
        this.adminArea = adminArea;
        this.countryCode = countryCode == null ? "" : countryCode;
        this.countryName = countryName == null ? "" : countryName;
        // locality and subLocality are likewise kept as given, so a null reaches their getters and
        // the JSON.
        this.locality = locality;
        this.subLocality = subLocality;
        this.subThoroughfare = subThoroughfare == null ? "" : subThoroughfare;
        this.thoroughfare = thoroughfare == null ? "" : thoroughfare;
        this.url = url == null ? "" : url;
    }

    public String getPremises() {
        return premises;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getFeatureName() {
        return featureName;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getSubAdminArea() {
        return subAdminArea;
    }

    public String getAdminArea() {
        return adminArea;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getLocality() {
        return locality;
    }

    public String getSubLocality() {
        return subLocality;
    }

    public String getSubThoroughfare() {
        return subThoroughfare;
    }

    public String getThoroughfare() {
        return thoroughfare;
    }

    public String getUrl() {
        return url;
    }

    public String getPhone() {
        return phone;
    }

    @Override
    public String toString() {
        // Prints every field; the four fields that keep null show as 'null' inside quotes.
        return "LocationServiceAddress{" +
                "phone='" + phone + '\'' +
                ", premises='" + premises + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", featureName='" + featureName + '\'' +
                ", postalCode='" + postalCode + '\'' +
                ", subAdminArea='" + subAdminArea + '\'' +
                ", adminArea='" + adminArea + '\'' +
                ", countryCode='" + countryCode + '\'' +
                ", countryName='" + countryName + '\'' +
                ", locality='" + locality + '\'' +
                ", subLocality='" + subLocality + '\'' +
                ", subThoroughfare='" + subThoroughfare + '\'' +
                ", thoroughfare='" + thoroughfare + '\'' +
                ", url='" + url + '\'' +
                '}';
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        // Only the four area fields are written: adminArea under administrative_area_level_1 and
        // subAdminArea under administrative_area_level_2. Because org.json's put with a null value
        // removes the key, any of these fields that is null is simply absent from the result.
        JSONObject json = new JSONObject();
        json.put("locality", locality);
        json.put("sublocality", subLocality);
        json.put("administrative_area_level_1", adminArea);
        json.put("administrative_area_level_2", subAdminArea);
        return json;
    }
}
