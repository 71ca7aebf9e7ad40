/*
 * Static list cell showing a StaticItem's label in upper case with the icon hidden. Separator
 * visibility, clicks and read-only are no-ops.
 */
package com.elrelia.common.fields;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellavan.presenter.item.StaticItem;
import com.elrelia.R;

public class ReferralCellFieldLayout extends FieldLayout {

    private TextView cellTitle;

    public ReferralCellFieldLayout(final Context context) {
        super(context);
    }

    public ReferralCellFieldLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ReferralCellFieldLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static FieldLayout inflate(ViewGroup parent) {
        return (ReferralCellFieldLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.field_referral_cell, parent, false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        cellTitle = (TextView) findViewById(R.id.cell_title);
        // The medium font is skipped in the layout preview.
        if (!isInEditMode()) {
            setMediumFontOn(cellTitle);
        }

    }

    @Override
    public void performOnClick(View view) {
    }

    @Override
    public void setSeparatorVisibility(int visibility) {

    }

    @Override
    public void setField(Object item) {
        // The item must be a StaticItem with a non-null label, or this line or the next throws.
        StaticItem staticItem = (StaticItem) item;
        setIconInvisible(true);
        // toUpperCase() without a locale uses the device's default locale.
        cellTitle.setText(staticItem.getLabel().toUpperCase());
    }

    @Override
    public void setReadOnly() {

    }
}
