/*
 * Drives a basket summary bar: title, subtitle and price text are read live from the basket
 * provider's current order, while the earliest collection and delivery moments are cached in two
 * fields. A provider listener compares each updated order with the provider's content and tells
 * the view which parts changed, refetching times when the cached collection is missing or expired.
 * Time lookups are chained, collection first and then delivery for that collection. Placing an
 * order starts from a registration event through an activity dialog, makes sure both cached
 * moments are fresh, then commits the order with those times.
 */
package com.elrelia.presenter;

import com.google.common.base.Objects;
import com.wellavan.event.SignOutEvent;
import com.wellavan.eventbus.EventBus;
import com.wellavan.eventbus.Subscribe;
import com.wellavan.ioc.Container;
import com.wellavan.ioc.Inject;
import com.wellavan.presenter.WeakListener;
import com.wellavan.presenter.dialog.RequestDialogPresenter;
import com.wellavan.provider.LocalisationProvider;
import com.wellavan.provider.ProviderListener;
import com.wellavan.provider.Providerable;
import com.wellavan.request.Request;
import com.wellavan.request.RequestException;
import com.wellavan.request.RequestListener;
import com.wellavan.service.RunLoopScheduler;
import com.elrelia.event.RegistrationCompleteEvent;
import com.elrelia.model.Moment;
import com.elrelia.model.Order;
import com.elrelia.provider.BasketDetailsProvider;
import com.elrelia.provider.OrderDetailsProvider;

import java.math.BigDecimal;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

public class BasketBarPresenter {

	private final BasketDetailsProvider provider;
	private final RunLoopScheduler scheduler;
	private final LocalisationProvider localiser;
	private final EventBus eventBus;

	private WeakListener<BasketBarPresenterListener> listener = new WeakListener<>();

	/**
	 * Earliest bookable moments, where null means not yet known; a moment with an expiry counts as
	 * stale once that expiry has passed, and one without an expiry never does.
	 */
	private Moment firstAvailableCollection;
	private Moment firstAvailableDelivery;

	@Inject
	BasketBarPresenter(BasketDetailsProvider provider, RunLoopScheduler scheduler, LocalisationProvider localiser,  EventBus eventBus) {
		this.provider = provider;
		this.scheduler = scheduler;
		this.localiser = localiser;
		this.eventBus = eventBus;
		provider.addListener(new Listener());
	}

	public void setListener(BasketBarPresenterListener listener) {
		eventBus.unsubscribe(this, RegistrationCompleteEvent.class);
		this.listener = new WeakListener<>(listener);
	}

	public String getOrderText() {
		// Upper-cased with the merchant's locale, not the device default, so casing follows the
		// shop's language.
		return localiser.localise("basket_details_items_in_basket_action").toUpperCase(provider.getContent().getMerchant().getLocale());
	}

	public String getTitle() {
		return provider.getContent().getTotalItemQuantity() == 0
				? localiser.localise("bbp_title_choose_at_door")
				: localiser.localise("bbp_title_your_basket");
	}

	/**
	 * Returns null until a first available collection is known; otherwise shows the basket's own
	 * collection time when it is at or after that first moment, and falls back to the first moment
	 * itself when it is earlier.
	 */
	public String getSubtitle() {
		String subtitle = null;
		if (firstAvailableCollection != null) {
			DateTime collectionDateTime = provider.getContent().getCollectionDateTime();
			// Compared as local date-times, so zones are ignored; e.g. first available 12:00 and
			// chosen 13:30 today gives the "now" text with 13:30 to 14:30, while chosen 11:00
			// falls through to the "from" text with 12:00.
			boolean overriding = collectionDateTime != null && collectionDateTime.toLocalDateTime().compareTo(firstAvailableCollection.toLocalDateTime()) >= 0;
			if (overriding) {
				subtitle = provider.getContent().getCollectionDate().isEqual(LocalDate.now())
						? localiser.localise("bbp_collection_now", "start_time", provider.getContent().getCollectionTime().toString("HH:mm"), "end_time", provider.getContent().getCollectionTime().plusHours(1).toString("HH:mm"))
						: localiser.localise("bbp_collection_specific", "time", provider.getContent().getCollectionTime().toString("HH:mm"), "day", toDayName(provider.getContent().getCollectionDate()));
			}
			else {
				subtitle = localiser.localise("bbp_collection_from", "day", toDayName(firstAvailableCollection.toLocalDateTime().toLocalDate()), "time", firstAvailableCollection.toLocalDateTime().toLocalTime().toString("HH:mm"));
			}
		}
		return subtitle;
	}

