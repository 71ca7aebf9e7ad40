/*
 * Turns two snapshots of a ContentMap into an ordered list of Invocations and replays them on a
 * ContentUpdateListener together with the owning presenter. The list is either supplied at
 * construction or computed lazily by processUpdates() on the first getUpdateCount() or run(), and
 * is reused after that. processUpdates() diffs by identifier: it reports deleted sections and
 * items at original positions and inserted ones at updated positions. It then walks a simulated
 * table, a list of Section, reordering it to detect moves, and asks the maps whether retained
 * sections and items changed. Item positions use the ContentMap encoding, with the section in the
 * upper 16 bits and the item in the lower 16.
 */
package com.wellavan.presenter;

import com.google.common.collect.Lists;
import com.wellavan.ioc.Container;
import com.wellavan.service.LoggingService;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles updates for content maps.
 */
public class ContentUpdates<T> {

    private static LoggingService log;

    /**
     * Null until processUpdates() fills it, unless a constructor supplied a list; the two maps are
     * only read while it is null.
     */
    private List<Invocation> updates;
    private ContentMap<T> original;
    private ContentMap<T> updated;
    private final Presenter presenter;

    /**
     * Takes a ready list, so original and updated stay null and processUpdates() is never reached.
     */
    protected ContentUpdates(List<Invocation> mUpdates, Presenter presenter) {
        this.updates = mUpdates;
        this.presenter = presenter;

        log = Container.obtain(LoggingService.class);

    }

    /**
     * Reports a single change: the item with this identifier at this position and section was
     * updated.
     */
    public ContentUpdates(Object identifier, int position, int section, Presenter presenter) {
        this(Lists.newArrayList(Invocation.forItem(identifier, UpdateType.UPDATED, position, section)), presenter);
    }

    /**
     * Nothing is compared until the update count or a run is requested.
     */
    ContentUpdates(ContentMap<T> original, ContentMap<T> updated, Presenter presenter) {
        this.original = original;
        this.updated = updated;
        this.presenter = presenter;

        log = Container.obtain(LoggingService.class);
    }

    public int getUpdateCount() {
        if (updates == null) {
            processUpdates();
        }
        return updates.size();
    }

    /**
     * A single detected change, which can be replayed on a listener.
     */
    protected static class Invocation {
        /**
         * identifier must be non-null, as equals() and hashCode() call it directly; newItem and
         * newSection only carry meaning for moves and are 0 otherwise, as is item for section
         * invocations.
         */
        private final Object identifier;
        private final IndexType indexType;
        private final UpdateType updateType;
        private final int item;
        private final int section;
        private final int newItem;
        private final int newSection;

        protected enum IndexType {
            ITEM, SECTION
        }

        private Invocation(
                Object identifier,
                IndexType indexType,
                UpdateType updateType,
                int item,
                int section,
                int newItem,
                int newSection) {
            this.identifier = identifier;
            this.indexType = indexType;
            this.updateType = updateType;
            this.item = item;
            this.section = section;
            this.newItem = newItem;
            this.newSection = newSection;
        }

        public static Invocation forItem(
                Object identifier,
                UpdateType updateType,
                int item,
                int section) {
            return new Invocation(
                    identifier,
                    IndexType.ITEM,
                    updateType,
                    item,
                    section,
                    0,
                    0
            );
        }

        public static Invocation forItemMove(
                Object identifier,
                UpdateType updateType,
                int item,
                int section,
                int newItem,
                int newSection) {
            return new Invocation(
                    identifier,
                    IndexType.ITEM,
                    updateType,
                    item,
                    section,
                    newItem,
                    newSection
            );
        }

        public static Invocation forSection(
                Object identifier,
                UpdateType updateType,
                int section) {
            return new Invocation(
                    identifier,
                    IndexType.SECTION,
                    updateType,
                    0,
                    section,
                    0,
                    0
            );
        }

        public static Invocation forSectionMove(
                Object identifier,
                UpdateType updateType,
                int section,
                int newSection) {
            return new Invocation(
                    identifier,
                    IndexType.SECTION,
                    updateType,
                    0,
                    section,
                    0,
                    newSection
            );
        }

