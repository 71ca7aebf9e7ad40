/*
 * A list cell that shows one question with an answer that can be shown or hidden. setField fills
 * both texts from a Question. onFinishInflate looks up the child views, records the question's
 * default text colour and the highlight colour, and registers the cell as its own item click
 * listener. A click does not toggle the answer by itself: onItemClick only tells the CellListener
 * whether the answer is hidden or shown, so the answer opens or closes only when expand or
 * setExpandedAnswer is called. expand fades the question text between the two colours, can turn
 * the icon a quarter turn, and shows or hides the answer container.
 */
package com.elrelia.product.details.views;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellavan.ioc.Container;
import com.wellavan.presenter.item.BaseItemLayout;
import com.wellavan.presenter.item.ItemOnClickListener;
import com.wellavan.utils.HPTypeface;
import com.elrelia.R;
import com.elrelia.model.Question;

public class FAQCellView extends BaseItemLayout implements ItemOnClickListener {

	private TextView faqQuestionTextView;
	private LinearLayout answerContainer;
	private TextView faqAnswerTextView;
	/**
	 * These are the colours the question text moves between: startColor is the text's default
	 * colour read after inflation, and endColor is the product price colour used while the answer
	 * is open.
	 */
	private int startColor;
	private int endColor;
	private HPTypeface typeface;
	private int lastRotation;
	private ImageView questionIconImageView;

	/**
	 * Receives click reports. The cell passes itself, so one listener can tell which cell was
	 * clicked and open or close it.
	 */
	public interface CellListener {
		void cellExpanded(FAQCellView view);

		void cellCollapsed(FAQCellView view);
	}

	private Question question;

	/**
	 * Duration in milliseconds shared by the icon rotation, the colour fade and the alpha
	 * animation.
	 */
	private int speed = 200;

	public FAQCellView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public FAQCellView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public FAQCellView(final Context context) {
		super(context);
	}

	/**
	 * Inflates the FAQ cell layout without attaching it to parent. The cast requires the layout's
	 * root to be a FAQCellView.
	 */
	public static FAQCellView inflate(final ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		return (FAQCellView) inflater.inflate(R.layout.faq_cell_view, parent, false);
	}

	@Override
	public void setReadOnly() {

	}

	/**
	 * Sets the answer state without turning the icon. The colour animation still runs, and the
	 * answer container is shown or hidden at once.
	 */
	public void setExpandedAnswer(boolean expand) {
		expand(expand, false);
	}

	private int position;

	public void setPosition(final int position) {
		this.position = position;
	}

	public int getPosition() {
		return position;
	}

	@Override
	public void setSeparatorVisibility(final int visibilityState) {

	}

	private CellListener listener;

	public void setCellListener(final CellListener listener) {
		this.listener = listener;
	}

	@Override
	public void performOnClick(final View sender) {

	}

	@Override
	public void onItemClick() {
		// If the answer is GONE, the click asks to open it, so the listener hears cellExpanded.
		// Any other visibility reports cellCollapsed. A listener must be set before the first
		// click, or this throws a NullPointerException.
		final boolean visible = answerContainer.getVisibility() == GONE;
		if (visible) {
			listener.cellExpanded(this);
		} else {
			listener.cellCollapsed(this);
		}
	}

	@Override
	public void setField(final Object field) {
		// The field must be a Question; any other type fails the cast.
		question = (Question) field;
		faqQuestionTextView.setText(question.getQuestion());
		faqAnswerTextView.setText(question.getAnswer());
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		faqQuestionTextView = (TextView) findViewById(R.id.faqQuestionTextView);
		answerContainer = (LinearLayout) findViewById(R.id.answerContainer);
		// This is read before any animation changes the colour, so it holds the layout's own text
		// colour.
		startColor = faqQuestionTextView.getTextColors().getDefaultColor();
		endColor = getResources().getColor(R.color.product_price);
		faqAnswerTextView = (TextView) findViewById(R.id.faqAnswerTextView);
		questionIconImageView = (ImageView) findViewById(R.id.questionIconImageView);

		// In the layout editor the typeface and click wiring are skipped, while the view lookups
		// above still run.
		if (isInEditMode())
			return;

		typeface = Container.obtain(HPTypeface.class);
		typeface.setRegularFontOn(faqQuestionTextView, faqAnswerTextView);
		// Registers this cell as its own ItemOnClickListener.
		setListener(this);
	}

	/**
	 * Rotation is relative: opening turns the icon +90 degrees and closing turns it -90, so two
	 * opens in a row leave it turned 180 degrees. The colour fades from startColor to endColor
	 * when opening and back when closing, over speed milliseconds. The answer's visibility changes
	 * at once, without waiting for the fade.
	 */
	public void expand(final boolean expandAnswer, boolean aniamte) {
		if (aniamte) {
			questionIconImageView.animate().setDuration(speed).rotationBy(expandAnswer ? 90 : -90).setInterpolator(new LinearInterpolator());
		}

		textColorAnimator(expandAnswer ? startColor : endColor, expandAnswer ? endColor : startColor).start();

		answerContainer.setVisibility(expandAnswer ? VISIBLE : GONE);
	}

	private AlphaAnimation answerAlphaAnimtor(final float from, final float to) {
		AlphaAnimation alphaAnimation = new AlphaAnimation(from, to);
		alphaAnimation.setDuration(speed);
		return alphaAnimation;
	}

	/**
	 * Builds, but does not start, an animator that moves each ARGB channel from from to to and
	 * writes each frame's colour to the question text.
	 */
	private ValueAnimator textColorAnimator(final int from, final int to) {
		ValueAnimator colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
		colorAnimator.setDuration(speed);
		colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(final ValueAnimator animator) {
				faqQuestionTextView.setTextColor((Integer) animator.getAnimatedValue());
			}
		});
		return colorAnimator;
	}
}
