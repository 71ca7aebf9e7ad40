/*
 * Fills the view with a background drawable and an overlay drawable but leaves a circle near the
 * top unpainted. init reads the border width, the circle's top offset and both drawables from
 * attributes, with resource defaults. onDraw clips the circle out before painting anything. A
 * software layer is set in the code-only constructor and after inflation so that the clip path
 * takes effect.
 */
package com.elrelia.orders.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Region;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.elrelia.R;

public class RoundingView extends View {
	/**
	 * Gap in pixels between the circle and the view's left edge, which also sets the circle's
	 * radius.
	 */
	private int borders;
	/**
	 * Vertical shift in pixels applied to both the circle and the overlay.
	 */
	private int marginTop;
	private int drawableOverlayId;
	private boolean showBackground;
	private int drawableBackgroundId;

	public RoundingView(Context context) {
		super(context);
		init(null);
		// onFinishInflate does not run for views built in code, so set the software layer here
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	public RoundingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public RoundingView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.RoundingView, 0, 0);
		try {
			borders = typedArray.getDimensionPixelSize(R.styleable.RoundingView_borders, getResources().getDimensionPixelSize(R.dimen.map_rounding_borders));
			marginTop = typedArray.getDimensionPixelSize(R.styleable.RoundingView_margin_top, getResources().getDimensionPixelSize(R.dimen.map_margin_in_item));
			drawableOverlayId = typedArray.getResourceId(R.styleable.RoundingView_drawable_overlay, R.drawable.background_rounded_map);
			showBackground = typedArray.getBoolean(R.styleable.RoundingView_show_drawable_background, true);
			drawableBackgroundId = typedArray.getResourceId(R.styleable.RoundingView_drawable_background, R.drawable.background_gradient_blue);
		} finally {
			typedArray.recycle();
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// render this view in software so the clip path is applied
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The width is halved with integer division before the borders are subtracted. For
		// example, width 300 and borders 10 give radius 140, centred at (150, 150 + marginTop).
		float radius = canvas.getWidth() / 2 - borders;

		Path clipPath = new Path();
		clipPath.addCircle(radius + borders, radius + borders + marginTop, radius, Path.Direction.CCW);
		clipPath.close();
		// With DIFFERENCE, every later draw in this pass skips the circle, so neither the
		// background nor the overlay covers it.
		canvas.clipPath(clipPath, Region.Op.DIFFERENCE);

		setBackground(canvas);

		Drawable overlay = getResources().getDrawable(drawableOverlayId);
		// This equals the canvas width rounded down to an even number, for example 300 for both
		// 300 and 301. The overlay is a square of that size, moved down by marginTop.
		Number size = radius * 2 + borders * 2;
		overlay.setBounds(0, marginTop, size.intValue(), size.intValue() + marginTop);
		// draws overlay with border around circle:
		overlay.draw(canvas);

		super.onDraw(canvas);
	}

	/**
	 * Takes a Canvas, so it overloads View.setBackground(Drawable) rather than overriding it. It
	 * is called only from onDraw, after the clip is set.
	 */
	protected void setBackground(Canvas canvas) {

		Drawable background = getResources().getDrawable(drawableBackgroundId);

		// When the background is switched off, plain white is painted instead of the configured
		// drawable.
		if(!showBackground) background = new ColorDrawable(Color.WHITE);

		background.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		background.draw(canvas);
	}
}
