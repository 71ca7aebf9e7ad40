/*
 * Draws a four-step horizontal progress bar for an order's state. It shows a grey track with four
 * white circles and icon glyphs, blue fill and white glyphs for the steps reached, and a localised
 * label under each circle. init reads sizes, colours and label strings once. setStatus stores the
 * step count and invalidates, and onDraw lays everything out from the canvas width on each draw.
 */
package com.elrelia.orders.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.wellavan.ioc.Container;
import com.wellavan.provider.LocalisationProvider;
import com.wellavan.utils.HPTypeface;
import com.elrelia.R;

public class ProgressView extends View {

    /**
     * Glyph size as a fraction of the circle diameter; for example, a 40px circle gives a 20px
     * glyph and iconRadius 10.
     */
    private static final float CIRCLE_ICON_RATIO = 0.5f;
    /**
     * Glyphs drawn in the icons typeface, one in the circle of each step, in step order.
     */
    private static final String ORDER_PLACED_ICON = "J";
    private static final String PICK_UP_ICON = "I";
    private static final String IN_PROGRESS_ICON = "F";
    private static final String DROP_OFF_ICON = "n";

    private Paint circlePaint;
    private Paint labelPaint;
    private Paint iconPaint;
    private Paint shadowPaint;
    /**
     * Number of completed steps, compared against 1 to 4 in onDraw; 0 leaves everything grey.
     */
    private int status;
    private int radius;
    private int iconRadius;
    private int circleSize;
    private int fullRadius;
    private int shadowSize;
    private int lineSize;
    private int margin;
    private int blue;
    private int grey;
    private int white;
    private int notCompleteIcon;

    private String firstLabel;
    private String secondLabel;
    private String thirdLabel;
    private String fourthLabel;
    private int labelTextSize;
    private int labelMarginTop;

    public ProgressView(final Context context) {
        this(context, null);
    }

    public ProgressView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setWillNotDraw(false);

        HPTypeface typeface = Container.obtain(HPTypeface.class);

        lineSize = getResources().getDimensionPixelSize(R.dimen.line_size);
        circleSize = getResources().getDimensionPixelSize(R.dimen.progress_view_circle_size);
        margin = getResources().getDimensionPixelSize(R.dimen.map_margin_in_item);
        shadowSize = getResources().getDimensionPixelSize(R.dimen.progress_view_shadow_size);
        radius = circleSize / 2;
        // Circle radius plus the shadow ring. Circle centres sit this far from the top so each
        // shadow's bounding box starts at y = 0.
        fullRadius = radius + shadowSize;

        final int iconSize = Float.valueOf(circleSize * CIRCLE_ICON_RATIO).intValue();
        iconRadius = iconSize / 2;

