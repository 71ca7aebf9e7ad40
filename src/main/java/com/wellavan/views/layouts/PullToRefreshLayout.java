/*
 * Wraps the support SwipeRefreshLayout so pull-to-refresh can be switched off from XML and tied to
 * a presenter. The XML flag is kept in a field that both touch handlers check, while
 * enablePullToRefresh only changes the view's enabled state. Interception sums how far a drag
 * travels on each axis and leaves mostly horizontal drags to the children. The refreshing
 * indicator is only turned on after a pull handled by the listener from register, which sets
 * isUserRefresh before calling the presenter.
 */
package com.wellavan.views.layouts;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.wellavan.android.R;
import com.wellavan.presenter.Presenter;

public class PullToRefreshLayout extends SwipeRefreshLayout
{
    /**
     * Read once from XML in init and checked by both touch handlers; it stays true when no
     * attributes are given.
     */
    private boolean enablePullToRefresh = true;
    private float lastX;
    private float lastY;
    /**
     * Summed absolute movement on each axis since the last ACTION_DOWN, compared to tell
     * horizontal drags from vertical ones.
     */
    private float xDistance;
    private float yDistance;
    /**
     * Set just before presenter.refresh() in the pull listener and cleared by the next
     * setRefreshing call that gets through.
     */
    private boolean isUserRefresh = false;

    public PullToRefreshLayout(Context context)
    {
        super(context);
        init(null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs)
    {
        // Code-only construction passes null, which leaves the field at true.
        if(attrs == null)
        {
            return;
        }

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PullToRefreshLayout);
        enablePullToRefresh = a.getBoolean(R.styleable.PullToRefreshLayout_enable_pool_to_refresh, true);
        a.recycle();
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        setColorSchemeResources(R.color.primary_blue, R.color.primary_orange, R.color.primary_blue, R.color.primary_orange);
        enablePullToRefresh(enablePullToRefresh);
    }

    public void enablePullToRefresh(boolean enablePullToRefresh)
    {
        setEnabled(enablePullToRefresh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        try
        {
            if (!enablePullToRefresh)
            {
                return false;
            }
            else
            {
                return super.onTouchEvent(event);
            }
        }
        catch (Exception e)
        {
            // A failure in the superclass is printed and the event is still reported as consumed.
            e.printStackTrace();
        }
        return true;
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        if (!enablePullToRefresh)
        {
            return false;
        }

        final int action = ev.getAction();

        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                // Example: down at (0,0), then a move to (10,4) gives xDistance 10 over yDistance
                // 4, so the drag is left to the children; a move to (2,9) instead goes to the
                // superclass.
                yDistance = xDistance = 0f;
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                final float curX = ev.getX();
                final float curY = ev.getY();
                xDistance += Math.abs(curX - lastX);
                yDistance += Math.abs(curY - lastY);
                lastX = curX;
                lastY = curY;
                // Mostly horizontal gestures are left to the children
                if (xDistance > yDistance)
                {
                    return false;
                }
        }

        return super.onInterceptTouchEvent(ev);
    }

    /*
        Pull to refresh is only enabled for refreshable presenters. The refresh listener
        delegates the refresh to the presenter.
     */
    public void register(final Presenter presenter)
    {
        if (presenter == null || !presenter.isRefreshable())
        {
            enablePullToRefresh(false);
        }
        else
        {
            enablePullToRefresh(presenter.isRefreshable());
            setOnRefreshListener(new OnRefreshListener()
            {
                @Override
                public void onRefresh()
                {
                    // Checked again at pull time, so a presenter that is no longer refreshable
                    // just has its indicator turned off.
                    if (presenter.isRefreshable())
                    {
                        //Provide a way to know if the user has requested or not the refresh
                        isUserRefresh = true;
                        presenter.refresh();
                    }
                    else
                    {
                        setRefreshing(false);
                    }
                }
            });
        }
    }

    @Override
    public void setRefreshing(boolean refreshing)
    {
        /*
            To avoid a visual setback when initializing the cell, the refreshing indicator is only
            shown for a refresh requested by the user
         */
        if (!refreshing | isUserRefresh)
        {
            // So setRefreshing(true) during initialization is dropped, while after a pull it shows
            // the indicator and clears the flag; setRefreshing(false) always gets here and hides
            // it.
            isUserRefresh = false;
            super.setRefreshing(refreshing);
        }
    }

    /**
     * Getters and setters
     */

    public boolean isUserRefresh()
    {
        return isUserRefresh;
    }

    public void setIsUserRefresh(boolean isUserRefresh)
    {
        this.isUserRefresh = isUserRefresh;
    }
}
