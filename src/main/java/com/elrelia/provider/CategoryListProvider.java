/*
 * Loads the category list for one merchant from that merchant's categories endpoint and offers a
 * lookup of a category's position by id. It follows merchant changes announced by the basket so
 * that later loads come from the new merchant's endpoint.
 */
package com.elrelia.provider;

import com.wellavan.eventbus.EventBus;
import com.wellavan.eventbus.Subscribe;
import com.wellavan.ioc.Inject;
import com.wellavan.provider.ListProvider;
import com.wellavan.request.RequestFactory;
import com.wellavan.service.PersistentStorage;
import com.wellavan.service.RunLoopScheduler;
import com.elrelia.event.MerchantChangeEvent;
import com.elrelia.model.Category;
import com.elrelia.model.Merchant;

import java.util.List;

public class CategoryListProvider extends ListProvider<Category>
{
    @Inject
    CategoryListProvider(Merchant merchant, PersistentStorage persistentStorage, RunLoopScheduler scheduler, EventBus eventBus, RequestFactory requestFactory)
    {
        super("/merchants/" + merchant.getId() + "/categories", Category.class, 3600000L, true, persistentStorage, scheduler, eventBus, requestFactory);
    }

    public int indexOfCategory(long categoryId)
    {
        return indexOfCategory(categoryId, getContent());
    }

    /**
     * Linear scan returning the first index with a matching id, or -1 when absent or the list is
     * empty; callers that index with the result must handle -1.
     */
    public static int indexOfCategory(long categoryId, List<Category> categoryList)
    {
        for (int i = 0; i < categoryList.size(); i++)
        {
            if (categoryList.get(i).getId() == categoryId)
            {
                return i;
            }
        }

        return -1;
    }

    @Subscribe
    @SuppressWarnings({"UnusedDeclaration"})
    void merchantChanged(MerchantChangeEvent changeEvent)
    {
        // Points later loads at the new merchant's endpoint when the basket's merchant id changes.
        setUri("/merchants/" + changeEvent.getNewMerchant().getId() + "/categories");
    }
}