        white = getResources().getColor(R.color.primary_white);
        blue = getResources().getColor(R.color.progressBarCompleteColor);
        grey = getResources().getColor(R.color.orderStatusCircleBorder);
        notCompleteIcon = getResources().getColor(R.color.orderStatusIconNotComplete);

        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);

        iconPaint = new Paint();
        iconPaint.setTextSize(iconSize);
        iconPaint.setAntiAlias(true);
        iconPaint.setTypeface(typeface.getIconsTypeface());

        final LocalisationProvider provider = Container.obtain(LocalisationProvider.class);
        firstLabel = provider.localise("order_status_placed");
        secondLabel = provider.localise("order_status_collected");
        thirdLabel = provider.localise("order_status_in_progress");
        fourthLabel = provider.localise("order_status_delivered");
        labelTextSize = getResources().getDimensionPixelSize(R.dimen.progress_view_label_text_size);
        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize(labelTextSize);
        labelPaint.setTypeface(typeface.getRegularTypeface());
        labelPaint.setColor(getResources().getColor(R.color.secondary_text));

        labelMarginTop = getResources().getDimensionPixelSize(R.dimen.progress_view_label_margin_top);

        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setStrokeWidth(shadowSize);
        shadowPaint.setStrokeCap(Paint.Cap.ROUND);
        shadowPaint.setColor(getResources().getColor(R.color.primary_white_55_transparency));
    }

    public void setStatus(final int status) {
        this.status = status;
        invalidate();
    }


    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        final int width = canvas.getWidth();

        circlePaint.setColor(grey);
        iconPaint.setColor(notCompleteIcon);

        // Spaces the four circle centres evenly, fullRadius in from each edge. Example: width 400,
        // radius 20, shadow 4 gives a gap of (400 − 48) / 3 = 117.33, truncated to 117, and
        // centres at 24, 141, 258 and 375.
        final int circleGap = Float.valueOf((width - 2 * (radius + shadowSize)) / 3f).intValue();

        final int firstCircleX = radius + shadowSize;
        final int secondCircleX = firstCircleX + circleGap;
        final int thirdCircleX = secondCircleX + circleGap;
        final int fourthCircleX = thirdCircleX + circleGap;

        // Grey track running from one radius in on each side, 2 × lineSize tall and centred on the
        // circle centres; the circles drawn later cover it.
        canvas.drawRect(radius, fullRadius - lineSize, width - radius, fullRadius + lineSize, circlePaint);

        // Each shadow is a filled wedge whose last argument is the sweep, clockwise from the start
        // angle measured from 3 o'clock. The first circle leaves a 30° gap facing right and the
        // last one facing left, while the middle two leave gaps on both sides, where the track
        // passes.
        drawShadow(canvas, firstCircleX, 15, 330);

        drawShadow(canvas, secondCircleX,  15, 150);
        drawShadow(canvas, secondCircleX,  195, 150);

        drawShadow(canvas, thirdCircleX,  15, 150);
        drawShadow(canvas, thirdCircleX,  195, 150);

        drawShadow(canvas, fourthCircleX, 195, 330);

        drawWhiteCircle(canvas, ORDER_PLACED_ICON, firstCircleX);
        drawWhiteCircle(canvas, PICK_UP_ICON, secondCircleX);
        drawWhiteCircle(canvas, IN_PROGRESS_ICON, thirdCircleX);
        drawWhiteCircle(canvas, DROP_OFF_ICON, fourthCircleX);

        // Paints switch to blue fill and white glyphs for the completed steps, drawn over the grey
        // ones.
        circlePaint.setColor(blue);
        iconPaint.setColor(white);

        // Each completed step repaints its circle and the track from the previous circle to just
        // past its own right edge; the first step adds only a short stub right of its circle. A
        // status above 4 fills the first three steps but not the fourth, since that test is
        // equality.
        if (status >= 1) {
           drawBlueIcon(canvas, ORDER_PLACED_ICON, firstCircleX, firstCircleX, radius + lineSize);
        }
        if (status >= 2) {
            drawBlueIcon(canvas, PICK_UP_ICON, secondCircleX, firstCircleX, radius + lineSize);
        }
        if (status >= 3) {
            drawBlueIcon(canvas, IN_PROGRESS_ICON, thirdCircleX, secondCircleX, radius + lineSize);
        }
        // A rightEnd of 0 makes the last step's track stop at its circle's centre, so nothing
        // extends past it.
        if (status == 4) {
            drawBlueIcon(canvas, DROP_OFF_ICON, fourthCircleX, thirdCircleX, 0);
        }

        // The label baseline sits below the circle diameter by the text size plus the top margin.
        final int labelY = radius * 2 + labelTextSize + labelMarginTop;

        // The first label is left-aligned to the view edge and the last is right-aligned, so the
        // outer labels stay inside the view; the middle ones are centred on their circles.
        canvas.drawText(firstLabel, 0, labelY, labelPaint);
        final float textWidthB = labelPaint.measureText(secondLabel);
        canvas.drawText(secondLabel, secondCircleX - textWidthB / 2f, labelY, labelPaint);
        final float textWidthC = labelPaint.measureText(thirdLabel);
        canvas.drawText(thirdLabel, thirdCircleX - textWidthC / 2f, labelY, labelPaint);
        final float textWidthD = labelPaint.measureText(fourthLabel);
        canvas.drawText(fourthLabel, width - textWidthD, labelY, labelPaint);
    }

    /**
     * rightEnd is an offset added to centerX, not an x coordinate; the rect spans from leftStart +
     * radius − lineSize to centerX + rightEnd.
     */
    private void drawBlueIcon(final Canvas canvas, final String icon, final int centerX, final int leftStart, final int rightEnd) {
        canvas.drawCircle(centerX, fullRadius, radius, circlePaint);

        canvas.drawRect(leftStart + radius - lineSize, fullRadius - lineSize, rightEnd + centerX, fullRadius + lineSize, circlePaint);

        // Shifting by iconRadius both ways roughly centres a glyph about iconRadius × 2 wide on
        // the circle, with its baseline below the centre.
        canvas.drawText(icon, centerX - iconRadius, fullRadius + iconRadius, iconPaint);
    }

    private void drawWhiteCircle(final Canvas canvas, final String icon, final int centerX) {
        canvas.drawCircle(centerX, fullRadius, radius, circlePaint);

        canvas.drawText(icon, centerX - iconRadius, fullRadius + iconRadius, iconPaint);
    }

    /**
     * The arc's box is the circle plus its shadow, 2 × fullRadius square; useCenter true fills
     * wedges instead of tracing the rim.
     */
    private void drawShadow(final Canvas canvas, final int centerX, final int startAngle, final int endAngle) {
        final RectF progressLineFirstShadow = new RectF(centerX - fullRadius, 0, centerX + fullRadius, fullRadius * 2);
        canvas.drawArc(progressLineFirstShadow, startAngle, endAngle, true, shadowPaint);
    }
}
