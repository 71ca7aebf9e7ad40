package com.wellavan.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.ViewCompat;
import android.view.View;

import com.elrelia.common.utils.EventBus;

import java.lang.ref.WeakReference;

/**
 * Keeps the last view posted on the UI EventBus, so the next screen can open with a shared-element
 * transition from it. Only views posted after this class is first used are seen.
 */
public final class AnimationViewIDHolder {

    private static WeakReference<View> lastView = new WeakReference<>(null);

    static {
        EventBus.get().observe(View.class).subscribe(view -> lastView = new WeakReference<>(view));
    }

    private AnimationViewIDHolder() {
    }

    /**
     * Uses up the held view. Null when there is none, it has no transition name or it is not in
     * an activity.
     */
    public static ActivityOptionsCompat useLastActivityOptionsCompat() {
        final View view = lastView.get();
        lastView = new WeakReference<>(null);
        if (view == null || ViewCompat.getTransitionName(view) == null) {
            return null;
        }
        Context context = view.getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (!(context instanceof Activity)) {
            return null;
        }
        return ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, view, ViewCompat.getTransitionName(view));
    }
}
