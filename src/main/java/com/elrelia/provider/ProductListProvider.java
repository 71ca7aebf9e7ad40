/*
 * Serves a merchant's products, with each product rebuilt by Product.fromProductWithPricing
 * against the current merchant. getContent keeps the raw list it last saw and its transformed
 * copy, and rebuilds the copy only when the base provider returns a different list object. A
 * MerchantChangeEvent swaps the merchant and points the provider at the new merchant's products
 * path.
 */
package com.elrelia.provider;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.wellavan.eventbus.EventBus;
import com.wellavan.eventbus.Subscribe;
import com.wellavan.ioc.Inject;
import com.wellavan.provider.ListProvider;
import com.wellavan.request.RequestFactory;
import com.wellavan.service.PersistentStorage;
import com.wellavan.service.RunLoopScheduler;
import com.elrelia.event.MerchantChangeEvent;
import com.elrelia.model.Merchant;
import com.elrelia.model.Product;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class ProductListProvider extends ListProvider<Product>
{
	/**
	 * Compared by reference, not by equals, to decide whether the cached copy is stale.
	 */
	private List<Product> content;
	private List<Product> cachedContent;
	private Merchant merchant;

	@Inject
	ProductListProvider(Merchant merchant, PersistentStorage persistentStorage, RunLoopScheduler runLoopScheduler, EventBus eventBus, RequestFactory requestFactory)
	{
		super("/merchants/" + merchant.getId() + "/products", Product.class, 60 * 60 * 1000, true, persistentStorage,
				runLoopScheduler, eventBus, requestFactory);

		this.merchant = merchant;
	}

	@Subscribe
	void merchantChanged(MerchantChangeEvent event)
	{
		merchant = event.getNewMerchant();
		// The cached copy is not cleared here, so it is only repriced once the base provider
		// returns a new list object.
		setUri("/merchants/" + event.getNewMerchant().getId() + "/products");
	}

	public Merchant getMerchant()
	{
		return merchant;
	}

	@Override
	public List<Product> getContent()
	{
		List<Product> products = super.getContent();
		if (products != content)
		{
			content = products;
			cachedContent = transformContent(products);
		}

		return cachedContent;
	}

	public List<Product> transformContent(List<? extends Product> objects)
	{
        // Lists.transform gives a lazy view, so copying it into an ArrayList applies the pricing
        // to each product once, using the merchant held at that moment.
        ArrayList<Product> transformedProducts = new ArrayList<Product>(Lists.transform(objects, new Function<Product, Product>()
        {
            @Nullable
            @Override
            public Product apply(@Nullable Product product)
            {
                return Product.fromProductWithPricing(product, merchant);
            }
        }));

        return transformedProducts;
	}
}
