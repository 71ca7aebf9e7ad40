/*
 * Picker field showing a title and the current text of a PickerFieldItem. setField registers this
 * view as the item's listener, so the item drives showPicker and hidePicker. The text and the
 * whole row use this view as their click listener. The dialog that is shown is kept so hidePicker
 * can dismiss it later.
 */
package com.elrelia.common.fields;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellavan.presenter.item.PickerFieldItem;
import com.wellavan.presenter.item.PickerFieldItemListener;
import com.elrelia.R;
import com.elrelia.dialogs.moments.PickerDialog;

public class PickerFieldLayout extends FieldLayout implements PickerFieldItemListener {

    protected TextView textView;
    private TextView titleView;
    private PickerFieldItem item;
    private PickerDialog dialog;

    public PickerFieldLayout(final Context context) {
        super(context);
    }

    public PickerFieldLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public PickerFieldLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static PickerFieldLayout inflate(ViewGroup parent) {
        return (PickerFieldLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.field_pickerfield, parent, false);
    }

    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();
        textView = (TextView) findViewById(R.id.text_field);
        titleView = (TextView) findViewById(R.id.title);
        setRegularFontOn(textView, titleView);

    }

    @Override
    public void performOnClick(View view) {}

    @Override
    public void setField(Object field) {

        this.item = (PickerFieldItem) field;
        // After this, the item can call showPicker and hidePicker on this view.
        item.setListener(this);

        titleView.setText(item.getPickerTitle());
        textView.setText(item.getText());
        textView.setOnClickListener(this);
        setOnClickListener(this);
    }

    @Override
    public void setReadOnly() {
        //Do nothing
    }

    @Override
    public void showPicker(PickerFieldItem pickerFieldItem) {

        final RelativeLayout parent = (RelativeLayout) textView.getParent();

        // The row is shown pressed before the null check, even when the item is null.
        parent.setPressed(true);

        if(pickerFieldItem == null){
            return;
        }

        // getContext() must be an Activity. Nothing is shown while it is finishing, and the picker
        // title is the fragment tag.
        if(!((Activity)getContext()).isFinishing()) {
            // Each call replaces the stored dialog, so hidePicker dismisses only the latest one.
            dialog = new PickerDialog(pickerFieldItem);
            dialog.show(((Activity) getContext()).getFragmentManager(), pickerFieldItem.getPickerTitle());
        }

    }

    @Override
    public void hidePicker(PickerFieldItem pickerFieldItem) {
        if(dialog != null){
            dialog.dismiss();
        }
        // Cleared even when nothing was shown, so a second hidePicker does nothing.
        dialog =null;
    }
}
