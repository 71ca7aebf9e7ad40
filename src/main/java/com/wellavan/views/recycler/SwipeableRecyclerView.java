/*
 * Configures a RecyclerView from XML attributes and blocks its own scrolling on request.
 * Constructors read the column count and decorator flags, and once inflation finishes a grid
 * layout manager, the chosen decoration and an item animator are installed. As a
 * ScrollableBlockerListener, start sets isSwiping so touches stay with the children until stop,
 * and each hands off to the subclass's handleStart or handleStop. Layout, touch and scrollTo
 * failures are caught and logged, and upward scrolling is refused when the first item sits fully
 * in place at the top.
 */
package com.wellavan.views.recycler;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.wellavan.android.R;
import com.wellavan.views.recycler.decorators.CardItemDecoration;
import com.wellavan.views.recycler.decorators.SpacingDecoration;

public abstract class SwipeableRecyclerView extends RecyclerView implements ScrollableBlockerListener
{
    /**
     * Milliseconds used for add, move, remove and change animations alike.
     */
    private static final int DURATION = 300;
    private int numberOfColumns;

    private LinearLayoutManager layoutManager;
    private SpacingDecoration spacingDecoration;

    private boolean useSpacingDecorator;
    private boolean useCardDecorator;

    /**
     * True between start and stop; while set, onInterceptTouchEvent returns false.
     */
    private boolean isSwiping;

    public SwipeableRecyclerView(Context context)
    {
        super(context);
        init(null);
    }

    public SwipeableRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(attrs);
    }

    public SwipeableRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(attrs);
    }

    @SuppressWarnings("all")
    protected void init(AttributeSet attrs)
    {
        // When an attribute is absent the defaults apply: one column and no decorators.
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.RecyclerView, 0, 0);
        try
        {
            numberOfColumns = a.getInteger(R.styleable.RecyclerView_numberOfColumns, 1);
            useCardDecorator = a.getBoolean(R.styleable.RecyclerView_useCardDecorator, false);
            useSpacingDecorator = a.getBoolean(R.styleable.RecyclerView_useSpacingDecorator, false);
        }
        finally
        {
            a.recycle();
        }

        if(useSpacingDecorator)
        {
            // Created once so getItemDecoration hands back the same instance each time.
            spacingDecoration = new SpacingDecoration();
        }

    }

    @Override public void start()
    {
        isSwiping = true;
        handleStart(getContext());
    }

    @Override public void stop()
    {
        isSwiping = false;
        handleStop(getContext());
    }

    //Use to provide specific start implementation when block scroll behaviour
    public abstract void handleStart(Context context);

    //Use to provide specific stop implementation when restore scroll behaviour
    public abstract void handleStop(Context context);

    @Override public boolean onInterceptTouchEvent(MotionEvent e)
    {
        //While scrolling is blocked the touch events are not intercepted and stay with the children
        if(isSwiping)
        {
            return false;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        setLayoutManager();
    }

    protected void setLayoutManager()
    {
        // One column gives a single-column grid that lays out like a plain list.
        layoutManager = new GridLayoutManager(getContext(), getNumberOfColumns());

        RecyclerView.ItemDecoration decoration = getItemDecoration();
        if (decoration != null)
        {
            // Removing first keeps the same spacing instance from being attached twice if this
            // runs again; the card decoration is a new object on each call.
            removeItemDecoration(decoration);
            addItemDecoration(decoration);
        }
        setLayoutManager(layoutManager);
        ItemAnimator itemAnimator;

        itemAnimator = new DefaultItemAnimator();
        itemAnimator.setAddDuration(DURATION);
        itemAnimator.setMoveDuration(DURATION);
        itemAnimator.setRemoveDuration(DURATION);
        itemAnimator.setChangeDuration(DURATION);
        // DefaultItemAnimator is a SimpleItemAnimator, so change animations are turned off and a
        // changed item is rebound in place without a cross-fade.
        if(itemAnimator instanceof SimpleItemAnimator)
        {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        setItemAnimator(itemAnimator);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        try
        {
            super.onLayout(changed, l, t, r, b);
        }
        catch (IndexOutOfBoundsException e)
        {
            e.printStackTrace();
            // After an index failure during layout the adapter is told everything changed, so the
            // next layout rebuilds from current data.
            updateAdapter();
        }
    }

    @Override public boolean onTouchEvent(MotionEvent e)
    {
        try
        {
            return super.onTouchEvent(e);
        }
        catch (Exception ex)
        {
            // The event is still reported as consumed after a failure.
            ex.printStackTrace();
        }
        return true;
    }

    private void updateAdapter()
    {
        try
        {
            // With no adapter set, the resulting exception is caught and printed like any other.
            getAdapter().notifyDataSetChanged();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    protected int getNumberOfColumns()
    {
        return numberOfColumns;
    }

    protected RecyclerView.ItemDecoration getItemDecoration()
    {
        // The card decoration wins when both flags are set.
        if (useCardDecorator)
        {
            return new CardItemDecoration();
        }
        else if(useSpacingDecorator)
        {
            return spacingDecoration;
        }
        return null;
    }

    @Override
    public void scrollTo(int x, int y)
    {
        /*
         * RecyclerView does not support scrolling to an absolute position,
         * the failure is only logged
         */
        try
        {
            super.scrollTo(x, y);
        }
        catch (Exception e)
        {
            Log.e("RECYCLERVIEW", "CustomRecyclerView does not support scrolling to an absolute position.");
        }
    }

    @Override
    public boolean canScrollVertically(int direction)
    {
        // Scrolling up is only possible while the first item is partly hidden above the top, or
        // a later item is the first one shown
        if (direction < 1)
        {
            boolean original = super.canScrollVertically(direction);
            // With no children, or the first item's top at or below the top edge, upward
            // scrolling is refused even if the superclass allows it.
            if (!original || getChildAt(0) == null || (getChildAt(0).getTop() >= 0 && getChildAdapterPosition(getChildAt(0)) == 0))
            {
                // Example: the first child at adapter position 0 with top 0 gives false; with top
                // -20 the superclass's answer stands.
                return false;
            }
        }
        // Downward directions, and upward ones that pass the checks, use the superclass's answer.
        return super.canScrollVertically(direction);
    }
}
