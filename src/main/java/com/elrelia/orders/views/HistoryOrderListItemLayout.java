/*
 * Binds an Order to a compact past-order row: image stack, total price, item count, status title
 * and state icon, with no map or progress bar. onFinishInflate looks up the children and applies
 * fonts from Container, and setOrder only writes text and hands the images and icon to their own
 * views. The first and last flags are stored for the list's position contract.
 */
package com.elrelia.orders.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellavan.ioc.Container;
import com.wellavan.utils.HPTypeface;
import com.wellavan.utils.RobotoTypeface;
import com.elrelia.R;
import com.elrelia.model.Order;

public class HistoryOrderListItemLayout extends RelativeLayout implements OrderListItemLayout {

    private RoundedImagesStackView imageStackView;
    private TextIconView stateIconView;
    private TextView priceView;
    private TextView quantityView;
    private TextView subtitleView;
    private View customDividerView;

    private boolean isFirst;
    private boolean isLast;

    public HistoryOrderListItemLayout(Context context) {
        super(context);
    }

    public HistoryOrderListItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HistoryOrderListItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Uses the parent for layout params but does not attach the view, leaving the caller to add
     * it.
     */
    public static View inflate(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View v = inflater.inflate(R.layout.list_item_history_order, parent, false);
        return v;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // In the editor preview nothing below runs, so the child fields stay null there.
        if (isInEditMode()) {
            return;
        }

        HPTypeface typeface = Container.obtain(HPTypeface.class);

        imageStackView = (RoundedImagesStackView) findViewById(R.id.order_images);
        subtitleView = (TextView) findViewById(R.id.basket_message);
        priceView = (TextView) findViewById(R.id.basket_item_price);
        stateIconView = (TextIconView) findViewById(R.id.state_icon_view);
        quantityView = (TextView) findViewById(R.id.number_of_items);
        customDividerView = findViewById(R.id.custom_divider);

        // Price and status text use the regular font while the item count uses Roboto Medium, as
        // in the active row.
        typeface.setRegularFontOn(subtitleView, priceView);
        quantityView.setTypeface(typeface.getTypeface(RobotoTypeface.ROBOTO_FONT.ROBOTO_MEDIUM));
    }

    @Override
    public void setOrder(Order order) {
        imageStackView.setImages(order);
        priceView.setText(order.getFormattedTotalPrice());
        quantityView.setText(order.getFormattedTotalItemQuantity());
        // The subtitle view gets the order's status title; this row has no separate title view.
        subtitleView.setText(order.getStatusTitle());

        stateIconView.setOrder(order);
    }

    @Override
    public boolean isLast() {
        return isLast;
    }

    @Override
    public boolean isFirst() {
        return isFirst;
    }

    @Override
    public void setFirst(boolean first) {
        isFirst = first;
    }

    @Override
    public void setLast(boolean last) {
        isLast = last;
    }
}
