/*
 * Shows a basket summary bar driven by a BasketBarPresenter. The bar pulls the title, subtitle,
 * order text and total price from the presenter, and redraws them when the presenter calls back
 * through the listener methods. A null price selects the empty mode, which shows the order label;
 * any other price shows the scrolling price. A mode switch can slide one view in and the other
 * out. When both animations end, a pending slot listener is notified and the mode is applied again
 * without animation. The bar starts hidden, and animateBar later grows its height from zero.
 */
package com.elrelia.common.views.basketbar;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellavan.ioc.Container;
import com.wellavan.presenter.dialog.ActivityDialogPresenter;
import com.wellavan.presenter.dialog.TextFieldDialogPresenter;
import com.wellavan.utils.HPTypeface;
import com.elrelia.R;
import com.elrelia.basket.BasketDetailsActivity;
import com.elrelia.common.activity.ElreliaActivity;
import com.elrelia.presenter.BasketBarPresenter;
import com.elrelia.presenter.BasketBarPresenterListener;

public class BasketBarView extends RelativeLayout implements BasketBarPresenterListener, View.OnTouchListener
{
	// layout variables
	public enum BasketBarMode
	{
		BASKET_EMPTY,
		BASKET_NOT_EMPTY
	}

	ScrollingPriceView scrollingPriceView;

	TextView titleLabel;
	TextView subtitleLabel;
	TextView orderLabel;
	View rootLayout;

	View priceLayout;

	/**
	 * Last mode applied. setBasketBarMode compares against it to skip animating an unchanged mode,
	 * and animationEnded applies it again.
	 */
	BasketBarMode basketBarMode = BasketBarMode.BASKET_EMPTY;
	
	/**
	 * Each field is non-null only while its animation runs, and is cleared in the end or cancel
	 * callback. isAnimating reports busy while either is set.
	 */
	ViewPropertyAnimator exitViewAnimator;
	ViewPropertyAnimator enterViewAnimator;
	
	// presenter
	BasketBarPresenter presenter;
	
	/**
	 * One-shot listener: animationEnded clears it before calling it, so it fires for at most one
	 * finished mode switch.
	 */
	ScrollingPriceSlotView.SlotAnimationListener slotAnimationListener;
	
	// animation variables
	int viewHeight = 0;

	/*
	 * Constructors
	 */
	public BasketBarView(Context context)
	{
		super(context);
		init();
	}

	public BasketBarView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public BasketBarView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		LayoutInflater.from(getContext()).inflate(R.layout.basket_bar_view, this);
		// In the layout editor only the inflated layout is shown. The view lookups, the typeface
		// from the container and the initial mode are skipped.
		if (this.isInEditMode()) {
			return;
		}

		scrollingPriceView = (ScrollingPriceView)findViewById(R.id.scrollingPriceView);

		titleLabel = (TextView)findViewById(R.id.titleLabel);
		subtitleLabel = (TextView)findViewById(R.id.subtitleLabel);
		orderLabel = (TextView)findViewById(R.id.orderLabel);
		
		rootLayout = findViewById(R.id.rootLayout);
		rootLayout.setBackgroundColor(getResources().getColor(R.color.basket_bar_color));

		HPTypeface appTypeface = Container.obtain(HPTypeface.class);
		appTypeface.setRegularFontOn(titleLabel, subtitleLabel);
		appTypeface.setBoldFontOn(orderLabel);

		priceLayout = findViewById(R.id.priceLayout);
		// Starts in empty mode without animation, before any presenter exists.
		setBasketBarMode(BasketBarMode.BASKET_EMPTY, false);
		
