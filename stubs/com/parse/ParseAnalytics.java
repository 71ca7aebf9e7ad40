// Stand-in for the Parse SDK's ParseAnalytics: tracks nothing.
package com.parse;

import android.content.Intent;

public final class ParseAnalytics {

    private ParseAnalytics() {
    }

    public static void trackAppOpenedInBackground(Intent intent) {
    }
}
