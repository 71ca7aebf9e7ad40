/*
 * Footer row for a section that shows the footer's text and an optional emoji icon, both taken
 * from SectionRecyclerAdapter.SectionFooter. The emoji view is shown only when the icon string is
 * non-empty, and the image-icon hooks return 0. Generic field binding and read-only requests do
 * nothing, so callers bind through setSectionFooter instead. Separator visibility is passed to a
 * child separator when the layout has one.
 */
package com.wellavan.presenter.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellavan.android.R;
import com.wellavan.views.recycler.adapters.SectionRecyclerAdapter;

public class SectionFooterItemLayout extends BaseItemLayout
{
    private TextView label;
    private TextView emojiIcon;

    public SectionFooterItemLayout(Context context)
    {
        super(context);
    }

    public SectionFooterItemLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SectionFooterItemLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public static SectionFooterItemLayout inflate(ViewGroup parent)
    {
        return (SectionFooterItemLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.field_section_footer_item, parent, false);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // Skips the view lookups in the layout editor, leaving label and emojiIcon null.
        if (isInEditMode())
            return;

        label = (TextView) findViewById(R.id.text_field);
        emojiIcon = (TextView) findViewById(R.id.emojiIcon);

        setRegularFontOn(label);
    }

    public void setSectionFooter(SectionRecyclerAdapter.SectionFooter sectionFooter)
    {
        String icon = sectionFooter.getIcon();
        // Text is set before the visibility check, so a null or empty icon clears any earlier text
        // before the view is hidden.
        emojiIcon.setText(icon);
        if (icon != null && !icon.isEmpty())
        {
            emojiIcon.setVisibility(VISIBLE);
        }
        else
        {
            emojiIcon.setVisibility(GONE);
        }

        label.setText(sectionFooter.getText());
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
    public void setField(Object field)
    {

    }

    @Override
    public void setReadOnly()
    {

    }

    @Override
    public void setSeparatorVisibility(int visibility)
    {
        // The separator is optional in the layout, so a missing view is skipped instead of
        // failing.
        View childSeparator = findViewById(R.id.child_separator);
        if (childSeparator != null)
            childSeparator.setVisibility(visibility);
    }

    @Override
    public void performOnClick(View view)
    {

    }
}
