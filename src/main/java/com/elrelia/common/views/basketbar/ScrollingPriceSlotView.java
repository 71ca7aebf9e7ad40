/*
 * Shows one character of a scrolling price using two stacked text views. Normally one of them is
 * visible and the other is the spare that the next character scrolls in on. setText decides which
 * view takes the new character from which one is visible now. It then either swaps the views at
 * once or calls animate, which slides the outgoing view away and the incoming one in over the same
 * 100 pixel distance. The two animator fields are non-null only while their half of the swap runs,
 * and once both are cleared the one-shot listener is told the slot has settled.
 */
package com.elrelia.common.views.basketbar;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellavan.ioc.Container;
import com.wellavan.utils.HPTypeface;
import com.elrelia.R;

public class ScrollingPriceSlotView extends RelativeLayout {

    /**
     * text1 and text2 swap roles on each change; a hidden view is the spare, and a slot with
     * neither view visible shows nothing.
     */
    TextView text1;
    TextView text2;
    /**
     * Each animator field is set when its animation starts and cleared in its end or cancel
     * callback, so isAnimating is true only while a half-swap is running.
     */
    ViewPropertyAnimator enterViewAnimator;
    ViewPropertyAnimator exitViewAnimator;
    /**
     * One-shot: animationEnded clears it before calling it, so a caller must set it again before
     * each change it wants to hear about.
     */
    SlotAnimationListener slotAnimationListener;

    public interface SlotAnimationListener {
        public abstract void onSlotAnimationEnd();
    }

    public ScrollingPriceSlotView(Context context) {
        super(context);
        init();
    }

