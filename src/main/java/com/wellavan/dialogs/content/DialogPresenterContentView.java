/*
 * Serves as a RelativeLayout base for dialog bodies. It holds the current presenter, the listener
 * and the hosting dialog view. setDialogPresenter stores these, rebuilds content through the
 * abstract setContentView when needed, then sends each action button's color and visibility to the
 * dialog view. Protected helpers forward to the dialog view or listener and do nothing when either
 * is absent.
 */
package com.wellavan.dialogs.content;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.wellavan.android.R;
import com.wellavan.dialogs.DialogListener;
import com.wellavan.dialogs.DialogPresenterView;
import com.wellavan.presenter.dialog.DialogPresenter;

public abstract class DialogPresenterContentView<T extends DialogPresenter, Y extends DialogPresenterView> extends RelativeLayout implements
DialogContentView<T, Y> {
	protected T presenter;
	protected DialogPresenterView dialogView;
	
	public DialogPresenterContentView(Context context) {
		super(context);
	}
	
	public DialogPresenterContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DialogPresenterContentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected abstract void setContentView(T presenter);
	
	/**
	 * Set only by setDialogPresenter and null before that, so setUserInput and facebookLike do
	 * nothing until a presenter is attached.
	 */
	private DialogListener listener;
	
	@Override
	public void setDialogPresenter(T presenter, DialogListener listener, Y view) {
		this.listener = listener;
		// The dialog view is stored before setContentView runs because subclasses use it there,
		// for example to show or hide the keyboard.
		this.dialogView = view;
		
		boolean hasPresenter = this.presenter != null;

		// Content is rebuilt when there was no previous presenter, when the new presenter has a
		// different runtime class, or always for the three listed subclasses. Other subclasses
		// keep their existing content when a presenter of the same class arrives.
		if (!hasPresenter || this.presenter.getClass() != presenter.getClass() || 
				this instanceof MessageDialogContentView || this instanceof TextFieldDialogContentView ||
				this instanceof RequestDialogContentView) {
			setContentView(presenter); // Currently switches to new subPresenter have to be hard-coded here.
		}
			
		// Assigned only after the check, so the class comparison above sees the previous
		// presenter.
		this.presenter = presenter;
		
		// Runs once per action, from 0 to count minus 1. Colors go through the overridable
		// getButtonColorResId, so subclass color rules apply here.
		for (int i = 0; i < presenter.getActionCount(); i++) {
			
			int color = getButtonColorResId(presenter, i);
			setButtonColorResId(i, color);
			
			boolean show = isButtonVisible(i, presenter);
			setButtonVisibility(i, show);
		}
	}
	
	/**
	 * Default rule: green for an enabled action, light grey for a disabled or out-of-range index.
	 */
	public int getButtonColorResId(T presenter, int index) {
		if (presenter.getActionCount() > index) {
			if (presenter.isActionEnabled(index)) {
				
				return getContext().getResources().getColor(R.color.primary_green);
			} else {
				return getContext().getResources().getColor(R.color.primary_light_grey_for_dialog);
			}
		} else {
			return getContext().getResources().getColor(R.color.primary_light_grey_for_dialog);
		}
	}
	
	/**
	 * A button is shown only when its label is non-empty, so a null or empty label hides it.
	 */
	protected boolean isButtonVisible(int index, T presenter) {
		return !TextUtils.isEmpty(presenter.getActionLabel(index));
	}
	
	protected void setUserInput(int index, Integer input) {
		if (listener == null) {
			return;
		}
		
		listener.userInputAndSubmit(index, input);
	}
	
	protected void setButtonColorResId(int index, int colorRes) {
		if (dialogView == null) {
			return;
		}
		
		dialogView.setButtonColorResId(index, colorRes);
	}
	
	protected void setButtonVisibility(int index, boolean visible) {
		if (dialogView == null) {
			return;
		}
		
		dialogView.updateButtonVisibility(index, visible);
	}
	
	protected void facebookLike() {
		if (listener != null) {
			listener.facebookLike();
		}
	}
	
	@Override
	public T getPresenter() {
		return presenter;
	}
	
	/**
	 * Unlike the other helpers, this one does not check for null, so it needs a dialog view
	 * already set through setDialogPresenter.
	 */
	public void setDialogTitleTextColor(int colorRes) {
		dialogView.setTitleColor(colorRes);
	}
	
	@Override
	public Object getUserInput() {
		return null;
	}
	
	@Override
	public View getView() {
		// The content view is itself the root view handed to the dialog.
		return this;
	}
}
