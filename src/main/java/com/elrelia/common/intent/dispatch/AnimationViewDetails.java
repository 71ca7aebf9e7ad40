/*
 * Holds a view and a transition name as one immutable pair. openProductDetailsActivity uses it for
 * a shared-element transition only when both are present.
 */
package com.elrelia.common.intent.dispatch;

import android.view.View;

public class AnimationViewDetails {
    private final View mView;
    private final String mTransitionName;

    public AnimationViewDetails(View mView, String mTransitionName) {
        this.mView = mView;
        this.mTransitionName = mTransitionName;
    }

    public View view() {
        return mView;
    }

    public String transitionName() {
        return mTransitionName;
    }
}
