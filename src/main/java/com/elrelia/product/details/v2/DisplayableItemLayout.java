/*
 * Product row in the details list, with quantity views inherited from OrderDetailFieldLayout. The
 * adapter calls setInitialQuantity before binding the item, because setField reads the stored
 * count and free text. A count of zero shows the add icon, and any other count shows the vertical
 * bar. A single tap hides the icon and animates the count up by one. setField fills the name,
 * price and optional description, plus a secondary price line.
 */
package com.elrelia.product.details.v2;

import android.content.Context;
import android.graphics.Paint;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellavan.ioc.Container;
import com.wellavan.utils.HPTypeface;
import com.elrelia.R;
import com.elrelia.common.fields.OrderDetailFieldLayout;
import com.elrelia.common.utils.ViewUtils;
import com.elrelia.model.Product;

public class DisplayableItemLayout extends OrderDetailFieldLayout {

    @LayoutRes
    private final static int LAYOUT_ID = R.layout.field_displayable_item_layout;
    private static final boolean SHOW_DEBUG = false;

    private ImageView addItem;
    private TextView description;
    private TextView discountedPrice;

    private View verticalBar;
    private ViewGroup priceLayout;

    /**
     * Free-quantity text from the last setInitialQuantity call; when non-empty it takes priority
     * over the previous price.
     */
    private String freeText;

    public DisplayableItemLayout(Context context) {
        super(context);
    }

    public DisplayableItemLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DisplayableItemLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static DisplayableItemLayout inflate(ViewGroup parent) {
        return (DisplayableItemLayout) LayoutInflater.from(parent.getContext()).inflate(LAYOUT_ID, parent, false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        description = (TextView) findViewById(R.id.order_description);
        discountedPrice = (TextView) findViewById(R.id.discounted_price);

        verticalBar = findViewById(R.id.vertical_bar);
        addItem = (ImageView) findViewById(R.id.add_item);
        priceLayout = (ViewGroup) findViewById(R.id.price_layout);

        showDebugViewsIfAvailable();
    }

    public void setInitialQuantity(int initialQuantity, String freeText) {
        this.freeText = freeText;
        // For example, 0 shows the add icon and hides the bar, while 2 hides the icon and shows
        // the bar.
        ViewUtils.showView(addItem, initialQuantity == 0);
        ViewUtils.showView(verticalBar, initialQuantity != 0);
        this.initialItemsCount = initialQuantity;
        leftAnimationView.setQuantity(initialItemsCount);
        rightAnimationView.setQuantity(initialItemsCount);
    }

    public void fullWidthSeparator() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0, (int) getResources().getDimension(R.dimen.activity_vertical_margin), 0 ,0);
        params.height = (int) getResources().getDimension(R.dimen.separator_thin_height);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);

        // Only the spacer's height changes: it becomes half the vertical margin after converting
        // to whole pixels, so a 33 px margin gives 16 px.
        View view = findViewById(R.id.spacer);
        RelativeLayout.LayoutParams spacerParam = (RelativeLayout.LayoutParams)view.getLayoutParams();
        spacerParam.height = (int)getResources().getDimension(R.dimen.activity_vertical_margin)/2;

        view.setLayoutParams(spacerParam);
    }

    @Override
    public boolean onSingleTap() {
        addItem.setVisibility(GONE);
        // For example, a count of 2 animates to 3. The max keeps the result at 0 or more.
        int nextQuantity = Math.max(initialItemsCount + 1, 0);
        quantityView.updateWithAnimation(nextQuantity);
        return true;
    }

    @Override
    public void setField(Object item) {
        final Product product = (Product) item;
        // Shows the count stored by setInitialQuantity.
        quantityView.update(initialItemsCount, true);

        nameView.setText(product.getName());
        priceView.setText(product.getFormattedPrice());
        if (product.getDescription() != null && !product.getDescription().isEmpty()) {
            description.setText(product.getDescription());
            description.setVisibility(VISIBLE);
        } else {
            description.setVisibility(GONE);
        }

        final HPTypeface hpTypeface = Container.obtain(HPTypeface.class);

        // Free text wins: it is shown bold in the primary brand colour. Otherwise a non-empty
        // previous price is shown in the secondary colour with strike-through. With neither, the
        // line is hidden.
        if (freeText != null && freeText.length() > 0) {
            discountedPrice.setText(freeText);
            discountedPrice.setTextColor(getResources().getColor(R.color.primary_corp_color));
            hpTypeface.setBoldFontOn(discountedPrice);
            discountedPrice.setVisibility(VISIBLE);
            // Clears strike-through, which a reused row may still carry from showing a previous
            // price.
            discountedPrice.setPaintFlags(discountedPrice.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        } else if (product.getFormattedPreviousPrice() != null && !product.getFormattedPreviousPrice().isEmpty()) {
            discountedPrice.setText(product.getFormattedPreviousPrice());
            discountedPrice.setTextColor(getResources().getColor(R.color.secondary_text));
            hpTypeface.setRegularFontOn(discountedPrice);
            discountedPrice.setVisibility(VISIBLE);
            discountedPrice.setPaintFlags(discountedPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            discountedPrice.setVisibility(GONE);
        }
    }

    private void showDebugViewsIfAvailable() {
    }
}