	/**
	 * Today and tomorrow become lower-cased localised words; any other date is formatted with the
	 * full weekday pattern "EEEE".
	 */
	private static String toDayName(LocalDate date) {
		return date.isEqual(LocalDate.now())
				? Container.obtain(LocalisationProvider.class).localise("today").toLowerCase()
				: date.isEqual(LocalDate.now().plusDays(1))
					? Container.obtain(LocalisationProvider.class).localise("tomorrow").toLowerCase()
					: date.toString("EEEE");
	}

	private String getTotalPrice(Order order) {
		// An empty basket yields null, so two empty orders count as equal prices in the change
		// check below.
		return order.getTotalItemQuantity() == 0 ? null : order.getFormattedTotalItemPrice();
	}

	public String getTotalPrice() {
		return getTotalPrice(provider.getContent());
	}

	public String getCurrencySymbol() {
		return provider.getContent().getMerchant().getCurrencySymbol();
	}

	public String getThousandSeparator() {
		return provider.getContent().getMerchant().getThousandSeparator();
	}

	public String getCurrencySeparator() {
		return provider.getContent().getMerchant().getCurrencySeparator();
	}

	public void barSelected() {
		// Voucher expiry is checked before the basket details are shown.
		provider.expireVoucherIfNeeded();
		listener.get().presentBasketDetails();
	}

	/**
	 * If either cached moment is missing or expired, the times are refreshed instead of
	 * committing, and the dialog presenter receives that refresh's start, completion or failure.
	 */
	private void placeOrder(final RequestDialogPresenter presenter) {
		// A moment without expiry never goes stale
		if (firstAvailableCollection == null || (firstAvailableCollection.getExpiry() != null && firstAvailableCollection.getExpiry().isBeforeNow())
				|| firstAvailableDelivery == null || (firstAvailableDelivery.getExpiry() != null && firstAvailableDelivery.getExpiry().isBeforeNow())) {
			requestFirstAvailableTimes(presenter);
			return;
		}
		// Collection and delivery both take their date and time from the cached moments, with zero
		// charges, the collection moment's area and the device's default time zone.
		provider.commitContent(Order.fromOrderWithTimes(provider.getContent(), firstAvailableCollection.toLocalDateTime().toLocalTime(), firstAvailableCollection.toLocalDateTime().toLocalDate(), BigDecimal.ZERO, firstAvailableDelivery.toLocalDateTime().toLocalTime(), firstAvailableDelivery.toLocalDateTime().toLocalDate(), BigDecimal.ZERO, firstAvailableCollection.getAreaId(), DateTimeZone.getDefault()), new RequestListener<Order>() {
			@Override
			public void requestStarted(Request request) {
				presenter.requestStarted(request);
			}

			@Override
			public void requestCompleted(Order order, Request request) {
				presenter.requestCompleted(null, request);
				// After a successful booking the basket is emptied, a sign-out event is published
				// and the account and order list presenters are unbound from the container.
				provider.clear();
				Container.obtain(EventBus.class).publish(new SignOutEvent());
				Container.unbind(AccountDetailsPresenter.class);
				Container.unbind(OrderListPresenter.class);
			}

			@Override
			public void requestFailed(RequestException exception, boolean cancelled, Request request) {
				presenter.requestFailed(exception, cancelled, request);
				// Only a non-cancelled failure with the invalidProducts flag is cast to the order
				// provider's invalid-products exception, whose order then replaces the basket
				// content.
				if (!cancelled && exception.getBoolValue("invalidProducts")) {
					OrderDetailsProvider.InvalidProductsException other = (OrderDetailsProvider.InvalidProductsException) exception;
					provider.setContent(other.getOrder());
				}
			}
		});
	}

	@Subscribe
	void registrationCompleted(RegistrationCompleteEvent event) {
		if (event.isDismissComplete()) {
			// Only a registration whose dismissal is complete opens the booking dialog, and the
			// dialog's send step runs placeOrder with the dialog as its listener.
			RequestDialogPresenter presenter = new RequestDialogPresenter("Booking in your order", "Could not book in your order") {
				@Override
				protected void sendRequest() {
					placeOrder(this);
				}
			};
			listener.get().presentActivityDialog(presenter);
		}
	}

