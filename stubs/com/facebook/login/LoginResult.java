// Stand-in for the Facebook SDK's LoginResult: never created, as sign-in answers cancelled.
package com.facebook.login;

public final class LoginResult {

    private LoginResult() {
    }
}
