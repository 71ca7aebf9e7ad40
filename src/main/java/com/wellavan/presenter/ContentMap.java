package com.wellavan.presenter;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Lazily built index from identifiers to positions. A section id maps to its section index. An
 * item id maps to (section << 16) | item, so item 3 of section 2 maps to 0x20003 (131075). Item
 * indexes must fit in 16 bits. Section and item ids share one key space, so equal ids overwrite
 * each other.
 */
public abstract class ContentMap<T> extends LinkedHashMap<Object, Integer> {

    private final T content;
    private boolean isPopulated;

    protected ContentMap(T content) {
        super();
        this.content = content;
    }

    /**
     * Fills the map once, from the abstract getters, on the first call to one of the overridden
     * accessors. Inherited methods that are not overridden, such as size(), do not trigger it.
     */
    private void populateMap() {
        if (!isPopulated) {
            // Set before filling, so a subclass getter that reads this map does not start a second
            // fill.
            isPopulated = true;

            int sectionCount = getSectionCount();

            for (int section = 0; section < sectionCount; ++section) {
                put(getSectionId(section), section);

                int itemCount = getItemCount(section);
                for (int item = 0; item < itemCount; ++item) {
                    put(getItemId(item, section), (section << 16) | item);
                }
            }
        }
    }


    public T getContent() {
        return content;
    }

    @Override
    public boolean containsKey(Object key) {
        populateMap();
        return super.containsKey(key);
    }

    @Override
    public Integer get(Object key) {
        populateMap();
        return super.get(key);
    }

    @Override
    public Set<Map.Entry<Object, Integer>> entrySet() {
        populateMap();
        return super.entrySet();
    }

    @Override
    public Set<Object> keySet() {
        populateMap();
        return super.keySet();
    }

    @Override
    public Collection<Integer> values() {
        populateMap();
        return super.values();
    }

    /**
     * Compare two items for changes. This overload takes encoded positions
     * (section in the upper 16 bits, item in the lower 16 bits).
     */
    final boolean hasItemChanged(int encodedItem, ContentMap<T> other, int encodedOtherItem) {
        // Decodes both positions: 0x20003 becomes item 3, section 2. The abstract overload takes
        // the item before the section.
        return hasItemChanged(
                encodedItem & 0xFFFF, encodedItem >> 16,
                other, encodedOtherItem & 0xFFFF, encodedOtherItem >> 16);
    }

    /**
     * Compare two items for changes to notify. If content of two items with the
     * same identifier differ in whatever criteria is used to determine "sameness",
     * this method should return true and an itemUpdated() event will be raised on the
     * listener.
     */
    protected abstract boolean hasItemChanged(
            int item,
            int section,
            ContentMap<T> other,
            int newItem,
            int newSection);

    /**
     * Compare two sections for changes to notify. If content of two sections
     * with the same identifier differ in whatever criteria is used to determine
     * "sameness", this method should return true and a sectionUpdated() event
     * will be raised on the listener.
     */
    protected abstract boolean hasSectionChanged(
            int section,
            ContentMap<T> other,
            int newSection);

    protected abstract int getSectionCount();

    protected abstract Object getSectionId(int section);

    protected abstract int getItemCount(int section);

    protected abstract Object getItemId(int item, int section);

}
