/*
 * Header row for a section that shows the section's title. It collapses entirely when there is no
 * title, or when the section is empty and the hideIfZeroItems attribute is set. Every constructor
 * reads two boolean XML attributes. Child views are looked up in onFinishInflate, so setSection
 * and showSeparator work only after inflation. setField takes a Section and hands it to
 * setSection.
 */
package com.wellavan.presenter.item;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellavan.android.R;
import com.wellavan.ioc.Container;
import com.wellavan.presenter.Section;
import com.wellavan.utils.HPTypeface;
import com.wellavan.utils.RobotoTypeface;

public class SectionHeaderItemLayout extends BaseItemLayout
{
    private View container;
    protected TextView titleView;
    private View separator;
    private boolean showSectionBreak;
    private boolean hideIfZeroItems;

    public SectionHeaderItemLayout(Context context)
    {
        super(context);
        // init runs with null attributes, so both flags take their defaults: section breaks shown
        // and empty sections not hidden.
        init(null);

    }

    public SectionHeaderItemLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(attrs);
    }

    public SectionHeaderItemLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs)
    {
        // Reads from the theme against the SectionHeaderItemLayout styleable; the array is
        // recycled once both booleans are read.
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs,R.styleable.SectionHeaderItemLayout, 0, 0);
        showSectionBreak = a.getBoolean(R.styleable.SectionHeaderItemLayout_showSectionBreaks, true);
        hideIfZeroItems = a.getBoolean(R.styleable.SectionHeaderItemLayout_hideIfZeroItems, false);
        a.recycle();
    }


    public void showSeparator(boolean visible)
    {
        separator.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static SectionHeaderItemLayout inflate(ViewGroup parent)
    {
        return (SectionHeaderItemLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.field_section_header_item, parent, false);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // Views are looked up before the edit-mode return so the layout editor still has them;
        // only the typeface comes from the container.
        container = findViewById(R.id.section_content);
        titleView = (TextView) findViewById(R.id.section_title);
        separator = findViewById(R.id.section_separator);

        if (isInEditMode())
            return;

        HPTypeface hpTypeface = Container.obtain(HPTypeface.class);
        titleView.setTypeface(hpTypeface.getTypeface(RobotoTypeface.ROBOTO_FONT.ROBOTO_MEDIUM));
    }

    @Override
    public void setField(Object field)
    {
        setSection((Section) field);
    }

    public void setSection(Section section)
    {
        String sectionHeaderTitle = section.getHeaderTitle();

        // A null title hides the view and drops its minimum height; the next check then also
        // collapses the children and margins.
        if (sectionHeaderTitle == null)
        {
            setMinimumHeight(0);
            setVisibility(View.GONE);
        }

        // Collapses when the title is null or empty, or when it is non-empty but the section has
        // no items and hideIfZeroItems is true; a title 'Contacts' with 0 items collapses only
        // when the attribute is set.
        if ((!TextUtils.isEmpty(sectionHeaderTitle) && section.getItemCount() == 0 && hideIfZeroItems) || TextUtils.isEmpty(sectionHeaderTitle))
        {
            container.setVisibility(View.GONE);
            titleView.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
            this.setVisibility(View.GONE);

            // Margins are zeroed so a hidden header leaves no gap; the cast needs margin layout
            // params from the parent.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)this.getLayoutParams();

            layoutParams.setMargins(0,0,0,0);
            this.setLayoutParams(layoutParams);

        }
        else
        {
            // Only the container, title and root are made visible here; margin and separator state
            // stay as earlier calls or showSeparator left them.
            container.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(sectionHeaderTitle);
            this.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setReadOnly()
    {

    }

    @Override
    public void setSeparatorVisibility(int visibility)
    {
    }

    @Override
    public void performOnClick(View view)
    {

    }

    /**
     * Exposes the title view so callers can restyle it after binding.
     */
    public TextView getTitleView()
    {
        return titleView;
    }
}
