/*
 * Contract between a dialog host and its body: the body takes a presenter, listener and dialog
 * view, receives lifecycle and activity-result calls, reports button colors, and exposes its root
 * view and collected input.
 */
package com.wellavan.dialogs.content;

import android.content.Intent;
import android.view.View;

import com.wellavan.dialogs.DialogListener;
import com.wellavan.presenter.dialog.DialogPresenter;

public interface DialogContentView<T, Y> {
	DialogPresenter getPresenter();
	void setDialogPresenter(T presenter, DialogListener listener, Y dialogView);
	
	void onPause();
	void onResume();
	
	int getButtonColorResId(T presenter, int index);
	void onActivityResult(int requestCode, int resultCode, Intent data);
	
	View getView();
	
	Object getUserInput();
}
