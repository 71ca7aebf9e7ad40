/*
 * Callback that receives an order item's new cost from a field layout.
 */
package com.elrelia.common.fields;

public interface ItemChangeListener {

    /**
     * Values sent through FieldLayout.onOrderItemChange are never negative.
     */
    public void onOrderItemChange(int cost);
}
