package com.wellavan.presenter.dialog;

/**
 * Interface which View layer DialogPresenters should use to tell a dialog UI to dismiss itself.
 */
public interface DialogPresenterListener {

	/**
	 * Instructs the listener to dismiss the Presenters dialog view
	 * @param presenter the presenter whose dialog should be dismissed
     *
     * REQUIRED: Use closeDialog() to indicate a user has hit the back button or instructed an API level dialog to close itself. You should call dismissDialog() instead if you
     * are enacting an instruction from the DialogPresenter.
	 */
	 void dismissDialog(DialogPresenter presenter);


    /**
     * Instructs the listener that the dialog's state has changed. Your UI should update it's content to reflect the change.
     */
    void stateChanged(DialogPresenter presenter);
}
