/*
 * Narrows the activity-dialog body to request presenters and request dialog views while keeping
 * the parent's message display. The base class always calls setContentView for this class, even
 * when the presenter class is unchanged.
 */
package com.wellavan.dialogs.content;

import android.content.Context;
import android.util.AttributeSet;

import com.wellavan.dialogs.RequestDialogPresenterView;
import com.wellavan.presenter.dialog.RequestDialogPresenter;

public class RequestDialogContentView<T extends RequestDialogPresenter, Y extends RequestDialogPresenterView>
		extends ActivityDialogContentView<T, Y> {

	public RequestDialogContentView(Context context) {
		super(context);
	}

	public RequestDialogContentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RequestDialogContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows or collapses the message exactly as the parent does.
	 */
	@Override
	public void setContentView(T presenter) {
		super.setContentView(presenter);
	}
}
