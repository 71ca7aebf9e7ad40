/*
 * A field layout with no items, built from the description field resource. It adds only the
 * standard view constructors and a static helper that inflates it under a parent.
 */
package com.elrelia.product.details.v2;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.elrelia.R;
import com.elrelia.common.fields.FieldLayout;
import com.elrelia.common.fields.NoItemsFieldLayout;

public class DescriptionFieldLayout extends NoItemsFieldLayout {

    public DescriptionFieldLayout(Context context) {
        super(context);
    }

    public DescriptionFieldLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DescriptionFieldLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The cast holds only if the resource's root view is a FieldLayout. Passing false leaves
     * attaching the view to the caller.
     */
    public static FieldLayout inflate(ViewGroup parent) {
        return (FieldLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.field_description, parent, false);
    }
}
