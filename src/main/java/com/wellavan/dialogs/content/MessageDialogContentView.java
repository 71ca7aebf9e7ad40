/*
 * Shows a plain dialog message. After inflation it finds the message text view and, outside the
 * editor preview, applies the light font. Because the base class always calls setContentView for
 * this class, every presenter passed in replaces the text.
 */
package com.wellavan.dialogs.content;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.TextView;

import com.wellavan.android.R;
import com.wellavan.ioc.Container;
import com.wellavan.presenter.dialog.DialogPresenter;
import com.wellavan.utils.HPTypeface;

public class MessageDialogContentView extends DialogPresenterContentView {

	private TextView messageView;
		
	public MessageDialogContentView(Context context) {
		super(context);
	}
	
	public MessageDialogContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MessageDialogContentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// The lookup also runs in edit mode so the preview still has the view; only the font
		// container is skipped there.
		this.messageView = (TextView)findViewById(R.id.message);
		
		if (!isInEditMode()) {
			Container.obtain(HPTypeface.class).setLightFontOn(messageView);
		}
	}

	@Override
	public void setContentView(DialogPresenter presenter) {
		// Expects the layout to contain the message view, since no null check is made.
		messageView.setText(presenter.getMessage());
	}
	
	public void onResume() {
	}
	
	public void onPause() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
