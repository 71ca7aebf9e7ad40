/*
 * Callbacks CategoryListPresenter uses to highlight a category row by index and to open search
 * results, an offer list or a product list.
 */
package com.elrelia.presenter;

import com.wellavan.presenter.PresenterListener;
import com.elrelia.model.Category;

public interface CategoryListPresenterListener extends PresenterListener
{
      void setSelectedIndex( int index );

      void presentProductSearchResults();

      void presentOfferList( final Category category );

      void presentProductList( final Category category );
}
