/*
 * Binds a sectioned product list to RecyclerView rows, choosing among offer, referral and product
 * cells. Each product row gets its quantity and free-item text from the presenter. Product rows
 * call back through ProductViewHolder, which maps its position to a section/item pair and forwards
 * quantity reads, writes and selection to the presenter. A data observer reports size changes to
 * an optional SizeChangeListener. ProductRecyclerView pushes its own height through
 * setFeatureCellHeight so a single featured row can fill it.
 */
package com.elrelia.product.views.product;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.wellavan.views.recycler.ScrollableBlockerListener;
import com.wellavan.views.recycler.adapters.SectionRecyclerAdapter;
import com.elrelia.R;
import com.elrelia.common.recycler.CustomerSectionRecyclerAdapter;
import com.elrelia.model.Displayable;
import com.elrelia.model.Product;
import com.elrelia.presenter.ProductListPresenter;
import com.elrelia.presenter.ProductSearchPresenter;
import com.elrelia.product.views.NoneSwipeableProductListItemView;
import com.elrelia.product.views.OfferListItemView;
import com.elrelia.product.views.ProductListItemView;
import com.elrelia.product.views.ReferralListItemView;
import com.elrelia.product.views.SearchProductListItemView;

public class ProductRecyclerAdapter extends CustomerSectionRecyclerAdapter<SectionRecyclerAdapter.BaseViewHolder> {

    /**
     * View type ids come from string hash codes, so they stay constant across runs. Types the base
     * class handles are resolved before these in onCreateViewHolder.
     */
    private static final int REFERRAL_CELL_TYPE = "ReferralCell".hashCode();
    private static final int OFFER_CELL_TYPE = "OfferCell".hashCode();
    private final ScrollableBlockerListener scrollableBlockerListener;
    private final ProductListPresenter presenter;
    private final SizeChangeListener sizeChangeListener;
    /**
     * Decided once from the presenter's class, and it selects swipeable search rows in
     * onCreateViewHolder.
     */
    private final boolean isSearch;
    private final int normalCellHeight;
    /**
     * Stays 0 until setFeatureCellHeight supplies a height.
     */
    private int featureCellHeight;

