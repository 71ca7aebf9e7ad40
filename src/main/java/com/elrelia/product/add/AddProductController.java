/*
 * Gives the add-product screens the target order and current search keyword.
 */
package com.elrelia.product.add;

import com.elrelia.model.Order;

public interface AddProductController {
    Order getOrder();

    String getSearchKeyword();
}
