/*
 * Adds two ways to open an article list: for a help category, or for an order.
 */
package com.elrelia.presenter.customercare;

import com.elrelia.model.Order;
import com.elrelia.model.customercare.HelpCategory;

public interface HelpCategoryListPresenterListener extends HelpListPresenterListener {

    void presentHelpArticleList(HelpCategory helpCategory);

	void presentHelpArticleList(Order order);
}
