/*
 * Receives an adapter's full count on reset, and a signal on insertions or removals.
 */
package com.elrelia.product.views.product;

public interface SizeChangeListener {
    void onChange(int itemCount);
    void onItemsAdded();
}
