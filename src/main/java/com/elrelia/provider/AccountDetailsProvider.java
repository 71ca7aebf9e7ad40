/*
 * Keeps the signed-in customer account and its local identity: cached details come through the
 * base provider from "/customers/{id}", and the class also creates, retrieves, recovers, deletes
 * and signs out accounts. The stored account id, the stored access token and the request factory's
 * "access-token" header are shared state: the constructor reads them, AccountListener writes them
 * after a successful create or retrieve, and signOut clears them. The base path and whether a
 * request factory is passed are fixed at construction from the stored id. So after each identity
 * change the container binding is dropped and a fresh provider is obtained before an
 * AuthenticationEvent is published.
 */
package com.elrelia.provider;

import com.wellavan.event.SignOutEvent;
import com.wellavan.eventbus.EventBus;
import com.wellavan.eventbus.Subscribe;
import com.wellavan.ioc.Container;
import com.wellavan.ioc.Inject;
import com.wellavan.provider.DetailsProvider;
import com.wellavan.request.Request;
import com.wellavan.request.RequestException;
import com.wellavan.request.RequestFactory;
import com.wellavan.request.RequestListener;
import com.wellavan.service.AnalyticsService;
import com.wellavan.service.DeviceInformation;
import com.wellavan.service.LoggingService;
import com.wellavan.service.PersistentStorage;
import com.wellavan.service.PushNotificationService;
import com.wellavan.service.RunLoopScheduler;
import com.wellavan.service.ScheduleNotificationService;
import com.elrelia.event.AuthenticationEvent;
import com.elrelia.model.Account;

import java.net.URLEncoder;

public class AccountDetailsProvider extends DetailsProvider<Account> {

    /**
     * Preference key for the token: written by AccountListener from the response header, read by
     * the constructor and removed by signOut.
     */
    private static final String ACCESS_TOKEN = "access_token";
    /**
     * A missing id reads as 0, which the constructor treats as having no account.
     */
    public static final String ACCOUNT_ID = "account_id";
    private final PersistentStorage persistentStorage;
    private final PushNotificationService notificationService;
    private final DeviceInformation deviceInformation;
    private final RequestFactory actualRequestFactory;

    @Inject
    AccountDetailsProvider(final PersistentStorage persistentStorage, final RunLoopScheduler scheduler,
                           final PushNotificationService notificationService, final DeviceInformation deviceInformation,
                           final LoggingService loggingService, final EventBus eventBus, final RequestFactory actualRequestFactory) {
        // Remote fetching is only enabled once an account id has been stored.
        super("/customers/" + persistentStorage.getLongPreference(ACCOUNT_ID, 0),
                Account.class, 3600000L, true,
                Account.fromID(persistentStorage.getLongPreference(ACCOUNT_ID, 0)), persistentStorage, scheduler, eventBus,
                persistentStorage.getLongPreference(ACCOUNT_ID, 0) > 0 ? actualRequestFactory : null);
        this.persistentStorage = persistentStorage;
        this.notificationService = notificationService;
        this.deviceInformation = deviceInformation;
        this.actualRequestFactory = actualRequestFactory;
        // For an existing cached account, this restores the push alias, the logging identifier and
        // the token header, so requests made after a restart carry the stored token.
        if (peekContent().isExisting()) {
            notificationService.setAlias(String.valueOf(peekContent().getId()));
            loggingService.setUserIdentifier(String.valueOf(peekContent().getId()));
            this.actualRequestFactory.setHeader("access-token", persistentStorage.getStringPreference(ACCESS_TOKEN, ""));
        }
    }

    @Override
    public void commitContent(final Account content,
                              final RequestListener<Account> listener) {
        // Existing accounts use the base commit. Otherwise the account is POSTed to "/customers"
        // with the device advertising id and platform as query parameters, and AccountListener
        // (newAccount true) stores the returned id and token.
        if (content.isExisting()) {
            super.commitContent(content, listener);
        } else {
            final Request request = actualRequestFactory
                    .createRequest("/customers?idfa=" + deviceInformation.getAdvertisingIdentifier() + "&platform=" + deviceInformation.getDevicePlatform(), "POST", Account.class);
            request.setListener(new AccountListener(listener, true));
            request.setBody(content);
            request.send();
        }
    }

    @Override
    public void updateContent(final Account content) {
        super.updateContent(content);
    }

    @Subscribe
    void authenticationChanged(final SignOutEvent authenticationEvent) {
        signOut();
    }

