package com.elrelia;

import com.elrelia.provider.OrderListProvider;
import com.wellavan.ioc.Container;

import org.robolectric.util.ReflectionHelpers;

import server.StandInServer;

/**
 * The real application, started the way a phone whose developer settings point BASE_URL at the
 * stand-in server would start it: the server runs on a free local port and the preference that
 * SettingsActivity writes is stored before the application creates its facade. The tests of one
 * JVM share static state that a new process would not have, so the app's container and the order
 * list's once-per-process basket check start anew.
 */
public class StandInApplication extends ElreliaApplication {

    static StandInServer server;

    @Override
    public void onCreate() {
        if (server != null) {
            server.stop();
        }
        server = StandInServer.start(0);
        Container.clearContainerForTesting();
        ReflectionHelpers.setStaticField(OrderListProvider.class, "checkedForEmptyBasket", false);
        getSharedPreferences("elrelia", MODE_PRIVATE).edit().putString("BASE_URL", server.baseUrl()).commit();
        super.onCreate();
    }
}
