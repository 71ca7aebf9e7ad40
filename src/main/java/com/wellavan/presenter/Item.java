/*
 * One row of a details presenter, which reads and writes a value V inside the presenter's content
 * T through getValueFrom and setValueTo. The Builder binds an item to a presenter and a position
 * with setPresenter. Until then, or after clearUnusedItems unbinds it, getContent is null and
 * notifyUpdated does nothing. Writing goes through presenter.setContent, which drives
 * performUpdates and the valueChanged calls on items.
 */
package com.wellavan.presenter;

import com.google.common.base.Objects;
import com.google.j2objc.annotations.Weak;
import com.wellavan.eventbus.Unsubscribe;
import com.wellavan.ioc.Container;
import com.wellavan.provider.LocalisationProvider;

@Unsubscribe
public abstract class Item<T,V> {

	@Weak
	private DetailsPresenter<T> presenter;
	private final String identifier;
	private final String label;
	private final String type;
	private final String icon;
	private final boolean mandatory;
	private final String invalidReason;
	private int item;
	private int section;
	/**
	 * True only during setValue, so the item making an edit is skipped by hasChanged and gets no
	 * valueChanged for its own change.
	 */
	private boolean ignoreChanges;

	public Item(String identifier, String label, String type, String icon, boolean mandatory, String invalidReason) {
		this.identifier = identifier;
		this.label = label;
		this.type = type;
		this.icon = icon;
		this.mandatory = mandatory;
		this.invalidReason = invalidReason;
	}

	/**
	 * Called by the Builder, and with null by clearUnusedItems; notifyUpdated and focus use the
	 * stored indices.
	 */
	final void setPresenter(DetailsPresenter<T> presenter, int item, int section) {
		this.presenter = presenter;
		this.item = item;
		this.section = section;
	}

	protected final Section getSection() {
		return presenter.getSection(section);
	}

	public int getSectionIndex() {
		return section;
	}

	public int getItemIndex() {
		return item;
	}

	protected String localise(String key, Object... parameters) {
		return Container.obtain(LocalisationProvider.class).localise(key, parameters);
	}

	protected final void notifyUpdated() {
		if (presenter != null)
			presenter.itemUpdated(item, section);
	}

	final boolean hasChanged(T oldContent, T newContent) {
		return !ignoreChanges && hasChanges(oldContent, newContent);
	}

	protected boolean isContentDirty() {
		return presenter.isContentDirty();
	}

	protected boolean isItemDirty() {
		return presenter.isItemDirty(this);
	}

	protected boolean hasChanges(T oldContent, T newContent) {
		// A change in value, validity or enabled state counts. For example, a button whose enabled
		// state flips is refreshed even though its value is unchanged.
		return !Objects.equal(getValueFrom(oldContent), getValueFrom(newContent)) || (isValid(oldContent) != isValid(newContent)) || (isEnabled(oldContent) != isEnabled(newContent));
	}

	protected T getContent() {
		return (presenter == null) ? null : presenter.getContent();
	}

	protected V getValue() {
		// Null when unbound or when the presenter has no content.
		return (getContent() == null) ? null : getValueFrom(getContent());
	}

	/**
	 * Requires a bound presenter. With ignoreChanges true, this item is left out of the change
	 * pass that setContent triggers.
	 */
	protected void setValue(V value, boolean ignoreChanges) {
		this.ignoreChanges = ignoreChanges;
		presenter.setContent(setValueTo(getContent(), value));
		this.ignoreChanges = false;
	}

	/**
	 * A reusable item survives a rebuild as the same object when its identifier reappears;
	 * returning false forces a fresh, initialized item.
	 */
	protected boolean isReusable() {
		return true;
	}

	/**
	 * Called by the Builder only for newly created items, with the presenter's current content.
	 */
	protected void initialize(T content) { }

	protected abstract V getValueFrom(T content);

	protected abstract T setValueTo(T content, V value);

	protected void onSelect() { }

	protected void valueChanged(T oldContent, T newContent) { }

	public final boolean isValid() {
		return isValid(getContent());
	}

	public final boolean isEnabled() {
		return isEnabled(getContent());
	}

	protected boolean isValid(T content) {
		// A mandatory item needs a non-null value; a non-mandatory item is valid by default.
		return !mandatory || (getValueFrom(content) != null);
	}

	protected boolean isEnabled(T content) {
		return true;
	}

	public final boolean isMandatory() {
		return mandatory;
	}

	public final String getIdentifier() {
		return identifier;
	}

	public final String getType() {
		return type;
	}

	public String getLabel() {
		return label;
	}

	public final String getIcon() {
		return icon;
	}

	@Override
	public String toString() {
		// Reads the current value, so an unbound item prints its label followed by null.
		return label + ": " + getValue();
	}

	protected void focus() {
		// Requires a bound presenter whose weak listener is still set.
		presenter.getListener().focusItem(item, section, presenter);
	}

	protected String getInvalidLabel() {
		return getLabel();
	}

	protected String getInvalidReason() {
		return invalidReason;
	}

}
