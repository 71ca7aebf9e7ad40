/*
 * Turns raw touch events into either a tap or a horizontal drag for a host that implements
 * EventsListener, then animates the result back through that listener. processOnTouchEvent records
 * the first down point and time, and treats movement inside the touch slop and under the tap
 * window as a possible tap. Anything else is reported as a drag offset. Up or cancel resets the
 * gesture state and springs any drag offset back to zero. Both animators drive setters on this
 * object by property name, so setTapAnimationInterpolator and setDeltaWidth are how animation
 * frames reach the listener.
 */
package com.elrelia.common.animations;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.wellavan.animations.AnimationListener;
import com.wellavan.animations.ElasticInterpolator;
import com.elrelia.R;

/***
 * UTIL CLASS to animate lateral swiping and single taps
 */

public class ProductAnimationUtil {
    /**
     * Length in milliseconds of the elastic spring that returns a drag offset to zero.
     */
    private static final int CLOSING_ANIMATION_VIEW_DURATION = 500;
    public static final int SINGLE_TAP_ANIMATION_DURATION = 400;
    /**
     * Window in milliseconds within which limitDelta caps any nonzero delta to a single unit.
     */
    private static final int TIME_LIMIT_FOR_SINGLE_UNIT_CHANGE = 350;
    /**
     * Static and not final: the constructor may set it, and the result is shared by every
     * instance.
     */
    private static long SINGLE_TAP_TIME = ViewConfiguration.getTapTimeout();

    /**
     * Set on the first down of a gesture and cleared by cancel, so later downs keep the original
     * anchor while it is non-null.
     */
    private Point firstTouchPoint;
    private ObjectAnimator singleTapAnimator, swipeAnimator;

    private EventsListener listener;
    /**
     * Start time for tap detection, or -1 once the gesture has become a drag or has been reset,
     * which rules out a tap for the rest of the gesture.
     */
    private long tapTouchTime;
    private int touchSlop = 100;
    /**
     * Last nonzero drag offset; closeAnimationView animates from it to zero, and zero means there
     * is nothing to close.
     */
    private int deltaWidth = 0;
    private long firstTouchTime;

    private boolean useStrongTouchEventInterceptionPolicy = false;

    public interface EventsListener {
        void updateSingleTapViewForAnimation(float interpolator);

        void updateSlidingViewForAnimation(int deltaWidth);

        void beforeCloseAnimation(long elapsedTimeMillis);

        void onSwipeStarted();

        void onSwipeFinished();

        boolean onSingleTap();

        void onSingleTapEnd();

        void interceptTouches();
    }

    /**
     * The listener is assigned before the null check, so a null listener throws a
     * RuntimeException. On Lollipop and later the shared tap window is 25 ms longer than the
     * system tap timeout.
     */
    public ProductAnimationUtil(Context context, EventsListener listener) {
        this.listener = listener;
        if (listener == null)
            throw new RuntimeException("Animation listener cannot be null");
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            SINGLE_TAP_TIME = ViewConfiguration.getTapTimeout() + 25;

        this.useStrongTouchEventInterceptionPolicy = context.getResources().getBoolean(R.bool.use_strong_touch_event_interception_policy);
    }

    public void resetListener(EventsListener listener) {
        this.listener = listener;
    }

    public boolean processOnTouchEvent(MotionEvent event) {
        switch (MotionEventCompat.getActionMasked(event)) {
            // ACTION_DOWN has no break and falls into the ACTION_MOVE case, so the down itself is
            // measured as a zero-offset move and normally stops at the slop check.
            case MotionEvent.ACTION_DOWN:
                if (firstTouchPoint == null) {
                    if (swipeAnimator != null)
                        swipeAnimator.cancel();
                    firstTouchPoint = new Point((int) event.getX(), (int) event.getY());
                    firstTouchTime = System.currentTimeMillis();
                    tapTouchTime = firstTouchTime;
                }

                if (useStrongTouchEventInterceptionPolicy) {
                    listener.interceptTouches();
                }
            case MotionEvent.ACTION_MOVE:
                int distanceX = calculateDistanceX(event);
                // Staying inside the slop while still under the tap window keeps the gesture a tap
                // candidate. Once either limit is passed, even with no motion, the move is
                // reported as a drag. Example: with slop 16, an offset of 10 at 50 ms breaks out,
                // while an offset of 20 starts a drag.
                if (Math.abs(distanceX) <= touchSlop && isBelowSingleTapTimeThreshold()) {
                    break;
                }

                // Marking -1 means a later up cannot count as a tap.
                tapTouchTime = -1;
                updateAnimationView(distanceX);
                listener.onSwipeStarted();
                return true;
            // Cancel and up both return false from cancel, while every other path returns true.
            case MotionEvent.ACTION_CANCEL:
                return cancel();
            case MotionEvent.ACTION_UP:
                // Counts as a tap only when the up arrives within the tap window and no drag was
                // reported.
                if (isSingleTap()) {
                    singleTap();
                }
                return cancel();
        }
        return true;
    }

