/*
 * Adapts a Presenter's sections and items to an Android expandable list, where sections become
 * groups and items become children, and every count and lookup is passed straight to the
 * presenter. The constructor registers the adapter as a listener on the presenter. Any content
 * update triggers a full notifyDataSetChanged, and load events are ignored.
 */
package com.wellavan.presenter;

import android.widget.BaseExpandableListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Basic expandable list adapter which responds to Presenters and PresenterListeners
 */
@SuppressWarnings("unused")
public abstract class PresenterExpandableListAdapter<T> extends BaseExpandableListAdapter implements PresenterListener {

	private final Presenter<T> presenter;
	private final List<String> itemTypes;
	private int observerCount;

    public PresenterExpandableListAdapter(Presenter<T> presenter) {
		this.presenter = presenter;
		itemTypes = new ArrayList<>();
		presenter.addListener(this);
	}

	/**
	 * Each distinct type string gets an index in order of first appearance: "header" then "row"
	 * map to 0 and 1, and a later "row" returns 1 again. The list only grows.
	 */
	@Override
	public int getChildType(int groupPosition, int childPosition) {
		// The presenter takes position before section, so the child position is passed first here.
		String itemType = presenter.getItemType(childPosition,groupPosition);
		int index = itemTypes.indexOf(itemType);
		if (index == -1) {
			index = itemTypes.size();
			itemTypes.add(itemType);
		}
		return index;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Group ids come from the section's hashCode, and child ids from the item's hashCode.
		return getGroup(groupPosition).hashCode();
	}

	/**
	 * Ids come from hashCode, so for a Section the id depends only on its identifier.
	 */
	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public int getGroupCount() {
		return presenter.getSectionCount();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return presenter.getItemCount(groupPosition);
	}

	@Override
	public Section getGroup(int groupPosition) {
		return presenter.getSection(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return presenter.getItem(childPosition, groupPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return getChild(groupPosition,childPosition).hashCode();
	}

	@Override
	public void loadStarted(Presenter presenter) {

	}

	@Override
	public void loadCompleted(Presenter presenter) {

	}

	@Override
	public void loadFailed(Throwable error, boolean willRetry, Presenter presenter) {

	}

	/**
	 * True also when groups exist but none has any items, because the presenter checks item counts
	 * section by section.
	 */
	@Override
	public boolean isEmpty() {
		return presenter.isEmpty();
	}

	@Override
	public void contentUpdated(ContentUpdates updates, Presenter presenter) {
		notifyDataSetChanged();
	}
}
