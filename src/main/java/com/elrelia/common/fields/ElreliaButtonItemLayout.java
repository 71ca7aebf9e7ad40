/*
 * Binds a ButtonItem through the inherited layout, and for the sign_out_button and
 * delete_account_button identifiers moves the row's left edge in by 55 dp. inflate builds an
 * instance from the field_button layout without attaching it to the parent, so the parent still
 * decides when to add it.
 */
package com.elrelia.common.fields;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.wellavan.presenter.item.ButtonItem;
import com.wellavan.presenter.item.ButtonItemLayout;
import com.elrelia.R;

public class ElreliaButtonItemLayout extends ButtonItemLayout {

    public ElreliaButtonItemLayout(Context context) {
        super(context);
    }

    public ElreliaButtonItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ElreliaButtonItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static ElreliaButtonItemLayout inflate(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return (ElreliaButtonItemLayout) inflater.inflate(R.layout.field_button, parent, false);
    }

    @Override
    public void setItem(Object data) {
        super.setItem(data);

        ButtonItem item = (ButtonItem) data;
        // The identifiers are compared without regard to case, so "Sign_Out_Button" also matches.
        if (item.getIdentifier().equalsIgnoreCase("sign_out_button") ||
                item.getIdentifier().equalsIgnoreCase("delete_account_button")) {
            // The cast needs the view's current params to be GridLayoutManager.LayoutParams,
            // meaning the view must already be a child laid out by a GridLayoutManager when
            // setItem runs. Otherwise the cast throws a ClassCastException, or a
            // NullPointerException on the next line if no params are set yet.
            GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) this.getLayoutParams();
            // Only the left margin changes. For example, 55 dp at density 2.0 converts to 110 px,
            // while the top, right and bottom margins keep their current values.
            layoutParams.setMargins(
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, getResources().getDisplayMetrics()),
                    layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin
            );
            // Setting the params back makes the view lay out again with the new margin.
            this.setLayoutParams(layoutParams);
        }

    }

    @Override
    public void setField(Object field) {
        super.setField(field);
    }
}