    public ProductRecyclerAdapter(ProductListPresenter presenter, Resources resources,
            ScrollableBlockerListener scrollableBlockerListener, SizeChangeListener sizeChangeListener) {
        super(presenter, false);
        this.scrollableBlockerListener = scrollableBlockerListener;
        this.presenter = presenter;
        this.sizeChangeListener = sizeChangeListener;
        this.normalCellHeight = resources.getDimensionPixelSize(R.dimen.offers_list_item_height);
        this.isSearch = this.presenter instanceof ProductSearchPresenter;
        // A full reset reports the new item count. Both insertions and removals fire onItemsAdded,
        // so listeners receive the same signal for either.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (sizeChangeListener != null) {
                    sizeChangeListener.onChange(getItemCount());
                }
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                if (sizeChangeListener != null) {
                    sizeChangeListener.onItemsAdded();
                }
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                if (sizeChangeListener != null) {
                    sizeChangeListener.onItemsAdded();
                }
            }
        });
    }


    @Override
    public void onBindViewHolder(SectionRecyclerAdapter.BaseViewHolder holder, int position) {
        // The base class binds its own rows first, and only Displayable items get the extra
        // binding below.
        super.onBindViewHolder(holder, position);
        int viewType = getItemViewType(position);
        Object object = getItem(position);
        if (object instanceof Displayable) {
            if (OFFER_CELL_TYPE == viewType) {
                ((OfferViewHolder) holder).getView().setOffer((Product) object);
            } else if (REFERRAL_CELL_TYPE == viewType) {
                ReferralViewHolder referralHolder = (ReferralViewHolder) holder;
                // The sectioned position is [section, item]. A null array or a -1 entry means the
                // row maps to no item, and binding is skipped.
                int[] sectionedPosition = getSectionedPosition(position);
                if (sectionedPosition != null) {
                    int offerPosition = sectionedPosition[1];
                    int sectionPosition = sectionedPosition[0];
                    if (offerPosition != -1 && sectionPosition != -1) {
                        referralHolder.getView()
                                .setReferral((Product) object, sectionPosition, offerPosition, presenter);
                    }
                }
            } else {
                ProductViewHolder productViewHolder = (ProductViewHolder) holder;
                // Set on every bind, so a recycled row always carries the listener.
                productViewHolder.getView().setScrollableBlockerListener(scrollableBlockerListener);
                int[] sectionedPosition = getSectionedPosition(position);
                if (sectionedPosition != null) {
                    int offerPosition = sectionedPosition[1];
                    int sectionPosition = sectionedPosition[0];
                    if (offerPosition != -1 && sectionPosition != -1) {
                        int itemQuantity = presenter.getItemQuantity(sectionPosition, offerPosition);
                        String itemFormattedFreeQuanity = presenter
                                .getItemFormattedFreeQuanity(sectionPosition, offerPosition);
                        // The holder is passed as the row's presenter adapter, so later callbacks
                        // from the view resolve against the holder's current position.
                        productViewHolder.getView()
                                .setDisplayable((Displayable) object, productViewHolder, itemQuantity,
                                        itemFormattedFreeQuanity);
                    }
                }
            }
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // A non-null result means the base class owns this view type.
        SectionRecyclerAdapter.BaseViewHolder viewHolder = super.onCreateViewHolder(viewGroup, viewType);
        if (viewHolder != null) {
            return viewHolder;
        }
        if (OFFER_CELL_TYPE == viewType) {
            OfferListItemView view = OfferListItemView.inflate(viewGroup);
            viewHolder = new OfferViewHolder(view);
        } else if (REFERRAL_CELL_TYPE == viewType) {
            ReferralListItemView view = ReferralListItemView.inflate(viewGroup);
            viewHolder = new ReferralViewHolder(view);
        } else if (presenter.isItemFeatured(0, 0)) {
            NoneSwipeableProductListItemView view = NoneSwipeableProductListItemView.inflate(viewGroup);
            view.setCellType(1, featureCellHeight);
            viewHolder = new ProductViewHolder(view);
        } else if (isSearch) {
            SearchProductListItemView view = SearchProductListItemView.inflate(viewGroup);
            viewHolder = new ProductViewHolder(view);

        } else {
            NoneSwipeableProductListItemView view = NoneSwipeableProductListItemView.inflate(viewGroup);
            view.setCellType(0, normalCellHeight);
            viewHolder = new ProductViewHolder(view);
        }
        return viewHolder;
    }

    /**
     * True only when section 0 holds exactly one item and that item is featured.
     */
    boolean isFeatureCell() {
        return presenter != null && presenter.getItemCount(0) == 1 && presenter.isItemFeatured(0, 0);
    }

    void setFeatureCellHeight(int featureCellHeight) {
        // Notifying only on a real change means that reporting the same height again, for example
        // 600 then 600, triggers no second rebind.
        if (this.featureCellHeight != featureCellHeight) {
            this.featureCellHeight = featureCellHeight;
            this.notifyDataSetChanged();
        }
    }

    public class ReferralViewHolder extends SectionRecyclerAdapter.BaseViewHolder {

        ReferralViewHolder(ReferralListItemView view) {
            super(view);
        }

        @Override
        public ReferralListItemView getView() {
            return (ReferralListItemView) itemView;
        }
    }

    public class OfferViewHolder extends SectionRecyclerAdapter.BaseViewHolder {

        OfferViewHolder(OfferListItemView view) {
            super(view);
        }

        @Override
        public OfferListItemView getView() {
            return (OfferListItemView) itemView;
        }
    }

    public class NoneSwipeableViewHolder extends
            ProductViewHolder {

        public NoneSwipeableViewHolder(NoneSwipeableProductListItemView view) {
            super(view);
        }

        @Override
        public NoneSwipeableProductListItemView getView() {
            return (NoneSwipeableProductListItemView) itemView;
        }
    }

    /**
     * The holder is an inner class so it can reach the adapter's presenter and its position
     * mapping.
     */
    private class ProductViewHolder extends SectionRecyclerAdapter.BaseViewHolder implements
            ProductListItemView.ProductPresenterAdapter {

        ProductViewHolder(View view) {
            super(view);
        }

        @Override
        public ProductListItemView getView() {
            return (ProductListItemView) itemView;
        }

        @Override
        public boolean isFirst() {
            // This uses the layout position, while the other callbacks use the adapter position;
            // it is true for rows in section 0.
            return ProductRecyclerAdapter.this.getSectionedPosition(getLayoutPosition()) != null &&
                    ProductRecyclerAdapter.this.getSectionedPosition(getLayoutPosition())[0] == 0;
        }

        @Override
        public String getFreeItemText() {
            int adapterPosition = getAdapterPosition();
            // -1 is RecyclerView's "no position", for a row that was removed or is waiting for
            // layout. The holder then returns null, returns 0 or does nothing.
            if (adapterPosition == -1) {
                return null;
            }
            int[] sectionedPosition = ProductRecyclerAdapter.this.getSectionedPosition(adapterPosition);
            if (sectionedPosition != null) {
                int offerPosition = sectionedPosition[1];
                int sectionPosition = sectionedPosition[0];
                if (offerPosition != -1 && sectionPosition != -1) {
                    return ProductRecyclerAdapter.this.presenter.getItemFormattedFreeQuanity(sectionPosition, offerPosition);
                }
            }
            return null;
        }

        @Override
        public int getItemQuantity() {
            int adapterPosition = getAdapterPosition();
            if (adapterPosition == -1) {
                return 0;
            }
            int[] sectionedPosition = ProductRecyclerAdapter.this.getSectionedPosition(adapterPosition);
            if (sectionedPosition != null) {
                int offerPosition = sectionedPosition[1];
                int sectionPosition = sectionedPosition[0];
                if (offerPosition != -1 && sectionPosition != -1) {
                    return ProductRecyclerAdapter.this.presenter.getItemQuantity(sectionPosition, offerPosition);
                }
            }
            return 0;
        }

        @Override
        public void setItemQuantity(int quantity) {
            int adapterPosition = getAdapterPosition();
            if (adapterPosition == -1) {
                return;
            }
            int[] sectionedPosition = ProductRecyclerAdapter.this.getSectionedPosition(adapterPosition);
            if (sectionedPosition != null) {
                int offerPosition = sectionedPosition[1];
                int sectionPosition = sectionedPosition[0];
                if (offerPosition != -1 && sectionPosition != -1) {
                    ProductRecyclerAdapter.this.presenter.setItemQuantity(sectionPosition, offerPosition, quantity);
                }
            }
        }

        @Override
        public void selectItem() {
            int adapterPosition = getAdapterPosition();
            if (adapterPosition == -1) {
                return;
            }
            int[] sectionedPosition = ProductRecyclerAdapter.this.getSectionedPosition(adapterPosition);
            if (sectionedPosition != null) {
                int offerPosition = sectionedPosition[1];
                int sectionPosition = sectionedPosition[0];
                if (offerPosition != -1 && sectionPosition != -1) {
                    ProductRecyclerAdapter.this.presenter.selectItem(sectionPosition, offerPosition);
                }
            }
        }
    }

}
