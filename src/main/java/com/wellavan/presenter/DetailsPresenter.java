/*
 * Presents an editable object T as sections of items. Subclasses describe the layout in build(),
 * and the Builder turns it into parallel lists of sections and item lists, built lazily on the
 * first getSectionCount call. Items write into a working copy held in content, which can diverge
 * from the provider's content. hasChanges compares each item's value between the two.
 * commitChanges sends the working copy to the provider and then reverts to the provider's result
 * through discardChanges. performUpdates swaps the working copy, optionally rebuilds, tells
 * changed items and reports an old/new ContentMap pair to listeners, while performingUpdates
 * blocks per-item notifications and nested updates.
 */
package com.wellavan.presenter;

import com.google.common.base.Objects;
import com.google.j2objc.annotations.Weak;
import com.wellavan.eventbus.EventBus;
import com.wellavan.eventbus.Unsubscribe;
import com.wellavan.ioc.Container;
import com.wellavan.presenter.dialog.Alert;
import com.wellavan.presenter.item.ButtonItem;
import com.wellavan.presenter.item.StaticItem;
import com.wellavan.provider.LocalisationProvider;
import com.wellavan.provider.ObjectProvider;
import com.wellavan.provider.Providerable;
import com.wellavan.request.Request;
import com.wellavan.request.RequestException;
import com.wellavan.request.RequestListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Unsubscribe
public abstract class DetailsPresenter<T> extends Presenter<T> {

	/**
	 * Used both as the alert title and as the localisation key for the alert message, which
	 * receives the invalid item's label under the parameter name item_name.
	 */
	public static final String INVALID_ITEM_ALERT_TITLE = "invalid_item_alert_title";

	/**
	 * Non-static so that items can be bound to the enclosing presenter. The open section's list is
	 * held in section and is appended to items only when the next section starts or getItems is
	 * called. Items from the previous build are indexed by identifier so that reusable ones carry
	 * over.
	 */
	public class Builder {

		private final ArrayList<Section> sections;
		private final ArrayList<List<Item<T,?>>> items;
		/**
		 * A reused entry is set to null rather than removed; reusedOriginalItem relies on that to
		 * tell reuse apart from absence. If the old lists hold duplicate identifiers, only the
		 * last item is kept.
		 */
		private final Map<String, Item<T,?>> originalItems;
		private ArrayList<Item<T,?>> section;
		/**
		 * Indices recorded into the next added item; sectionIndex always equals the position of
		 * the open section in sections.
		 */
		private int sectionIndex = 0;
		private int itemIndex = 0;

		protected Builder(List<List<Item<T,?>>> existingItems) {
			sections = new ArrayList<Section>();
			items = new ArrayList<List<Item<T,?>>>();
			originalItems = new HashMap<String, Item<T,?>>();
			for (List<Item<T,?>> items : existingItems)
				for (Item<T,?> item : items)
					originalItems.put(item.getIdentifier(), item);
		}

		List<Section> getSections() {
			return sections;
		}

		/**
		 * Appends the open section on every call, so a second call would add it twice; the
		 * presenter calls it once per builder.
		 */
		List<List<Item<T,?>>> getItems() {
			if (section != null)
				items.add(section);
			return items;
		}

		public Builder section(String identifier) {
			return section(identifier, null, null);
		}

		public Builder section(String identifier, String label, String headerIcon) {
			return section(identifier, label, headerIcon, null, null);
		}

		/**
		 * The first call only opens a section, leaving sectionIndex at 0. Later calls flush the
		 * open one first. Example: section a, item x, section b, item y gives x at (0,0) and y at
		 * (0,1), matching sections [a,b].
		 */
		public Builder section(String identifier, String label, String headerIcon, String footerTitle, String footerIcon) {
			if (section != null) {
				sectionIndex++;
				itemIndex = 0;
				items.add(section);
			}
			section = new ArrayList<Item<T,?>>();
			sections.add(new Section(identifier, label, headerIcon, footerTitle, footerIcon, 0));
			return this;
		}

		/**
		 * Type defaults to STATIC with StaticItem.NULL_LISTENER.
		 */
		public Builder item(String identifier, String label, String icon) {
			return item(new StaticItem<T>(identifier, label, "STATIC", icon, StaticItem.NULL_LISTENER));
		}

		public Builder item(String identifier, String label, String type, String icon) {
			return item(new StaticItem<T>(identifier, label, type, icon, StaticItem.NULL_LISTENER));
		}

		public Builder item(String identifier, String label, String type, StaticItem.SelectListener listener) {
			return item(new StaticItem<T>(identifier, label, type, null, listener));
		}

		public Builder item(String identifier, String label, String type, String icon, StaticItem.SelectListener listener) {
			return item(new StaticItem<T>(identifier, label, type, icon, listener));
		}

