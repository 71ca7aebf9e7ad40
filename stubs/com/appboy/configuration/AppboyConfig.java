// Stand-in for the Appboy (Braze) SDK's AppboyConfig.
package com.appboy.configuration;

public class AppboyConfig {

    private final String apiKey;
    private final String customEndpoint;

    private AppboyConfig(Builder builder) {
        apiKey = builder.apiKey;
        customEndpoint = builder.customEndpoint;
    }

    public static class Builder {
        private String apiKey;
        private String customEndpoint;

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setCustomEndpoint(String customEndpoint) {
            this.customEndpoint = customEndpoint;
            return this;
        }

        public AppboyConfig build() {
            return new AppboyConfig(this);
        }
    }
}
