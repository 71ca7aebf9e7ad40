/*
 * Displays a single static label, e.g. an empty-list message, from a StaticItem. The view is
 * always read only and ignores clicks; setField only copies the item's label into the text field.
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

public class NoItemsFieldLayout extends FieldLayout {
    private TextView textView;

    public NoItemsFieldLayout(Context context) {
        super(context);
    }

    public NoItemsFieldLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoItemsFieldLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns the base type so callers can treat it like other field layouts; the layout root must
     * be a FieldLayout.
     */
    public static FieldLayout inflate(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return (FieldLayout) inflater.inflate(R.layout.field_no_items, parent, false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // fetch controls
        textView = (TextView) findViewById(R.id.text_field);

        // The font is applied once, when the view is inflated, not on each bind.
        setRegularFontOn(textView);
    }

    @Override
    public void setField(Object fieldItem) {
        // The cast requires a StaticItem; any other type throws.
        StaticItem item = (StaticItem)fieldItem;

        // show text
        textView.setText(item.getLabel());
    }

    @Override
    public void setReadOnly() {
        // always read only
    }

    @Override
    public void performOnClick(View view) {

    }
}
