// Stand-in for the Zopim chat SDK's VisitorInfo.
package com.zopim.android.sdk.model;

public final class VisitorInfo {

    private final String name;
    private final String email;
    private final String phoneNumber;

    private VisitorInfo(Builder builder) {
        name = builder.name;
        email = builder.email;
        phoneNumber = builder.phoneNumber;
    }

    public static final class Builder {
        private String name;
        private String email;
        private String phoneNumber;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder email(String email) {
            this.email = email;
            return this;
        }

        public Builder phoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        public VisitorInfo build() {
            return new VisitorInfo(this);
        }

        @Override
        public String toString() {
            return "VisitorInfo.Builder{name=" + name + ", email=" + email + ", phoneNumber=" + phoneNumber + "}";
        }
    }
}
