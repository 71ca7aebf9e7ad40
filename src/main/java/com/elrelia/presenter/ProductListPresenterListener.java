/*
 * Callback through which the product list asks its view to show the details of a selected item.
 */
package com.elrelia.presenter;

import com.wellavan.presenter.PresenterListener;
import com.elrelia.model.Displayable;

public interface ProductListPresenterListener extends PresenterListener {
    void presentProductDetails(Displayable displayable);
}
