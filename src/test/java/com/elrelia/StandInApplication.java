package com.elrelia;

import com.wellavan.ioc.Container;

import server.StandInServer;

/**
 * The real application, started the way a phone whose developer settings point BASE_URL at the
 * stand-in server would start it: the server runs on a free local port and the preference that
 * SettingsActivity writes is stored before the application creates its facade. The tests of one
 * JVM share static state that a new process would not have, so the app's container starts empty.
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
        getSharedPreferences("elrelia", MODE_PRIVATE).edit().putString("BASE_URL", server.baseUrl()).commit();
        super.onCreate();
    }
}
