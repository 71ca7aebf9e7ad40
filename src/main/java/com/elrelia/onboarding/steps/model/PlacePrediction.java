/*
 * Holds one place suggestion: full text, two display lines, place ID, coordinates, country code,
 * and image and enabled flags. Every public constructor routes through the Builder. The builder
 * fills its fields from either an autocomplete prediction or a place likelihood, falling back to
 * the defaults given to newBuilder when that source is null. Text from a prediction also has a
 * trailing supported country name and its separators stripped from the second line. Coordinates
 * and country code stay settable after construction.
 */
package com.elrelia.onboarding.steps.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.PlaceLikelihood;
import com.wellavan.ioc.Container;
import com.elrelia.common.utils.TextUtils;
import com.elrelia.service.CustomerAppConfigurationService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlacePrediction {

  /**
   * This ID is used when no prediction or likelihood supplies one, and it is also the builder's
   * starting place ID.
   */
  private static final String DEFAULT_PLACE_ID = "-1";

  private String fullText;
  private String primaryText;
  private String secondaryText;
  private String placeId = DEFAULT_PLACE_ID;
  private boolean isImage;
  private boolean enabled;
  private String countryCode;
  private double latitude;
  private double longitude;



  /**
   * The fields are copied from the builder; coordinates and country code go through the public
   * setters, which stay usable afterwards.
   */
  private PlacePrediction(Builder builder) {
    this.fullText = builder.fullText;
    this.primaryText = builder.primaryText;
    this.secondaryText = builder.secondaryText;
    this.placeId = builder.placeId;
    this.setLatitude(builder.latitude);
    this.setLongitude(builder.longitude);
    this.setCountryCode(builder.countryCode);
    this.isImage = builder.isImage;
    this.enabled = builder.isEnabled;
  }

  /**
   * No source is applied here, so fullText and both lines stay the builder's empty start values,
   * the ID is "-1" and the coordinates are 0.0. Only the two flags are set.
   */
  public PlacePrediction(boolean isImage, boolean enabled){
    this (newBuilder("", DEFAULT_PLACE_ID)
      .withIsImage(isImage)
      .withEnabled(enabled));
  }

  public PlacePrediction(@Nullable AutocompletePrediction autocompletePrediction, String placeFieldText, boolean enabled) {
    // An autocomplete entry carries no coordinates, so this passes 0.0, 0.0 and an empty country
    // code.
    this(autocompletePrediction, placeFieldText, 0.0, 0.0, "", enabled);
  }

  /**
   * Passing "" as the default full text leaves the second line empty when the likelihood is
   * present. The coordinates come from the place's LatLng.
   */
  public PlacePrediction(@NonNull PlaceLikelihood placeLikelihood){
    this (newBuilder("", DEFAULT_PLACE_ID)
      .withLikelihood(placeLikelihood)
      .withCountryCode("")
      .withEnabled(true));
  }


  public PlacePrediction(@Nullable AutocompletePrediction autocompletePrediction, String placeFieldText, double latitude, double longitude, String countryCode, boolean enabled){
    // The field text is the fallback full text and first line if the prediction is null. The
    // explicit coordinates and country are applied after the prediction, so they always win.
    this (newBuilder(placeFieldText, DEFAULT_PLACE_ID)
      .withPrediction(autocompletePrediction)
      .withLatitude(latitude)
      .withLongitude(longitude)
      .withCountryCode(countryCode)
      .withEnabled(enabled));
  }

  /**
   * These defaults are read only by withLikelihood and withPrediction, and only when they receive
   * null.
   */
  public static Builder newBuilder(String defaultFullText, String defaultPlaceId){
    return new Builder(defaultFullText, defaultPlaceId);
  }

  public static final class Builder{
    private final String defaultFullText;
    private final String defaultPlaceId;
    private String fullText = "";
    private String primaryText = "";
    private String secondaryText = "";
    private String placeId = DEFAULT_PLACE_ID;
    private double latitude = 0.0;
    private double longitude = 0.0;
    private String countryCode = "";
    private boolean isImage = false;
    private boolean isEnabled = false;

    private Builder(String defaultFullText, String defaultPlaceId) {
      this.defaultFullText = defaultFullText;
      this.defaultPlaceId = defaultPlaceId;
    }
    /**
     * A null likelihood resets texts, ID and coordinates to the defaults. A non-null one takes
     * address, name, ID and position from its place and uses the default full text as the second
     * line.
     */
    public Builder withLikelihood(@Nullable PlaceLikelihood likelihood){
      if (likelihood == null){
        fullText = defaultFullText;
        primaryText = defaultFullText;
        secondaryText = "";
        placeId = defaultPlaceId;
        latitude = 0.0;
        longitude = 0.0;
      } else {
        fullText = likelihood.getPlace().getAddress().toString();
        primaryText = likelihood.getPlace().getName().toString();
        secondaryText = defaultFullText;
        placeId = likelihood.getPlace().getId();
        latitude = likelihood.getPlace().getLatLng().latitude;
        longitude = likelihood.getPlace().getLatLng().longitude;
      }
      return this;
    }
    /**
     * Unlike withLikelihood, this never touches latitude or longitude, so values set before or
     * after it stay.
     */
    public Builder withPrediction(@Nullable AutocompletePrediction prediction) {
      if (prediction == null) {
        fullText = defaultFullText;
        primaryText = defaultFullText;
        secondaryText = "";
        placeId = defaultPlaceId;
      } else {
        // Null is passed as the highlight style for each text part, and the result is converted to
        // a String.
        fullText = prediction.getFullText(null).toString();
        primaryText = prediction.getPrimaryText(null).toString();
        secondaryText = removeCountryFromSecondaryText(prediction.getSecondaryText(null).toString());
        placeId = prediction.getPlaceId();
      }
      return this;
    }

    public Builder withLatitude(double latitude) {
      this.latitude = latitude;
      return this;
    }

    public Builder withLongitude(double longitude) {
      this.longitude = longitude;
      return this;
    }

    public Builder withCountryCode(String countryCode) {
      this.countryCode = countryCode;
      return this;
    }

    public Builder withIsImage(boolean isImage) {
      this.isImage = isImage;
      return this;
    }

    public Builder withEnabled(boolean isEnabled) {
      this.isEnabled = isEnabled;
      return this;
    }


    /**
     * Group 1 is the shortest prefix that ends in a character other than space, comma or dash. For
     * example, "Leeds, " gives "Leeds", while an empty or separator-only string does not match.
     */
    private static final Pattern PUNCTUATION_REMOVAL_PATTERN = Pattern.compile("^(.*?[^ ,\\-])[ ,\\-]*$");

    /**
     * The text is trimmed, then a matching country suffix is removed. For example, with "UK"
     * supported, "Leeds, UK" becomes "Leeds, " and then "Leeds". Empty or null-like input returns
     * "".
     */
    private String removeCountryFromSecondaryText(String secondaryText) {
      if (TextUtils.isEmpty(secondaryText)) {
        return "";
      }

      String withoutCountry = secondaryText.trim();

      // The supported country names come from the shared app configuration container on every
      // call.
      CustomerAppConfigurationService customerAppConfigurationService = Container.obtain(CustomerAppConfigurationService.class);

      for (String country : customerAppConfigurationService.getSupportedCountryNames()) {
        if (withoutCountry.endsWith(country)) {
          withoutCountry = withoutCountry.substring(0, withoutCountry.length() - country.length());
          // now try and strip any trailing punctuation such as a comma or dash left before the country
          Matcher matcher = PUNCTUATION_REMOVAL_PATTERN.matcher(withoutCountry);
          // The loop stops only after a successful tidy. If cutting the country leaves nothing the
          // pattern can match, the shortened string is kept and later country names are still
          // tried.
          if (matcher.find()){
            withoutCountry = matcher.group(1);
            break;
          }
        }
      }
      return withoutCountry;
    }

    public PlacePrediction build(){
      return new PlacePrediction(this);
    }
  }

  /**
   * Anything that renders this object as a string shows its full text.
   */
  @Override
  public String toString() {
    return getFullText();
  }

  public String getFullText(){
    return fullText;
  }

  public boolean isImage() {
    return isImage;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public String getPlaceId() {
    return placeId;
  }

  public double getLatitude() {
    return latitude;
  }

  public void setLatitude(double latitude) {
    this.latitude = latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  public void setLongitude(double longitude) {
    this.longitude = longitude;
  }

  public String getCountryCode() {
    return countryCode;
  }

  public void setCountryCode(String countryCode) {
    this.countryCode = countryCode;
  }

  /**
   * The first line is the primary text: the prediction's main text, the place name, or the
   * fallback text.
   */
  public String getLine1() {
    return primaryText;
  }

  /**
   * The second line is the secondary text with the country removed, or empty.
   */
  public String getLine2() {
    return secondaryText;
  }

}