		setVisibility(View.GONE);
	}

	/*
	 * Presenter
	 */
	public void setPresenter(BasketBarPresenter presenter)
	{
		this.presenter = presenter;
		// A null presenter hides the bar and returns before any label is refreshed.
		if (this.presenter == null) {
			setVisibility(View.GONE);
			return;
		}
		this.presenter.setListener(this);

		orderLabel.setText(presenter.getOrderText());

		refreshTitleLabel();
		refreshSubtitleLabel();
		// The price animates here, as it does for removals in totalPriceChanged, while the mode
		// switch is applied at once.
		refreshTotalPriceLabel(true, false);

		setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view)
			{
				presenter.barSelected();
			}
		});

		// The touch listener only tints the background. It returns false, so the click listener
		// above still receives the tap.
		setOnTouchListener(this );
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {

		// Down shows the selected colour and move keeps it. Any other action, such as up or
		// cancel, restores the normal colour.
		switch( motionEvent.getAction() ) {
		case MotionEvent.ACTION_DOWN:
			rootLayout.setBackgroundColor(getResources().getColor(R.color.basket_bar_color_selected));
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		default:
			rootLayout.setBackgroundColor(getResources().getColor(R.color.basket_bar_color));
		}

		invalidate();
		return false;
	}

	/*
	 * View logic
	 */

	private void setBasketBarMode(BasketBarMode mode, boolean animated)
	{
		// Animation runs only when requested and the mode actually changes. Otherwise both views
		// are reset to rest position and full alpha, with only the active one visible.
		switch (mode) {
			case BASKET_EMPTY:
				if (animated && this.basketBarMode != mode) {
					// Going empty: the price fades out moving 100px up, and the order label rises
					// from 100px below.
					animateViews(orderLabel, priceLayout, false);
				} else {
					orderLabel.setVisibility(VISIBLE);
					priceLayout.setVisibility(INVISIBLE);
					priceLayout.setTranslationY(0f);
					orderLabel.setTranslationY(0f);
					priceLayout.setAlpha(1f);
					orderLabel.setAlpha(1f);
				}
				break;

			case BASKET_NOT_EMPTY:
				if (animated && this.basketBarMode != mode) {
					// Going non-empty: the price drops in from 100px above, and the order label
					// fades out moving 100px down.
					animateViews(priceLayout, orderLabel, true);
				} else {
					orderLabel.setVisibility(INVISIBLE);
					priceLayout.setVisibility(VISIBLE);
					priceLayout.setTranslationY(0f);
					orderLabel.setTranslationY(0f);
					priceLayout.setAlpha(1f);
					orderLabel.setAlpha(1f);
				}
				break;
		}
		// Recorded even while an animation is still running, so animationEnded settles on the
		// latest mode.
		this.basketBarMode = mode;
	}

	/*
	 * Presenter delegate methods
	 */
	
	@Override
	public void presentActivityDialog(ActivityDialogPresenter presenter)
	{
		// unused
	}

	@Override
	public void presentTextFieldDialog(TextFieldDialogPresenter presenter)
	{
		// unused
	}

	@Override
	public void presentRegistrationDetails()
	{
		// unused
	}

	@Override
	public void presentBasketDetails()
	{
		// Uses the host activity's own presentation when it is an ElreliaActivity; otherwise
		// starts BasketDetailsActivity directly.
		if (getContext() instanceof ElreliaActivity) {
			((ElreliaActivity)getContext()).presentBasketDetails();
		} else {
			getContext().startActivity(new Intent(getContext(), BasketDetailsActivity.class));
		}
	}
	
	@Override
	public void titleChanged()
	{
		refreshTitleLabel();
	}

	@Override
	public void subtitleChanged()
	{
		refreshSubtitleLabel();
	}

	@Override
	public void totalPriceChanged(boolean isRemovingItem)
	{
		refreshTotalPriceLabel(isRemovingItem, true);
	}

	/*
	 * Helpers
	 */
	
	private void refreshTitleLabel()
	{
		String title = presenter.getTitle();
		titleLabel.setText(title);
	}

	private void refreshSubtitleLabel()
	{
		String subtitle = presenter.getSubtitle();
		// A null or empty subtitle removes the label from layout with GONE rather than only hiding
		// it.
		if (subtitle == null || subtitle.isEmpty()) {
			subtitleLabel.setVisibility(GONE);
		} else {
			subtitleLabel.setVisibility(VISIBLE);
		}

		subtitleLabel.setText(subtitle);
	}

	private void refreshTotalPriceLabel(boolean animatePrice, boolean animateMode)
	{
		// A null price means an empty basket. The scrolling price view is updated only when a
		// price exists.
		String price = presenter.getTotalPrice();
		if (price == null) {
			setBasketBarMode(BasketBarMode.BASKET_EMPTY, animateMode);
		} else {
			setBasketBarMode(BasketBarMode.BASKET_NOT_EMPTY, animateMode);
			scrollingPriceView.setVisibility(VISIBLE);
			scrollingPriceView.setPrice(price, animatePrice, animateMode, false);
		}

		requestLayout();
		invalidate();
	}
	
	public void animateBar( Animator.AnimatorListener animatorListener ) {
		
		// Hidden first so the bar does not show at full height before its growth animation starts.
		setVisibility(INVISIBLE);
		
		// If the height is unknown, the method waits for one layout pass, records the height and
		// calls itself again. The listener removes itself, using the older removal method below
		// API 16.
		if( viewHeight == 0 ) {
			getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					
					if (Build.VERSION.SDK_INT < 16) {
						getViewTreeObserver().removeGlobalOnLayoutListener( this );
					} else {
						getViewTreeObserver().removeOnGlobalLayoutListener( this );
					}
					
					viewHeight = getHeight();
					
					animateBar( animatorListener );
				}
			} );
			
			return;
		}
		
		ViewGroup.LayoutParams layoutProperties = getLayoutParams();
		// Collapsed to height 0 before becoming visible, so the animator can grow it back to
		// viewHeight.
		layoutProperties.height = 0;
		setLayoutParams(layoutProperties );
		
		// now make it visible with height=0
		setVisibility(VISIBLE);
		
		// After a 2000 ms delay, the height rises from 0 to viewHeight over 500 ms with
		// deceleration. A 120px bar passes through values from 0 to 120. Afterwards the layout
		// params keep that fixed pixel height.
		ValueAnimator valueAnimator = ValueAnimator.ofInt( 0, viewHeight );
		valueAnimator.setDuration( 500 );
		valueAnimator.setInterpolator(new DecelerateInterpolator());
		valueAnimator.setStartDelay(2000);
		
		// The caller's listener, if any, is told when the growth starts and ends.
		if( animatorListener != null ) {
			valueAnimator.addListener(animatorListener);
		}
		
		valueAnimator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				Integer value = (Integer) animator.getAnimatedValue();
				
				ViewGroup.LayoutParams layoutProperties = getLayoutParams();
				layoutProperties.height = value;
				setLayoutParams(layoutProperties );
			}
		});
		
		valueAnimator.start();
	}

	public void setSlotAnimationListener( ScrollingPriceSlotView.SlotAnimationListener listener ) {
		this.slotAnimationListener = listener;
	}
	
	public boolean isAnimating() {
		return enterViewAnimator != null || exitViewAnimator != null;
	}

	/**
	 * Runs only after neither animator remains. The listener is cleared before it is called, so it
	 * fires once.
	 */
	private void animationEnded() {
		if( slotAnimationListener != null ) {
			ScrollingPriceSlotView.SlotAnimationListener listener = slotAnimationListener;
			slotAnimationListener = null;
			listener.onSlotAnimationEnd();
		}
		
		// Applying the stored mode again without animation snaps both views to their final
		// visibility, translation and alpha.
		setBasketBarMode(basketBarMode, false);
	}

	private void animateViews( final View enterView, final View exitView, boolean isMovingDown)
	{
		// Detaches earlier listeners first, so animations cancelled below do not touch the new state.
		if (enterView != null) {
			enterView.animate().setListener(null);
		}
		if (exitView != null) {
			exitView.animate().setListener(null);
		}
		if( isMovingDown ) {
			if (exitView != null) {
				exitView.setTranslationY(0);
				exitView.setVisibility(VISIBLE);
				exitView.setAlpha(1);
				// The exit view fades while moving 100px down from rest. On end it is hidden and
				// reset, and if the enter animation has already finished, the switch is complete.
				exitViewAnimator = exitView.animate().translationYBy(100).alpha(0).setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						exitView.setVisibility(INVISIBLE);
						exitView.setTranslationY(0);

						exitViewAnimator = null;

						if (!isAnimating() ) {
							animationEnded();
						}
					}

					// A cancel resets the view and clears the field but does not call
					// animationEnded. The end of the replacing animation decides when the switch
					// is complete.
					@Override
					public void onAnimationCancel(Animator animation) {
						exitView.setVisibility(INVISIBLE);
						exitView.setTranslationY(0);

						exitViewAnimator = null;
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}
				});
				exitViewAnimator.start();
			}

			if (enterView != null) {
				// Starts 100px above rest and transparent, so moving by 100 lands it at rest.
				enterView.setTranslationY(-100);
				enterView.setVisibility(VISIBLE);
				enterView.setAlpha(0);
				enterViewAnimator = enterView.animate().translationYBy(100).alpha(1).setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						enterView.setTranslationY(0);
						enterView.setVisibility(VISIBLE);

						enterViewAnimator = null;

						if (!isAnimating()) {
							animationEnded();
						}
					}

					@Override
					public void onAnimationCancel(Animator animation) {
						enterView.setTranslationY(0);
						enterView.setVisibility(VISIBLE);

						enterViewAnimator = null;
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}
				});
				enterViewAnimator.start();
			}
		}
		else {
			if (exitView != null) {
				exitView.setTranslationY(0);
				exitView.setVisibility(VISIBLE);
				exitView.setAlpha(1);
				// Mirrors the downward case: the exit view fades while moving 100px up.
				exitViewAnimator = exitView.animate().translationYBy(-100).alpha(0).setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						exitView.setVisibility(INVISIBLE);
						exitView.setTranslationY(0);

						exitViewAnimator = null;

						if (!isAnimating() ) {
							animationEnded();
						}
					}

					@Override
					public void onAnimationCancel(Animator animation) {
						exitView.setVisibility(INVISIBLE);
						exitView.setTranslationY(0);

						exitViewAnimator = null;
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}
				});
				exitViewAnimator.start();
			}

			if (enterView != null) {
				// Starts 100px below rest, so moving by -100 brings it up to rest.
				enterView.setTranslationY(100);
				enterView.setVisibility(VISIBLE);
				enterView.setAlpha(0);
				enterViewAnimator = enterView.animate().translationYBy(-100).alpha(1).setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						enterView.setTranslationY(0);
						enterView.setVisibility(VISIBLE);

						enterViewAnimator = null;

						if (!isAnimating()) {
							animationEnded();
						}
					}

					// As in the downward case, a cancel only resets the view and clears the field,
					// leaving completion to the replacing animation.
					@Override
					public void onAnimationCancel(Animator animation) {
						enterView.setTranslationY(0);
						enterView.setVisibility(VISIBLE);

						enterViewAnimator = null;
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}
				});
				enterViewAnimator.start();
			}
		}
	}
}
