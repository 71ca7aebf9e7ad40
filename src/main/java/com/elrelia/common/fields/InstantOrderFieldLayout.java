/*
 * Shows an InstantOrderItem as a label, a description and an upper-cased blue button label. Clicks
 * on the button label and on the whole row are sent to this view as OnClickListener. Views are
 * looked up and given fonts in onFinishInflate, which setField relies on.
 */
package com.elrelia.common.fields;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrelia.R;
import com.elrelia.presenter.item.InstantOrderItem;

public class InstantOrderFieldLayout extends FieldLayout {

    private InstantOrderItem instantOrder;

    private boolean isReadOnly = false;
    private TextView label;
    private TextView description;
    private TextView buttonLabel;

    private float padding;

    public InstantOrderFieldLayout(Context context) {
        super(context);
    }

    public InstantOrderFieldLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InstantOrderFieldLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static InstantOrderFieldLayout inflate(ViewGroup parent) {
        return (InstantOrderFieldLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.field_instant_order, parent, false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // In the layout preview no views are looked up, so setField would fail there.
        if (isInEditMode()) {
            return;
        }

        label = (TextView) findViewById(R.id.label);
        description = (TextView) findViewById(R.id.description);
        buttonLabel = (TextView) findViewById(R.id.button_label);

        setRegularFontOn(label, description);
        setMediumFontOn(buttonLabel);
    }

    @Override
    public void setField(Object field) {
        // The cast requires an InstantOrderItem.
        instantOrder = (InstantOrderItem) field;
        label.setText(instantOrder.getLabel());
        description.setText(instantOrder.getDescription());
        // toUpperCase uses the default locale, so the label's casing follows the device language.
        buttonLabel.setText(instantOrder.getButtonLabel().toUpperCase());
        buttonLabel.setTextColor(getResources().getColor(R.color.primary_blue));
        // Both the button label and the row report clicks to this view's OnClickListener.
        buttonLabel.setOnClickListener(this);
        setOnClickListener(this);
    }

    @Override
    public void setReadOnly() {
        isReadOnly = true;
    }

    @Override
    public void performOnClick(View v) {

    }

    @Override
    protected void onIconClick() {

    }
}
