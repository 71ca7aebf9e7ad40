// Stand-in for Fabric: keeps the kits last handed to it, starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private static Kit[] kits = new Kit[0];

    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
        Fabric.kits = kits.clone();
    }
}
