/*
 * Presents the top-level help list: categories tied to the customer's most recent order,
 * additional help topics and a contact-us row. The constructor takes the first order from
 * OrderListProvider, if any, and the ContentMap sorts categories into order-related and general
 * lists and lays out sections from them. Selecting a row opens an article list for a category or
 * for the order, opens contact options, or defers to HelpListPresenter.
 */
package com.elrelia.presenter.customercare;

import com.google.common.base.Objects;
import com.wellavan.ioc.Container;
import com.wellavan.ioc.Inject;
import com.wellavan.presenter.Section;
import com.wellavan.presenter.WeakListener;
import com.wellavan.provider.LocalisationProvider;
import com.elrelia.model.Order;
import com.elrelia.model.customercare.HelpCategory;
import com.elrelia.provider.OrderListProvider;
import com.elrelia.provider.customercare.HelpCategoryListProvider;

import java.util.ArrayList;
import java.util.List;

public class HelpCategoryListPresenter extends HelpListPresenter<List<HelpCategory>, HelpCategory> {
    protected WeakListener<HelpCategoryListPresenterListener> listener;
    private ContentMap contentMap;

    /**
     * Creates a HelpCategoryListPresenter.
     * @param categoryProvider provides the help categories for the list
     */
    @Inject
    public HelpCategoryListPresenter(HelpCategoryListProvider categoryProvider) {
    	// The order is the first entry of OrderListProvider's content, or null when that list is
    	// empty.
    	super(Container.obtain(LocalisationProvider.class).localise("customer_care_title") , Container.obtain(OrderListProvider.class).getContent().isEmpty() ? null : Container.obtain(OrderListProvider.class).getContent().get(0), categoryProvider);
    }

    public void setListener(HelpCategoryListPresenterListener listener) {
        this.listener = new WeakListener<>(listener);
        super.setListener(listener);
    }

    @Override
    public void selectItem(int item, int section) {
    	// In the order section row 0 is the live order cell and selecting it does nothing; any
    	// later row opens the article list for the order, not for that row's category.
    	if(getSection(section).getIdentifier() == YOUR_LAST_ORDER) {
    		// the first item is the live order cell
        	if(item != 0) {
        		final Order order = (Order) getItem(0, section);
        		// An order whose state is 5 opens the contact options dialog instead of an article
        		// list.
        		if( order.getState() != 5) {
    	    		listener.get().presentHelpArticleList(order);
    	    	}else {
    	    		presentContactUs();
    	    	} 
        	}
    	} else if (this.getItemType(item, section) == HELP_CELL) {
            listener.get().presentHelpArticleList(getHelpCategory(item, section));
        } else {
            super.selectItem(item, section);
        }
    }

    @Override
    protected ContentMap getContentMap() {
        if (contentMap == null) {
            contentMap = new ContentMap(getContent());
        }
        return contentMap;
    }

    public HelpCategory getHelpCategory(int item, int section) {
        return (HelpCategory) getContentMap().getItem(item, section);
    }

    @Override
    protected ContentMap mapContent(List<HelpCategory> categories) {
        ContentMap result = new ContentMap(categories);
        // Only a map built from the instance currently held as content becomes the cached map.
        if (categories == getContent()) {
            contentMap = result;
        }
        return result;
    }

    private class ContentMap extends HelpContentMap {
        /**
         * Categories whose description equals YOUR_LAST_ORDER ignoring case; filled only when an
         * order exists.
         */
        private final List<HelpCategory> ordersArticles = new ArrayList<>();
        /**
         * Categories with an empty description.
         */
        private final List<HelpCategory> aditionalTopicsArticles = new ArrayList<>();
        
        private ContentMap(List<HelpCategory> content){
            super(content, content);
            
            for (HelpCategory helpCategory : content) {
            	// A category with any other non-empty description, or a matching one when there is
            	// no order, lands in neither list and is not shown.
            	if(helpCategory.getDescription().length() != 0) {//HelpCategory that came from order state
            		if(getOrder() != null && helpCategory.getDescription().toUpperCase().equals(YOUR_LAST_ORDER)) {
                        ordersArticles.add(helpCategory);
                    }
            	}else {
            		aditionalTopicsArticles.add(helpCategory);
            	}
            }
            // With no categories at all the map holds only the contact-us section.
            if(content.size() != 0) {
	            if(!ordersArticles.isEmpty()) {
	            	// The order section counts one row for the order itself plus one per order
	            	// category; two order categories and three topics give sections of 3, 3 and 1
	            	// rows.
	            	sections.add(new Section(YOUR_LAST_ORDER, localise("cc_last_order"), null, ordersArticles.size() + 1));
	            	sections.add(new Section(HelpListPresenter.HELP_SECTION, localise("cc_aditional_topics"), null, Math.max(1, aditionalTopicsArticles.size())));
	            } else {
	            	sections.add(new Section(HelpListPresenter.HELP_SECTION, "", null, Math.max(1, aditionalTopicsArticles.size())));
	            }
            }
            sections.add(new Section(CONTACT_US_SECTION, "", null, 1));
        }
        
        @Override
        protected Object getItemId(int item, int section) {
        	if(this.getSection(section).getIdentifier() == YOUR_LAST_ORDER) {
    			if(item == 0) {
    				return getOrder().getId();
    			}else {
    				// Row 0 is the order, so order category k sits at row k+1.
    				return ordersArticles.get(item - 1).getId();
    			}
    		} else if(this.getSection(section).getIdentifier() == HELP_SECTION){
    			return aditionalTopicsArticles.get(item).getId();
    		}
        	return super.getItemId(item, section);
        }
        
        @Override
        public Object getItem(int item, int section) {
        	if(this.getSection(section).getIdentifier() == YOUR_LAST_ORDER) {
    			if(item == 0) {
    				return getOrder();
    			}else {
    				return ordersArticles.get(item - 1);
    			}
    		}else if(this.getSection(section).getIdentifier() == HELP_SECTION){
    			return aditionalTopicsArticles.get(item);
    		}
        	return super.getItem(item, section);
        }
        
        @Override
        public String getItemType(int item, int section) {
        	if(this.getSection(section).getIdentifier() == YOUR_LAST_ORDER) {
        		if(item == 0) {
        			return LIVE_ORDER_CELL;
                }else return HELP_CELL;
        	} else if(this.getSection(section).getIdentifier() == HELP_SECTION){
    			return HELP_CELL;
    		}
			return super.getItemType(item, section);
        }
        
        @Override
        public int getItemCount(int section) {
        	// Counts follow the constructor's layout: the order row plus order categories, the
        	// topic list size, and the declared count for contact us.
        	if(this.getSectionId(section).equals(YOUR_LAST_ORDER)) {
				return ordersArticles.size() + 1;
			}else if(this.getSectionId(section).equals(HELP_SECTION)){
				return aditionalTopicsArticles.size();
			}
			return sections.get(section).getItemCount();
        }

        @Override
        protected boolean hasSectionChanged(int sectionLeft, com.wellavan.presenter.ContentMap<List<HelpCategory>> other, int sectionRight) {
            // Sections and items are compared by equality of the Section objects and of the row
            // items.
            return !Objects.equal(getSection(sectionLeft), ((ContentMap) other).getSection(sectionRight));
        }

        @Override
        protected boolean hasItemChanged(int itemLeft, int sectionLeft, com.wellavan.presenter.ContentMap<List<HelpCategory>> other, int itemRight, int sectionRight) {
            return !Objects.equal(getItem(itemLeft, sectionLeft), ((ContentMap) other).getItem(itemRight, sectionRight));
        }
        
    }
}
