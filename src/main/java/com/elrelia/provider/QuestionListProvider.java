/*
 * Lists the questions asked about one displayable of a merchant, using a path built from the
 * merchant id, the displayable's plural name and its id. On a merchant change, the path is rebuilt
 * with the new merchant and the same displayable. submitQuestion posts a new question to the
 * current path, with the email as a query parameter, and reports the outcome to the given
 * listener.
 */
package com.elrelia.provider;

import com.wellavan.eventbus.EventBus;
import com.wellavan.eventbus.Subscribe;
import com.wellavan.ioc.Inject;
import com.wellavan.provider.ListProvider;
import com.wellavan.request.Request;
import com.wellavan.request.RequestFactory;
import com.wellavan.request.RequestListener;
import com.wellavan.service.PersistentStorage;
import com.wellavan.service.RunLoopScheduler;
import com.elrelia.event.MerchantChangeEvent;
import com.elrelia.model.Displayable;
import com.elrelia.model.Merchant;
import com.elrelia.model.Question;

import java.net.URLEncoder;

public class QuestionListProvider extends ListProvider<Question>
{
	private final Displayable displayable;

	@Inject
	QuestionListProvider(Displayable displayable, Merchant merchant, PersistentStorage persistentStorage, RunLoopScheduler runLoopScheduler, EventBus eventBus,
			RequestFactory requestFactory)
	{
		super("/merchants/" + merchant.getId() + "/" + displayable.getPluralName() + "/" + displayable.getId() + "/questions", Question.class, 60 * 60 * 1000, true,
				persistentStorage, runLoopScheduler, eventBus, requestFactory);

		this.displayable = displayable;
	}

	public Displayable getDisplayable()
	{
		return displayable;
	}

	@Subscribe
	void merchantChanged(MerchantChangeEvent event)
	{
		setUri("/merchants/" + event.getNewMerchant().getId() + "/" + displayable.getPluralName() + "/" + displayable.getId() + "/questions");
	}

	public void submitQuestion(String question, String email, RequestListener<Object> requestListener)
	{
		Request request = requestFactory.createRequest(getUri() + "?email=" + URLEncoder.encode(email), "POST", Question.class);
		// The body holds only the question text; the email goes in the URL instead.
		request.setBody(Question.withQuestion(question));
		request.setListener(requestListener);
		request.send();
	}
}
