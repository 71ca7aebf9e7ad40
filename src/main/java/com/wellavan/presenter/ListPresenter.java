/*
 * Presents the provider's content as one section of cells, optionally filtered and sorted. toList
 * and fromList convert between T and a List<E>; by default T is the list itself. The transformed
 * content is cached and rebuilt lazily by getContent after being cleared, either by setFilter and
 * performUpdates or when the provider reports new content. Old and new transformed lists are then
 * compared through ListContentMap.
 */
package com.wellavan.presenter;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.wellavan.eventbus.Unsubscribe;
import com.wellavan.provider.Providerable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@Unsubscribe
public abstract class ListPresenter<T, E> extends Presenter<T> {

	/**
	 * The only item type this presenter reports.
	 */
	public static final String CELL = "Cell";

	private T content;
	private Section section;
	private Predicate<E> _filter;
	private Comparator<E> _comparator;

	protected ListPresenter(String identifier, Providerable<T> provider) {
		super(identifier, provider);
		// The hooks are called from the constructor, so overrides run before subclass fields are
		// initialized.
		this._filter = filter();
		this._comparator = comparator();
	}

	protected ListPresenter(String identifier, Providerable provider, Predicate<E> filter, Comparator<E> comparator) {
		super(identifier, provider);
		this._filter = filter;
		this._comparator = comparator;
	}

	protected void setFilter(Predicate<E> filter) {
		this._filter = filter;
		performUpdates();
	}

	protected final void performUpdates() {
		// Does nothing until content has been loaded once. Otherwise the old transformed content
		// is kept, the cache is cleared, and the update runs to a freshly transformed copy.
		if (content != null) {
			T oldValue = getContent();
			content = null;
			performUpdates(oldValue, getContent());
		}
	}

	protected T transformedContent(T source) {
		// With neither filter nor comparator the source is returned as it is. Otherwise the kept
		// elements are copied into a new ArrayList, wrapped by fromList, and sorted in place
		// through toList. Example: [3,1,2] with a filter keeping odd values and an ascending
		// comparator gives [3,1], then [1,3]. With the default fromList, the provider's own list
		// is not reordered.
		if (_filter != null || _comparator != null) {
			List<E> transformedList = new ArrayList<>(_filter == null ? toList(source) : Collections2.filter(toList(source), _filter));
			source = fromList(source, transformedList);
			if (_comparator != null)
				Collections.sort(toList(source), _comparator);
		}
		return source;
	}

	protected List<E> toList(T source) {
		// Unchecked cast, so by default T must be a List<E>.
		return (List<E>) source;
	}

	protected T getContent() {
		// Reads the provider on every call but uses the result only when the cache is empty. The
		// section's item count is fixed from the transformed list at that moment.
		T content = provider.getContent();
		if (this.content == null) {
			this.content = transformedContent(content);
			section = new Section("section", toList(this.content).size());
		}
		return this.content;
	}

	@Override
	public boolean isEmpty() {
		return toList(getContent()).isEmpty();
	}

	@Override
	public int getSectionCount() {
		return 1;
	}

	@Override
	public Section getSection(int section) {
		// Loads content first so that section is set.
		getContent();
		return this.section;
	}

	@Override
	public String getItemType(int item, int section) {
		return CELL;
	}

	@Override
	public Object getItem(int item, int section) {
		// Indexes the filtered, sorted list, not the provider's.
		return toList(getContent()).get(item);
	}

	@Override
	protected ContentMap<T> mapContent(T content) {
		return new ListContentMap<>(content, toList(content));
	}

	@Override
	protected void providerContentUpdated(T oldContent, Providerable providable) {
		// The old provider content is transformed with the current filter and comparator so both
		// sides of the comparison have the same form.
		this.content = null;
		performUpdates(transformedContent(oldContent), getContent());
	}

	protected Comparator<E> comparator() {
		return null;
	}

	protected Predicate<E> filter() {
		return null;
	}

	protected T fromList(T source, List<E> list) {
		return (T) list;
	}

	/**
	 * Item ids are element hash codes, so elements with equal hash codes share an id. Changes are
	 * detected with Objects.equal.
	 */
	public static class ListContentMap<T, E> extends ContentMap<T> {

		private final List<E> list;

		public ListContentMap(T content, List<E> list) {
			super(content);
			this.list = list;
		}

		protected List<E> getList() {
			return list;
		}

		@Override
		public int getItemCount(int section) {
			return list.size();
		}

		@Override
		protected Object getItemId(int item, int section) {
			return list.get(item).hashCode();
		}

		@Override
		protected boolean hasItemChanged(int item1, int section1, ContentMap<T> map, int item2, int section2) {
			// Casts the other map, so both maps must be ListContentMaps.
			return !Objects.equal(list.get(item1), ((ListContentMap<T, E>) map).list.get(item2));
		}

		@Override
		public int getSectionCount() {
			return 1;
		}

		@Override
		protected Object getSectionId(int section) {
			return "section";
		}

		@Override
		protected boolean hasSectionChanged(int section1, ContentMap<T> map, int section2) {
			return false;
		}

	}


}
