/*
 * Drives the onboarding screens: it supplies localised labels, validates postcodes against a
 * configured pattern and checks whether an address is served. validateAddress records the postcode
 * with the push service and requests a merchant for the address. It then stores the address and
 * any merchant in the basket, geocodes the postcode in a deferred task when the address has no
 * coordinates, tags an analytics event and tells the listener whether the area is covered.
 * subscribeEmail sends an opt-in request and forwards its callbacks to the caller. setListener
 * must be called before validateAddress, because its callbacks use the listener directly.
 */
package com.elrelia.presenter;

import com.wellavan.ioc.Container;
import com.wellavan.ioc.Inject;
import com.wellavan.provider.ConfigurationProvider;
import com.wellavan.provider.LocalisationProvider;
import com.wellavan.request.Request;
import com.wellavan.request.RequestException;
import com.wellavan.request.RequestFactory;
import com.wellavan.request.RequestListener;
import com.wellavan.service.AnalyticsService;
import com.wellavan.service.AppConfigurationService;
import com.wellavan.service.GeocodedAddress;
import com.wellavan.service.GeocodingService;
import com.wellavan.service.GeocodingServiceListener;
import com.wellavan.service.LoggingService;
import com.wellavan.service.PushNotificationService;
import com.wellavan.service.RunLoopScheduler;
import com.elrelia.model.Address;
import com.elrelia.model.Merchant;
import com.elrelia.model.Order;
import com.elrelia.model.Place;
import com.elrelia.provider.BasketDetailsProvider;
import com.elrelia.service.CustomerAppConfigurationService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.joda.time.DateTimeZone;

public class OnboardingPresenter {
    final AnalyticsService analyticsService;
    protected final RequestFactory requestFactory;
    protected final PushNotificationService notificationService;
    protected final LocalisationProvider localiser;
    protected final CustomerAppConfigurationService appConfig;
    private final ConfigurationProvider config;
    /**
     * Plain, non-weak reference set by setListener; validateAddress's callbacks call it without a
     * null check.
     */
    OnboardingPresenterListener listener;
    /**
     * Held only for the view through setPostcode and getPostcode; validateAddress takes its
     * postcode from the address instead.
     */
    private String postcode;

    @Inject
    public OnboardingPresenter(final RequestFactory requestFactory, final PushNotificationService notificationService, final AnalyticsService analyticsService, final LocalisationProvider localiser, final CustomerAppConfigurationService appConfig, final ConfigurationProvider config) {
        super();
        this.analyticsService = analyticsService;
        this.requestFactory = requestFactory;
        this.notificationService = notificationService;
        this.localiser = localiser;
        this.appConfig = appConfig;
        this.config = config;
    }

    public void setListener(OnboardingPresenterListener listener) {
        // Tags the push service with the default locale's country; validateAddress later replaces
        // it with the merchant's country when one is returned.
        notificationService.setValue("Country", Locale.getDefault().getCountry());
        this.listener = listener;
    }

