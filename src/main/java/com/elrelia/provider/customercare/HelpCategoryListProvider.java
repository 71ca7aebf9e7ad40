/*
 * Loads help categories from a fixed path and finds them by description, ignoring case.
 * submitTicket reads the current account from the container and posts a JSON contact message to
 * that customer's contact path. The order id and subject are included only when they are set. The
 * result is delivered to the given listener.
 */
package com.elrelia.provider.customercare;

import com.wellavan.eventbus.EventBus;
import com.wellavan.ioc.Container;
import com.wellavan.ioc.Inject;
import com.wellavan.provider.ListProvider;
import com.wellavan.request.Request;
import com.wellavan.request.RequestFactory;
import com.wellavan.request.RequestListener;
import com.wellavan.service.PersistentStorage;
import com.wellavan.service.RunLoopScheduler;
import com.elrelia.model.Account;
import com.elrelia.model.Question;
import com.elrelia.model.customercare.HelpCategory;
import com.elrelia.provider.AccountDetailsProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class HelpCategoryListProvider extends ListProvider<HelpCategory>
{

	/**
	 * JSON keys of the contact message body.
	 */
	private static final String JSON_ORDER_ID = "order_id";
	private static final String JSON_MESSAGE = "message";
	private static final String JSON_SUBJECT = "subject";

	@Inject
	HelpCategoryListProvider(PersistentStorage persistentStorage, RunLoopScheduler runLoopScheduler, EventBus eventBus, RequestFactory requestFactory)
	{
		super("/zendesk/categories", HelpCategory.class, 60 * 60 * 1000, true, persistentStorage, runLoopScheduler, eventBus, requestFactory);
	}

	public boolean hasHelpCategory(String contactType)
	{
		// Both sides are upper-cased, so for example "Delivery" matches "DELIVERY".
		for (HelpCategory helpCategory : getContent())
			if (helpCategory.getDescription().toUpperCase().equals(contactType.toUpperCase()))
				return true;

		return false;
	}

	/**
	 * Same match as hasHelpCategory, but it throws instead of returning false; call
	 * hasHelpCategory first when a match is not certain.
	 */
	public HelpCategory getHelpCategory(String contactType)
	{
		for (HelpCategory helpCategory : getContent())
			if (helpCategory.getDescription().toUpperCase().equals(contactType.toUpperCase()))
				return helpCategory;

		throw new IllegalStateException();
	}

	public void submitTicket(String question, long orderId, String subject, RequestListener<Object> requestListener)
	{
		AccountDetailsProvider accountDetailsProvider = Container.obtain(AccountDetailsProvider.class);
		Account account = accountDetailsProvider.getContent();

		Request request = requestFactory.createRequest("/customers/" + account.getId() + "/contact", "POST", Question.class);

		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.put(JSON_MESSAGE, question);
			// An order id of 0 or below means the ticket is not about an order, so the key is left
			// out.
			if(orderId > 0) {
				jsonObject.put(JSON_ORDER_ID, orderId);
			}
			// subject must not be null; an empty subject leaves the key out.
			if(subject.length() > 0) {
				jsonObject.put(JSON_SUBJECT, subject);
			}
		}
		catch (JSONException e)
		{
			// The checked JSONException is rethrown unchecked, so callers get no checked
			// exception.
			throw new IllegalStateException(e);
		}

		request.setBody(jsonObject);
		request.setListener(requestListener);

		request.send();
	}
}
