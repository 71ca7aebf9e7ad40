// Stand-in for the Parse SDK's Parse: keeps the configuration and log level, connects to no server.
package com.parse;

import android.content.Context;
import android.util.Log;

public final class Parse {

    public static final int LOG_LEVEL_VERBOSE = Log.VERBOSE;

    static int logLevel = Log.ERROR;
    private static Configuration configuration;

    private Parse() {
    }

    public static void setLogLevel(int logLevel) {
        Parse.logLevel = logLevel;
    }

    /**
     * Only stores the configuration; unlike Parse, nothing is set up and nothing is ever sent to a
     * server.
     */
    public static void initialize(Configuration configuration) {
        Parse.configuration = configuration;
    }

    public static final class Configuration {
        private final Context context;
        private final String applicationId;
        private final String clientKey;
        private final String server;

        private Configuration(Builder builder) {
            context = builder.context;
            applicationId = builder.applicationId;
            clientKey = builder.clientKey;
            server = builder.server;
        }

        public static final class Builder {
            private final Context context;
            private String applicationId;
            private String clientKey;
            private String server;

            public Builder(Context context) {
                this.context = context;
            }

            public Builder applicationId(String applicationId) {
                this.applicationId = applicationId;
                return this;
            }

            public Builder clientKey(String clientKey) {
                this.clientKey = clientKey;
                return this;
            }

            public Builder server(String server) {
                this.server = server;
                return this;
            }

            public Configuration build() {
                return new Configuration(this);
            }
        }
    }
}
