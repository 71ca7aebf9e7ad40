/*
 * Picks a dialog content layout from the presenter's runtime type and inflates it, and maps
 * numeric dialog styles to color resources.
 */
package com.wellavan.dialogs.factory;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.wellavan.android.R;
import com.wellavan.dialogs.content.ActivityDialogContentView;
import com.wellavan.dialogs.content.DialogContentView;
import com.wellavan.dialogs.content.MessageDialogContentView;
import com.wellavan.dialogs.content.RequestDialogContentView;
import com.wellavan.dialogs.content.TextFieldDialogContentView;
import com.wellavan.ioc.Inject;
import com.wellavan.presenter.dialog.ActivityDialogPresenter;
import com.wellavan.presenter.dialog.DialogPresenter;
import com.wellavan.presenter.dialog.RequestDialogPresenter;
import com.wellavan.presenter.dialog.TextFieldDialogPresenter;

public class DefaultDialogContentViewFactory implements BaseDialogContentViewFactory {
    @Inject
    public DefaultDialogContentViewFactory() {
    }

    /**
     * The checks run in order and the first matching presenter type wins; any other presenter
     * falls through to the message layout.
     */
    public DialogContentView inflate(LayoutInflater inflater, ViewGroup root, DialogPresenter presenter) {
        if (presenter instanceof TextFieldDialogPresenter) {
            // Passing root with attachToRoot false gives the view layout parameters from root
            // without adding it to root; the cast fails if the layout's root view is of another
            // type.
            return (TextFieldDialogContentView) inflater.inflate(R.layout.dialog_text_field_content, root, false);
        } else if (presenter instanceof RequestDialogPresenter) {
            return (RequestDialogContentView) inflater.inflate(R.layout.dialog_request_content, root, false);
        } else if (presenter instanceof ActivityDialogPresenter) {
            return (ActivityDialogContentView) inflater.inflate(R.layout.dialog_activity_content, root, false);
        }

        return (MessageDialogContentView) inflater.inflate(R.layout.dialog_message_content, root, false);
    }


    @Override
    public int getColorForStyle(int style, Resources resources) {
        // Style 2 maps to red, 3 and 4 to green, and every other value, including 0, 1 and
        // negatives, to orange.
        switch(style) {
            case 2:
                return resources.getColor(R.color.primary_red);
            case 3:
            case 4:
                return resources.getColor(R.color.primary_green);
            default:
                return resources.getColor(R.color.primary_orange);
        }
    }
}
