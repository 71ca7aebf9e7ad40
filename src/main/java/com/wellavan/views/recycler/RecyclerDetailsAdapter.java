package com.wellavan.views.recycler;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.wellavan.ioc.Container;
import com.wellavan.presenter.Presenter;
import com.wellavan.presenter.item.BaseItemLayout;
import com.wellavan.presenter.item.ItemFactory;
import com.wellavan.presenter.item.ItemOnClickListener;
import com.wellavan.presenter.item.SectionHeaderItemLayout;
import com.wellavan.views.recycler.adapters.SectionRecyclerAdapter;

/**
 * Adapter for detail fields. It can make every field read only and passes the presenter view to
 * the items, so they can block its scrolling.
 */
public abstract class RecyclerDetailsAdapter extends SectionRecyclerAdapter<SectionRecyclerAdapter.BaseViewHolder>
{
    protected boolean isReadOnly;
    private ScrollableBlockerListener scrollableContainer;

    public RecyclerDetailsAdapter(Presenter presenter, View presenterView, boolean isReadOnly, boolean disableAnimations)
    {
        super(presenter, true, disableAnimations);
        this.isReadOnly = isReadOnly;

        /*
            If the presenter view can block its scrolling, the items get it to do so
            while handling their touch events
         */
        if(presenterView instanceof ScrollableBlockerListener)
        {
            this.scrollableContainer = (ScrollableBlockerListener) presenterView;
        }
    }

    @NonNull @Override public SectionRecyclerAdapter.BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // The superclass builds its own view types. A null holder means a field type, which is
        // built here.
        SectionRecyclerAdapter.BaseViewHolder baseViewHolder = super.onCreateViewHolder(parent, viewType);
        if(baseViewHolder != null)
        {
            return baseViewHolder;
        }

        BaseItemLayout itemLayout = inflateFieldLayout(parent, viewType);

        if(isReadOnly)
        {
            // hasMutableItems() always returns false, so read-only items are never marked mutable.
            itemLayout.setIsMutable(hasMutableItems());
            itemLayout.setReadOnly();
        }

        return new FieldItemViewHolder(itemLayout);
    }

    protected BaseItemLayout inflateFieldLayout(ViewGroup parent, int viewType)
    {
        /*
          By default the ItemFactory inflates the layout for the given viewType
        */
        return Container.obtain(ItemFactory.class).inflateItem(parent, viewType);
    }

    @Override public void onBindViewHolder(@NonNull SectionRecyclerAdapter.BaseViewHolder holder, int position)
    {
        super.onBindViewHolder(holder, position);

        // onBind stays true only while this method configures the view. An exception before the
        // end leaves it true.
        onBind = true;
        int viewType = getItemViewType(position);
        BaseItemLayout view = (BaseItemLayout) holder.getView();

        Object item = getItem(position);
        if (item != null)
        {
            view.setItem(item);
            /*
                Field items get the holder as click listener, so that the onItemClick event
                is handled in a common and generic way
            */
            if (viewType != SECTION_HEADER_ITEM_VIEW_TYPE && viewType != SECTION_FOOTER_ITEM_VIEW_TYPE)
            {
                // The cast relies on every non-section view type having been created as a
                // FieldItemViewHolder.
                FieldItemViewHolder fieldHolder = (FieldItemViewHolder) holder;
                view.setListener(fieldHolder);
                // The hook runs only for field items with a non-null item.
                postBinding(fieldHolder, item);
            }
            else if(viewType == SECTION_HEADER_ITEM_VIEW_TYPE && position > 0)
            {
                ((SectionHeaderItemLayout) view).showSeparator(true);
            }
        }

        // Set on every bind, even when the item is null, because holders are reused at other
        // positions.
        view.setFirst(position == 0);
        view.setLast(position == getItemCount() - 1);

        /*
            Detail item should let the scrollableContainer handle the onTouch event
             (Note that to do so we need to specify the appropriate ScrollableBlockerListener up-down events)
        */
        if (scrollableContainer != null)
        {
            // Without a blocking container, any listener set earlier on a reused view is left as
            // it was.
            view.setScrollableBlockerListener(scrollableContainer);
        }

        setCardBackgroundOnItem(holder.getView(), position, viewType);
        onBind = false;
    }


    protected void postBinding(FieldItemViewHolder holder, Object item)
    {
        //Override this method to do something after the View has been bound
    }

    public class FieldItemViewHolder extends SectionRecyclerAdapter.BaseViewHolder implements ItemOnClickListener
    {
        public FieldItemViewHolder(View itemView)
        {
            super(itemView);
        }

        @Override public BaseItemLayout getView()
        {
            return (BaseItemLayout) itemView;
        }

        @Override public void onItemClick()
        {
            // -1 is RecyclerView.NO_POSITION.
            int position = getAdapterPosition();
            //No position when the holder is not bound to an item
            if (position == -1)
            {
                return;
            }

            selectItem(position);
        }
    }

    private boolean hasMutableItems()
    {
        return false;
    }
}
