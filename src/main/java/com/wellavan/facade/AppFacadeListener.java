/*
 * Callbacks through which AppFacade shows dialogs and starts the app update flow.
 */
package com.wellavan.facade;

import com.wellavan.presenter.dialog.DialogPresenter;

public interface AppFacadeListener {
    void launchAppUpdateProcess();
    void presentDialog(DialogPresenter presenter);
}
