/*
 * Sectioned adapter for the product details list. It copies the presenter's item ids and, when
 * asking a question is allowed, appends a footer-button id to the last section. It maps flat
 * positions to section headers, section footers, the ask-a-question button or presenter items.
 * Binding first applies per-type state (product quantity and free text, FAQ listener and position,
 * or the button's click handler) and then sets the item. Quantity changes go back to the
 * presenter. FAQ cells behave like an accordion, with at most one left open by this adapter.
 */
package com.elrelia.product.details.v2;

import android.view.View;

import com.wellavan.presenter.Presenter;
import com.wellavan.presenter.Section;
import com.wellavan.presenter.item.BaseItemLayout;
import com.wellavan.presenter.item.StaticItem;
import com.wellavan.views.recycler.RecyclerDetailsAdapter;
import com.wellavan.views.recycler.adapters.SectionRecyclerAdapter;
import com.elrelia.common.recycler.CustomerRecyclerDetailsAdapter;
import com.elrelia.presenter.ProductDetailPresenter;
import com.elrelia.product.details.views.FAQCellView;

import java.util.List;

public class DisplayableRecyclerAdapter extends CustomerRecyclerDetailsAdapter implements FAQCellView.CellListener {

    /**
     * Its hash code is both the item id appended to the last section and the view type matched in
     * onBindViewHolder.
     */
    public static final String DISPLAYABLE_FOOTER_BUTTON_ITEM = "DISPLAYABLE_FOOTER_BUTTON_ITEM";
    /**
     * FAQ cell currently open through this adapter, or null when none is.
     */
    FAQCellView lastExpandedCell;

    public DisplayableRecyclerAdapter(Presenter presenter, View containerView, boolean useWhiteBackgroundWhenLoading) {
        super(presenter, containerView, useWhiteBackgroundWhenLoading);
    }

    @Override
    protected void copyPresenterSectionedItems() {
        super.copyPresenterSectionedItems();

        ProductDetailPresenter productDetailPresenter = (ProductDetailPresenter) presenter;
        if (productDetailPresenter.isAskAQuestionButtonVisible()) {
            // The last section's id list is extended and moved back to the end. This needs at
            // least one section, since an empty list gives index -1.
            List<Integer> lastSectionedItems = sectionedItemsReference.get(sectionedItemsReference.size() - 1);
            lastSectionedItems.add(DISPLAYABLE_FOOTER_BUTTON_ITEM.hashCode());
            sectionedItemsReference.remove(sectionedItemsReference.size() - 1);
            sectionedItemsReference.add(lastSectionedItems);
        }
    }

    @Override
    public Object getItem(int position) {
        // Index 0 holds the child position (-1 for a section header) and index 1 holds the
        // section.
        final int[] sectionItem = getSectionedPosition(position);
        if (sectionItem != null) {
            Section section = presenter.getSection(sectionItem[1]);

            if (sectionItem[0] == -1) {
                return section;
            } else if (section.hasFooter() && (sectionItem[0] == getChildrenCount(sectionItem[1]) - 1)) {
                return new SectionRecyclerAdapter.SectionFooter(section.getFooterIcon(), section.getFooterTitle());

            } else if (sectionItem[1] == getSectionCount() - 1 && sectionItem[0] == getChildrenCount(getSectionCount() - 1) - 1 && ((ProductDetailPresenter) presenter).isAskAQuestionButtonVisible()) {
                // This is reached for the last child of the last section while the button is
                // visible, which is the slot appended in copyPresenterSectionedItems. For example,
                // with three sections and four children in the last one, position [3, 2] gives the
                // button, unless that section has a footer.
                StaticItem item = new StaticItem("ask_a_question", ((ProductDetailPresenter) presenter).getFooterTitle(), DISPLAYABLE_FOOTER_BUTTON_ITEM, null, null);
                return item;

            } else {
                return presenter.getItem(sectionItem[0], sectionItem[1]);
            }
        }
        return null;
    }