        /**
         * Run the update on a ContentUpdateListener
         */
        public void invoke(Presenter presenter, ContentUpdateListener delegate) {
            // Dispatches first on whether an item or a section changed, then on the kind of
            // change; item callbacks receive item then section, and moves also receive the
            // destination.
            switch (indexType) {
                case ITEM:
                    switch (updateType) {
                        case INSERTED:
                            delegate.itemInserted(item, section, presenter);
                            break;
                        case DELETED:
                            delegate.itemDeleted(item, section, presenter);
                            break;
                        case UPDATED:
                            delegate.itemUpdated(item, section, presenter);
                            break;
                        case MOVED:
                            delegate.itemMoved(item, section, newItem, newSection, presenter);
                            break;
                    }
                    break;
                case SECTION:
                    switch (updateType) {
                        case INSERTED:
                            delegate.sectionInserted(section, presenter);
                            break;
                        case DELETED:
                            delegate.sectionDeleted(section, presenter);
                            break;
                        case UPDATED:
                            delegate.sectionUpdated(section, presenter);
                            break;
                        case MOVED:
                            delegate.sectionMoved(section, newSection, presenter);
                            break;
                    }
                    break;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Invocation that = (Invocation) o;

            if (item != that.item) return false;
            if (section != that.section) return false;
            if (newItem != that.newItem) return false;
            if (newSection != that.newSection) return false;
            if (!identifier.equals(that.identifier)) return false;
            if (indexType != that.indexType) return false;
            return updateType == that.updateType;

        }

        @Override
        public int hashCode() {
            int result = identifier.hashCode();
            result = 31 * result + indexType.hashCode();
            result = 31 * result + updateType.hashCode();
            result = 31 * result + item;
            result = 31 * result + section;
            result = 31 * result + newItem;
            result = 31 * result + newSection;
            return result;
        }
    }

    //Convenience struct to hold items and sections together when building new table
    private class Section {
        /**
         * items is mutated in place while processUpdates() inserts and reorders entries.
         */
        public final Object id;
        public final List<Object> items;

        public Section(Object id) {
            this.id = id;
            this.items = new ArrayList<Object>();
        }
    }

    protected enum UpdateType {
        INSERTED, DELETED, UPDATED, MOVED
    }

    /**
     * For a computed list, the listener sees section and item deletions first, then insertions,
     * then section moves and updates, then item moves and updates.
     */
    public void run(ContentUpdateListener listener) {
        if (updates == null) {
            processUpdates();
        }

        for (Invocation update : updates) {
            update.invoke(presenter, listener);
        }
    }

