/*
 * Single-text row for a StaticItem. setField renders the item's label as HTML, ties the label's
 * enabled state to the item, and applies style flags for the icon, a blue medium font and
 * upper-casing. Each bind installs a click listener that marks the row pressed and calls
 * onItemClick. Separator visibility goes to an optional child separator; read-only and
 * performOnClick do nothing.
 */
package com.wellavan.presenter.item;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellavan.android.R;

public class SingleCellStaticItemLayout extends BaseItemLayout
{
    protected TextView label;
    private StaticItem item;

    public SingleCellStaticItemLayout(Context context)
    {
        super(context);
    }

    public SingleCellStaticItemLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SingleCellStaticItemLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public static BaseItemLayout inflate(ViewGroup parent)
    {
        return (BaseItemLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.field_static_item, parent, false);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        if (isInEditMode())
            return;

        label = (TextView) findViewById(R.id.text_field);

        // The label view may be absent from the layout, so the font is set only when it exists.
        if (label != null)
            setRegularFontOn(label);
    }

    @Override
    public void setField(Object field)
    {
        item = (StaticItem) field;

        // The label is parsed as HTML, so markup in it is rendered rather than shown as text.
        label.setText(Html.fromHtml(item.getLabel()));
        label.setEnabled(item.isEnabled());

        // Style 16 shows the icon; without it the icon is hidden.
        setIconInvisible(!item.hasStyle(16));

        if (item.hasStyle(8))
        {
            label.setTextColor(getResources().getColor(R.color.primary_blue));
            setMediumFontOn(label);
        }

        // Upper-casing reads back the rendered plain text, so HTML styling is dropped once this
        // flag applies; the default locale governs the case change.
        if (item.hasStyle(32))
        {
            label.setText(label.getText().toString().toUpperCase());
        }

        // Each bind installs a new listener, replacing the previous one.
        setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The row is marked pressed before the callback, so the pressed state is visible
                // while onItemClick runs.
                setPressed(true);

                onItemClick();
            }
        });
    }

    @Override
    protected int getIconId()
    {
        return 0;
    }

    @Override
    protected int getImageResourceId(String icon)
    {
        return 0;
    }

    @Override
    public void setReadOnly()
    {

    }

    @Override
    public void setSeparatorVisibility(int visibility)
    {
        View childSeparator = findViewById(R.id.child_separator);
        if (childSeparator != null)
            childSeparator.setVisibility(visibility);
    }

    @Override
    public void performOnClick(View view)
    {

    }
}
