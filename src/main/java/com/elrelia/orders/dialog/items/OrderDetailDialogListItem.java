/*
 * Base row for an order-detail dialog: an optional icon glyph, a main text and an optional subtext
 * between top and bottom separators. onFinishInflate binds the child views with ButterKnife and
 * applies the shared HPTypeface fonts, so setViewContent and showSeparators work only after
 * inflation. setViewContent hides text views whose strings are empty and tidies shown text line by
 * line. Subclasses reuse the bound protected fields and restyle them after calling setViewContent.
 */
package com.elrelia.orders.dialog.items;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.wellavan.ioc.Container;
import com.wellavan.utils.HPTypeface;
import com.elrelia.R;
import com.elrelia.common.utils.TextUtils;
import com.elrelia.common.utils.ViewUtils;

public class OrderDetailDialogListItem extends RelativeLayout {
    private static final boolean SHOW_DEBUG = false;
    @LayoutRes
    private static final int LAYOUT_ID = R.layout.list_item_order_detail_dialog_confirmation;
    /**
     * Nullable bindings may be missing from a layout; each use of iconView and subtextView checks
     * for null first.
     */
    @Nullable
    @BindView(R.id.icon)
    protected TextView iconView;
    @BindView(R.id.text)
    protected TextView textView;
    @Nullable
    @BindView(R.id.subtext)
    protected TextView subtextView;
    @BindView(R.id.top_separator)
    protected View topSeparator;
    @BindView(R.id.bottom_separator)
    protected View bottomSeparator;

    @BindView(R.id.background_container)
    protected View backgroundView;
    protected HPTypeface typeface;

    public OrderDetailDialogListItem(Context context) {
        super(context, null);
    }

    public OrderDetailDialogListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OrderDetailDialogListItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Inflates the fixed LAYOUT_ID without attaching it to the parent; the cast requires the
     * layout's root to be this class.
     */
    public static OrderDetailDialogListItem inflate(ViewGroup parent) {
        return (OrderDetailDialogListItem) LayoutInflater.from(parent.getContext()).inflate(LAYOUT_ID, null, false);
    }

    public void setViewContent(@Nullable String iconText,
                               @Nullable String text,
                               @Nullable String subtextText) {
        // Text that TextUtils counts as empty hides the view instead of leaving a blank line.
        if (TextUtils.isNotEmpty(text)) {
            ViewUtils.showView(textView, true);
            textView.setText(sanitiseText(text));
        } else {
            ViewUtils.showView(textView, false);
        }

        if (subtextView != null) {
            if (TextUtils.isEmpty(subtextText)) {
                ViewUtils.showView(subtextView, false);
            } else {
                ViewUtils.showView(subtextView, true);
                subtextView.setText(sanitiseText(subtextText));
            }
        }

        // The icon is only ever set, never hidden or cleared, so an empty iconText keeps whatever
        // glyph the view already shows.
        if (iconView != null && TextUtils.isNotEmpty(iconText)) {
            iconView.setText(iconText);
        }
    }

    /**
     * INVISIBLE keeps each separator's space, so rows keep the same height.
     */
    public void showSeparators(boolean topSeparator, boolean bottomSeparator) {
        if (topSeparator) {
            this.topSeparator.setVisibility(VISIBLE);
        } else {
            this.topSeparator.setVisibility(View.INVISIBLE);
        }

        if (bottomSeparator) {
            this.bottomSeparator.setVisibility(VISIBLE);
        } else {
            this.bottomSeparator.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binding runs before the edit-mode check, so the layout preview gets bound views too;
        // only the typeface setup is skipped there.
        ButterKnife.bind(this);

        showDebugViewsIfAvailable();

        if (isInEditMode()) return;

        typeface = Container.obtain(HPTypeface.class);
        typeface.setRegularFontOn(textView);
        if (subtextView != null) {
            typeface.setRegularFontOn(subtextView);
        }
        if (iconView != null) {
            // The icon view gets the icon typeface, so iconText is drawn with that font.
            iconView.setTypeface(typeface.getIconsTypeface());
        }
    }

    private void showDebugViewsIfAvailable() {

    }

    /**
     * Trims every line of the text and the text as a whole.
     */
    @NonNull
    private String sanitiseText(@NonNull String text) {
        // Example: "  12 Main St \n  Flat 3  \n" splits into "  12 Main St " and "  Flat 3  "
        // (split drops the trailing empty piece); each is trimmed and followed by a newline, and
        // the final trim removes the last one, giving "12 Main St\nFlat 3". A \r before \n is
        // whitespace and is trimmed too.
        String[] lines = text.split("\\n");
        StringBuilder totalText = new StringBuilder();

        for (String line : lines) {
            totalText.append(line.trim());
            totalText.append("\n");
        }

        String returnString = totalText.toString().trim();
        return returnString;
    }
}
