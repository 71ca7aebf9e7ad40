/*
 * Shows the loading_field_item_layout as a placeholder field row. Every override here is empty, so
 * the row ignores field data, clicks and read-only requests and only displays what the layout
 * defines.
 */
package com.elrelia.common.fields;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elrelia.R;

public class LoadingFieldLayout extends FieldLayout {
    public LoadingFieldLayout(Context context) {
        super(context);
    }

    public LoadingFieldLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingFieldLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static LoadingFieldLayout inflate(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        return (LoadingFieldLayout) inflater.inflate(R.layout.loading_field_item_layout, parent, false);
    }

    @Override
    public void performOnClick(View view) {

    }

    @Override
    public void setField(Object field) {

    }

    @Override
    public void setReadOnly() {

    }
}
