/*
 * Lists an order's candidate products in sections for a presenter. Rows whose view type matches
 * CELL get search-style product views bound to the row's displayable; every other row type is
 * handled by the superclass. A data observer reports the item count to a size listener after each
 * full change. Each product holder converts its layout position into a section and row pair. It
 * uses that pair to read and write quantities and selection through the presenter.
 */
package com.elrelia.product.add;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.wellavan.views.recycler.ScrollableBlockerListener;
import com.wellavan.views.recycler.adapters.SectionRecyclerAdapter;
import com.elrelia.common.recycler.CustomerSectionRecyclerAdapter;
import com.elrelia.model.Displayable;
import com.elrelia.presenter.ProductListPresenter;
import com.elrelia.product.views.ProductListItemView;
import com.elrelia.product.views.SearchProductListItemView;

public class AddProductAdapter extends CustomerSectionRecyclerAdapter<SectionRecyclerAdapter.BaseViewHolder> {
    /**
     * Rows whose view type equals this hash are built and bound here. Any other type falls through
     * to the superclass.
     */
    private static final int CELL = "Cell".hashCode();
    private final ScrollableBlockerListener scrollableBlockerListener;
    private final ProductListPresenter presenter;
    private final SizeChangeListener sizeChangeListener;

    public AddProductAdapter(ProductListPresenter presenter, ScrollableBlockerListener listener, SizeChangeListener sizeChangeListener) {
        super(presenter);
        scrollableBlockerListener = listener;
        this.presenter = presenter;
        this.sizeChangeListener = sizeChangeListener;
        // Only full onChanged notifications report the count. Range inserts and removals do not
        // reach the listener.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                if (AddProductAdapter.this.sizeChangeListener != null) {
                    AddProductAdapter.this.sizeChangeListener.onChange(getItemCount());
                }
            }
        });
    }

    public SectionRecyclerAdapter.BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (CELL == viewType) {
            // Product rows always get this holder type, and the cast in onBindViewHolder relies on
            // that pairing.
            return new ProductViewHolder(SearchProductListItemView.inflate(parent));
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    public void onBindViewHolder(SectionRecyclerAdapter.BaseViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (CELL == type) {
            ProductViewHolder productHolder = (ProductViewHolder) holder;
            // The blocker listener is set again on every bind, because recycled holders move
            // between rows.
            productHolder.getView().setScrollableBlockerListener(scrollableBlockerListener);
            productHolder.getView().setDisplayable((Displayable) getItem(position), productHolder);
            return;
        }
        super.onBindViewHolder(holder, position);
    }

    /**
     * Receives the adapter's item count after each full data change.
     */
    public interface SizeChangeListener {
        void onChange(int i);
    }

    /**
     * An inner class, so it can reach the adapter's presenter and section lookup. Each call
     * resolves the current layout position again, because recycling moves holders between rows.
     */
    public class ProductViewHolder extends SectionRecyclerAdapter.BaseViewHolder implements ProductListItemView.ProductPresenterAdapter {
        public ProductViewHolder(View itemView) {
            super(itemView);
        }

        public ProductListItemView getView() {
            return (ProductListItemView) itemView;
        }

        public boolean isFirst() {
            // True only when the row is in the first section, meaning element 0 of the sectioned
            // position is 0. A null lookup counts as false.
            return getSectionedPosition(getLayoutPosition()) != null && getSectionedPosition(getLayoutPosition())[0] == 0;
        }

        public String getFreeItemText() {
            // Element 0 of the sectioned position is the section and element 1 is the row within
            // it. A value of -1 in either element means there is no item, and null is returned.
            int[] sectionPosition = getSectionedPosition(getLayoutPosition());
            if (sectionPosition != null) {
                int index = sectionPosition[1];
                int dimension = sectionPosition[0];
                if (!(index == -1 || dimension == -1)) {
                    return presenter.getItemFormattedFreeQuanity(dimension, index);
                }
            }
            return null;
        }

        /**
         * Uses the same lookup. A row without an item reports a quantity of 0.
         */
        public int getItemQuantity() {
            int[] sectionPosition = getSectionedPosition(getLayoutPosition());
            if (sectionPosition != null) {
                int index = sectionPosition[1];
                int dimension = sectionPosition[0];
                if (!(index == -1 || dimension == -1)) {
                    return presenter.getItemQuantity(dimension, index);
                }
            }
            return 0;
        }

        /**
         * The quantity reaches the presenter only for rows that map to an item. For any other row,
         * the new quantity is dropped.
         */
        public void setItemQuantity(int quantity) {
            int[] sectionPosition = getSectionedPosition(getLayoutPosition());
            if (sectionPosition != null) {
                int index = sectionPosition[1];
                int dimension = sectionPosition[0];
                if (!(index == -1 || dimension == -1)) {
                    presenter.setItemQuantity(dimension, index, quantity);
                }
            }
        }

        /**
         * Selection uses the same section and row lookup and ignores rows that do not map to an
         * item.
         */
        public void selectItem() {
            int[] sectionPosition = getSectionedPosition(getLayoutPosition());
            if (sectionPosition != null) {
                int index = sectionPosition[1];
                int dimension = sectionPosition[0];
                if (!(index == -1 || dimension == -1)) {
                    presenter.selectItem(dimension, index);
                }
            }
        }
    }
}
