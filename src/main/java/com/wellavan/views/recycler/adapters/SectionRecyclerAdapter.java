/*
 * Flattens a presenter's sections into one RecyclerView list in which each section shows an
 * optional header row, its items, and an optional footer row. Every count and position lookup
 * reads sectionedItemsReference, a per-section list of row view types that
 * copyPresenterSectionedItems rebuilds from the presenter. Presenter callbacks go through
 * addPendingOperation, which runs them at once or queues them until the recycler view's animations
 * end. The queued operations issue notify calls at positions corrected by the section and item
 * changes recorded since the last content update, and contentUpdated refreshes the snapshot and
 * clears those records. Header and footer holders are created and bound here, while subclasses
 * supply setCardBackgroundOnItem, which drawCardBackgroundOnItem can serve by picking a card
 * drawable from a row's place in its section.
 */
package com.wellavan.views.recycler.adapters;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.wellavan.android.R;
import com.wellavan.presenter.ContentUpdateListener;
import com.wellavan.presenter.ContentUpdates;
import com.wellavan.presenter.ListPresenter;
import com.wellavan.presenter.Presenter;
import com.wellavan.presenter.PresenterListener;
import com.wellavan.presenter.Section;
import com.wellavan.presenter.item.BaseItemLayout;
import com.wellavan.presenter.item.ListItemLayout;
import com.wellavan.presenter.item.SectionFooterItemLayout;
import com.wellavan.presenter.item.SectionHeaderItemLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class SectionRecyclerAdapter<T extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<T>
        implements PresenterListener, ContentUpdateListener {

    /**
     * Built the same way item types are built from presenter type strings, so an item type string
     * must hash differently from these two for its rows to be told apart from headers and footers.
     */
    public static final int SECTION_HEADER_ITEM_VIEW_TYPE = "SECTION_HEADER".hashCode();
    public static final int SECTION_FOOTER_ITEM_VIEW_TYPE = "SECTION_FOOTER".hashCode();
    /**
     * Static, so one lock is shared by every instance of this adapter; it guards getItem and both
     * ends of the pending queue.
     */
    private static final Object LOCK = new Object();
    /**
     * Filled only while the recycler view is animating or computing layout, drained by
     * runPendingOperations and emptied on detach.
     */
    private final List<PendingOperationListener> pendingOperations = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set on attach and cleared on detach; while null, addPendingOperation drops every operation
     * it receives.
     */
    private RecyclerView recyclerView;
    /**
     * Slots in the pairs returned by getSectionedPosition, which hold the item index first and the
     * section index second.
     */
    protected final int ITEM_INDEX = 0;
    protected final int SECTION_INDEX = 1;
    /**
     * One list per section holding the view type of each row after the header, with the footer
     * type last when the section has one; headers are not stored. It changes only through
     * copyPresenterSectionedItems, so it can lag the presenter until the next content update.
     */
    protected List<List<Integer>> sectionedItemsReference;
    /**
     * True only while onBindViewHolder runs; the item callbacks skip their notify calls while it
     * is set.
     */
    protected boolean onBind = false;
    private boolean sectionsVisible = true;
    protected Presenter presenter;
    private boolean disableAnimations;
    /**
     * Changes recorded since the last content update, read by getShiftedAbsolutePosition and
     * cleared at the end of contentUpdatedInternal.
     */
    private ArrayList<SectionRecyclerAdapter<T>.SectionIndexUpdate>
            addedSectionIndexUpdates, removedSectionIndexUpdates;
    private ArrayList<SectionRecyclerAdapter<T>.SectionItemIndexUpdate>
            addedSectionItemIndexUpdates, removedSectionItemIndexUpdates;

    /**
     * Shows section headers and keeps animations unless the presenter is a ListPresenter.
     */
    public SectionRecyclerAdapter(Presenter presenter) {
        this(presenter, true);
    }

    /**
     * Creates an adapter from the given presenter.
     * Section headers are hidden if false is passed to sectionsVisible.
     * Animations are always disabled for a ListPresenter, otherwise only if disableAnimations is true.
     */
    public SectionRecyclerAdapter(Presenter presenter, boolean sectionsVisible, boolean disableAnimations) {
        this.sectionsVisible = sectionsVisible;
        this.presenter = presenter;
        this.disableAnimations = presenter instanceof ListPresenter || disableAnimations;

        // The change lists must exist before any presenter callback can reach
        // getShiftedAbsolutePosition.
        addedSectionIndexUpdates = new ArrayList<>();
        removedSectionIndexUpdates = new ArrayList<>();
        addedSectionItemIndexUpdates = new ArrayList<>();
        removedSectionItemIndexUpdates = new ArrayList<>();

        // The snapshot is built before the adapter registers as a listener, so the position
        // methods already have data when the first callback arrives.
        copyPresenterSectionedItems();
        this.presenter.addListener(this);
    }

    public SectionRecyclerAdapter(Presenter presenter, boolean sectionsVisible) {
        this(presenter, sectionsVisible, false);
    }

    /**
     * Replaces the snapshot with a fresh one. Example: section 0 with items of types "A" and "B"
     * plus a footer becomes ["A".hashCode(), "B".hashCode(), SECTION_FOOTER_ITEM_VIEW_TYPE]; a
     * section with no items and no footer becomes an empty list.
     */
    protected void copyPresenterSectionedItems() {
        sectionedItemsReference = new ArrayList<>();

        for (int i = 0; i < presenter.getSectionCount(); i++) {
            List<Integer> childrens = new ArrayList<>();

            for (int j = 0; j < presenter.getItemCount(i); j++) {
                // The presenter takes the item index first and the section index second.
                String itemTypeStr = presenter.getItemType(j, i);
                int itemType = itemTypeStr.hashCode();
                childrens.add(itemType);
            }

            //aggiungo il footer se la sezione lo prevede
            if (presenter.getSection(i).hasFooter())
                childrens.add(SECTION_FOOTER_ITEM_VIEW_TYPE);

            sectionedItemsReference.add(childrens);
        }
    }

    /**
     * Returns the header's Section, a new SectionFooter built from the section's footer fields, or
     * the presenter's item. It returns null for positions outside the snapshot, and also when the
     * presenter has no item at the snapshot's indices, which the catch turns into null.
     */
    @Nullable
    protected Object getItem(int positionInRecyclerView) {
        synchronized (LOCK) {
            int[] indexPair = getSectionedPosition(positionInRecyclerView);
            if (indexPair != null) {
                //section
                if (indexPair[0] == -1)
                    return presenter.getSection(indexPair[1]);
                //item
                else {
                    // In a section with a footer, the footer is the last snapshot entry, so that
                    // index is answered without asking the presenter.
                    Section section = presenter.getSection(indexPair[1]);
                    //footer
                    if (section.hasFooter() && indexPair[0] == getChildrenCount(indexPair[1]) - 1)
                        return new SectionFooter(section.getFooterIcon(), section.getFooterTitle());
                    else
                        try {
                            return presenter.getItem(indexPair[0], indexPair[1]);
                        } catch (IndexOutOfBoundsException e) {
                            return null;
                        }
                }
            }
        }
        return null;
    }

    protected int getSectionCount() {
        return sectionedItemsReference.size();
    }

    /**
     * The count includes the footer row but never the header.
     */
    protected int getChildrenCount(int sectionPosition) {
        return sectionedItemsReference.get(sectionPosition).size();
    }

    /**
     * Inverse of getSectionedPosition; a childPosition of -1 asks for the header. Example with
     * headers shown and snapshot [[a, b], [c]]: rows are header0=0, a=1, b=2, header1=3, c=4, so
     * (0, 1) returns 4 and (-1, 1) returns 3. With headers hidden, (-1, i) returns the row of
     * section i's first item.
     */
    public int getAbsolutePosition(int childPosition, int sectionPosition) {
        int absPos = 0;

        for (int i = 0; i < sectionedItemsReference.size(); i++) {
            if (childPosition == -1 && sectionPosition == i)
                return absPos;

            if (sectionsVisible)
                absPos++;

            for (int j = 0; j < sectionedItemsReference.get(i).size(); j++) {
                if (sectionPosition == i && childPosition == j)
                    return absPos;
                absPos++;
            }
        }

        // A pair that matches no row yields the total row count, 5 in the example above.
        return absPos;
    }

    /**
     * Walks rows in display order and returns {itemIndex, sectionIndex}, with -1 as the item index
     * for a header, or null when the position is negative or at least getItemCount(). In the
     * example above, 2 gives {1, 0} and 3 gives {-1, 1}.
     */
    protected int[] getSectionedPosition(int positionInRecyclerView) {
        int pos = 0;
        for (int i = 0; i < sectionedItemsReference.size(); i++) {
            if (sectionsVisible) {
                if (positionInRecyclerView == pos)
                    return new int[]{-1, i};
                pos++;
            }

            for (int j = 0; j < sectionedItemsReference.get(i).size(); j++) {
                if (positionInRecyclerView == pos)
                    return new int[]{j, i};
                pos++;
            }
        }

        return null;
    }

    /**
     * Only item rows are forwarded to the presenter; header and footer rows are ignored.
     */
    protected void selectItem(int position) {
        int itemType = getItemViewType(position);

        if (itemType != SECTION_HEADER_ITEM_VIEW_TYPE && itemType != SECTION_FOOTER_ITEM_VIEW_TYPE) {
            int[] indices = getSectionedPosition(position);
            if (indices != null && indices[0] != -1)
                presenter.selectItem(indices[0], indices[1]);
        }
    }

    @Override
    public int getItemCount() {
        // One header row per section when headers are shown, plus every snapshot entry: 2 + 3 = 5
        // for [[a, b], [c]].
        int itemCount = sectionsVisible ? sectionedItemsReference.size() : 0;
        for (int i = 0; i < sectionedItemsReference.size(); i++) {
            itemCount += sectionedItemsReference.get(i).size();
        }

        return itemCount;
    }

    @Override
    public int getItemViewType(int positionInRecyclerView) {
        // Same walk as getSectionedPosition; positions outside the list return 0, which matches
        // neither the header nor the footer type.
        int pos = 0;
        for (int i = 0; i < sectionedItemsReference.size(); i++) {
            if (sectionsVisible) {
                if (positionInRecyclerView == pos)
                    return SECTION_HEADER_ITEM_VIEW_TYPE;
                pos++;
            }

            for (int j = 0; j < sectionedItemsReference.get(i).size(); j++) {
                if (positionInRecyclerView == pos)
                    return sectionedItemsReference.get(i).get(j);
                pos++;
            }
        }

        return 0;
    }

    /**
     * Dropped when no recycler view is attached. Otherwise the operation runs now, unless notify
     * calls would land during an animation or layout pass; then it is queued, and runs once the
     * item animations have ended, after the current pass.
     */
    private void addPendingOperation(PendingOperationListener operation) {
        // Holding LOCK keeps the animating check and the enqueue together. Java locks are
        // reentrant, so an operation that calls back into this method while runPendingOperations
        // holds the lock does not deadlock.
        synchronized(LOCK) {
            if (recyclerView != null) {
                if (recyclerView.isAnimating() || recyclerView.isComputingLayout()) {
                    pendingOperations.add(operation);
                    // The local copy keeps the callback from reading the field, which detach sets
                    // to null. ItemAnimator.isRunning calls the listener once the running item
                    // animations finish, or at once if none are running, and post moves the drain
                    // outside the current layout pass.
                    RecyclerView view = recyclerView;
                    view.getItemAnimator().isRunning(() -> view.post(this::runPendingOperations));
                } else
                    operation.execute();
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Needed before any operation can run, since addPendingOperation drops work while the
        // field is null.
        this.recyclerView = recyclerView;
        // The queue is also drained when a layout animation ends.
        this.recyclerView.setLayoutAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                runPendingOperations();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
    }

    /**
     * Run the operations deferred while the recycler view was animating.
     */
    private void runPendingOperations() {
        synchronized(LOCK) {
            if (recyclerView != null) {
                // Operations that these queue again wait for the next animations to end.
                List<PendingOperationListener> operations = new ArrayList<>(pendingOperations);
                pendingOperations.clear();
                // This runs while holding LOCK, so operations that queue more work reenter
                // addPendingOperation on the same thread.
                for (PendingOperationListener operation : operations)
                    operation.execute();
            }
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // After detach, queued work is discarded and new operations are dropped until the adapter
        // is attached again.
        pendingOperations.clear();
        this.recyclerView.setLayoutAnimationListener(null);
        this.recyclerView = null;
    }

    /**
     * Called by the presenter when its content has been updated
     * @param updates
     * @param presenter
     */
    @Override
    public void contentUpdated(ContentUpdates updates, Presenter presenter) {
        // Ignored while not attached to a window, so the snapshot is not refreshed then. Queued
        // operations run first, so the rows they update are told.
        if (recyclerView != null && recyclerView.isAttachedToWindow()) {
            // Cancels any view animation running on the recycler view itself before the update is
            // scheduled.
            recyclerView.clearAnimation();
            addPendingOperation(() -> contentUpdatedInternal(updates));
        }
    }

    /**
     * With animations on and at least one update, the updates are handed to this adapter through
     * updates.run, and the snapshot is recopied only after run returns. With animations off and no
     * bind running, the snapshot is recopied and the whole list is refreshed. In every other case,
     * such as zero updates with animations on, the snapshot is left as it was.
     */
    private void contentUpdatedInternal(ContentUpdates updates) {
        if (!disableAnimations && updates.getUpdateCount() > 0) {
            updates.run(this);
            copyPresenterSectionedItems();
        } else if (disableAnimations && !onBind) {
            copyPresenterSectionedItems();

            /*
             * Always call notifyDataSetChanged when updates are not run, to ensure that the ui contains the correct data.
             */
            notifyDataSetChanged();
        }

        // Cleared after every content update, so position shifts build up only within one batch of
        // callbacks.
        addedSectionIndexUpdates.clear();
        removedSectionIndexUpdates.clear();
        addedSectionItemIndexUpdates.clear();
        removedSectionItemIndexUpdates.clear();
    }

    /**
     * Item add listener
     */
    @Override
    public void itemInserted(final int itemIndex, final int sectionIndex, final Presenter presenter) {
        addPendingOperation(() -> itemInsertedInternal(itemIndex, sectionIndex));
    }

    /**
     * The position is computed before this insert is recorded, since the item's own entry would
     * otherwise shift it by one more. The record is kept even during a bind so later callbacks in
     * the batch still shift past it.
     */
    private void itemInsertedInternal(final int itemIndex, final int sectionIndex) {
        int absPos = getShiftedAbsolutePosition(getAbsolutePosition(itemIndex, sectionIndex), itemIndex, sectionIndex);
        /*
         While onBindViewHolder is running no notify call is made,
         since it would trigger another layout pass during the bind.
         */
        if (!onBind)
            notifyItemInserted(absPos);

        addedSectionItemIndexUpdates.add(new SectionItemIndexUpdate(sectionIndex, itemIndex));

        if (!onBind)
            notifyDataSetChanged();
    }

    /**
     * Item delete listener
     */
    @Override
    public void itemDeleted(final int itemIndex, final int sectionIndex, final Presenter presenter) {
        addPendingOperation(() -> itemDeletedInternal(itemIndex, sectionIndex));
    }

    /**
     * The row is located in the old snapshot, where the deleted item still exists, and then
     * shifted by the changes recorded earlier in the batch.
     */
    private void itemDeletedInternal(final int itemIndex, final int sectionIndex) {
        int absPos = getShiftedAbsolutePosition(getAbsolutePosition(itemIndex, sectionIndex), itemIndex, sectionIndex);
        if (!onBind)
            notifyItemRemoved(absPos);

        removedSectionItemIndexUpdates.add(new SectionItemIndexUpdate(sectionIndex, itemIndex));
    }

    /**
     * Item update listener
     */
    @Override
    public void itemUpdated(final int itemIndex, final int sectionIndex, final Presenter presenter) {
        addPendingOperation(() -> itemUpdatedInternal(itemIndex, sectionIndex));
    }

    /**
     * When an earlier change in the batch shifts this item, the whole list is refreshed; otherwise
     * only the row at its unshifted position is marked changed.
     */
    private void itemUpdatedInternal(final int itemIndex, final int sectionIndex) {
        final int realPos = getAbsolutePosition(itemIndex, sectionIndex);
        int shiftedIndices = getShiftedAbsolutePosition(realPos, itemIndex, sectionIndex);

        if (!onBind) {
            if (shiftedIndices != realPos)
                notifyDataSetChanged();
            else
                notifyItemChanged(realPos);
        }
    }

    /**
     * Item move listener
     */
    @Override
    public void itemMoved(final int itemSource, final int sectionSource, final int itemDestination, final int sectionDestination, final Presenter presenter) {
        // The delete runs before the insert, so the insert's position counts the recorded removal.
        // Example: moving (item 0, section 0) to (item 2, section 0) records a removal at index 0,
        // which shifts the insert back by one row. Both calls queue again through
        // addPendingOperation.
        addPendingOperation(() -> {
            itemDeleted(itemSource, sectionSource, presenter);
            itemInserted(itemDestination, sectionDestination, presenter);
        });
    }

    /**
     * Section add listener
     */
    @Override
    public void sectionInserted(final int sectionPosition, final Presenter presenter) {
        addPendingOperation(() -> sectionInsertedInternal(sectionPosition, presenter));
    }

    /**
     * The new section is not yet in the snapshot, so its row count comes from the presenter plus
     * one for a footer. The header row is added to the inserted range but not to the recorded
     * count, because getShiftedAbsolutePosition adds it itself when headers are shown.
     */
    private void sectionInsertedInternal(final int sectionIndex, final Presenter presenter) {
        int shiftedIndices = getShiftedAbsolutePosition(getAbsolutePosition(-1, sectionIndex), sectionIndex);
        int sectionChildrenSize = presenter.getItemCount(sectionIndex);
        if (presenter.getSection(sectionIndex).hasFooter())
            sectionChildrenSize++;
        // One extra row for the header when sections are visible.
        notifyItemRangeInserted(shiftedIndices, sectionChildrenSize + (sectionsVisible ? 1 : 0));

        //notifico il cambio degli elementi che precedono la sezione inserita
        notifyItemRangeChanged(0, shiftedIndices);

        // Rows before the inserted section are marked changed above so their card backgrounds are
        // redrawn.
        addedSectionIndexUpdates.add(new SectionIndexUpdate(sectionIndex, sectionChildrenSize));
    }

    /**
     * Section delete listener
     */
    @Override
    public void sectionDeleted(final int sectionPosition, final Presenter presenter) {
        addPendingOperation(() -> sectionDeletedInternal(sectionPosition));
    }

    /**
     * The section is still in the snapshot, so its row count, footer included, is read from there.
     */
    private void sectionDeletedInternal(final int sectionIndex) {
        int shiftedIndices = getShiftedAbsolutePosition(getAbsolutePosition(-1, sectionIndex), sectionIndex);
        int sectionChildrenSize = getChildrenCount(sectionIndex);
        notifyItemRangeRemoved(shiftedIndices, sectionChildrenSize + (sectionsVisible ? 1 : 0));

        removedSectionIndexUpdates.add(new SectionIndexUpdate(sectionIndex, sectionChildrenSize));
    }

    /**
     * Section update listener
     */
    @Override
    public void sectionUpdated(final int sectionPosition, final Presenter presenter) {
        addPendingOperation(() -> sectionUpdatedInternal(sectionPosition));
    }

    /**
     * The changed range covers the header row, when shown, and every snapshot row of the section.
     */
    private void sectionUpdatedInternal(final int sectionIndex) {
        notifyItemRangeChanged(
                getShiftedAbsolutePosition(getAbsolutePosition(-1, sectionIndex), sectionIndex),
                getChildrenCount(sectionIndex) + (sectionsVisible ? 1 : 0));
    }

    /**
     * Section move listener
     */
    @Override
    public void sectionMoved(final int sectionSource, final int sectionDestination, final Presenter presenter) {
        // Queues an operation that does nothing, so a moved section issues no notify call and
        // records no shift.
        addPendingOperation(() -> {});
    }

    /**
     * Only header and footer rows are bound here; for other view types no view is set and
     * setCardBackgroundOnItem is not called. The onBind flag suppresses notify calls from
     * callbacks that arrive during the bind.
     */
    @Override
    public void onBindViewHolder(@NonNull T holder, int position) {
        onBind = true;

        int itemType = getItemViewType(position);
        BaseViewHolder baseViewHolder = null;

        if (itemType == SECTION_HEADER_ITEM_VIEW_TYPE) {
            baseViewHolder = (BaseViewHolder) holder;
            ((SectionHeaderItemLayout) baseViewHolder.getView()).setSection((Section) getItem(position));
        } else if (itemType == SECTION_FOOTER_ITEM_VIEW_TYPE) {
            baseViewHolder = (BaseViewHolder) holder;
            ((SectionFooterItemLayout) baseViewHolder.getView()).setSectionFooter((SectionFooter) getItem(position));
        }

        if (baseViewHolder != null)
            setCardBackgroundOnItem(baseViewHolder.getView(), position, itemType);

        onBind = false;
    }

    private SectionHeaderItemLayout getSectionHeaderItem(ViewGroup parent) {
        SectionHeaderItemLayout sectionHeaderItemLayout = SectionHeaderItemLayout.inflate(parent);

        return sectionHeaderItemLayout;
    }

    private SectionFooterItemLayout getSectionFooterItem(ViewGroup parent) {
        SectionFooterItemLayout layout = SectionFooterItemLayout.inflate(parent);

        return layout;
    }

    /**
     * Returns null for any view type other than header and footer; the unchecked cast assumes T
     * accepts a BaseViewHolder.
     */
    @Override
    @NonNull
    public T onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == SECTION_HEADER_ITEM_VIEW_TYPE) {
            return (T) new BaseViewHolder(
                    getSectionHeaderItem(parent));
        } else if (viewType == SECTION_FOOTER_ITEM_VIEW_TYPE) {
            return (T) new BaseViewHolder(
                    getSectionFooterItem(parent));
        }

        return null;
    }

    /**
     * Holder for header and footer rows; getView hands back the inflated layout so bind code can
     * cast it.
     */
    public class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View v) {
            super(v);
        }

        public View getView() {
            return itemView;
        }
    }

    /**
     * Dopo un'update, per recuperare la corretta posizione di un elemento
     * l'offset deve tenere conto di:
     * - Sezioni create/eliminate prima della sezione dell'elemento
     * - Elementi creati/eliminati nella sezione dell'elemento o in quelle precedenti
     */
    private int getShiftedAbsolutePosition(int absPosition, int sectionIndex) {
        // Integer.MAX_VALUE as the item index makes every item change in the same section count,
        // so a section's start is shifted by all item changes in it and before it.
        return getShiftedAbsolutePosition(absPosition, Integer.MAX_VALUE, sectionIndex);
    }

    /**
     * itemIndex limits which item changes in the same section shift the position.
     */
    private int getShiftedAbsolutePosition(int absPosition, int itemIndex, int sectionIndex) {
        int newSectionsOffset = 0;
        int removedSectionsOffset = 0;
        int newSectionItemsOffset = 0;
        int removedSectionItemsOffset = 0;

        for (SectionRecyclerAdapter<T>.SectionIndexUpdate added : addedSectionIndexUpdates) {
            // Only sections strictly before this one shift it; a change at the same section index
            // does not.
            if (sectionIndex > added.getSectionIndex()) {
                if (sectionsVisible)
                    newSectionsOffset++;
                newSectionsOffset += added.getItemCount();
            }
        }

        for (SectionRecyclerAdapter<T>.SectionIndexUpdate removed : removedSectionIndexUpdates) {
            if (sectionIndex > removed.getSectionIndex()) {
                if (sectionsVisible)
                    removedSectionsOffset--;
                removedSectionsOffset -= removed.getItemCount();
            }
        }

        for (SectionRecyclerAdapter<T>.SectionItemIndexUpdate added : addedSectionItemIndexUpdates) {
            // Item changes in earlier sections, or at or before this item in the same section,
            // shift the position.
            if (sectionIndex > added.getSectionIndex()
                    || (sectionIndex == added.getSectionIndex() && itemIndex >= added.getItemIndex())) {
                newSectionItemsOffset++;
            }
        }

        for (SectionRecyclerAdapter<T>.SectionItemIndexUpdate removed : removedSectionItemIndexUpdates) {
            if (sectionIndex > removed.getSectionIndex()
                    || (sectionIndex == removed.getSectionIndex() && itemIndex >= removed.getItemIndex())) {
                removedSectionItemsOffset--;
            }
        }

        return absPosition + (newSectionsOffset + removedSectionsOffset + newSectionItemsOffset + removedSectionItemsOffset);
    }

    /**
     * Metodo di supporto per la funzione setCardBackgroundOnItem
     * che imposta lo sfondo a card della view e la visibilità del separatore.
     * @param item view interessata
     * @param position posizione che la view interessata avrà (Tramite la funzione getSectionedPosition andrà
     *                 trasformata nelle relative posizioni delle sezioni e degli elementi)
     * @param viewType tipo dell'elemento
     */
    protected void drawCardBackgroundOnItem(View item, int position, int viewType) {
        // The position must lie within getItemCount(), since getSectionedPosition returns null
        // otherwise.
        if (item == null)
            return;

        int[] itemIndices = getSectionedPosition(position);
        int sectionIndex = itemIndices[SECTION_INDEX];
        int childIndex = itemIndices[ITEM_INDEX];

        // 0 leaves the view with no background, because setBackgroundResource(0) removes it.
        int drawable = 0;
        int childrenCount = getChildrenCount(sectionIndex);

        // An untitled header over zero or one rows gets no background; a titled one over zero rows
        // gets a whole card; otherwise it opens the card. The row count includes the footer.
        if (viewType == SECTION_HEADER_ITEM_VIEW_TYPE) {
            Section currentSection = (Section) getItem(position);

            //sezione senza titolo con un solo elemento
            if ((currentSection.getHeaderTitle() == null || currentSection.getHeaderTitle().isEmpty()) &&
                    childrenCount == 1) {
                drawable = 0;
            }
            //sezione senza titolo e senza elementi
            else if ((currentSection.getHeaderTitle() == null || currentSection.getHeaderTitle().isEmpty()) &&
                    childrenCount == 0) {
                drawable = 0;
            }
            //solo header della sezione, niente elementi
            else if (getChildrenCount(sectionIndex) == 0) {
                drawable = R.drawable.card_all;
            }
            //header seguito da elementi
            else {
                drawable = R.drawable.card_top;
            }

            if (item instanceof BaseItemLayout)
                ((BaseItemLayout) item).setSeparatorVisibility(View.GONE);
            else if (item instanceof ListItemLayout)
                ((ListItemLayout) item).setSeparatorVisibility(View.GONE);
        }
        else if (viewType == SECTION_FOOTER_ITEM_VIEW_TYPE) {
            // A footer always closes the section's card.
            drawable = R.drawable.card_bottom;
        }
        else if (childIndex != -1) {
            // Neighbour lookups below stay inside the section: position - 1 is read only when
            // childIndex > 0, and position + 1 only for non-last rows.
            Section section = presenter.getSection(sectionIndex);

            //ultimo elemento della sezione
            if (childIndex == childrenCount - 1) {

                //unico elemento di una sezione senza titolo
                if ((section.getHeaderTitle() == null || section.getHeaderTitle().isEmpty()) &&
                        childrenCount == 1) {
                    if (viewType != "BUTTON_ITEM".hashCode())
                        drawable = R.drawable.card_all;
                    else
                        drawable = 0;
                }
                //ultimo elemento di una sezione con footer
                else if (section.hasFooter()) {
                    if (viewType != "BUTTON_ITEM".hashCode())
                        drawable = R.drawable.card_middle;
                    else
                        drawable = 0;
                }
                //ultimo elemento di una sezione senza footer
                else {
                    // The last row closes the card unless the row before it is a button, in which
                    // case it forms a card of its own. Example: titled section [X, BUTTON, Y]
                    // gives X card_middle, the button no background, and Y card_all.
                    if (viewType != "BUTTON_ITEM".hashCode()) {
                        if (childIndex > 0) {
                            int prevItemType = getItemViewType(position - 1);

                            //se l'elemento precedente è un bottone
                            if (prevItemType == "BUTTON_ITEM".hashCode()) {
                                drawable = R.drawable.card_all;
                            }
                            else {
                                drawable = R.drawable.card_bottom;
                            }
                        }
                        else
                            drawable = R.drawable.card_bottom;
                    }
                    else
                        drawable = 0;
                }
            } else {
                //primo elemento di una sezione senza titolo
                if ((section.getHeaderTitle() == null || section.getHeaderTitle().isEmpty()) &&
                        childIndex == 0) {
                    // The first row of an untitled section opens the card, or is a whole card when
                    // a button follows it.
                    if (viewType != "BUTTON_ITEM".hashCode()) {
                        int nextType = getItemViewType(position + 1);

                        if (nextType == "BUTTON_ITEM".hashCode()) {
                            drawable = R.drawable.card_all;
                        }
                        else
                            drawable = R.drawable.card_top;
                    }
                    else
                        drawable = 0;
                }
                //elemento intermedio
                else if (viewType != "BUTTON_ITEM".hashCode()) {
                    // A middle row closes the card before a button and opens it after one; a first
                    // row under a titled header stays card_middle because the header already
                    // opened the card.
                    if (childIndex > 0) {
                        //gestisco i bottoni adiacenti
                        int nextItemType = getItemViewType(position + 1);
                        int prevItemType = getItemViewType(position - 1);

                        //bottoni sia prima che dopo
                        if (nextItemType == "BUTTON_ITEM".hashCode() && prevItemType == "BUTTON_ITEM".hashCode())
                            drawable = R.drawable.card_all;
                        //bottone solo dopo
                        else if (nextItemType == "BUTTON_ITEM".hashCode())
                            drawable = R.drawable.card_bottom;
                        //bottone solo prima
                        else if (prevItemType == "BUTTON_ITEM".hashCode())
                            drawable = R.drawable.card_top;
                        else
                            drawable = R.drawable.card_middle;
                    }
                    else
                        drawable = R.drawable.card_middle;
                } else
                    drawable = 0;
            }
        }
        else {
            // Reached only when the position maps to a header but the viewType passed in is
            // neither the header nor the footer type.
            drawable = -1;
        }

        item.setBackgroundResource(drawable);

        // The separator is shown only for rows that open or continue a card, and this overrides
        // the header branch's earlier choice.
        if (drawable == R.drawable.card_top || drawable == R.drawable.card_middle) {
            if (item instanceof BaseItemLayout)
                ((BaseItemLayout) item).setSeparatorVisibility(View.VISIBLE);
            else if (item instanceof ListItemLayout)
                ((ListItemLayout) item).setSeparatorVisibility(View.VISIBLE);
        }
        else {
            if (item instanceof BaseItemLayout)
                ((BaseItemLayout) item).setSeparatorVisibility(View.GONE);
            else if (item instanceof ListItemLayout)
                ((ListItemLayout) item).setSeparatorVisibility(View.GONE);
        }
    }

    /**
     * Called from onBindViewHolder for header and footer rows; a subclass can delegate to
     * drawCardBackgroundOnItem.
     */
    public abstract void setCardBackgroundOnItem(View item, int position, int viewType);

    /**
     * A non-static inner class, so each instance keeps a reference to its adapter; getItem builds
     * a new one on every call.
     */
    public class SectionFooter {
        private String icon;
        private String text;

        public SectionFooter(String icon, String text) {
            this.icon = icon;
            this.text = text;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }

    /**
     * itemCount holds a section's rows without its header; sectionInsertedInternal fills it from
     * the presenter, sectionDeletedInternal from the snapshot.
     */
    private class SectionIndexUpdate {
        private int sectionIndex;
        private int itemCount;

        SectionIndexUpdate(int sectionIndex, int itemCount) {
            this.sectionIndex = sectionIndex;
            this.itemCount = itemCount;
        }

        int getSectionIndex() {
            return sectionIndex;
        }

        public int getItemCount() {
            return itemCount;
        }
    }

    /**
     * The item index decides the shift within the same section.
     */
    private class SectionItemIndexUpdate {
        private int sectionIndex;
        private int itemIndex;

        SectionItemIndexUpdate(int sectionIndex, int itemIndex) {
            this.sectionIndex = sectionIndex;
            this.itemIndex = itemIndex;
        }

        int getItemIndex() {
            return itemIndex;
        }

        int getSectionIndex() {
            return sectionIndex;
        }
    }

    /**
     * Load state is ignored here; only content and structure callbacks change what this adapter
     * shows.
     */
    @Override
    public void loadCompleted(Presenter presenter) { }

    @Override
    public void loadStarted(Presenter presenter) {}

    @Override
    public void loadFailed(Throwable error, boolean fromNetwork, Presenter presenter) {

    }
}