    public void signOut() {
        // The id and token must be cleared before the rebinding below, so the new provider's
        // constructor reads id 0, gets a null request factory and restores no header.
        persistentStorage.removePreference(ACCOUNT_ID);
        persistentStorage.removePreference(ACCESS_TOKEN);
        actualRequestFactory.setHeader("access-token", null);
        notificationService.setAlias(null);
        loggingService.setUserIdentifier(null);
        final ScheduleNotificationService notificationScheduler = Container.obtain(ScheduleNotificationService.class);
        // Removes the two scheduled notifications registered under these keys.
        notificationScheduler.cancelScheduledNotification("BASKET");
        notificationScheduler.cancelScheduledNotification("VOUCHER");
        // Unbinding makes the next obtain build a new instance rather than return this one. Its
        // content is reset to the id-0 account, which is then sent in the AuthenticationEvent with
        // false.
        Container.unbind(AccountDetailsProvider.class);
        final AccountDetailsProvider accountProvider = Container.obtain(AccountDetailsProvider.class);
        accountProvider.setContent(Account.fromID(0));
        eventBus.publish(new AuthenticationEvent(accountProvider.getContent(), false));
    }

    public void deleteAccount(final RequestListener<Object> listener) {
        // The DELETE targets the stored id. On success the caller is told first and then signOut
        // runs; on failure the error is only forwarded and the stored identity stays.
        final Request request = actualRequestFactory.createRequest("/customers/" + persistentStorage.getLongPreference(ACCOUNT_ID, 0), "DELETE", Object.class);
        request.setListener(new RequestListener<Object>() {
            @Override
            public void requestStarted(final Request request) {
                listener.requestStarted(request);
            }

            @Override
            public void requestCompleted(final Object response, final Request request) {
                listener.requestCompleted(response, request);
                signOut();
            }

            @Override
            public void requestFailed(final RequestException exception,
                                      final boolean isNetworkFailure, final Request request) {
                listener.requestFailed(exception, isNetworkFailure, request);
            }
        });
        request.send();
    }

    public void recoverAccount(final String email, final boolean retrieve, final RequestListener<Number> listener) {
        // The retrieve flag is appended as "force=true" or "force=false". The single-argument
        // URLEncoder.encode uses the platform default charset.
        final String url = "/customers?email=" + URLEncoder.encode(email) + "&force=" + retrieve;
        final Request request = actualRequestFactory.createRequest(url, "GET", Object.class);
        // The caller's listener is attached directly, so no stored id or token changes here.
        request.setListener(listener);
        request.send();
    }

    public void retrieveAccount(final String id, final String accessToken, final String expiry, final RequestListener<Number> listener) {
        final Request request = actualRequestFactory.createRequest("/customers/" + id, "GET", Account.class);
        // The token and expiry go on this request only, because the factory header may still hold
        // another account's token or none.
        request.setHeader("access-token", accessToken);
        request.setHeader("token-expiry", expiry);
        request.setListener(new AccountListener(new RequestListener<Account>() {
            @Override
            public void requestStarted(final Request request) {
                listener.requestStarted(request);
            }

            @Override
            public void requestCompleted(final Account response, final Request request) {
                // The account id is narrowed to int before it reaches the Number listener.
                listener.requestCompleted((int) response.getId(), request);
            }

            @Override
            public void requestFailed(final RequestException exception, final boolean isNetworkFailure, final Request request) {
                listener.requestFailed(exception, isNetworkFailure, request);
            }
        }, false));
        request.send();
    }

    /**
     * Wraps a caller's listener so that a successful response first updates the stored identity,
     * then notifies the caller, then publishes the event; newAccount is passed into that event.
     */
    private class AccountListener implements RequestListener<Account> {

        private final RequestListener<Account> listener;
        private final boolean newAccount;

        AccountListener(final RequestListener<Account> listener, final boolean newAccount) {
            this.listener = listener;
            this.newAccount = newAccount;
        }

        @Override
        public void requestStarted(final Request request) {
            listener.requestStarted(request);
        }

        @Override
        public void requestCompleted(final Account response, final Request request) {
            persistentStorage.setLongPreference(ACCOUNT_ID, response.getId());
            // The token comes from the response header, not the body, and is both stored and set
            // as the default header for later requests.
            persistentStorage.setStringPreference(ACCESS_TOKEN, request.getResponseHeader("access-token"));
            actualRequestFactory.setHeader("access-token", request.getResponseHeader("access-token"));
            notificationService.setAlias(String.valueOf(response.getId()));
            loggingService.setUserIdentifier(String.valueOf(response.getId()));
            // An analytics failure is logged but does not stop the sign-in steps that follow.
            try {
                Container.obtain(AnalyticsService.class).setCustomerId(String.valueOf(response.getId()));
            } catch (final Exception exception) {
                loggingService.logException(exception);
            }
            // The new instance is built after the id is stored, so it gets the "/customers/{id}"
            // path and the real request factory; the response then becomes its content.
            Container.unbind(AccountDetailsProvider.class);
            Container.obtain(AccountDetailsProvider.class).updateContent(response);
            // The caller hears of success before subscribers receive the AuthenticationEvent.
            listener.requestCompleted(response, request);
            eventBus.publish(new AuthenticationEvent(response, newAccount));
        }

        @Override
        public void requestFailed(final RequestException exception, final boolean isNetworkFailure, final Request request) {
            // Failures are only forwarded; no stored state is touched.
            listener.requestFailed(exception, isNetworkFailure, request);
        }

    }

}
