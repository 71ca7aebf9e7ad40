// Stand-in for the Zopim chat SDK's PreChatForm.
package com.zopim.android.sdk.prechat;

public final class PreChatForm {

    public enum Field { REQUIRED, OPTIONAL }

    private final Field name;
    private final Field email;
    private final Field phoneNumber;

    private PreChatForm(Builder builder) {
        name = builder.name;
        email = builder.email;
        phoneNumber = builder.phoneNumber;
    }

    public static final class Builder {
        private Field name;
        private Field email;
        private Field phoneNumber;

        public Builder name(Field name) {
            this.name = name;
            return this;
        }

        public Builder email(Field email) {
            this.email = email;
            return this;
        }

        public Builder phoneNumber(Field phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        public PreChatForm build() {
            return new PreChatForm(this);
        }
    }
}
