// Stand-in for the Facebook SDK's AccessToken: sign-in never succeeds, so there is no current token.
package com.facebook;

public final class AccessToken {

    private AccessToken() {
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
    }
}
