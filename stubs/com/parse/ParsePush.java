// Stand-in for the Parse SDK's ParsePush: there is no push server, subscribing just answers done.
package com.parse;

public final class ParsePush {

    private ParsePush() {
    }

    public static void subscribeInBackground(String channel, SaveCallback callback) {
        callback.done(null);
    }
}
