/*
 * Shows an image clipped to a circle, with a thin white ring on its edge, inset by a border from
 * the RoundedImageView styleable or setBorder. onDraw clips the canvas to the circle before the
 * ImageView draws its content, then strokes the ring at the same radius. Setting an image resource
 * also sets the layout width to one pixel less than its height.
 */
package com.elrelia.orders.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elrelia.R;

public class RoundedImageView extends ImageView {

    private static final int REDUCING_ONE_PIXEL_TO_FIX_STRANGE_BLACK_CLIPPING_ISSUE = 1;
    private int border;
    private Paint paint;

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public RoundedImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        this.setWillNotDraw(false);

        if(attrs == null){
            this.border = 0;
        }
        TypedArray arr = getContext().getTheme().obtainStyledAttributes(
                attrs, R.styleable.RoundedImageView, 0, 0);
        try {
            // border dimension attribute of the RoundedImageView styleable
            this.border = arr.getDimensionPixelSize(1, 0);
        } finally {
            arr.recycle();
        }

        this.setWillNotDraw(false);
        // A software layer is used so the circular clipPath is honoured, which hardware
        // acceleration does not support on older Android releases.
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        this.paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(Color.WHITE);
        // The ring is 2px wide and stroked, not filled, so the image shows through inside it.
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Takes effect on the next draw; nothing here calls invalidate.
     */
    public void setBorder(int border) {
        this.border = border;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Centre and radius both come from the width, so the circle assumes a square view; for
        // example, width 100 with border 4 gives centre (50, 50) and a clip and ring radius of 50
        // − 4 + 1 = 47.
        float radius = (float) canvas.getWidth()/2;

        Path path = new Path();
        path.addCircle(radius, radius, radius-border + REDUCING_ONE_PIXEL_TO_FIX_STRANGE_BLACK_CLIPPING_ISSUE, Path.Direction.CCW);
        path.close();
        // Clipping before super.onDraw confines the image to the circle; the ring is drawn
        // afterwards so it sits on top of the image edge.
        canvas.clipPath(path);
        super.onDraw(canvas);

        canvas.drawCircle(radius, radius, radius-border + REDUCING_ONE_PIXEL_TO_FIX_STRANGE_BLACK_CLIPPING_ISSUE, paint);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        fixForBlackClipping();
    }

    private void fixForBlackClipping() {
        try{
            // Works only when the layout params are RelativeLayout params; any other type, or
            // null, throws, and the exception is printed and the size left unchanged. For example,
            // a height of 80 gives a width of 79.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
            params.width = params.height - REDUCING_ONE_PIXEL_TO_FIX_STRANGE_BLACK_CLIPPING_ISSUE;
            setLayoutParams(params);
        } catch (Exception ignore){
            ignore.printStackTrace();
        }
    }
}
