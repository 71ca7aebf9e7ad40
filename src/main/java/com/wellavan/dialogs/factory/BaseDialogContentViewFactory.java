/*
 * Contract for turning a dialog presenter into an inflated content view and for resolving the
 * color used for a numeric dialog style.
 */
package com.wellavan.dialogs.factory;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.wellavan.dialogs.content.DialogContentView;
import com.wellavan.presenter.dialog.DialogPresenter;

public interface BaseDialogContentViewFactory {
    DialogContentView inflate(LayoutInflater inflater, ViewGroup root, DialogPresenter presenter);
    int getColorForStyle(int style, Resources resources);
}
