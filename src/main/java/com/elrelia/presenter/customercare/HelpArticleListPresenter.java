/*
 * Presents the help articles of one chosen category as a sectioned list, optionally headed by the
 * order being asked about and always ended by a contact-us row. The presenter builds an
 * ArticlesContentMap from the category list supplied by the provider, keeps the map built for the
 * current content, and answers section and item queries through it. When an order is present,
 * articles are filtered by that order's state. Selecting an article cell asks the listener to show
 * its details, and other selections fall back to HelpListPresenter, which handles the contact-us
 * row.
 */
package com.elrelia.presenter.customercare;

import com.google.common.base.Objects;
import com.wellavan.ioc.Container;
import com.wellavan.ioc.Inject;
import com.wellavan.presenter.ContentMap;
import com.wellavan.presenter.Section;
import com.wellavan.presenter.WeakListener;
import com.wellavan.provider.LocalisationProvider;
import com.elrelia.model.Order;
import com.elrelia.model.customercare.HelpArticle;
import com.elrelia.model.customercare.HelpCategory;
import com.elrelia.model.customercare.HelpSection;
import com.elrelia.provider.customercare.HelpCategoryListProvider;

import java.util.ArrayList;
import java.util.List;

public class HelpArticleListPresenter extends HelpListPresenter<List<HelpCategory>, HelpCategory> {
    protected WeakListener<HelpArticleListPresenterListener> listener;
    private final HelpCategory helpCategory;
    private ArticlesContentMap contentMap;

    /**
     * Creates a HelpArticleListPresenter.
     *
     * @param order is the order that the help articles are for
     */
    @Inject
    HelpArticleListPresenter(HelpCategory helpCategory, Order order, HelpCategoryListProvider categoryProvider) {
        // The title is "#" followed by the order id when an order is given, otherwise the
        // localised customer care title; a null order also leaves the base class without an order
        // details provider.
        super(order != null ? "#" + order.getId() :Container.obtain(LocalisationProvider.class).localise("customer_care_title") , order, categoryProvider);
        this.helpCategory = helpCategory;
    }

    public void setListener(HelpArticleListPresenterListener listener) {
        this.listener = new WeakListener<>(listener);
        super.setListener(listener);
    }

    @Override
    public void selectItem(int item, int section) {
        // Only article cells are handled here; the live order cell falls through to the base
        // class, which reacts only to the contact-us cell.
        if(getItemType(item,section).equals(HELP_CELL)) {
            this.listener.get().presentHelpArticleDetails(getHelpArticle(item, section), getOrder());
        } else {
            super.selectItem(item, section);
        }
    }

    public HelpArticle getHelpArticle(int item, int section) {
        return (HelpArticle) getContentMap().getItem(item, section);
    }

    @Override
    protected ArticlesContentMap getContentMap() {
        if (contentMap == null) {
            contentMap = new ArticlesContentMap(getContent());
        }
        return contentMap;
    }

    @Override
    protected ArticlesContentMap mapContent(List<HelpCategory> categories) {
        ArticlesContentMap result = new ArticlesContentMap(categories);
        // The cache is replaced only when the mapped list is the very instance currently held as
        // content, so maps built for any other list leave it untouched.
        if (categories == getContent()) {
            contentMap = result;
        }
        return result;
    }

    /**
     * Section layout is an optional order section at index 0, then one section per help section of
     * the matching category, then the contact-us section. Article rows come from articlesFiltered,
     * indexed by section position minus the order section.
     */
    private class ArticlesContentMap extends HelpContentMap {
        /* List of articles by the sections. Filtered by order and if the type of order can have this article shown on */
        private final List<List<HelpArticle>> articlesFiltered = new ArrayList<>();

        ArticlesContentMap(List<HelpCategory> categories){
            super(categories, categories);

            if (getOrder() != null) {
                sections.add(new Section(YOUR_LAST_ORDER, "", null, 1));
            }

            for (HelpCategory category : categories) {
                // Only the first category whose id matches the chosen one is used; if none
                // matches, the list holds just the optional order section and contact us.
                if (category.getId() == helpCategory.getId()) {// This category matches Help Category id
                    for (HelpSection section : category.getSectionList()) {
                        List<HelpArticle> articleList = new ArrayList<>();
                        for (HelpArticle article : section.getArticleList()) {
                            if (getOrder() != null) {
                                // Only keep articles shown for the order's state
                                if(article.showsForOrderState(getOrder().getState())) {
                                    articleList.add(article);
                                }
                            } else {
                                articleList.add(article);
                            }
                        }
                        // Each help section adds a list even when filtering leaves it empty, which
                        // keeps articlesFiltered index i aligned with section i, or i+1 when there
                        // is an order.
                        articlesFiltered.add(articleList);
                        // Section titles show the help section name only when the provider
                        // returned more than one category; with a single category they use the
                        // generic HELP_SECTION identifier and a blank title.
                        if (categories.size() > 1) {
                            sections.add(new Section(section.getName(), section.getName(), null, articlesFiltered.size()));
                        } else {
                            sections.add(new Section(HelpListPresenter.HELP_SECTION, "", null, articlesFiltered.size()));
                        }
                    }
                    break;
                }
            }
            sections.add(new Section(CONTACT_US_SECTION, "", null, 1));
        }


        @Override
        protected boolean hasItemChanged(int itemLeft, int sectionLeft, ContentMap<List<HelpCategory>> other, int itemRight, int sectionRight) {
            // Two rows count as changed when their items differ; equal items still count as
            // changed when get returns unequal values for the two sections.
            if (Objects.equal(getItem(itemLeft, sectionLeft), ((ArticlesContentMap) other).getItem(itemRight, sectionRight))) {
                return !Objects.equal(this.get(sectionLeft), other.get(sectionRight));
            }
            return true;
        }

        @Override
        protected Object getItemId(int item, int section) {
            if(this.getSection(section).getIdentifier() == YOUR_LAST_ORDER) {
                return getOrder().getId();
            }
            if(this.getSection(section).getIdentifier() == CONTACT_US_SECTION) {
                return super.getItemId(item, section);
            }
            return ((HelpArticle)getItem(item, section)).getId();
        }

        @Override
        public Object getItem(int item, int section) {
            if(this.getSection(section).getIdentifier() == YOUR_LAST_ORDER) {
                return getOrder();
            }
            if(this.getSection(section).getIdentifier() == CONTACT_US_SECTION) {
                return super.getItem(item, section);
            }
            // With an order, section 0 is the order, so with two help sections, sections 1 and 2
            // read lists 0 and 1 and section 3 is contact us.
            return articlesFiltered.get(getOrder() != null ? section -1 : section).get(item);
        }

        @Override
        public String getItemType(int item, int section) {
            if(this.getSection(section).getIdentifier() == YOUR_LAST_ORDER) {
                return LIVE_ORDER_CELL;
            }
            if(this.getSection(section).getIdentifier() == CONTACT_US_SECTION) {
                return super.getItemType(item, section);
            }
            return HELP_CELL;
        }

        @Override
        public int getItemCount(int section) {
            if(this.getSectionId(section).equals(YOUR_LAST_ORDER)) {
                return 1;
            }
            if(this.getSection(section).getIdentifier() == CONTACT_US_SECTION) {
                return sections.get(section).getItemCount();
            }
            return articlesFiltered.get(getOrder() != null ? section -1 : section).size();
        }
    }
}
