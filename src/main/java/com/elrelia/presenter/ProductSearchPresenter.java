/*
 * Runs a search over the product list. Items are sorted by name, the base predicate starts as
 * null, and setSearchText installs a case-insensitive match on name or keywords. When the
 * presenter is built by injection, the title comes from localisation and the order from the
 * basket.
 */
package com.elrelia.presenter;

import com.wellavan.eventbus.EventBus;
import com.wellavan.eventbus.Unsubscribe;
import com.wellavan.ioc.Inject;
import com.wellavan.provider.LocalisationProvider;
import com.wellavan.service.PersistentStorage;
import com.elrelia.model.Displayable;
import com.elrelia.model.Order;
import com.elrelia.provider.BasketDetailsProvider;
import com.elrelia.provider.ProductListProvider;

@Unsubscribe
public class ProductSearchPresenter extends ProductListPresenter {

    ProductSearchPresenter(
            String title,
            Order order,
            ProductListProvider products,
            PersistentStorage persistentStorage,
            EventBus eventBus) {
        super(
                title,
                order,
                products,
                null,
                (displayable1, displayable2) -> displayable1.getName().compareTo(displayable2.getName()),
                persistentStorage,
                eventBus);
        // The search filter is in place from construction, before any text has been entered.
        setSearchText("");
    }
    @Inject
    ProductSearchPresenter(
            ProductListProvider products,
            BasketDetailsProvider basket,
            PersistentStorage persistentStorage,
            EventBus eventBus,
            LocalisationProvider localiser) {
        this(
                localiser.localise("psp_title"),
                basket.getContent(),
                products,
                persistentStorage,
                eventBus);
    }

    public void setSearchText(String text) {
        // Each call replaces the whole filter. The lambda keeps the given text and lowercases both
        // sides for every item, so "Tea" matches a name "Green tea" or keywords containing "TEA".
        setFilter((displayable) -> displayable.getName().toLowerCase().contains(text.toLowerCase())
                                    || displayable.getKeywords().toLowerCase().contains(text.toLowerCase()));
    }

    public String getSearchHint() {
        return localise("search");
    }

    public String getCancelButtonText() { return localise("dialog_cancel_button_label"); }

    @Override
    public String getItemType(int section, int row) {
        // Returns the same cell type for every position.
        return ("Cell");
    }
}
