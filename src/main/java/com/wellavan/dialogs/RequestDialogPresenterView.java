/*
 * Narrows the dialog view to request presenters, passing the context and presenter straight to
 * ActivityDialogPresenterView.
 */
package com.wellavan.dialogs;

import android.content.Context;

import com.wellavan.presenter.dialog.RequestDialogPresenter;

public class RequestDialogPresenterView<T extends RequestDialogPresenter> extends ActivityDialogPresenterView<RequestDialogPresenter> {

    public RequestDialogPresenterView(final Context context, final T presenter) {
        super(context, presenter);
    }
}
