/*
 * A ViewPager that can be switched off and that refuses forward drags while the current onboarding
 * step says it cannot advance. Events pass only while the view is attached or after
 * setAcceptingEvents(true); otherwise interception claims every event and onTouchEvent consumes
 * none, so both the children and the paging go quiet. Both touch handlers share initialX and ask
 * the adapter's current StepFragment through canStep() before handing an event to the ViewPager.
 */
package com.elrelia.onboarding.steps.pager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.elrelia.common.utils.AppLog;
import com.elrelia.onboarding.steps.fragments.StepFragment;

public class NonSwipeableViewPager extends ViewPager {
    private boolean isAcceptingEvents = false;
    /**
     * Reference X of the current gesture; a later X left of it counts as a drag toward the next
     * page.
     */
    private float initialX;

    public NonSwipeableViewPager(Context context) {
        super(context);
    }

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        isAcceptingEvents = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isAcceptingEvents = false;
    }

    public void setAcceptingEvents(boolean flag) {
        isAcceptingEvents = flag;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        if (!isAcceptingEvents) {
            return true;
        }

        Log.d("POINT", "X: " + motionEvent.getX());
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            initialX = motionEvent.getX();
        }

        if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
            // Reset so the x < initialX test cannot match for non-negative X once the gesture has
            // ended.
            initialX = 0;
        }

        if (motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Only rightward moves raise the reference: after a down at 300 and a move to 350 it
            // is 350, so a move back to 320 is treated as a forward drag.
            if (motionEvent.getX() > initialX) {
                initialX = motionEvent.getX();
            }
        }

        // Relies on the adapter being an OnboardingAdapter whose items are StepFragments;
        // returning false leaves the gesture with the children instead of starting a page drag.
        if (motionEvent.getX() < initialX && !((StepFragment) ((OnboardingAdapter) getAdapter()).getItem(getCurrentItem())).canStep()) {
            return false;
        }

        try {
            return super.onInterceptTouchEvent(motionEvent);
        } catch (IllegalArgumentException exception) {
            AppLog.e("NonSwipeableViewPager - Exception intercepting touch event ", exception);
            return true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isAcceptingEvents) {
            return false;
        }

        Log.d("POINT", "X: " + event.getX());
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            initialX = event.getX();
        }

        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            initialX = 0;
        }

        // MOVE does not raise initialX here, so the reference is the down X or whatever
        // interception last stored.
        if (event.getX() < initialX && !((StepFragment) ((OnboardingAdapter) getAdapter()).getItem(getCurrentItem())).canStep()) {
            return false;
        }
        try {
            return super.onTouchEvent(event);
        } catch (IllegalArgumentException exception) {
            AppLog.e("NonSwipeableViewPager - Exception with touch event ", exception);
            return true;
        }
    }
}
