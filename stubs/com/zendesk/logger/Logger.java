// Stand-in for the Zendesk SDK's Logger: only holds the loggable flag.
package com.zendesk.logger;

public final class Logger {

    private static boolean loggable;

    private Logger() {
    }

    public static void setLoggable(boolean loggable) {
        Logger.loggable = loggable;
    }
}
