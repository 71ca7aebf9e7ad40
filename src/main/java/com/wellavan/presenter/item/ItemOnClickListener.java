/*
 * Single-method callback fired when an item row is clicked.
 */
package com.wellavan.presenter.item;

public interface ItemOnClickListener
{
    void onItemClick();
}
