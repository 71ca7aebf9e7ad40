/*
 * Sets up the app's dependency container at startup, then obtains the single facade from it,
 * adding launch state, basket bar flags and drawable lookup on top of BaseAppFacade. createFacade
 * drives the sequence. It binds the application Context, registers class bindings in
 * initContainer, then binds ready-made instances for requests, feature activation, card payments,
 * image URLs, analytics and device services. Order matters because later steps obtain what earlier
 * ones bound: request setup reads PersistentStorage, image URLs need the RequestFactory, and the
 * final Container.obtain builds the facade from all of them. The basket bar flags live here so
 * every activity reads the same values.
 */
package com.elrelia.common;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.wellavan.dialogs.factory.BaseDialogContentViewFactory;
import com.wellavan.ioc.Container;
import com.wellavan.ioc.Inject;
import com.wellavan.presenter.item.ItemFactory;
import com.wellavan.request.AndroidRequestFactory;
import com.wellavan.request.RequestFactory;
import com.wellavan.service.AccelerometerService;
import com.wellavan.service.AnalyticsService;
import com.wellavan.service.AnalyticsServiceList;
import com.wellavan.service.AppConfigurationService;
import com.wellavan.service.CalendarService;
import com.wellavan.service.CreditCardService;
import com.wellavan.service.CreditCardServiceListener;
import com.wellavan.service.DeviceInformation;
import com.wellavan.service.EventSource;
import com.wellavan.service.FeatureActivationService;
import com.wellavan.service.GeocodingService;
import com.wellavan.service.LocationService;
import com.wellavan.service.LoggingService;
import com.wellavan.service.PersistentStorage;
import com.wellavan.service.PushNotificationService;
import com.wellavan.service.RunLoopScheduler;
import com.wellavan.service.ScheduleNotificationService;
import com.wellavan.services.AndroidEventSourceService;
import com.wellavan.services.AndroidGeocodingService;
import com.wellavan.services.AndroidLoggingService;
import com.wellavan.services.AndroidPersistentStorage;
import com.wellavan.services.AndroidRunLoopScheduler;
import com.wellavan.services.BuildServices;
import com.wellavan.utils.GlobalIdlingCounter;
import com.wellavan.utils.HPTypeface;
import com.wellavan.utils.RobotoTypeface;
import com.elrelia.ElreliaApplication;
import com.elrelia.common.utils.TextUtils;
import com.elrelia.config.ConfigurationLoader;
import com.elrelia.config.PaymentsType;
import com.elrelia.dialogs.factory.DialogContentViewFactory;
import com.elrelia.dialogs.factory.ElreliaItemFactory;
import com.elrelia.facade.BaseAppFacade;
import com.elrelia.service.CustomerAppConfigurationService;
import com.elrelia.services.AndroidAppConfigurationService;
import com.elrelia.services.AndroidBuildServices;
import com.elrelia.services.AndroidCalendarService;
import com.elrelia.services.AndroidDeviceInformation;
import com.elrelia.services.AndroidFirebaseAnalyticsService;
import com.elrelia.services.AndroidLocationService;
import com.elrelia.services.AndroidPushNotificationService;
import com.elrelia.services.AndroidScheduleNotificationService;
import com.elrelia.services.BrazeAnalyticsService;
import com.elrelia.services.CheckoutCreditCardService;
import com.elrelia.services.FacebookAnalyticsService;
import com.elrelia.services.FeatureActivationServiceFactory;
import com.elrelia.services.StripeCreditCardService;
import com.squareup.pollexor.Thumbor;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;

public class AppFacade extends BaseAppFacade {

    /**
     * Used only by getImageResourcesId to reach the app's resources and package name.
     */
    private final Context context;
    /**
     * True between appLaunched and appDestroyed, and read through isAppLaunched.
     */
    private boolean appLaunched = false;
    /**
     * Shared across activities: once one activity presents the bar, the others show it on resume
     * or restart.
     */
    private boolean basketBarPresented = false;
    /**
     * Set once the bar's entry animation has finished, after which the bar appears without
     * animating.
     */
    private boolean basketBarAnimated = false;

    /**
     * Built by the container in createFacade, which must already have bound a Context and every
     * service listed. The Context is kept here and the rest go to BaseAppFacade.
     */
    @Inject
    protected AppFacade(Context context, RequestFactory requestFactory,
                        DeviceInformation deviceInformation,
                        PushNotificationService pushNotificationService,
                        RunLoopScheduler runLoopScheduler,
                        PersistentStorage persistentStorage,
                        AnalyticsService analyticsService) {
        super(requestFactory, deviceInformation, pushNotificationService,
              runLoopScheduler, persistentStorage, analyticsService);

        this.context = context;
    }

