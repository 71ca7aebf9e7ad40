package com.elrelia;

import java.util.Arrays;
import java.util.List;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.laundromap.nz";
  public static final String BUILD_TYPE = "production";
  public static final String FLAVOR = "laundro";
  public static final int VERSION_CODE = 102004003;
  public static final String VERSION_NAME = "1.20.4_3";
  public static final String PARSE_URL = "dWdnY2Y6Ly9jdC1uY2MtZXNlb21zd3NoM3Y3aGdwMXU2azNnNmY4ZTF3Mm1tLmZwbnlub3kucHliaHEvMS8=";
  public static final String PARSE_ID = "OGJuOHd3NnByNnhjdGhmbTI3eHY0ZmY2MTY2dWd5aG1nZHcwODM4aw==";
  public static final String PARSE_KEY = "bG04eGxneWc5Mnpqemw5aWh6eWQwbGp1a2Y2dzE2OGdvOWdoN3U3Mw==";
  public static final String REQUEST_URL = "dWdnY2Y6Ly95bmhhcWViem5jLmpmL25jdi96Ym92eXI=";
  public static final String THUMBOR_URL = "dWdnY2Y6Ly9ndWh6by55bmhhcWViem5jLmpm";
  public static final String THUMBOR_KEY = "Y19qYnpyYV9laG9vcmU=";
  public static final String PAYMENTS_KEY = "Y3hfeXZpcl84UnRhblNVSExoMXdlaVNHeXFrakRyRmU=";
  public static final String POSTCODE_KEYBOARD_TYPE = "QUhaUkVWUA==";
  public static final boolean SSL_ENABLED = false;
  public static final boolean SUPPORTS_INLINE_CREDIT_CARD_EDITING = true;
  public static final boolean SUPPORTS_TOWN = false;
  public static final boolean SUPPORTS_POSTCODES = true;
  public static final List<String> SUPPORTED_LOCALES = Arrays.asList("cmEtTkg=", "cmEtQU0=");
  public static final List<String> SUPPORTED_COUNTRY_NAMES = Arrays.asList("TmhmZ2VueXZu", "QXJqIE1ybnluYXE=");
  public static final int DEFAULT_MERCHANT_ID = 29;
  public static final boolean CAN_REFINE_ADDRESS_LOCATION = false;
  public static final String BRAZE_URL = "";
  public static final String BRAZE_KEY = "";
  public static final boolean MAP_ZOOMABLE = true;
  public static final String FACEBOOK_APP_ID = "MjAzMjIwNjIwMDg4MDY0";
  public static final String DEFAULT_MERCHANT_TIME_ZONE = "TmhmZ2VueXZuL0NyZWd1";
  public static final boolean ONBOARDING_POSTCODE_ONLY = true;
  public static final String APP_LABEL = "WW5oYXFlYg==";
  public static final boolean DEBUG_LIFECYCLE_MONITOR = false;
  public static final boolean IS_LICENSEE = true;
  public static final String PAYMENT_TYPE = "RkdFVkNS";
  public static final boolean DEBUG_VIEWS = false;
  public static final String ZOPIM_KEY = "";
  public static final String FACEBOOK_OBJECT_ID = "NjM2MDM2OTc2NTUzMjc2";
}
