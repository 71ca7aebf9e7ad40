/*
 * Adds the callback that opens one article's details for an optional order.
 */
package com.elrelia.presenter.customercare;

import com.elrelia.model.Order;
import com.elrelia.model.customercare.HelpArticle;

public interface HelpArticleListPresenterListener extends HelpListPresenterListener {

    void presentHelpArticleDetails(HelpArticle helpArticle, Order order);
}