    /**
     * A zero offset is passed to the listener but not stored, so the last nonzero offset survives
     * for the closing animation.
     */
    private void updateAnimationView(int deltaWidth) {
        if (deltaWidth != 0)
            this.deltaWidth = deltaWidth;

        listener.updateSlidingViewForAnimation(deltaWidth);
    }

    private boolean isBelowSingleTapTimeThreshold() {
        if (tapTouchTime == -1)
            return false;
        return (System.currentTimeMillis() - tapTouchTime) < SINGLE_TAP_TIME;
    }

    private void singleTap() {
        // The listener can veto the tap animation by returning false.
        if (!listener.onSingleTap()) {
            return;
        }

        if (singleTapAnimator != null) {
            singleTapAnimator.cancel();
        }

        // ObjectAnimator resolves "tapAnimationInterpolator" to setTapAnimationInterpolator, so
        // the listener sees progress rise from 0 to 1 and fall back over 400 ms.
        singleTapAnimator = ObjectAnimator.ofFloat(this, "tapAnimationInterpolator", 0f, 1f, 0f);
        singleTapAnimator.setDuration(SINGLE_TAP_ANIMATION_DURATION);
        singleTapAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        singleTapAnimator.addListener(new AnimationListener() {
            @Override
            public void onCancelOrEnd(Animator animation) {
                listener.onSingleTapEnd();
            }
        });
        singleTapAnimator.start();
    }

    /**
     * Called by the tap animator through its property name, so renaming this method breaks the
     * animation.
     */
    public void setTapAnimationInterpolator(float animationProgress) {
        listener.updateSingleTapViewForAnimation(animationProgress);
    }

    private boolean isSingleTap() {
        if (tapTouchTime == -1)
            return false;
        return isBelowSingleTapTimeThreshold() ? true : false;
    }

    /**
     * Closing runs before tapTouchTime and firstTouchTime are cleared, so beforeCloseAnimation
     * receives the time elapsed since the first down.
     */
    private boolean cancel() {
        firstTouchPoint = null;
        closeAnimationView();
        tapTouchTime = -1;
        firstTouchTime = -1;
        return false;
    }

    private void closeAnimationView() {
        listener.beforeCloseAnimation(System.currentTimeMillis() - firstTouchTime);
        if (deltaWidth == 0)
            return;

        if (swipeAnimator != null)
            swipeAnimator.cancel();

        // Animates "deltaWidth" through setDeltaWidth from the last offset to zero on an elastic
        // curve, so the sliding view springs back.
        swipeAnimator = ObjectAnimator.ofInt(this, "deltaWidth", deltaWidth, 0);
        swipeAnimator.setDuration(CLOSING_ANIMATION_VIEW_DURATION);
        swipeAnimator.setInterpolator(new ElasticInterpolator());
        swipeAnimator.addListener(new AnimationListener() {
            @Override
            public void onCancelOrEnd(Animator animation) {
                listener.onSwipeFinished();
            }
        });
        swipeAnimator.start();
    }

    /**
     * Stores the value first, so the final 0 written by the closing animation clears the offset,
     * which updateAnimationView alone would not do.
     */
    public void setDeltaWidth(int newValue) {
        deltaWidth = newValue;
        updateAnimationView(deltaWidth);
    }

    /**
     * Horizontal offset from the first down point, truncated toward zero. Example: x 130.7 against
     * an anchor at 100 gives 30.
     */
    private int calculateDistanceX(MotionEvent event) {
        return Float.valueOf(event.getX() - firstTouchPoint.x).intValue();
    }

    public void close() {
        closeAnimationView();
    }

    /**
     * Example: a delta of 5 at 200 ms becomes 1, and -3 at 100 ms becomes -1. A delta of 5 at 400
     * ms, or 0 at any time, is returned unchanged.
     */
    public int limitDelta(long elapsedTime, int potentialDelta) {
        return (potentialDelta != 0 && elapsedTime < TIME_LIMIT_FOR_SINGLE_UNIT_CHANGE
                ? (potentialDelta < 0 ? -1 : 1)
                : potentialDelta);
    }
}
