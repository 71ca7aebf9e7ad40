/*
 * Binds a StaticItem as a single cell, adding an HTML-rendered body under the title for help
 * articles and a smaller, indented label for the voucher_button identifier. The inherited setItem
 * runs first, and this class then adjusts the description view and the inherited label field.
 * inflate builds an instance from the field_static_item layout without attaching it to the parent.
 */
package com.elrelia.common.fields;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellavan.presenter.item.SingleCellStaticItemLayout;
import com.wellavan.presenter.item.StaticItem;
import com.elrelia.R;
import com.elrelia.presenter.item.HelpArticleItem;

public class ElreliaSingleCellStaticItemLayout extends SingleCellStaticItemLayout {

    public ElreliaSingleCellStaticItemLayout(Context context) {
        super(context);
    }

    public ElreliaSingleCellStaticItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ElreliaSingleCellStaticItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static ElreliaSingleCellStaticItemLayout inflate(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return (ElreliaSingleCellStaticItemLayout) inflater.inflate(R.layout.field_static_item, parent, false);
    }

    @Override
    public void setItem(Object data) {
        super.setItem(data);

        StaticItem item = (StaticItem) data;
        // A help article shows its body below its title.
        TextView description = (TextView) findViewById(R.id.description);
        // Visibility is set on every bind, not only for help articles, so a recycled view that
        // last showed an article hides its old body for other items.
        description.setVisibility(item instanceof HelpArticleItem ? VISIBLE : GONE);
        if (item instanceof HelpArticleItem) {
            // The description is parsed as HTML, so markup in it is rendered rather than shown as
            // text.
            description.setText(Html.fromHtml(((HelpArticleItem) item).getDescription()));
        }
        if (item.getIdentifier().equalsIgnoreCase("voucher_button")) {
            // The cast assumes the label sits directly inside a RelativeLayout in
            // field_static_item.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) label.getLayoutParams();
            // This margin is 16 raw pixels with no dp conversion, so its visual width shrinks as
            // screen density rises.
            params.leftMargin = 16;
            label.setLayoutParams(params);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }
    }
}
