/*
 * A swipeable recycler that fills the container role for a details list: it scrolls to the last
 * item, deferring that until an adapter arrives, and rebinds everything on refresh. The
 * scroll-blocking hooks and lifecycle callbacks do nothing here.
 */
package com.wellavan.views.recycler;

import android.content.Context;
import android.util.AttributeSet;

import com.wellavan.views.RecyclerContainer;

public class DetailsRecyclerView extends SwipeableRecyclerView implements RecyclerContainer
{
    /**
     * Set when scrollToBottom runs before an adapter exists; setAdapter consumes it.
     */
    private boolean scrollToBottomOnAdapterInitialization;

    public DetailsRecyclerView(Context context)
    {
        super(context);
    }

    public DetailsRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetailsRecyclerView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setAdapter(RecyclerDetailsAdapter adapter)
    {
        super.setAdapter(adapter);
        if (scrollToBottomOnAdapterInitialization)
        {
            scrollToBottom();
        }
    }

    @Override
    public void scrollToBottom()
    {
        //If the adapter is not set yet, scroll once it is
        if (getAdapter() == null)
        {
            scrollToBottomOnAdapterInitialization = true;
            return;
        }

        scrollToBottomOnAdapterInitialization = false;
        // With 5 items this targets position 4; the flag is cleared first so a later setAdapter
        // does not scroll again.
        smoothScrollToPosition(getAdapter().getItemCount() - 1);
    }

    @Override
    public void refresh()
    {
        Adapter adapter = getAdapter();
        if (adapter == null)
        {
            return;
        }
        // Rebinds every item rather than a specific range.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setLatLng(double latitude, double longitude)
    {
    }

    @Override
    public void handleStart(Context context)
    {
    }

    @Override
    public void handleStop(Context context)
    {
    }

    @Override
    public void onResume()
    {
    }

    @Override
    public void onPause()
    {
    }

    @Override
    public void onDestroy()
    {
    }
}