		public Builder button(String identifier, String label, ButtonItem.ButtonColorState colorState, String icon, StaticItem.SelectListener listener) {
			return item(new ButtonItem<T>(identifier, label, "BUTTON_ITEM", icon, colorState, listener));
		}

		public Builder commitButton(String identifier, String label, ButtonItem.ButtonColorState colorState, StaticItem.SelectListener listener) {
			// No icon is passed; enabled state and selection behaviour come from CommitButtonItem.
			return item(new CommitButtonItem(identifier, label, "BUTTON_ITEM", null, colorState, listener));
		}

		/**
		 * Every spacing item has the empty identifier, so after a rebuild only one old spacing
		 * item can be reused; later ones find a null entry and are created fresh.
		 */
		public Builder spacing() {
			return item(new StaticItem<T>("", "", "SPACING", null, null));
		}

		/**
		 * Opens a default section named section if none is open. A reusable previous item with the
		 * same identifier replaces the passed one: it is rebound to the new position and not
		 * re-initialized. Otherwise the passed item is bound and initialized with the presenter's
		 * current content. Every added item is subscribed to the event bus.
		 */
		public Builder item(Item<T,?> item) {
			if (section == null)
				section("section");
			Item<T,?> original = originalItems.get(item.getIdentifier());
			if ((original != null) && original.isReusable()) {
				original.setPresenter(DetailsPresenter.this, itemIndex++, sectionIndex);
				// Marks the entry as used, so a second item with this identifier is created fresh
				// and clearUnusedItems skips it.
				originalItems.put(item.getIdentifier(), null);
				item = original;
			} else {
				item.setPresenter(DetailsPresenter.this, itemIndex++, sectionIndex);
				item.initialize(DetailsPresenter.this.getContent());
			}
			section.add(item);
			eventBus.subscribe(item);
			return this;
		}

		/**
		 * An identifier never seen in the previous build fails containsKey and gives false. So
		 * does an unreused old item, whose entry is still non-null.
		 */
		public boolean reusedOriginalItem(Item<T,?> item) {
			return originalItems.containsKey(item.getIdentifier()) && (originalItems.get(item.getIdentifier()) == null);
		}

		/**
		 * Unbinds previous items the new build did not take over, so their notifyUpdated calls no
		 * longer reach this presenter.
		 */
		public void clearUnusedItems() {
			for (Item<T,?> item : originalItems.values())
				if (item != null)
					item.setPresenter(null, 0, 0);
		}

	}

	/**
	 * Snapshot of one layout for comparing two states. Sections are identified by section
	 * identifier, items by item identifier.
	 */
	public static class DetailsContentMap<T> extends ContentMap<T> {

		private final List<Section> sections;
		private final List<List<Item<T, ?>>> items;

		public DetailsContentMap(T content, List<Section> sections, List<List<Item<T, ?>>> items) {
			super(content);
			this.sections = sections;
			this.items = items;
		}

		@Override
		protected int getSectionCount() {
			return sections.size();
		}

		@Override
		protected int getItemCount(int sectionIndex) {
			return items.get(sectionIndex).size();
		}

		@Override
		protected Object getSectionId(int sectionIndex) {
			return sections.get(sectionIndex).getIdentifier();
		}

		@Override
		protected Object getItemId(int itemIndex, int sectionIndex) {
			return items.get(sectionIndex).get(itemIndex).getIdentifier();
		}

		@Override
		protected boolean hasSectionChanged(int sectionIndex, ContentMap<T> map, int otherSectionIndex) {
			// Casts the other map, so both maps must be DetailsContentMaps.
			return !sections.get(sectionIndex).equals(((DetailsContentMap<T>) map).sections.get(otherSectionIndex));
		}

		@Override
		protected boolean hasItemChanged(int itemIndex, int sectionIndex, ContentMap<T> map, int otherItemIndex, int otherSectionIndex) {
			// Only this map's item is asked whether its value differs between this map's content
			// and the other map's content.
			return items.get(sectionIndex).get(itemIndex).hasChanged(getContent(), map.getContent());
		}

	}

	/**
	 * Enabled only while the working copy differs from the provider's content and every item is
	 * valid for it.
	 */
	@Unsubscribe
	public class CommitButtonItem extends ButtonItem<T> {

		public CommitButtonItem(String identifier, String label, String type, String icon, ButtonItem.ButtonColorState colorState, StaticItem.SelectListener listener) {
			super(identifier, label, type, null, colorState, listener);
		}

		@Override
		protected boolean isEnabled(T content) {
			return hasChangesFrom(content, provider.getContent()) && (firstInvalidItem(content) == null);
		}