    /**
     * Returns null when more than one locale is supported, otherwise the single locale's country
     * code; an empty list makes get(0) throw.
     */
    public String getRegionFilter() {
        final AppConfigurationService configurationService = Container.obtain(AppConfigurationService.class);
        final List<Locale> supportedLocales = configurationService.getSupportedLocales();
        return supportedLocales.size() > 1 ? null : supportedLocales.get(0).getCountry();
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getPostcode() {
        return postcode;
    }

    @SuppressWarnings("HardCodedStringLiteral")
    public String getNotificationAllowText() {
        return localiser.localise("obp_notification_button_allow");
    }

    @SuppressWarnings("HardCodedStringLiteral")
    public String getNotificationIgnoreText() {
        return localiser.localise("obp_notification_button_ignore");
    }

    public String getNotificationDriverExampleText() {
        return localiser.localise("obp_notification_driver_example");
    }


    public String getConnectionErrorTitle() {
        return localiser.localise("connection_error");
    }


    @SuppressWarnings("HardCodedStringLiteral")
    public String getContinueButtonText() {
        return localiser.localise("continue_button_label");
    }

    public String getNoWifiOrInternetErrorMessage() {
        return localiser.localise("no_wifi_or_connection_post_code");
    }


    public String getAddressNotFoundText() {
        return localiser.localise("ocdp_address_not_found");
    }

    public String getStartedText() {
        return localiser.localise("obp_get_started");
    }

    public String getAlreadyHaveAnAccountText() {
        return localiser.localise("obp_already_have_account");
    }

    public String getSignInText() {
        return localiser.localise("signin_dialog_sign_in_button_label");
    }

    public String getPostcodeCoveredTitle() {
        return localiser.localise("onboarding_voucher_covered_title");
    }

    public String getPostcodeCoveredDescription() {
        // Substitutes the app name for the app_name placeholder; the not-covered message below
        // does the same.
        return localiser.localise("onboarding_voucher_covered_subtitle", "app_name", appConfig.getAppName());
    }

    public String getPostcodeNotCoveredDescription() {
        return localiser.localise("onboarding_not_covered_message", "app_name", appConfig.getAppName());
    }

    public String getPostcodeNotCoveredTitle() {
        return localiser.localise("onboarding_not_covered_title");
    }

    public String getTryAnotherPostcodeText() {
        return localiser.localise("obp_try_another_postcode");
    }

    public String getErrorText() {
        return localiser.localise("error_text");
    }

    public String getNotificationsTitle() {
        return localiser.localise("onboarding_notifications_title");
    }

    public String getNotificationsSubtitle() {
        return localiser.localise("onboarding_notifications_subtitle");
    }

    public String getLocationUndefined() {
        return localiser.localise("obp_undeterminable_location");
    }

    public String getApplicationName() {
        return appConfig.getAppName();
    }

    public String getPostcodeHint() {
        return localiser.localise("obp_postcode_hint");
    }

    public String getCouldNotDeterminePostcodeText() {
        return localiser.localise("obp_could_not_determine_postcode");
    }

    public String getTryAgainText() {
        return localiser.localise("try_again");
    }

    public String getCouldNotCheckAvailablityText() {
        return localiser.localise("obp_could_not_check_availablity");
    }

    public boolean isValidPostcode(String postcode) {
        // An onboarding-specific regex, when configured, overrides the general postcode_regex, and
        // matches() requires the whole string to fit, so surrounding spaces fail unless the
        // pattern allows them.
        final Pattern postcodePattern = Pattern.compile(config.getStringSetting("onboarding_postcode_regex", config.getStringSetting("postcode_regex")));
        return postcodePattern.matcher(postcode).matches();
    }

    public String getOKText() {
        return localiser.localise("dialog_ok_button_label");
    }

    public String getStartScreenTitle() {
        return localiser.localise("onboarding_intro_title");
    }

    public String getStartScreenSubTitle() {
        return localiser.localise("onboarding_intro_subtitle");
    }

    public String getPostcodeCheckerTitle() {
        return localiser.localise("onboarding_area_title");
    }

    public String getPostcodeCheckerMessage() {
        return localiser.localise("onboarding_area_subtitle");
    }

    public String getEmailFieldHint() {
        return localiser.localise("obp_your_email_hint");
    }

    public String getVoucherFieldHint() {
        return localiser.localise("obp_voucher_hint");
    }

    public String getPostcodeButtonCheckText() {
        return localiser.localise("obp_postcode_button_checkAvailabilty");
    }

    public String getPostcodeButtonCoveredText() {
        return localiser.localise("obp_postcode_button_covered");
    }

    public String getPostcodeButtonNotCoveredText() {
        return localiser.localise("obp_postcode_button_notCovered");
    }

    public String getVoucherButtonCheckText() {
        return localiser.localise("voucher_dialog_button_label");
    }

    public String getVoucherButtonIgnoreText() {
        return localiser.localise("obp_voucher_button_ignore");
    }

    public String getVoucherButtonValidText() {
        return localiser.localise("obp_voucher_button_valid");
    }

    public String getVoucherButtonInvalidText() {
        return localiser.localise("obp_voucher_button_invalid");
    }

    public String getEmailButtonIgnoreText() {
        return localiser.localise("obp_email_button_ignore");
    }

    public void validateAddress(Address address) {
        // Same check with no place, so no provider parameters are added to the query.
        validateAddress(address, null);
    }

    @SuppressWarnings({"ObjectEquality", "HardCodedStringLiteral"})
    public void validateAddress(final Address address, final Place place) {
        // Only the outward part of the postcode, as computed by the app configuration, is sent to
        // the push service.
        notificationService.setValue("Postcode", appConfig.outwardPostcode(address.getPostcode()));

        // Coordinates are appended as doubles, so an address without a location sends 0.0 for
        // both, which the success path treats as needing a geocode.
        String url = "/merchants?postcode=" + URLEncoder.encode(address.getPostcode())
                + "&latitude=" + address.getLatitude()
                + "&longitude=" + address.getLongitude()
                + "&country=" + config.getLocale().getCountry()
                + "&timezone=" + DateTimeZone.getDefault().getID();

        if (place != null) {
            // Adds the place's provider name in lower case and its provider id.
            url += "&provider=" + place.getProvider().name().toLowerCase() + "&provider_id=" + place.getProviderId();
        }

        final Request request = requestFactory.createRequest(url, "GET", Merchant.class);

        request.setListener(new RequestListener<Merchant>() {
            @Override
            public void requestStarted(Request request) {
                listener.postcodeLookupStarted();
            }

            @Override
            public void requestCompleted(final Merchant merchant, Request request) {
                final String postcode = address.getPostcode();

                final BasketDetailsProvider basket = Container.obtain(BasketDetailsProvider.class);
                // The address is written to the basket before the merchant is checked, so an
                // uncovered address is kept too.
                basket.setContent(Order.fromOrderWithAddress(
                        basket.getContent(),
                        address,
                        basket.getContent().getSpecialInstructions(),
                        basket.getContent().isPackagingReduced(),
                        basket.getContent().getAreaId()));

                // A null merchant means the address is not covered, and no merchant is written.
                if (merchant != null) {
                    basket.setContent(Order.fromOrderWithMerchant(basket.getContent(), merchant));
                    notificationService.setValue("Country", merchant.getLocale().getCountry());
                    // Exactly zero for both coordinates counts as no location. The postcode plus
                    // the merchant's country is geocoded in a deferred task, and the first
                    // result's coordinates and country code replace those of the basket address,
                    // tagged FULL_ADDRESS. The basket is reread at that point rather than using
                    // the captured address. An empty result or a failed lookup leaves the basket
                    // unchanged.
                    if (address.getLongitude() == 0 && address.getLatitude() == 0) {
                        Container.obtain(RunLoopScheduler.class).scheduleDeferred(0, () -> {
                            Container.obtain(GeocodingService.class).geocodeAddressString(postcode + ", " + merchant.getCountry(), new GeocodingServiceListener() {
                                @Override
                                public void lookupStarted() {
                                    // The listener hears postcodeLookupStarted a second time for
                                    // this geocode.
                                    listener.postcodeLookupStarted();
                                }

                                @Override
                                public void lookupCompleted(final List<GeocodedAddress> results, boolean rateLimitExceeded) {
                                    if (results.size() > 0) {
                                        final BasketDetailsProvider basket = Container.obtain(BasketDetailsProvider.class);
                                        basket.setContent(Order.fromOrderWithAddress(
                                                basket.getContent(),
                                                Address.fromAddressWithLocation(
                                                        basket.getContent().getAddress(),
                                                        results.get(0).getLatitude(),
                                                        results.get(0).getLongitude(),
                                                        results.get(0).getCountryCode(),
                                                        Address.GeocodeSource.FULL_ADDRESS),
                                                basket.getContent().getSpecialInstructions(),
                                                basket.getContent().isPackagingReduced(),
                                                basket.getContent().getAreaId()));
                                    }
                                }

                                @Override
                                public void lookupFailed(Throwable error, boolean rateLimitExceeded) {
                                }
                            });
                        });
                    }
                }


                // Any analytics failure is logged and swallowed so that the listener is still told
                // the outcome. Method is Geolocated whenever the address has any geocode source,
                // and Valid reuses the same postcode pattern.
                try {
                    Map<String, Object> map = new HashMap<>();
                    map.put("Covered", merchant == null ? "No" : "Yes");
                    map.put("Address", address.toString().replace("\n", " - "));
                    map.put("Method", address.getGeocodeSource() == null ? "Typed" : "Geolocated");
                    map.put("Valid", isValidPostcode(postcode) ? "Yes" : "No");
                    analyticsService.tagEvent("OB Address Checked", map);
                } catch (Exception e) {
                    Container.obtain(LoggingService.class).logException(e);
                }

                // Reports coverage as true only when a merchant came back; it does not wait for
                // the deferred geocode.
                listener.postcodeLookupComplete(merchant != null);
            }

            @Override
            public void requestFailed(RequestException requestException, boolean retry, Request request) {
                // Request errors go straight to the listener, and the basket is not touched.
                listener.postcodeLookupFailed(requestException);
            }
        });
        request.send();
    }

    @SuppressWarnings("HardCodedStringLiteral")
    public void subscribeEmail(String email, final RequestListener listener) {
        Request request = null;
        try {
            final String url = "/optin?email=" + URLEncoder.encode(email, "UTF-8");
            request = requestFactory.createRequest(url, "GET", Integer.class);

            request.setListener(new RequestListener() {
                @Override
                public void requestStarted(Request request) {
                    listener.requestStarted(request);
                }

                @Override
                public void requestCompleted(Object responseObject, Request request) {
                    listener.requestCompleted(responseObject, request);
                }

                @Override
                public void requestFailed(RequestException requestException, boolean retry, Request request) {
                    listener.requestFailed(requestException, retry, request);
                }
            });

            request.send();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            listener.requestFailed(new RequestException("subscribe email", e), false, request);
        }
    }

    public String formatPostcode(String rawPostcode) {
        // Formatting is delegated to the app configuration, which is told whether the raw postcode
        // matches the validation pattern.
        return Container.obtain(CustomerAppConfigurationService.class).formatPostcode(rawPostcode, isValidPostcode(rawPostcode));
    }

    public void signInSelected() {
    }
}
