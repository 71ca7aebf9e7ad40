package com.elrelia;

import com.elrelia.provider.OrderListProvider;
import com.wellavan.dialogs.DialogManager;
import com.wellavan.ioc.Container;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;

import io.reactivex.plugins.RxJavaPlugins;

import server.StandInServer;

/**
 * The real application, started the way a phone whose developer settings point BASE_URL at the
 * stand-in server would start it: the server runs on a free local port and the preference that
 * SettingsActivity writes is stored before the application creates its facade. The tests of one
 * JVM share static state that a new process would not have, so the app's container, the dialog
 * manager's stack and the order list's once-per-process basket check start anew. An error that reaches RxJava's global handler
 * or a thread's uncaught handler would end the app on a phone, so it fails the test.
 */
public class StandInApplication extends ElreliaApplication implements TestLifecycleApplication {

    static StandInServer server;
    private static Throwable crash;

    @Override
    public void onCreate() {
        if (server != null) {
            server.stop();
        }
        server = StandInServer.start(0);
        crash = null;
        RxJavaPlugins.setErrorHandler(error -> crash = crash != null ? crash : error);
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crash = crash != null ? crash : error);
        Container.clearContainerForTesting();
        ReflectionHelpers.setStaticField(OrderListProvider.class, "checkedForEmptyBasket", false);
        ReflectionHelpers.setStaticField(DialogManager.class, "instance", null);
        getSharedPreferences("elrelia", MODE_PRIVATE).edit().putString("BASE_URL", server.baseUrl()).commit();
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        if (crash != null) {
            throw new AssertionError("The app crashed", crash);
        }
    }
}
