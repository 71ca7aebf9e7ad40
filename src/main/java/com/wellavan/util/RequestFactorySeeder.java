/*
 * Replays seeds as requests inside the app: each seed key becomes a path under the automation
 * endpoint, and its value becomes the request body. Seeds are gathered and encoded by the shared
 * seeder base. realize decodes them and sends one POST per entry in insertion order. Requests are
 * sent without waiting for or checking results, so the app may continue before the server has
 * them.
 */
package com.wellavan.util;

import com.wellavan.ioc.Container;
import com.wellavan.request.Request;
import com.wellavan.request.RequestException;
import com.wellavan.request.RequestFactory;
import com.wellavan.request.RequestListener;

import java.util.Map;

public abstract class RequestFactorySeeder extends AbstractSeeder {
    private static final String REQUEST_FACTORY_SEEDER_ENV_KEY = "REQUEST_FACTORY_SEEDER_ENV_KEY";

    protected RequestFactorySeeder() {
        super(REQUEST_FACTORY_SEEDER_ENV_KEY);
    }

    public static void realize(final Map<String, String> launchEnvironment) {
        final Map<String, Object> launchEnv = deserialize(REQUEST_FACTORY_SEEDER_ENV_KEY, launchEnvironment);
        if (launchEnv == null) {
            return;
        }

        final RequestFactory requestFactory = Container.obtain(RequestFactory.class);
        for (final Map.Entry<String, Object> entry : launchEnv.entrySet()) {
            System.out.println("Seeding resource " + entry.getKey());

            // The key is appended without a separator, e.g. key "/users" gives
            // "/automation/users".
            final Request request = requestFactory.createRequest("/automation" + entry.getKey(), "POST", null);
            request.setBody(entry.getValue());
            // The listener ignores every callback, so failures are neither logged nor retried
            // here.
            request.setListener(new RequestListener<Object>() {
                @Override
                public void requestStarted(Request request) {
                }

                @Override
                public void requestCompleted(Object data, Request request) {
                }

                @Override
                public void requestFailed(RequestException exception, boolean retry, Request request) {
                }
            });
            request.send();

        }
    }
}
