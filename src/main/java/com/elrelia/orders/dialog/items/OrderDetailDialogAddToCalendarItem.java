/*
 * Dialog row that pairs the base order-detail item's text with an add-to-calendar check box. It
 * relies on the base onFinishInflate to bind and style the shared views, then finds the check box;
 * setViewContent fills the text through the base class and then restyles it.
 */
package com.elrelia.orders.dialog.items;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.wellavan.ioc.Container;
import com.wellavan.utils.HPTypeface;
import com.elrelia.R;

public class OrderDetailDialogAddToCalendarItem extends OrderDetailDialogListItem {

    CheckBox addToCalendarCheckBox;

    public OrderDetailDialogAddToCalendarItem(Context context) {
        super(context,null);
    }

    public OrderDetailDialogAddToCalendarItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OrderDetailDialogAddToCalendarItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The parent only supplies the Context; the view comes back unattached, and the cast needs
     * this class at the layout's root.
     */
    public static OrderDetailDialogAddToCalendarItem inflate(ViewGroup parent) {
        final OrderDetailDialogAddToCalendarItem listItem = (OrderDetailDialogAddToCalendarItem)
                LayoutInflater.from(parent.getContext()).inflate(R.layout.add_to_calendar_item_order_detial_dialog_confirmation, null, false);
        return listItem;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (isInEditMode()) return;

        addToCalendarCheckBox = (CheckBox) findViewById(R.id.addToCalendarCheckBox);
    }

    public void setViewContent(boolean isChecked, @NonNull String addToCalendarText, CompoundButton.OnCheckedChangeListener checkBoxOnCheckedChangeListener) {
        // Null icon and subtext leave any icon unchanged and hide the subtext view if there is
        // one.
        super.setViewContent(null, addToCalendarText, null);

        // Setting the state before attaching the listener keeps this call from reaching the new
        // listener.
        addToCalendarCheckBox.setChecked(isChecked);
        addToCalendarCheckBox.setOnCheckedChangeListener(checkBoxOnCheckedChangeListener);

        // A transparent background replaces whatever the layout gives the container.
        backgroundView.setBackgroundColor(0);

        Container.obtain(HPTypeface.class).setRegularFontOn(textView);

        textView.setTextColor(getResources().getColor(R.color.primary_black));
    }
}