    /**
     * Must run before anything obtains the facade or these services. The Context bound first is
     * what initFeatureActivationService and the constructor later receive.
     */
    public static AppFacade createFacade(ElreliaApplication application) {
        Container.bind(Context.class, application);
        initContainer();

        ConfigurationLoader configurationLoader = new ConfigurationLoader();

        // Runs after initContainer because it obtains PersistentStorage. It runs before the image
        // URL step, which falls back to the RequestFactory it binds.
        initRequestFactory(configurationLoader.getRequestUrl(), configurationLoader.isSslEnabled());
        initFeatureActivationService();
        initCreditCardService(application, configurationLoader.getPaymentsType(), configurationLoader.getPaymentsProviderKey());
        // With no configured image host the request host serves the images, and with no key the
        // image URLs are unsigned.
        String thumborUrl = TextUtils.isEmpty(configurationLoader.getThumborUrl())
                ? Container.obtain(RequestFactory.class).createUrl("") : configurationLoader.getThumborUrl();
        Container.bind(Thumbor.class, TextUtils.isEmpty(configurationLoader.getThumborKey()) ? Thumbor.create(thumborUrl)
                : Thumbor.create(thumborUrl, configurationLoader.getThumborKey()));
        Container.bind(ScheduleNotificationService.class, new AndroidScheduleNotificationService(application));

        // Bound before the facade is obtained, since the constructor takes an AnalyticsService.
        initAnalytics(application, configurationLoader);

        Container.bind(DeviceInformation.class, new AndroidDeviceInformation(application));
        Container.bind(LocationService.class, new AndroidLocationService(application));
        Container.bind(CalendarService.class, new AndroidCalendarService(application));
        Container.bind(ScheduleNotificationService.class, new AndroidScheduleNotificationService(application));
        Container.bind(GeocodingService.class, new AndroidGeocodingService(application));
        Container.bind(AccelerometerService.class, application.getAccelerometer());

        // Builds the facade through its @Inject constructor from the bindings above.
        return Container.obtain(AppFacade.class);
    }

    /**
     * Maps interfaces to implementation classes rather than instances, leaving construction to the
     * container. AppConfigurationService and CustomerAppConfigurationService both map to the same
     * class.
     */
    protected static void initContainer() {
        Container.bind(LoggingService.class, AndroidLoggingService.class);
        Container.bind(PersistentStorage.class, AndroidPersistentStorage.class);
        Container.bind(RunLoopScheduler.class, AndroidRunLoopScheduler.class);
        Container.bind(PushNotificationService.class, AndroidPushNotificationService.class);
        Container.bind(HPTypeface.class, RobotoTypeface.class);
        Container.bind(BaseDialogContentViewFactory.class, DialogContentViewFactory.class);
        Container.bind(EventSource.class, AndroidEventSourceService.class);
        Container.bind(AppConfigurationService.class, AndroidAppConfigurationService.class);
        Container.bind(CustomerAppConfigurationService.class, AndroidAppConfigurationService.class);
        Container.bind(BuildServices.class, AndroidBuildServices.class);
        Container.bind(ItemFactory.class, ElreliaItemFactory.class);
    }

    /**
     * Creates the feature activation service.
     */
    @VisibleForTesting
    protected static void initFeatureActivationService() {
        // The factory receives the bound Context and LoggingService, so this needs createFacade's
        // Context binding and initContainer to have run first. The service it creates is bound as
        // an instance.
        Container.bind(
                        FeatureActivationService.class,
                        new FeatureActivationServiceFactory(
                                        Container.obtain(Context.class),
                                        Container.obtain(LoggingService.class)
                        ).createFeatureActivationService()
        );
    }

    /**
     * Binds the respective analytics services.
     *
     * {@see BrazeAnalyticsService#validConfig()}
     */
    protected static void  initAnalytics(Application application, ConfigurationLoader configurationLoader) {
        // Services are added in a fixed order: Facebook, then Braze when configured, then
        // Firebase. The list object itself is what gets bound as AnalyticsService.
        AnalyticsServiceList analyticsServiceList = new AnalyticsServiceList();
        analyticsServiceList.add(initFacebookAnalyticsService(application));
        BrazeAnalyticsService brazeAnalyticsService = initBrazeAnalyticsService(application, configurationLoader);
        // When validConfig rejects the settings, the Braze service is left out of the list
        // entirely rather than added unconfigured.
        if (brazeAnalyticsService != null) {
            analyticsServiceList.add(brazeAnalyticsService);
        }
        analyticsServiceList.add(initFirebaseAnalyticsService(application));
        Container.bind(AnalyticsService.class, analyticsServiceList);
    }

    @Nullable
    private static BrazeAnalyticsService initBrazeAnalyticsService(Application application, ConfigurationLoader configurationLoader) {
        // Returns null when validConfig rejects the API key and custom URL, hence the @Nullable
        // return.
        return BrazeAnalyticsService.validConfig(configurationLoader.getBrazeApiKey(), configurationLoader.getBrazeCustomUrl()) ?
                new BrazeAnalyticsService(application) : null;
    }

    @Nonnull
    private static FacebookAnalyticsService initFacebookAnalyticsService(Context context) {
        return new FacebookAnalyticsService(context);
    }

