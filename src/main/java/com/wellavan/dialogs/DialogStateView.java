/*
 * A round status badge: a filled circle in a colour chosen by style, a glyph from the icons
 * typeface on top and, in the in-progress style, a smaller glyph spinning continuously. setStyle
 * picks the colour from BaseDialogContentViewFactory; the first style is applied at once, and
 * later ones grow a circle of the new colour from the centre, then commit that colour to the
 * background paint. ObjectAnimator drives the "angle" and "stateChange" properties by name through
 * setAngle and setStateChange. The spinning animator is cancelled on detach and restarted on
 * attach while the style is in progress.
 */
package com.wellavan.dialogs;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.wellavan.android.R;
import com.wellavan.animations.AnimationListener;
import com.wellavan.dialogs.factory.BaseDialogContentViewFactory;
import com.wellavan.ioc.Container;
import com.wellavan.utils.HPTypeface;

public class DialogStateView extends View {

    /**
     * One full turn of the progress glyph lasts 700 ms.
     */
    private static final int ROTATION_DURATION = 700;
    private static final int CHANGE_STATE_DURATION = 300;

    /**
     * Gap around the main glyph is radius / 1.1; the glyph fills the rest of the diameter.
     */
    private static final float ICON_SCALE_FACTOR = 1.1f;
    private static final float SCALE_FACTOR_FOR_ROTATING_ICON = 1.7f;
    private static final float CORRECTION_AS_ROTATING_ICON_NOT_CENTERED = 0.03f;

    // style that shows the rotating progress icon
    private static final int STYLE_IN_PROGRESS = 1;

    /**
     * -1 means no style has been set, which makes the first setStyle skip the colour transition.
     */
    private int currentStyle = -1;
    private Paint whiteBackground;
    private Paint colorBackground;
    /**
     * Paints the growing circle of the incoming colour during a style change.
     */
    private Paint colorTransition;
    private Paint font;
    private String icon;

    /**
     * Fraction from 0 to 1 of the radius covered by the transition circle.
     */
    private float stateChangeInterpolator;
    private int angle;

    private ObjectAnimator progressAnimator;
    private ObjectAnimator stateAnimator;

    public DialogStateView(Context context) {
        this(context, null);
    }

    public DialogStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DialogStateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        whiteBackground = new Paint();
        whiteBackground.setColor(getResources().getColor(android.R.color.white));
        whiteBackground.setAntiAlias(true);

        colorBackground = new Paint();
        colorBackground.setColor(getResources().getColor(R.color.primary_orange));
        colorBackground.setAntiAlias(true);

        colorTransition = new Paint();
        colorTransition.setColor(getResources().getColor(R.color.primary_orange));
        colorTransition.setAntiAlias(true);

        font = new Paint();
        font.setColor(getResources().getColor(android.R.color.white));
        font.setAntiAlias(true);

        // In the layout editor the custom icon typeface is not looked up, so only the paints are
        // ready.
        if (isInEditMode()) {
            return;
        }

