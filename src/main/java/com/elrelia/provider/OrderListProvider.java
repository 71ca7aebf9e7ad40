/*
 * Keeps the current customer's order list, loaded from that customer's orders path, and re-sorts
 * it on every update. At construction and after each update it checks whether the first order is
 * live and compares that with a static flag, publishing LiveOrderStatusChanged only when the value
 * changes. The first non-empty update in the process copies the first order's merchant and address
 * into a basket that has no address lines. Placed orders reported through itemUpdated are appended
 * when missing and then go through the same update path.
 */
package com.elrelia.provider;

import com.google.common.base.Strings;
import com.wellavan.eventbus.EventBus;
import com.wellavan.eventbus.Unsubscribe;
import com.wellavan.ioc.Container;
import com.wellavan.ioc.Inject;
import com.wellavan.provider.ListProvider;
import com.wellavan.request.RequestFactory;
import com.wellavan.service.PersistentStorage;
import com.wellavan.service.RunLoopScheduler;
import com.elrelia.event.LiveOrderStatusChanged;
import com.elrelia.model.Address;
import com.elrelia.model.Order;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Unsubscribe
public class OrderListProvider extends ListProvider<Order>
{
	/**
	 * Static, so every instance shares it; null until the first check, which makes that first
	 * check always publish.
	 */
	private static Boolean containsLiveOrders;
	/**
	 * Static, so the basket prefill runs at most once per process, even if the provider is created
	 * again.
	 */
	private static boolean checkedForEmptyBasket;

	@Inject
	OrderListProvider(AccountDetailsProvider accountDetailsProvider, PersistentStorage persistentStorage, RunLoopScheduler runLoopScheduler, RequestFactory requestFactory, EventBus eventBus)
	{
		// No request factory is passed when the account is not an existing one.
		super("/customers/" + accountDetailsProvider.getContent().getId() + "/orders", Order.class, 60 * 1000, true,
				persistentStorage, runLoopScheduler, eventBus, accountDetailsProvider.getContent().isExisting() ? requestFactory : null);

		updateLiveOrderStatus();
		getContent();
	}

	public boolean containsLiveOrders()
	{
		// Checks only the first order, so the answer depends on the sort applied in updateContent.
		return !getContent().isEmpty() && getContent().get(0).isLive();
	}

	public boolean containsHistoricOrders()
	{
		// Checks only the last order of the sorted list.
		return !getContent().isEmpty() && !getContent().get(getContent().size()-1).isLive();
	}

	@Override
	public void updateContent(List<Order> content)
	{
		// Sorts the caller's list in place, before it is stored, so the stored content is already
		// ordered.
		Collections.sort(content);
		super.updateContent(content);

		// Runs after super.updateContent, so containsLiveOrders reads the new list.
		updateLiveOrderStatus();

		if (!checkedForEmptyBasket && !content.isEmpty())
		{
			checkedForEmptyBasket = true;

			// Prefill a basket without address from the first order
			BasketDetailsProvider basketDetailsProvider = Container.obtain(BasketDetailsProvider.class);
			Address basketDetailsAddress = basketDetailsProvider.getContent().getAddress();
			// Prefills only when both address lines are null or empty.
			if (Strings.isNullOrEmpty(basketDetailsAddress.getLine1()) && Strings.isNullOrEmpty(basketDetailsAddress.getLine2()))
			{
				Order order = basketDetailsProvider.getContent();
				order = Order.fromOrderWithMerchant(order, content.get(0).getMerchant());
				order = Order.fromOrderWithAddress(order, content.get(0).getAddress(), basketDetailsProvider.getContent().getSpecialInstructions(), false, content.get(0).getAreaId());
				basketDetailsProvider.setContent(order);
			}
		}
	}

	private void updateLiveOrderStatus()
	{
		// The null check must come first, because comparing against a null Boolean would unbox it
		// and throw.
		if (containsLiveOrders == null || containsLiveOrders() != containsLiveOrders)
		{
			containsLiveOrders = containsLiveOrders();
			eventBus.publish(new LiveOrderStatusChanged(containsLiveOrders));
		}
	}

	@Override
	public void itemUpdated(Order order)
	{
		super.itemUpdated(order);

		if (order.isPlaced())
		{
			// The contains check uses Order.equals; a placed order that is already listed leaves
			// the list unchanged.
			if (!peekContent().contains(order))
			{
				// Builds a copy rather than changing the provider's list, and updateContent then
				// sorts the copy.
				List<Order> orders = new ArrayList<Order>(peekContent());
				orders.add(order);
				updateContent(orders);
			}
		}
	}

	/**
	 * Linear scan that returns null when no order has that id.
	 */
	public Order getOrder(long orderId)
	{
		for (Order order : getContent())
		{
			if (order.getId() == orderId)
			{
				return order;
			}
		}

		return null;
	}

	public int getNumActiveOrders()
	{
		int result = 0;
		for (Order order : getContent())
		{
			if (order.isActive())
			{
				result++;
			}
		}
		return result;
	}

	public int getNumLiveOrders()
	{
		// Returns 0 straight away when the first sorted order is not live.
		if (!containsLiveOrders())
			return 0;

		int result = 0;
		for (Order order : getContent())
		{
			if (order.isLive())
			{
				result++;
			}
		}
		return result;
	}
}
