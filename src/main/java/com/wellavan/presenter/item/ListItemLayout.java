/*
 * Plain RelativeLayout with the three standard view constructors and a separator-visibility hook
 * that ignores its argument.
 */
package com.wellavan.presenter.item;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ListItemLayout extends RelativeLayout
{
    public ListItemLayout(Context context)
    {
        super(context);
    }

    public ListItemLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ListItemLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Does nothing here; a subclass can override it to show or hide its own separator.
     */
    public void setSeparatorVisibility(int visibility)
    {

    }
}
