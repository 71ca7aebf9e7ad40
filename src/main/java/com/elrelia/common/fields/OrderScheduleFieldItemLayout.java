/*
 * Picker field bound to an OrderSchedulePickerFieldItem that opens OrderSchedulePickerDialog in
 * place of the generic picker dialog. setField keeps the typed item, and showPicker uses that
 * stored item, not its argument.
 */
package com.elrelia.common.fields;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.wellavan.presenter.item.PickerFieldItem;
import com.elrelia.R;
import com.elrelia.dialogs.moments.OrderSchedulePickerDialog;
import com.elrelia.presenter.item.OrderSchedulePickerFieldItem;

public class OrderScheduleFieldItemLayout extends PickerFieldLayout{

    private OrderSchedulePickerFieldItem item;

    public OrderScheduleFieldItemLayout(final Context context) {
        super(context);
    }

    public OrderScheduleFieldItemLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public OrderScheduleFieldItemLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static OrderScheduleFieldItemLayout inflate(ViewGroup parent) {
        return (OrderScheduleFieldItemLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.field_order_schedule, parent, false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public void setField(Object field) {
        super.setField(field);
        // The base binding runs first, then the typed reference is kept for showPicker.
        this.item = (OrderSchedulePickerFieldItem) field;
    }

    @Override
    public void showPicker(PickerFieldItem pickerFieldItem) {

        // The parent is marked pressed before the null check, so it shows pressed even when no
        // dialog follows.
        final RelativeLayout parent = (RelativeLayout) textView.getParent();

        parent.setPressed(true);

        if(this.item == null){
            return;
        }

        // getContext() must be an Activity. The dialog is skipped while that activity is
        // finishing, and the picker title is the fragment tag.
        if(!((Activity)getContext()).isFinishing()) {
            new OrderSchedulePickerDialog(this.item).show(((Activity) getContext()).getFragmentManager(), this.item.getPickerTitle());
        }

    }
}