    @Nonnull
    private static AndroidFirebaseAnalyticsService initFirebaseAnalyticsService(Context context) {
        return new AndroidFirebaseAnalyticsService(context);
    }

    /**
     * A non-empty "BASE_URL" preference in persistent storage overrides the configured URL. When
     * the preference is absent, getStringPreference returns the null default and the URL from
     * ConfigurationLoader is kept.
     */
    private static void initRequestFactory(String requestUrl, boolean sslEnabled) {
        PersistentStorage persistentStorage = Container.obtain(PersistentStorage.class);
        String newRequestUrl = persistentStorage.getStringPreference("BASE_URL", null);
        if (!TextUtils.isEmpty(newRequestUrl)) {
            requestUrl = newRequestUrl;
        }
        AndroidRequestFactory androidRequestFactory = new AndroidRequestFactory(requestUrl);
        // Pinning is switched off exactly when the configuration has SSL disabled.
        androidRequestFactory.setNeverUseSSLPinning(!sslEnabled);
        Container.bind(RequestFactory.class, androidRequestFactory);
    }

    /**
     * STRIPE and CHECKOUT with a key get real implementations. Any other PaymentsType, or a null or
     * empty key, binds a service that refuses every card, as no card can be taken. A null
     * paymentsProvider with a key throws NullPointerException at the switch.
     */
    protected static void initCreditCardService(@NonNull Context applicationContext, @NonNull PaymentsType paymentsProvider,
                                                @Nullable String paymentsProviderKey) {
        CreditCardService creditCardService;
        switch (TextUtils.isNotEmpty(paymentsProviderKey) ? paymentsProvider : PaymentsType.UNKNOWN) {
            case STRIPE:
                creditCardService = new StripeCreditCardService(applicationContext, paymentsProviderKey,
                                                                Container.obtain(LoggingService.class));
                break;
            case CHECKOUT:
                creditCardService = new CheckoutCreditCardService(applicationContext, paymentsProviderKey,
                                                           Container.obtain(LoggingService.class));
                break;
            default:
                creditCardService = new CreditCardService() {

                    @Override
                    public void tokenize(@NonNull String number, @NonNull String holderName,
                                         int expMonth, int expYear,
                                         @NonNull String cvc, @Nullable String addressZip,
                                         @NonNull CreditCardServiceListener listener) {
                        // Reports failure at once through the listener, so callers get a failure
                        // callback rather than an exception. This also leaves cancel with no
                        // pending work to stop.
                        listener.failed("Card payments are not available");
                    }

                    @Override
                    public void cancel() {
                    }
                };
                break;
        }
        Container.bind(CreditCardService.class, creditCardService);
    }

    public void appLaunched() {
        // Delegates with an empty map so a launch without parameters takes the same path as one
        // with them.
        appLaunched(Collections.emptyMap());
    }

    @Override
    public void appLaunched(Map<String, String> queryParameters) {
        // Set before calling super, so the flag is already true during the base launch handling.
        appLaunched = true;
        super.appLaunched(queryParameters);
    }

    public void appDestroyed() {
        // Only clears the flag; nothing is passed on to BaseAppFacade.
        appLaunched = false;
    }

    public boolean isAppLaunched() {
        return appLaunched;
    }

    public boolean isBasketBarPresented() {
        return basketBarPresented;
    }

    /**
     * Read by ElreliaActivity.onResume and onRestart, so a bar presented in one activity is
     * shown again in each activity that resumes.
     */
    public void setBasketBarPresented(boolean basketBarPresented) {
        this.basketBarPresented = basketBarPresented;
    }

    public boolean isBasketBarAnimated() {
        return basketBarAnimated;
    }

    /**
     * Once true, ElreliaActivity shows the bar without playing the animation.
     */
    public void setBasketBarAnimated(boolean basketBarAnimated) {
        this.basketBarAnimated = basketBarAnimated;
    }

    /**
     * Looks up a drawable by name in this app's package. If there is none, it reads a string
     * resource of the same name and uses its text as the drawable name. For example, a name with
     * no drawable but a string whose value is "logo_dark" resolves to drawable logo_dark. Returns
     * 0 when neither lookup finds a resource, as Resources.getIdentifier does.
     */
    public int getImageResourcesId(String name) {
        Resources resources = context.getResources();
        int resource = resources.getIdentifier(
                name,
                "drawable",
                context.getPackageName()
        );
        if (resource == 0) {
            int stringId = resources.getIdentifier(name, "string", context.getPackageName());
            if (stringId != 0) {
                resource = resources.getIdentifier(
                        resources.getString(stringId),
                        "drawable",
                        context.getPackageName()
                );
            }
        }
        return resource;
    }

    public GlobalIdlingCounter getGlobalIdlingCounter() {
        // Obtained from the container on each call rather than kept in a field.
        return Container.obtain(GlobalIdlingCounter.class);
    }
}
