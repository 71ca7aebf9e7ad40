/*
 * Shows an order's status icon glyph in the icon typeface only for states 5 and 6, coloured red
 * and green respectively, and hides itself for every other state.
 */
package com.elrelia.orders.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.wellavan.ioc.Container;
import com.wellavan.utils.HPTypeface;
import com.elrelia.R;
import com.elrelia.model.Order;

public class TextIconView extends TextView {
    public TextIconView(Context context) {
        this(context, null);
    }
    public TextIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // In the layout editor the Container lookup is skipped and the default typeface is kept.
        if (isInEditMode())
            return;

        HPTypeface hpTypeface = Container.obtain(HPTypeface.class);
        setTypeface(hpTypeface.getIconsTypeface());
    }

    public void setOrder(Order order) {
        // The order must not be null. GONE also removes the view's space from the layout.
        if (order.getState() != 5 && order.getState() != 6) {
            setVisibility(View.GONE);
            return;
        }

        setVisibility(View.VISIBLE);
        setText(order.getStatusIcon());

        int colorId = R.color.primary_white;

        switch (order.getState()) {
            case 5:
                colorId = R.color.primary_red;
                break;
            case 6:
                colorId = R.color.primary_green;
                break;
        }

        // The colour resource is resolved through this view's resources when the order is set.
        setTextColor(getResources().getColor(colorId));
    }
}
