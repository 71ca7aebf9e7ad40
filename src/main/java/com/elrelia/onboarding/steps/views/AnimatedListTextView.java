package com.elrelia.onboarding.steps.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellavan.animations.AnimationListener;
import com.elrelia.R;

import java.util.List;

/**
 * Shows a list of texts one after another, sliding each out sideways while fading it and sliding
 * the next one in from the opposite side.
 */
public class AnimatedListTextView extends TextView {

	private static final int DURATION = 500;
	private List<String> texts;
	private int position;
	private float interpolator;
	private ObjectAnimator animator;
	private int width;
	private boolean inverted;
	
	/**
	 * Only one tick is ever pending, because startListAnimation removes this runnable before
	 * posting it again.
	 */
	private Runnable runnableAnimator = new Runnable() {
		
		@Override
		public void run() {
			animateText();
		}
	};

	public AnimatedListTextView(Context context) {
		super(context);
		init(null);
	}

	public AnimatedListTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public AnimatedListTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
		
	}

	private void init(AttributeSet attrs) {
		if (attrs == null)
			return;
		
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.AnimatedListTextView);
		// Index 0 is the first attribute in the AnimatedListTextView styleable; inverted swaps
		// which side the text slides towards.
		inverted = typedArray.getBoolean(0, false);
		typedArray.recycle();
	}
	
	public void setText(List<String> list) {
		if (list == null)
			return;
		
		// An empty or one-item list is shown as plain text and is not stored in texts.
		if (list.size() <= 1) { 
			this.texts = null;
			setText(list.isEmpty() ? "" : list.get(0));
			return;
		}
		
		this.texts = list;
		// The list is kept for cycling and its first item is shown straight away.
		super.setText(list.get(0));
	}
	
	/** Starts the list animation
	 * 
	 */
	public void startListAnimation() {
		this.startListAnimation(2000);
	}
	
	/**	Starts the list animation after the specified time
	 * @param delay The time we want to wait before starting 
	 */
	private void startListAnimation(long delay) {
		removeCallbacks(runnableAnimator);
		postDelayed(runnableAnimator, delay);
	}
	
	/** Setter for the marginInterpolator, used in order to animate the horizontal margins and the alpha of the text
	 * @param interpolator A value between -1 and 1; at 0 the view has no margin and full alpha, at 1 or -1
	 * 			the margin equals the view width
	 */
	public void setMarginInterpolator(float interpolator) {
		this.interpolator = interpolator;
		// The cast needs a RelativeLayout parent.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
		
		// The width is cached on the first call that sees a laid-out view; before layout
		// getWidth() is 0, so the margin stays 0.
		if (width == 0)
			this.width = getWidth();
		
		// With width 300 and interpolator 0.5, margin is 150: left -150 and right +150 shift the
		// view 150 px left, or right when inverted.
		int margin = Float.valueOf(width * interpolator).intValue();
		if (inverted) {
			params.setMargins(margin, params.topMargin, -margin, params.bottomMargin);
			setLayoutParams(params);
		} else {
			params.setMargins(-margin, params.topMargin, margin, params.bottomMargin);
			setLayoutParams(params);
		}
		
		setAlpha(1 - interpolator);
	}
	
	/** Animate each text tick
	 * 
	 */
	private void animateText() {
		if (texts == null) {
			if (animator != null)
				animator.cancel();
			return;
		}
		
		if (animator != null)
			animator.cancel();
		
		// Above 0.5 means the text has slid fully out, so it jumps to -1 on the other side,
		// changes text and slides back to 0. Otherwise it slides out to 1.
		if (interpolator > 0.5f) {
			interpolator = -1.0f;
			setMarginInterpolator(interpolator);
			position++;
			// Wraps to 1, not 0, so the first item is only shown before the first cycle.
			if (position >= texts.size())
				position = 1;
			
			setText(texts.get(position));
			// "marginInterpolator" is resolved to setMarginInterpolator by name, so renaming the
			// setter stops the animation.
			animator = ObjectAnimator.ofFloat(this, "marginInterpolator", interpolator, 0.0f);
			animator.setDuration(DURATION);	
			animator.addListener(new AnimationListener() {

				@Override
				public void onCancelOrEnd(Animator animation) {
					// The next text stays for 2500 ms before sliding out.
					startListAnimation(2500);
				}
			});
		} else {
			animator = ObjectAnimator.ofFloat(this, "marginInterpolator", interpolator, 1.0f);
			animator.setDuration(DURATION);	
			animator.addListener(new AnimationListener() {

				@Override
				public void onCancelOrEnd(Animator animation) {
					// After sliding out, the next text comes in after 300 ms.
					startListAnimation(300);
				}
			});
		}
		
		animator.start();
	}

	/** Stops the animation
	 * 
	 */
	public void stopAnimation() {
		try {
			if (animator != null)
				animator.cancel();
			// Runs after the cancel, so a tick reposted by the animator's listener is also
			// removed.
			removeCallbacks(runnableAnimator);
		} catch (Exception e) {
		}
	}
}
