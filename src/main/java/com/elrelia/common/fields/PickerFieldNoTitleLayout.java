/*
 * Picker field with a single text view and no separate title. It shows the item's text, or the
 * picker title while no text is set. Like PickerFieldLayout, it registers as the item's listener
 * and keeps the dialog it shows so hidePicker can dismiss it.
 */
package com.elrelia.common.fields;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellavan.presenter.item.PickerFieldItem;
import com.wellavan.presenter.item.PickerFieldItemListener;
import com.elrelia.R;
import com.elrelia.dialogs.moments.PickerDialog;

public class PickerFieldNoTitleLayout extends FieldLayout implements PickerFieldItemListener {

    private TextView titleView;
    private PickerFieldItem item;
    private PickerDialog dialog;

    public PickerFieldNoTitleLayout(final Context context) {
        super(context);
    }

    public PickerFieldNoTitleLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public PickerFieldNoTitleLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static PickerFieldNoTitleLayout inflate(ViewGroup parent) {
        return (PickerFieldNoTitleLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.field_pickerfield_no_title, parent, false);
    }

    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();

        titleView = (TextView) findViewById(R.id.title);
        setRegularFontOn(titleView);

    }

    @Override
    public void performOnClick(View view) {}

    @Override
    public void setField(Object field) {

        this.item = (PickerFieldItem) field;
        item.setListener(this);

        // A null text falls back to the title. For example, before a choice is made the row reads
        // the picker title.
        titleView.setText(item.getText() == null ? item.getPickerTitle() : item.getText());
        setOnClickListener(this);
    }

    @Override
    public void setReadOnly() {
        //Do nothing
    }

    @Override
    public void showPicker(PickerFieldItem pickerFieldItem) {

        // Unlike PickerFieldLayout, no pressed state is set, so a null item does nothing at all.
        if(pickerFieldItem == null){
            return;
        }

        // The context must be an Activity, and the dialog is not shown while that activity is
        // finishing.
        if(!((Activity)getContext()).isFinishing()) {
            dialog = new PickerDialog(pickerFieldItem);
            dialog.show(((Activity) getContext()).getFragmentManager(), pickerFieldItem.getPickerTitle());
        }

    }

    @Override
    public void hidePicker(PickerFieldItem pickerFieldItem) {
        if(dialog != null){
            dialog.dismiss();
        }
        // The reference is dropped whether or not a dialog existed.
        dialog = null;
    }
}
