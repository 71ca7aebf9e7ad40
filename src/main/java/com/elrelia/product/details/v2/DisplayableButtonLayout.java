/*
 * A field layout that shows one button labelled from a StaticItem. The button is found in
 * onFinishInflate, so setButtonListener and setField work only on an inflated instance, for
 * example one from inflate. Read-only mode and performOnClick do nothing, so clicks reach code
 * only through the listener passed to setButtonListener.
 */
package com.elrelia.product.details.v2;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.wellavan.presenter.item.StaticItem;
import com.elrelia.R;
import com.elrelia.common.fields.FieldLayout;

public class DisplayableButtonLayout extends FieldLayout {

    private Button button;

    public DisplayableButtonLayout(Context context) {
        super(context);
    }

    public DisplayableButtonLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DisplayableButtonLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static FieldLayout inflate(ViewGroup parent) {
        return (FieldLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.field_displayable_button, parent, false);
    }

    public void setButtonListener(OnClickListener listener) {
        this.button.setOnClickListener(listener);
    }

    @Override
    public void setReadOnly() {

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.button = (Button)findViewById(R.id.button);
        setMediumFontOn(this.button);
    }

    @Override
    public void setField(Object item) {
        // Any item that is not a StaticItem throws ClassCastException here.
        final StaticItem staticItem = (StaticItem) item;
        this.button.setText(staticItem.getLabel());
    }

    @Override
    public void performOnClick(View widget) {
    }
}