	/**
	 * Fetches the first collection, caches it and updates the subtitle, then fetches the first
	 * delivery after it; the caller's listener completes only once both are cached, and fails if
	 * either lookup fails.
	 */
	private <T> void requestFirstAvailableTimes(final RequestListener<T> listener) {
		provider.getFirstAvailableCollection(new RequestListener<Moment>() {
			@Override
			public void requestStarted(Request request) {
				listener.requestStarted(request);
			}

			@Override
			public void requestCompleted(Moment content, Request request) {
				firstAvailableCollection = content;
				BasketBarPresenter.this.listener.get().subtitleChanged();
				// The first delivery after that collection is looked up before completion is
				// signalled.
				provider.getFirstAvailableDelivery(content, new RequestListener<Moment>() {
					// The delivery lookup's start is not forwarded, so the caller sees a single
					// start from the collection lookup.
					@Override
					public void requestStarted(Request request) {

					}

					@Override
					public void requestCompleted(Moment delivery, Request request) {
						firstAvailableDelivery = delivery;
						// Completion carries no content; callers read the cached fields.
						listener.requestCompleted(null, request);
					}

					@Override
					public void requestFailed(RequestException exception, boolean cancelled, Request request) {
						listener.requestFailed(exception, cancelled, request);
					}
				});
			}

			@Override
			public void requestFailed(RequestException exception, boolean cancelled, Request request) {
				listener.requestFailed(exception, cancelled, request);
				// When the lookup fails but the basket already has a collection time, that time
				// becomes a moment without expiry, so the subtitle can still show it.
				if (provider.getContent().getCollectionDateTime() != null) {
					firstAvailableCollection = Moment.withNoExpiry("", provider.getContent().getCollectionDateTime().toLocalDateTime().toString(), provider.getContent().getAreaId(), provider.getContent().getMerchant().getTimeZone(), BigDecimal.ZERO, 0);
					BasketBarPresenter.this.listener.get().subtitleChanged();
				}
			}
		});
	}

	/**
	 * Starts a refresh of the first available times with all callbacks ignored, then schedules the
	 * runnable after a deferral of 500 whether or not the refresh has finished.
	 */
	public void presentWhenNecessary(Runnable runnable) {
		requestFirstAvailableTimes(new RequestListener<Object>() {
			@Override
			public void requestStarted(Request request) {

			}

			@Override
			public void requestCompleted(Object content, Request request) {

			}

			@Override
			public void requestFailed(RequestException exception, boolean cancelled, Request request) {

			}
		});
		scheduler.scheduleDeferred(500, runnable);
	}

	/**
	 * Reacts only to content updates; the load callbacks do nothing.
	 */
	private class Listener implements ProviderListener<Order> {

		@Override
		public void loadCompleted(Providerable providerable) {

		}

		@Override
		public void loadFailed(Throwable throwable, boolean cancelled, Providerable providerable) {

		}

		@Override
		public void loadStarted(Providerable providerable) {

		}

		@Override
		public void contentUpdated(Order order, Providerable providerable) {
			// The title only changes when the basket goes between empty and non-empty.
			if ((provider.getContent().getTotalItemQuantity() == 0) != (order.getTotalItemQuantity() == 0)) {
				listener.get().titleChanged();
			}
			if (!Objects.equal(provider.getContent().getCollectionDateTime(), order.getCollectionDateTime())) {
				// A basket collection time earlier than the cached first moment, or with none
				// cached, replaces it with a moment without expiry, so getSubtitle's at-or-after
				// test holds for the basket's own time.
				if (provider.getContent().getCollectionDateTime() != null && (firstAvailableCollection == null || firstAvailableCollection.toLocalDateTime().isAfter(provider.getContent().getCollectionDateTime().toLocalDateTime()))) {
					firstAvailableCollection = Moment.withNoExpiry("", provider.getContent().getCollectionDateTime().toLocalDateTime().toString(), provider.getContent().getAreaId(), provider.getContent().getMerchant().getTimeZone(), BigDecimal.ZERO, 0);
				}
				listener.get().subtitleChanged();
			}
			if (!Objects.equal(getTotalPrice(), getTotalPrice(order))) {
				// Passes true when the provider's current total is greater than the total of the
				// order passed in.
				listener.get().totalPriceChanged(provider.getContent().getTotalItemPrice().compareTo(order.getTotalItemPrice()) > 0);
			}
			// Only the collection moment is checked here; the delivery moment is checked again
			// when the order is placed.
			if (firstAvailableCollection == null || ((firstAvailableCollection.getExpiry() != null && firstAvailableCollection.getExpiry().isBeforeNow()))) {
				requestFirstAvailableTimes(new RequestListener<Object>() {
					@Override
					public void requestStarted(Request request) {

					}

					@Override
					public void requestCompleted(Object content, Request request) {

					}

					@Override
					public void requestFailed(RequestException exception, boolean cancelled, Request request) {

					}
				});
			}
		}

	}
}
