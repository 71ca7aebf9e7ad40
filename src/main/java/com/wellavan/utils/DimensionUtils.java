package com.wellavan.utils;

import android.view.View;

public final class DimensionUtils {

    private DimensionUtils() {
    }

    /**
     * Converts dp to pixels with the density of the view's display.
     */
    public static float dpToPx(final View view, final int dp) {
        return dp * view.getResources().getDisplayMetrics().density;
    }
}
