/*
 * Shows an order voucher as a labelled value field with a clear control and an error line, on top
 * of the key-value field base. After inflation it looks up its three text views, registers itself
 * as the clear listener and applies the regular font to them. Binding a voucher item enables the
 * clear control from the item's style, and clearing tells that item to drop its selection.
 */
package com.elrelia.common.fields;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellavan.views.ClearableTextView;
import com.elrelia.R;
import com.elrelia.presenter.item.OrderVoucherItem;

public class VoucherFieldLayout extends KeyValueFieldLayout implements ClearableTextView.OnClearAllListener {

    private ClearableTextView txtValue;
    private TextView txtLabel;
    private TextView txtError;

    private boolean isReadOnly = false;

    public VoucherFieldLayout(Context context) {
        super(context);
    }

    public VoucherFieldLayout(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    public VoucherFieldLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Inflates without attaching to the parent; the cast holds only when the root of field_voucher
     * is this class, whose onFinishInflate then wires the child views.
     */
    public static VoucherFieldLayout inflate(ViewGroup parent) {
        return (VoucherFieldLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.field_voucher, parent, false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs once the child views exist; if text_value is missing, the listener call below
        // throws on a null view.
        txtLabel = (TextView) findViewById(R.id.text_field);
        txtValue = (ClearableTextView) findViewById(R.id.text_value);
        txtValue.setOnClearAllListener(this);
        txtError = (TextView) findViewById(R.id.error_text);
        setRegularFontOn(txtError, txtLabel, txtValue);
    }

    @Override
    public void setField(Object field) {
        // Any field other than an OrderVoucherItem fails here with a ClassCastException.
        OrderVoucherItem voucherItem = (OrderVoucherItem) field;
        // The clear control is enabled only when the item has style 32, and this is set before the
        // base binding runs.
        txtValue.setClearEnable(voucherItem.hasStyle(32));
        super.setField(field);
    }

    @Override
    public void setReadOnly() {
        // Read-only switches clearing off, so the selection can no longer be dropped from this
        // view.
        isReadOnly = true;
        txtValue.setClearEnable(false);
    }

    /**
     * Reached from the value view's clear control; relies on item having been set through setField
     * with an OrderVoucherItem.
     */
    @Override
    public void onClearAll() {
        ((OrderVoucherItem)item).clearSelected();
    }

    @Override
    public void performOnClick(View v) {
    }
}