    @Override
    public void onBindViewHolder(SectionRecyclerAdapter.BaseViewHolder holder, final int flatPosition) {
        super.onBindViewHolder(holder, flatPosition);
        onBind = true;

        final int[] sectionedPosition = getSectionedPosition(flatPosition);
        final int viewType = getItemViewType(flatPosition);
        final BaseItemLayout baseItemLayoutView = (BaseItemLayout) holder.getView();
        Object item = getItem(flatPosition);

        // View types are string hash codes, so they are compared as ints.
        if (viewType == "PRODUCT_CELL".hashCode()) {
            final int quantity = ((ProductDetailPresenter) presenter).getItemQuantity(sectionedPosition[0], sectionedPosition[1]);
            final String freeText = ((ProductDetailPresenter) presenter).getItemFormattedFreeQuantity(sectionedPosition[0], sectionedPosition[1]);
            final DisplayableItemLayout displayableItemLayout = (DisplayableItemLayout) baseItemLayoutView;
            displayableItemLayout.setInitialQuantity(quantity, freeText);
            // The last product in a section gets the full-width separator spacing.
            if (sectionedPosition[0] == getChildrenCount(sectionedPosition[1]) - 1) {
                displayableItemLayout.fullWidthSeparator();
            }

        } else if (viewType == "QUESTION_CELL".hashCode()) {
            FAQCellView faqView = (FAQCellView) baseItemLayoutView;
            faqView.setCellListener(this);
            faqView.setPosition(flatPosition);

        } else if (viewType == DISPLAYABLE_FOOTER_BUTTON_ITEM.hashCode()) {
            DisplayableButtonLayout displayableItemLayout = (DisplayableButtonLayout) baseItemLayoutView;

            displayableItemLayout.setButtonListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Visibility is checked again at click time, because it can change after the
                    // row was bound.
                    if (((ProductDetailPresenter) presenter).isAskAQuestionButtonVisible()) {
                        ((ProductDetailPresenter) presenter).submitQuestion();
                    }
                }
            });
        }

        baseItemLayoutView.setItem(item);
        // Section header and footer holders are not FieldItemViewHolder, so they skip the cast,
        // listener and postBinding.
        if (viewType != SECTION_HEADER_ITEM_VIEW_TYPE && viewType != SECTION_FOOTER_ITEM_VIEW_TYPE) {
            final RecyclerDetailsAdapter.FieldItemViewHolder fieldItemViewHolder = (RecyclerDetailsAdapter.FieldItemViewHolder) holder;
            // The listener and post-binding are applied after the item has been set.
            baseItemLayoutView.setListener(fieldItemViewHolder);
            postBinding(fieldItemViewHolder, item);
        }
        onBind = false;
    }

    @Override
    protected void orderItemChange(int newQuantity, int flatPosition) {
        final int[] sectionedPosition = getSectionedPosition(flatPosition);
        // Headers and unmapped positions are ignored, and so are presenters of any other type.
        if (sectionedPosition != null && sectionedPosition[0] != -1 && presenter instanceof ProductDetailPresenter)
            ((ProductDetailPresenter) presenter).setItemQuantity(sectionedPosition[0], sectionedPosition[1], newQuantity);
    }

    @Override
    public void cellExpanded(FAQCellView faqCellView) {
        // Collapses the previously open cell first; for example, opening B while A is open closes
        // A. Opening the tracked cell again collapses and then re-expands it.
        if (lastExpandedCell != null) lastExpandedCell.expand(false, true);
        lastExpandedCell = faqCellView;
        faqCellView.expand(true, true);
    }

    @Override
    public void cellCollapsed(FAQCellView faqCellView) {
        // Tracking is cleared only when the collapsed cell is the one recorded as open.
        if (faqCellView.equals(lastExpandedCell)) {
            lastExpandedCell = null;
        }
        faqCellView.expand(false, true);
    }
}