		@Override
		protected void onSelect() {
			// When disabled with no invalid item (no pending changes), selecting does nothing.
			// Otherwise the first invalid item is refreshed and focused, and an alert is shown
			// built from the title key, a localised message naming the item's invalid label, and
			// the item's invalid reason.
			if (isEnabled())
				super.onSelect();
			else {
				Item<T,?> firstInvalid = firstInvalidItem();
				if (firstInvalid != null) {
					firstInvalid.notifyUpdated();
					firstInvalid.focus();
					getListener().presentAlert(new Alert(INVALID_ITEM_ALERT_TITLE, Container.obtain(LocalisationProvider.class).localise(INVALID_ITEM_ALERT_TITLE, "item_name", firstInvalid.getInvalidLabel()), firstInvalid.getInvalidReason()));
				}
			}
		}

	}

	/**
	 * J2ObjC annotation marking the reference as weak in translated code.
	 */
	@Weak
	protected final ObjectProvider<T> provider;
	protected final EventBus eventBus;
	protected WeakListener<DetailsPresenterListener> listener;
	/**
	 * Raised while building or applying updates. itemUpdated is silent then, and nested
	 * performUpdates calls return without effect.
	 */
	private boolean performingUpdates;
	/**
	 * Working copy edited by items; null means not loaded yet, and getContent then takes the
	 * provider's content.
	 */
	private T content;
	/**
	 * Parallel lists: items.get(i) holds the items of sections.get(i). Both are empty until the
	 * first build.
	 */
	private List<Section> sections;
	private List<List<Item<T,?>>> items;

	protected DetailsPresenter(ObjectProvider<T> provider, EventBus eventBus) {
		// Null identifier and content, so the working copy is loaded from the provider on first
		// use.
		this(null, null, provider, eventBus);
	}

	protected DetailsPresenter(String identifier, T content, ObjectProvider<T> provider, EventBus eventBus) {
		super(identifier, provider);
		this.content = content;
		this.provider = provider;
		this.eventBus = eventBus;
		sections = Collections.emptyList();
		items = Collections.emptyList();
	}

	protected void setListener(DetailsPresenterListener listener) {
		// Stored weakly for getListener and also registered through addListener.
		this.listener = new WeakListener<DetailsPresenterListener>(listener);
		addListener(listener);
	}

	@Override
	public boolean isRefreshable() {
		// Refresh is refused while any item's value differs between the working copy and the
		// provider's content.
		return super.isRefreshable() && !hasChanges();
	}

	DetailsPresenterListener getListener() {
		return listener.get();
	}

	@Override
	public int getSectionCount() {
		// The build runs whenever sections is empty, so a build that yields no sections is
		// repeated on every call. The flag is raised around build so that item initialisation
		// cannot trigger notifications or nested updates.
		if (sections.size() == 0) {
			performingUpdates = true;
			Builder builder = new Builder(items);
			build(getContent(), builder);
			sections = builder.getSections();
			items = builder.getItems();
			performingUpdates = false;
		}
		provider.getContent();
		return sections.size();
	}

	@Override
	public Section getSection(int section) {
		return sections.get(section);
	}

	@Override
	public int getItemCount(int section) {
		return items.get(section).size();
	}

	@Override
	public String getItemType(int item, int section) {
		return items.get(section).get(item).getType();
	}

	@Override
	public Item<T,?> getItem(int item, int section) {
		return items.get(section).get(item);
	}

	@Override
	public String getItemId(int item, int section) {
		return getItem(item, section).getIdentifier();
	}

	@Override
	public void selectItem(int item, int section) {
		getItem(item, section).onSelect();
	}

	@Override
	public boolean isItemEnabled(int item, int section) {
		return items.get(section).get(item).isEnabled();
	}

	public final boolean hasChanges() {
		return hasChangesFrom(getContent(), provider.getContent());
	}

	/**
	 * Returns true at the first item whose value differs between the two contents; with no items
	 * it is false.
	 */
	protected boolean hasChangesFrom(T content1, T content2) {
		for (List<Item<T,?>> items : items)
			for (Item<T,?> item : items)
				if (isItemDirty(item, content1, content2))
					return true;
		return false;
	}

	boolean isItemDirty(Item<T, ?> item) {
		return isItemDirty(item, content, provider.getContent());
	}

	boolean isItemDirty(Item<T, ?> item, T content1, T content2) {
		// With a non-requestable provider every item counts as dirty, so hasChanges is true as
		// soon as one item exists. Otherwise Objects.equal compares the values and treats two
		// nulls as equal.
		if (!provider.isRequestable())
			return true;
		else
			return !Objects.equal(item.getValueFrom(content2), item.getValueFrom(content1));
	}

