/*
 * Base for form field views that adds a mutability flag, a listener for order cost changes and
 * icon lookup through the application facade on top of BaseItemLayout.
 */
package com.elrelia.common.fields;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.wellavan.presenter.item.BaseItemLayout;
import com.wellavan.views.PositionAwareView;
import com.elrelia.ElreliaApplication;

public abstract class FieldLayout extends BaseItemLayout implements View.OnClickListener, PositionAwareView {

    private boolean isMutable;
    private ItemChangeListener listener;

    public FieldLayout(Context context) {
        super(context);
    }

    public FieldLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FieldLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setIsMutable(boolean isOrderItem) {
        this.isMutable = isOrderItem;

    }

    @Override
    public boolean isMutable() {
        return isMutable;
    }

    /**
     * Negative costs are clamped before forwarding, so the listener sees only values of zero or
     * more (-5 arrives as 0); with no listener set, the call does nothing.
     */
    protected void onOrderItemChange(int totalCost) {
        if (totalCost < 0) {
            totalCost = 0;
        }
        if (listener == null) {
            return;
        }
        listener.onOrderItemChange(totalCost);
    }

    public void setItemChangeListener(ItemChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void setSeparatorVisibility(int visibility) {

    }

    @Override
    protected int getImageResourceId(String name) {
        // Image names are resolved by the application facade.
        return ElreliaApplication.getAppFacade().getImageResourcesId(name);
    }

    protected void onIconClick() {

    }
}
