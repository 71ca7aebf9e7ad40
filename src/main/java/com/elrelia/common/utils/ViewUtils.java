package com.elrelia.common.utils;

import android.view.View;

public final class ViewUtils {

    private ViewUtils() {}

    /**
     * Hidden views are GONE, so they take no space.
     */
    public static void showView(View view, boolean show) {
        if (view != null) {
            view.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
