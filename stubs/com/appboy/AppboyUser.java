// Stand-in for the Appboy (Braze) SDK's AppboyUser.
package com.appboy;

public class AppboyUser {

    private final String userId;

    AppboyUser(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
