package com.wellavan.presenter.dialog;

/**
 * Interface for presenters which need to notify the UI layer of when dialogs should be dismissed after a delay.
 */
public interface ActivityDialogPresenterListener extends DialogPresenterListener {

	/**
	 * Instructs the listener to dismiss the dialog after a delay
	 * @param delaySeconds the delay in seconds
	 * @param presenter the presenter which initiated the delay.
	 */
	public void dismissAfterDelay(double delaySeconds, DialogPresenter presenter);
	
}