	boolean isContentDirty() {
		// Dirty means not refreshable: either the base presenter refuses refresh or edits are
		// pending.
		return !isRefreshable();
	}

	/**
	 * Clears the working copy so getContent reloads from the provider. It then updates from the
	 * old copy to the provider's content so that items and listeners see the reverted values.
	 */
	protected void discardChanges() {
		T content = this.content;
		this.content = null;
		performUpdates(content, provider.getContent());
	}

	protected T getContent() {
		// If the provider also returns null, later calls ask it again.
		if (content == null)
			content = provider.getContent();
		return content;
	}

	protected void setContent(T content) {
		// previous is read before assignment because getContent may load it from the provider. A
		// non-requestable provider receives the copy directly; otherwise performUpdates reports
		// the change.
		T previous = getContent();
		this.content = content;
		if (!provider.isRequestable())
			provider.setContent(content);
		else
			performUpdates(previous, content);
	}

	/**
	 * Blocked because a details map also needs the section and item lists; the three-argument form
	 * is used instead.
	 */
	@Override
	protected final ContentMap<T> mapContent(T content) {
		throw new UnsupportedOperationException();
	}

	protected ContentMap<T> mapContent(T content, List<Section> sections, List<List<Item<T, ?>>> items) {
		return new DetailsContentMap<T>(content, sections, items);
	}

	void itemUpdated(int item, int section) {
		// Single-item updates are dropped during a build or update, since the full update that
		// follows covers them.
		if (!performingUpdates)
			contentUpdated(new ContentUpdates<T>(getItem(item, section).getIdentifier(), item, section, this));
	}

	protected void contentUpdated(ContentUpdates<T> updates) {
		for (PresenterListener listener : listeners())
			listener.contentUpdated(updates, this);
	}

	@Override
	protected void performUpdates(T oldContent, T newContent) {
		if (!performingUpdates) {
			performingUpdates = true;
			content = newContent;
			Builder builder = null;
			// Captured before any rebuild so the old map describes the previous layout.
			List<Section> oldSections = sections;
			List<List<Item<T,?>>> oldItems = items;
			if (requiresRebuild(oldContent, newContent)) {
				builder = new Builder(items);
				build(newContent, builder);
				sections = builder.getSections();
				items = builder.getItems();
			}
			for (List<Item<T,?>> items : items)
				for (Item<T,?> item : items)
					if (((builder == null) || builder.reusedOriginalItem(item)) && item.hasChanged(oldContent, newContent))
						item.valueChanged(oldContent, newContent);
			contentUpdated(new ContentUpdates<T>(mapContent(oldContent, oldSections, oldItems), mapContent(newContent, sections, items), this));
			if (builder != null)
				builder.clearUnusedItems();
			performingUpdates = false;
		}
	}

	@Override
	protected void providerContentUpdated(T oldContent, Providerable providable) {
		// A non-requestable provider's content is applied directly. Otherwise new provider content
		// replaces the working copy only if there were no local edits relative to the provider's
		// old content; pending edits are kept.
		if (!provider.isRequestable())
			performUpdates(oldContent, provider.getContent());
		else if (!hasChangesFrom(this.content, oldContent))
			setContent(provider.getContent());
	}

	/**
	 * On completion the working copy is discarded first, so the presenter already shows the
	 * provider's content when the caller hears of success. Start and failure callbacks are
	 * forwarded unchanged.
	 */
	protected void commitChanges(final RequestListener<T> listener) {
		provider.commitContent(getContent(), new RequestListener<T>() {

			@Override
			public void requestStarted(Request request) {
				listener.requestStarted(request);
			}

			@Override
			public void requestCompleted(T content, Request request) {
				discardChanges();
				listener.requestCompleted(content, request);
			}

			@Override
			public void requestFailed(RequestException e, boolean shouldRetry, Request request) {
				listener.requestFailed(e, shouldRetry, request);
			}

		});
	}

	/**
	 * Subclasses describe the layout for the given content by calling the builder's section and
	 * item methods in display order.
	 */
	protected abstract void build(T content, Builder builder);

	protected Item<T,?> firstInvalidItem() {
		return firstInvalidItem(getContent());
	}

	public boolean areAllItemsValid() {
		return firstInvalidItem() == null;
	}

	/**
	 * Scans sections in order and items within each, returning the first item invalid for the
	 * given content, or null.
	 */
	protected Item<T,?> firstInvalidItem(T content) {
		for (List<Item<T,?>> items : items)
			for (Item<T,?> item : items)
				if (!item.isValid(content))
					return item;
		return null;
	}

	protected boolean requiresRebuild(T oldContent, T newContent) {
		// By default the layout from the first build is kept and updates only refresh item values.
		return false;
	}

}