        Typeface iconsTypeface = Container.obtain(HPTypeface.class).getIconsTypeface();
        font.setTypeface(iconsTypeface);
    }

    private void inProgress() {
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }

        // "angle" is resolved to setAngle, which stores the value and redraws.
        progressAnimator = ObjectAnimator.ofInt(this, "angle", 0, 360);

        progressAnimator.setDuration(ROTATION_DURATION);
        // Repeats until cancelled by setStyle, by the next inProgress call or by detaching.
        progressAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        progressAnimator.setRepeatMode(ObjectAnimator.RESTART);
        progressAnimator.setInterpolator(new LinearInterpolator());

        progressAnimator.start();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching cancels the animator, so it is restarted here when a view still in progress is
        // attached again.
        if (currentStyle == STYLE_IN_PROGRESS && progressAnimator != null && !progressAnimator.isStarted()) {
            progressAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final float paddingTop = 0;
        final float paddingLeft = 0;
        final float mainDimen = 0;
        // Radius comes from the canvas width alone, and the circle sits at the top-left. Example:
        // width 100 gives radius 50 centred at (50, 50).
        final float radius = (canvas.getWidth() / 2) - mainDimen;

        final float centerX = paddingLeft + radius;
        final float centerY = paddingTop + radius;

        canvas.drawCircle(centerX, centerY, radius, colorBackground);

        // Drawn only once a transition has begun; at 1 it covers the whole circle.
        if (stateChangeInterpolator > 0) {
            canvas.drawCircle(centerX, centerY, radius * stateChangeInterpolator, colorTransition);
        }

        // Example with radius 50: gap 45.45, text size 54.55, x 22.73 and baseline y 77.27.
        float iconGapSize = radius / ICON_SCALE_FACTOR;
        float iconTextSize = radius * 2f - iconGapSize;
        font.setTextSize(iconTextSize);
        String icon = getIcon();

        float x = paddingLeft + iconGapSize / 2f;
        float y = paddingTop + iconTextSize + iconGapSize / 2f;
        canvas.drawText(icon, x, y, font);

        if (currentStyle == STYLE_IN_PROGRESS) {

            // Continuing that example: gap 32.09, size 22.46, correction 0.96, so the spinning
            // glyph is drawn on a 22 by 22 bitmap.
            float iconInProgressGapSize = iconTextSize / SCALE_FACTOR_FOR_ROTATING_ICON;
            float iconInProgressSize = iconTextSize - iconInProgressGapSize;
            float correction = CORRECTION_AS_ROTATING_ICON_NOT_CENTERED * iconInProgressGapSize;

            font.setTextSize(iconInProgressSize);

            int dimen = Float.valueOf(iconInProgressSize).intValue();

            Bitmap bitmap = Bitmap.createBitmap(dimen, dimen, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            // The bitmap is rotated about its own centre, so the glyph spins in place before being
            // placed over the main icon.
            c.rotate(angle, iconInProgressSize / 2f, iconInProgressSize / 2f);
            c.drawText("h", 0, iconInProgressSize - correction, font);

            canvas.drawBitmap(bitmap, x + iconInProgressGapSize / 2f + correction, paddingTop + iconInProgressSize + iconGapSize / 2f - correction, new Paint());
        }
    }

    public void setStyle(int style) {
        // Repeating the current style returns early, so spinner and transition are not restarted.
        if (currentStyle == style) return;

        int colorForStyle = Container.obtain(BaseDialogContentViewFactory.class).getColorForStyle(style, getResources());
        if (style == STYLE_IN_PROGRESS) {
            inProgress();
        } else {
            if (progressAnimator != null) {
                progressAnimator.cancel();
            }
        }
        // The first style sets the background directly; later styles animate.
        if (currentStyle == -1) {
            this.currentStyle = style;
            colorBackground.setColor(colorForStyle);
        } else {
            this.currentStyle = style;
            startColorStateTransition(colorForStyle);
        }

    }

    private void startColorStateTransition(int colorForStyle) {
        colorTransition.setColor(colorForStyle);

        // A transition still running is cancelled before the new one starts.
        if (stateAnimator != null) {
            stateAnimator.cancel();
        }

        stateAnimator = ObjectAnimator.ofFloat(this, "stateChange", 0, 1);

        stateAnimator.setDuration(CHANGE_STATE_DURATION);
        stateAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        stateAnimator.addListener(new AnimationListener() {

            @Override
            public void onCancelOrEnd(Animator animation) {
                // The new colour is committed to the background paint once the transition ends.
                colorBackground.setColor(colorForStyle);
                invalidate();
            }

        });

        stateAnimator.start();
    }

    public void setAngle(int angle) {
        this.angle = angle;
        invalidate();
    }

    public void setStateChange(final float interpolator) {
        this.stateChangeInterpolator = interpolator;
        invalidate();
    }

    /**
     * Does not redraw; the new glyph appears on the next draw.
     */
    public void setIcon(String icon) {
        this.icon = icon;
    }

    private String getIcon() {
        if (icon == null) {
            // The fixed default glyph is used when no icon has been set.
            return "g";
        } else {
            return icon;
        }
    }

}