    public ScrollingPriceSlotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScrollingPriceSlotView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Inside the layout editor this returns before the lookups, so text1 and text2 stay null and
     * no typeface is applied.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.scrolling_price_slot_view, this);
        if (isInEditMode()) {
            return;
        }

        text1 = (TextView) findViewById(R.id.text1);
        text2 = (TextView) findViewById(R.id.text2);

        Container.obtain(HPTypeface.class).setRegularFontOn(text1, text2);
    }

    public void setSlotAnimationListener(final SlotAnimationListener slotAnimationListener) {
        this.slotAnimationListener = slotAnimationListener;
    }

    public boolean isAnimating() {
        return enterViewAnimator != null || exitViewAnimator != null;
    }

    /**
     * Null, empty or "_" text blanks the slot. With text1 visible, animated text goes into text2
     * and scrolls in over text1; without animation, text1 simply takes the text and text2 is
     * hidden. With text1 hidden the two views swap roles. The non-animated paths call
     * animationEnded at once, so a listener still hears of the change.
     */
    public void setText(String text, boolean increase, boolean animated) {
        if (text1.getVisibility() == View.VISIBLE) {
            if (text != null && !text.isEmpty() && !text.equals("_")) {
                if (animated) {
                    text2.setVisibility(View.VISIBLE);
                    text2.setText(text);
                    animate(text2, text1, increase);

                } else {
                    text1.setVisibility(View.VISIBLE);
                    text1.setText(text);

                    text2.setVisibility(View.GONE);
                    text2.setText(null);

                    animationEnded();
                }
            } else {
                // When blanking, the spare is cleared and hidden first, so only the shown view
                // scrolls out and nothing scrolls in.
                text2.setText(null);
                text2.setVisibility(View.GONE);

                if (animated) {
                    animate(null, text1, increase);
                } else {
                    text1.setText(null);
                    text1.setVisibility(View.GONE);

                    animationEnded();
                }
            }
        } else {
            if (text != null && !text.isEmpty() && !text.equals("_")) {
                if (animated) {
                    text1.setText(text);
                    animate(text1, text2, increase);
                } else {
                    text2.setVisibility(View.VISIBLE);
                    text2.setText(text);

                    text1.setVisibility(View.GONE);
                    text1.setText(null);

                    animationEnded();
                }
            } else {
                text1.setText(null);
                text1.setVisibility(View.GONE);

                if (animated) {
                    animate(null, text2, increase);
                } else {
                    text2.setText(null);
                    text2.setVisibility(View.GONE);

                    animationEnded();
                }
            }
        }
    }

    /**
     * The listener is read and cleared before it is called, so a listener that sets itself again
     * or starts a new change from inside the callback is not wiped afterward.
     */
    private void animationEnded() {
        if (slotAnimationListener != null) {
            SlotAnimationListener temp = slotAnimationListener;
            slotAnimationListener = null;

            temp.onSlotAnimationEnd();
        }
    }

    /**
     * During an animation both views are visible and text1 wins, so the result may be the incoming
     * or the outgoing character, depending on which view holds it. A blank slot gives null.
     */
    public String getCurrentText() {
        if (text1.getVisibility() == View.VISIBLE) {
            return text1.getText().toString();
        } else if (text2.getVisibility() == View.VISIBLE) {
            return text2.getText().toString();
        }

        return null;
    }

    /**
     * With increase set, both views move down 100 pixels: the outgoing one goes from 0 to 100
     * while fading out, and the incoming one goes from -100 to 0 while fading in. enterView is
     * null when the slot is being blanked, so only the exit half runs and its end alone notifies.
     */
    private void animate(final View enterView, final View exitView, boolean increase) {
        if (increase) {
            if (exitView != null) {
                // Start values are reset because translationYBy is relative; a view left partway
                // by an earlier swap still travels the full distance from rest.
                exitView.setTranslationY(0);
                exitView.setVisibility(VISIBLE);
                exitView.setAlpha(1.0f);
                exitViewAnimator = exitView.animate().translationYBy(100).alpha(0).setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(final Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(final Animator animator) {
                        // Translation is reset after hiding so that a later non-animated swap
                        // shows this view in place.
                        exitView.setVisibility(GONE);
                        exitView.setTranslationY(0);

                        exitViewAnimator = null;

                        // Notification waits for the other half; whichever of the two animations
                        // ends last reports the slot as settled.
                        if (!isAnimating()) {
                            animationEnded();
                        }
                    }

                    @Override
                    public void onAnimationCancel(final Animator animator) {
                        // A cancel tidies the view and clears the field but sends no end notice to
                        // the listener.
                        exitView.setVisibility(GONE);
                        exitView.setTranslationY(0);
                        exitViewAnimator = null;
                    }

                    @Override
                    public void onAnimationRepeat(final Animator animator) {
                    }
                });
                exitViewAnimator.start();
            }

            if (enterView != null) {
                enterView.setTranslationY(-100);
                enterView.setVisibility(VISIBLE);
                enterView.setAlpha(0.0f);
                enterViewAnimator = enterView.animate().translationYBy(100).alpha(1).setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(final Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(final Animator animator) {
                        enterView.setTranslationY(0);
                        enterView.setVisibility(VISIBLE);
                        enterViewAnimator = null;

                        if (!isAnimating()) {
                            animationEnded();
                        }
                    }

                    @Override
                    public void onAnimationCancel(final Animator animator) {
                        enterView.setTranslationY(0);
                        enterView.setVisibility(VISIBLE);
                        enterViewAnimator = null;
                    }

                    @Override
                    public void onAnimationRepeat(final Animator animator) {
                    }
                });
                enterViewAnimator.start();
            }
        } else {
            // Mirror of the increase branch: the outgoing view rises from 0 to -100 and the
            // incoming one rises from 100 to 0.
            if (exitView != null) {
                exitView.setTranslationY(0);
                exitView.setVisibility(VISIBLE);
                exitView.setAlpha(1.0f);
                exitViewAnimator = exitView.animate().translationYBy(-100).alpha(0).setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(final Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(final Animator animator) {
                        exitView.setVisibility(GONE);
                        exitView.setTranslationY(0);
                        exitViewAnimator = null;

                        if (!isAnimating()) {
                            animationEnded();
                        }
                    }

                    @Override
                    public void onAnimationCancel(final Animator animator) {
                        exitView.setVisibility(GONE);
                        exitView.setTranslationY(0);
                        exitViewAnimator = null;
                    }

                    @Override
                    public void onAnimationRepeat(final Animator animator) {
                    }
                });
                exitViewAnimator.start();
            }

            if (enterView != null) {
                enterView.setTranslationY(100);
                enterView.setVisibility(VISIBLE);
                enterView.setAlpha(0.0f);
                enterViewAnimator = enterView.animate().translationYBy(-100).alpha(1).setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(final Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(final Animator animator) {
                        enterView.setTranslationY(0);
                        enterView.setVisibility(VISIBLE);
                        enterViewAnimator = null;

                        if (!isAnimating()) {
                            animationEnded();
                        }
                    }

                    @Override
                    public void onAnimationCancel(final Animator animator) {
                        enterView.setTranslationY(0);
                        enterView.setVisibility(VISIBLE);
                        enterViewAnimator = null;
                    }

                    @Override
                    public void onAnimationRepeat(final Animator animator) {
                    }
                });
                enterViewAnimator.start();
            }
        }
    }
}
