/*
 * Backs an activity-style dialog body that shows an optional message and decides each action
 * button's color. After inflation it finds and styles the message text view. Each time the
 * presenter's content is applied, it shows the presenter's message or collapses the view. Button
 * colors are picked from the action's enabled state, any color the presenter sets for that action,
 * and then the dialog style. The lifecycle hooks do nothing here, so subclasses can override them.
 */
package com.wellavan.dialogs.content;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.wellavan.android.R;
import com.wellavan.dialogs.ActivityDialogPresenterView;
import com.wellavan.ioc.Container;
import com.wellavan.presenter.dialog.ActivityDialogPresenter;
import com.wellavan.utils.HPTypeface;

public class ActivityDialogContentView<T extends ActivityDialogPresenter, Y extends ActivityDialogPresenterView>
        extends DialogPresenterContentView<T, Y> {

	TextView messageView;
	
	public ActivityDialogContentView(Context context) {
		super(context);
	}

	public ActivityDialogContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ActivityDialogContentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// The layout editor preview stops here, so it never reaches the IoC container or the
		// typeface helper.
		if (isInEditMode()) {
			return;
		}
		
		messageView = (TextView) findViewById(R.id.message);
		// The layout may lack a message view, so this and setContentView both tolerate null.
		if (messageView != null) {
			Container.obtain(HPTypeface.class).setRegularFontOn(messageView);
			messageView.setTextColor(getResources().getColor(R.color.primary_text));
		}
	}
	
	@Override
	public void setContentView(T presenter) {
		if (messageView != null) {	
			String message = presenter.getMessage();
			if (message != null && !message.isEmpty()) {
				messageView.setText(message);
				messageView.setVisibility(View.VISIBLE);
			} else {
				// The text is cleared, not just hidden, because the same view is reused for later
				// presenters and must not keep an earlier message.
				messageView.setText("");
				messageView.setVisibility(View.GONE); // Collapse view
			}
		}
	}
	
	public void onResume() {
	}
	
	public void onPause() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	/**
	 * Checks run in order: an index at or past the action count gets light grey, and so does a
	 * disabled action. An enabled action uses its own color if it has one. Otherwise it gets red
	 * for the negative style, orange for the indeterminate progress style, and green for anything
	 * else. For example, with two actions, index 2 gives grey. Apart from presenter-supplied
	 * colors, the result is a resolved color value from getColor, not a resource id.
	 */
	public int getButtonColorResId(T presenter, int index) {
		if (presenter.getActionCount() > index) {
			if (presenter.isActionEnabled(index)) {
				if (presenter.hasActionColor(index)) {
					return presenter.getActionColor(index);
				}
				
				if (presenter.getStyle() == ActivityDialogPresenter.NEGATIVE_MESSAGE_STYLE) {
					return getContext().getResources().getColor(R.color.primary_red);
				}
				
				if (presenter.getStyle() == ActivityDialogPresenter.INDETERMINATE_PROGRESS_STYLE) {
					return getContext().getResources().getColor(R.color.primary_orange);
				} 
				
				return getContext().getResources().getColor(R.color.primary_green);
			} else {
				return getContext().getResources().getColor(R.color.primary_light_grey_for_dialog);
			}
		} else {
			return getContext().getResources().getColor(R.color.primary_light_grey_for_dialog);
		}
	}
}
