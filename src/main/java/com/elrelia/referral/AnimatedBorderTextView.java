/*
 * Draws a rounded-rectangle outline inside a text view and nudges it diagonally in short bursts.
 * Attaching to a window posts a delayed runnable. That runnable builds an ObjectAnimator that
 * drives setBorderDelta through 0→1→0→1→0, and the animator's end callback posts the runnable
 * again, so each 2.5 s pause is followed by a 1.5 s run until detach stops the cycle. onDraw reads
 * the offsets dx and dy that setBorderDelta writes.
 */
package com.elrelia.referral;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

import com.wellavan.animations.AnimationListener;
import com.wellavan.ioc.Container;
import com.wellavan.utils.HPTypeface;
import com.wellavan.utils.RobotoTypeface;
import com.elrelia.R;

import java.util.Random;

public class AnimatedBorderTextView extends TextView {

    /**
     * Sign choices for the shift on each axis; Random.nextInt(2) gives index 0 or 1, which picks
     * -1 or +1.
     */
    private static final int[] DIRECTIONS = { -1, 1 };
    private static final int DELAY_BETWEEN_ANIMATIONS = 2500;
    private static final int ANIMATION_DURATION = 1500;

    private Paint paint;
    private float radius;
    private ObjectAnimator animator;
    private float border;
    /**
     * Current pixel offset of the outline, written by setBorderDelta and read by onDraw.
     */
    private float dx;
    private float dy;
    /**
     * Per-axis direction signs, each -1 or +1.
     */
    private int rxd;
    private int ryd;
    private float animationChange;


    public AnimatedBorderTextView(Context context) {
        super(context);

        init();
    }

    public AnimatedBorderTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public AnimatedBorderTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }


    private void init() {

        // In the layout editor paint stays null, which is why onDraw also returns early there.
        if (isInEditMode()) { return; }

        float scale = getContext().getResources().getDisplayMetrics().density;

        paint = new Paint();  paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0f * scale);
        paint.setAntiAlias(true);  paint.setDither(true);
        paint.setColor(getResources().getColor(R.color.fragment_share_referral_create_account_text_color));
        radius = 4.0f * scale;
        // Maximum shift in pixels. The inset border equals it, so at full shift the outline
        // reaches the canvas edge but does not leave it. Example at density 2: animationChange =
        // 8*2/2 = 8, with a 4 px stroke and an 8 px corner radius.
        animationChange = 8.0f * scale / 2.0f;
        border = animationChange;
        setLayerType(LAYER_TYPE_SOFTWARE, paint);

        rxd = DIRECTIONS[new Random().nextInt(2)];
        ryd = DIRECTIONS[new Random().nextInt(2)];
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (isInEditMode()) { return; }

        setTypeface(Container.obtain(HPTypeface.class).getTypeface(RobotoTypeface.ROBOTO_FONT.ROBOTO_REGULAR));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (isInEditMode()) { return; }

        startAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        try {

            if (animator != null) {
                animator.cancel();
            }

            // Runs after cancel so that a repost made by the animator's cancel or end callback is
            // dropped as well.
            removeCallbacks(animate);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isInEditMode()) { return; }
        // Example at density 2 with shift 1, rxd -1 and ryd +1: dx = -8 and dy = 8, so the rect
        // moves from (8, 8, w-8, h-8) to (0, 16, w-16, h).
        canvas.drawRoundRect(new RectF(border  + dx, border  + dy, canvas.getWidth()  - border + dx, canvas.getHeight()  - border + dy), radius, radius, paint);
    }


    private Runnable animate = new Runnable() {

        @Override
        public void run() {
            animateBorder();
        }
    };


    private void startAnimation() {
        removeCallbacks(animate);
        // Removing first keeps at most one pending run, even when this is called repeatedly.
        postDelayed(animate, DELAY_BETWEEN_ANIMATIONS);
    }

    /**
     * ObjectAnimator finds this setter by name through the "borderDelta" property in
     * animateBorder, so renaming it stops the animation. successor runs from 0 to 1 and scales
     * animationChange.
     */
    public void setBorderDelta(float successor) {
        dx  = rxd * successor * animationChange;
        dy  = ryd * successor * animationChange;
        invalidate();

        // The keyframes end at 0, so each new run can head in a fresh diagonal.
        if (successor <= 0) {
            rxd = DIRECTIONS[new Random().nextInt(2)];
            ryd = DIRECTIONS[new Random().nextInt(2)];
        }
    }

    private void animateBorder() {

        if (animator != null) {
            animator.cancel();
        }

        // Two out-and-back pulses within ANIMATION_DURATION.
        animator = ObjectAnimator.ofFloat(this, "borderDelta", 0.0f, 1.0f, 0.0f, 1.0f, 0.0f);
        animator.setDuration(ANIMATION_DURATION);
        animator.addListener(new AnimationListener() {

            @Override
            public void onCancelOrEnd(Animator animation) {
                startAnimation();
            }
        });
        animator.start();
    }
}
