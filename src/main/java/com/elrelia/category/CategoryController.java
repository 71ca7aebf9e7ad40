/*
 * Adds a basket open-or-close action to the search controller contract that the category activity
 * implements.
 */
package com.elrelia.category;

import com.elrelia.product.SearchController;

public interface CategoryController extends SearchController {

    void openOrCloseBasket();

}