    /**
     * Compare the two maps and construct a list of invocations, which describe the detected changes.
     */
    private void processUpdates() {
        // newSections is the working table: after the first loop it holds the surviving original
        // sections and items in original order, and the second loop splices in new ones.
        List<Invocation> invocations = new ArrayList<Invocation>();
        List<Section> newSections = new ArrayList<Section>();
        int item, section;
        for (section = 0; section < original.getSectionCount(); ++section) {
            // A deleted section is reported on its own; its items get no separate deletions.
            if (!updated.containsKey(original.getSectionId(section))) {
                // Section has disappeared
                invocations.add(Invocation.forSection(original.getSectionId(section), UpdateType.DELETED, section));
            } else {
                newSections.add(new Section(original.getSectionId(section)));
                for (item = 0; item < original.getItemCount(section); ++item) {

                    // Section and item identifiers share one key space in ContentMap, so they must
                    // be distinct across both for these lookups to match the right entry.
                    Integer position = updated.get(original.getItemId(item, section));
                    if (position != null) {
                        // Item is still present in updated content
                        newSections.get(newSections.size() - 1).items.add(original.getItemId(item, section));
                    }
                    // An item also counts as deleted when the updated section holding it did not
                    // exist originally; position >> 16 is that section, e.g. 0x20003 decodes to
                    // item 3 of section 2.
                    if (position == null || !original.containsKey(updated.getSectionId(position >> 16))) {
                        // Item has disappeared
                        invocations.add(Invocation.forItem(
                                original.getItemId(item, section),
                                UpdateType.DELETED,
                                item,
                                section));
                    }

                }
            }
        }

        int flatItem;
        for (section = 0; section < updated.getSectionCount(); ++section) {

            // New sections are spliced in at their updated index with an empty item list, so their
            // items are not inserted one by one.
            if (!original.containsKey(updated.getSectionId(section))) {
                // Section has appeared
                newSections.add(section, new Section(updated.getSectionId(section)));
                invocations.add(Invocation.forSection(updated.getSectionId(section), UpdateType.INSERTED, section));
            } else {

                for (item = 0; item < updated.getItemCount(section); ++item) {

                    // Only identifiers absent from the original are inserted, into the working
                    // section found by the updated section index; items that existed elsewhere are
                    // left to the move pass.
                    if (!original.containsKey(updated.getItemId(item, section))) {
                        // Item has appeared
                        newSections.get(section).items.add(item, updated.getItemId(item, section));
                        invocations.add(Invocation.forItem(
                                updated.getItemId(item, section),
                                UpdateType.INSERTED,
                                item,
                                section));
                    }

                }
            }
        }

        for (section = 0; section < newSections.size(); ++section) {

            Section newSection = newSections.get(section);
            // Section identifiers map to their plain index, so position is the original section
            // index; it is null for inserted sections, which are skipped.
            Integer position = original.get(newSection.id);

            if (position != null) {
                // Section existed in the original content
                int newPosition = updated.get(newSection.id);
                // newPosition unboxes safely because every working section exists in updated; it
                // is compared with the working index.
                if (section != newPosition) {
                    // size() - 1 is evaluated before remove(), so the section lands at the end:
                    // [A,B,C] with A due at 2 becomes [B,C,A], no event is emitted and the same
                    // index is examined again.
                    if (newPosition >= section) {
                        // Section will be moved to the right
                        newSections.add(newSections.size() - 1, newSections.remove(section));
                        --section; // Decrement section so the moved section is not skipped
                        continue;
                    } else {
                        // A leftward move is applied to the working list and reported from the
                        // original index to the updated index.
                        newSections.add(newPosition, newSections.remove(section));
                        invocations.add(Invocation.forSectionMove(
                                newSection.id,
                                UpdateType.MOVED,
                                position,
                                newPosition));
                    }
                }

                // Every kept section, moved or not, is checked for content changes, which are
                // reported at its original index.
                if (original.hasSectionChanged(position, updated, newPosition)) {
                    // Section has been updated
                    invocations.add(Invocation.forSection(newSection.id, UpdateType.UPDATED, position));
                }
            }

        }

        // flatItem is the encoded position (section << 16 | item) of the working item and is reset
        // at each section, e.g. 0x20003 for section 2, item 3, so it compares directly with
        // positions stored in the maps.
        for (section = 0, flatItem = 0; section < newSections.size(); ++section, flatItem = section << 16) {

            Section newSection = newSections.get(section);
            for (item = 0; item < newSection.items.size(); ++item, ++flatItem) {

                Object id = newSection.items.get(item);
                Integer position = original.get(id);

                // Items in the working table all exist in updated, so newPosition below cannot be
                // null.
                if (position != null) {

                    // Item existed in the original content
                    int newPosition = updated.get(id);

                    // Equal encoded positions mean the item already sits where the updated content
                    // has it.
                    if (flatItem != newPosition) {
                        int flatSection = flatItem >> 16;
                        int newItem = newPosition & 0xFFFF;
                        int newFlatSection = newPosition >> 16;
                        // Taken when the target comes first (an earlier flatSection, or the same
                        // section with newItem below item) and the target section existed
                        // originally: the item is reinserted at newItem in
                        // newSections.get(flatSection) and reported as moving from its original
                        // item and section to newItem in newFlatSection.
                        if ((flatSection < section
                                || (flatSection == section
                                && newItem < item))
                                && original.containsKey(updated.getSectionId(newFlatSection))) {
                            // Item will be moved to a preceding position
                            newSections.get(flatSection).items.add(newItem, newSection.items.remove(item));
                            invocations.add(Invocation.forItemMove(
                                    id,
                                    UpdateType.MOVED,
                                    position & 0xFFFF,
                                    position >> 16,
                                    newItem,
                                    newFlatSection
                            ));
                        } else {
                            // Item will be moved towards the end
                            newSections.get(flatSection).items.add(
                                    newSections.get(flatSection).items.size() - 1,
                                    newSection.items.remove(item));
                            // As with sections, size() - 1 is read before remove(), so the item is
                            // appended: [X,Y,Z] with X due at 2 becomes [Y,Z,X], with no event,
                            // and flatItem steps back along with item.
                            --item; // Decrement item so the moved item is not skipped
                            --flatItem;

                            continue;
                        }
                    }

                    // hasItemChanged() decodes both encoded positions; an update is reported at
                    // the original item and section.
                    if (original.hasItemChanged(position, updated, newPosition)) {
                        // Item has been updated
                        invocations.add(Invocation.forItem(
                                id,
                                UpdateType.UPDATED,
                                position & 0xFFFF,
                                position >> 16
                        ));
                    }

                }

            }

        }

        // Assigned only after all four passes, so later calls reuse this list.
        updates = invocations;
    }

}
