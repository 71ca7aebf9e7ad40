/*
 * Adds nothing to RequestDialogPresenterView except narrowing the presenter type to
 * TextFieldDialogPresenter.
 */
package com.wellavan.dialogs;

import android.content.Context;

import com.wellavan.presenter.dialog.TextFieldDialogPresenter;

public class TextFieldDialogPresenterView<T extends TextFieldDialogPresenter> extends RequestDialogPresenterView<T> {

    public TextFieldDialogPresenterView(final Context context, final T presenter) {
        super(context, presenter);
    }
}
