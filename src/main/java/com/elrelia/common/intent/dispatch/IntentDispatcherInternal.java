/*
 * Launches an activity with options built from the settings collected by the chained with and
 * forResult calls, then clears those settings whether or not the launch succeeds. A view with a
 * transition name gives a shared-element transition; otherwise the animation picks custom or
 * scale-up options. A request code leads to startActivityForResult only when the context is an
 * activity, and to a plain start otherwise.
 */
package com.elrelia.common.intent.dispatch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.elrelia.R;

/**
 * Launches intents with the view, animation, transition name and request code set since the last
 * dispatch. Each setting applies to the next dispatch only.
 */
class IntentDispatcherInternal {
    private final Context context;
    private View view;
    private ActivityAnimation animation;
    private String transitionName;
    /**
     * Boxed so that null can mean no result is wanted.
     */
    private Integer requestCode;

    IntentDispatcherInternal(Context context) {
        this.context = context;
    }

    IntentDispatcherInternal withView(View view) {
        this.view = view;
        return this;
    }

    IntentDispatcherInternal withAnimation(ActivityAnimation animation) {
        this.animation = animation;
        return this;
    }

    IntentDispatcherInternal withTransitionName(String transitionName) {
        this.transitionName = transitionName;
        return this;
    }

    /**
     * A null request code starts the activity without asking for a result.
     */
    IntentDispatcherInternal forResult(Integer requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    void dispatch(Intent intent) {
        try {
            ActivityOptionsCompat options = getOptions();
            Bundle bundle = options == null ? null : options.toBundle();
            // Results can only come back to an activity.
            if (requestCode != null && context instanceof Activity) {
                ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, bundle);
            } else {
                // Also reached when a request code was set but the context is not an activity; the
                // code is then dropped.
                ContextCompat.startActivity(context, intent, bundle);
            }
        } finally {
            // Cleared in finally, so a failed launch does not leave its settings behind for the
            // next dispatch.
            view = null;
            animation = null;
            transitionName = null;
            requestCode = null;
        }
    }

    /**
     * A shared-element transition takes precedence over the animation. Scale-up needs a view.
     */
    @Nullable
    private ActivityOptionsCompat getOptions() {
        // All three are needed; for example, a view without a transition name falls through to the
        // animation, if there is one.
        if (view != null && transitionName != null && context instanceof Activity) {
            return ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, view, transitionName);
        }
        if (animation == null) {
            return null;
        }
        switch (animation) {
            case SCALE_UP_FROM_VIEW:
                // The new activity grows out of the view's own bounds, from its top-left corner to
                // its width and height; with no view, no options are used.
                return view == null ? null
                        : ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
            case FADE_IN:
                return ActivityOptionsCompat.makeCustomAnimation(context, R.anim.fade_in, R.anim.fade_out);
            case ENTER_FROM_LEFT:
                return ActivityOptionsCompat.makeCustomAnimation(context, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            case SLIDE_IN_FROM_RIGHT:
            // Both names give the same slide in from the right.
            case ENTER_FROM_RIGHT:
                return ActivityOptionsCompat.makeCustomAnimation(context, R.anim.dispatch_slide_in_right, R.anim.dispatch_slide_out_left);
            case SLIDE_UP_FROM_BOTTOM:
                // An exit animation of zero leaves the current activity without one.
                return ActivityOptionsCompat.makeCustomAnimation(context, R.anim.dispatch_slide_in_bottom, 0);
            default:
                return null;
        }
    }
}
