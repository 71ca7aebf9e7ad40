package com.wellavan.presenter.item;

import android.view.ViewGroup;

/**
 * Maps an adapter view type to a newly inflated row layout.
 */
public interface ItemFactory
{
    /**
     * Should return a {@link BaseItemLayout} concrete type inflated to a suitable layout for the {@code viewType}
     * @param parent The parent {@link ViewGroup} in which the new layout will be created
     * @param viewType The view type of the interface
     * @return A new {@link BaseItemLayout}
     */
    BaseItemLayout inflateItem(ViewGroup parent, int viewType);
}
