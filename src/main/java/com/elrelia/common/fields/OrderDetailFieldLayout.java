/*
 * Displays one order line (product image, category icon, name, quantity and formatted total price)
 * and turns swipes, taps and the price view's clear action into quantity changes.
 * ProductAnimationUtil receives every touch that is not blocked and calls back into this view: it
 * supplies the slide translation, the swipe start and end, the single tap and the close step. Each
 * change counts from initialItemsCount, which setField sets, and goes out through
 * onOrderItemChange. Read-only mode blocks touches only when the inherited isMutable() is false.
 */
package com.elrelia.common.fields;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellavan.ioc.Container;
import com.wellavan.utils.HPTypeface;
import com.wellavan.views.ClearableTextView;
import com.elrelia.R;
import com.elrelia.common.animations.ItemAnimationView;
import com.elrelia.common.animations.ProductAnimationUtil;
import com.elrelia.common.utils.PicassoImageUtils;
import com.elrelia.model.OrderItem;
import com.elrelia.model.Product;
import com.elrelia.product.views.QuantityView;

public class OrderDetailFieldLayout extends FieldLayout implements ProductAnimationUtil.EventsListener,
        ClearableTextView.OnClearAllListener {

    /**
     * Set by setReadOnly and never cleared here; onTouchEvent reads it together with isMutable().
     */
    private boolean isReadOnly = false;

    protected View contentView;
    protected QuantityView quantityView;
    protected TextView nameView, regularPriceView;
    protected ClearableTextView priceView;

    protected ItemAnimationView leftAnimationView, rightAnimationView;

    /**
     * Quantity bound in setField and the base for every change: tap adds one, clear removes one,
     * swipe adds the closed delta.
     */
    protected int initialItemsCount;

    private ProductAnimationUtil productAnimationUtil;
    private TextView categoryProductTextView;
    private ImageView imageView;

    public OrderDetailFieldLayout(final Context context) {
        super(context);
    }

    public OrderDetailFieldLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public OrderDetailFieldLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static OrderDetailFieldLayout inflate(ViewGroup parent) {
        return (OrderDetailFieldLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.field_details_order, parent, false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // This view is passed as the events listener, so the util's callbacks land in the
        // overrides below.
        productAnimationUtil = new ProductAnimationUtil(getContext(), this);
        contentView = findViewById(R.id.content);
        imageView = (ImageView) findViewById(R.id.order_item_icon);
        quantityView = (QuantityView) findViewById(R.id.order_quantity);
        nameView = (TextView) findViewById(R.id.order_name);
        categoryProductTextView = (TextView) findViewById(R.id.category_product_image);
        priceView = (ClearableTextView) findViewById(R.id.order_price);
        priceView.setOnClearAllListener(this);
        leftAnimationView = (ItemAnimationView) findViewById(R.id.animation_left);
        rightAnimationView = (ItemAnimationView) findViewById(R.id.animation_right);
        setRegularFontOn(nameView, priceView);
        setMediumFontOn(quantityView);
        // The layout preview stops here, before the Container lookup, which needs the running app.
        if (isInEditMode()) {
            return;
        }

        HPTypeface typefontFace = Container.obtain(HPTypeface.class);
        if (categoryProductTextView != null) {
            typefontFace.setIconsFontOn(categoryProductTextView);
        }
    }

    /**
     * Change drawable based coordinates (left and right animations) when the component is resized
     *
     * @param widthMeasureSpec  width
     * @param heightMeasureSpec height
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Runs after super so getMeasuredWidth/Height hold this pass's size, and both animation
        // views get it on every measure.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();

        leftAnimationView.onParentSizeChange(width, height);
        rightAnimationView.onParentSizeChange(width, height);
    }

    @Override
    public void setField(final Object item) {
        // The item must be an OrderItem with a product and a non-null quantity; otherwise the cast
        // or the unboxing throws.
        final OrderItem orderItem = (OrderItem) item;

        setImage(orderItem.getProduct());
        quantityView.update(orderItem.getQuantity().intValue(), true);
        nameView.setText(orderItem.getProduct().getName());
        priceView.setText(orderItem.getFormattedTotalPrice());

        initialItemsCount = orderItem.getQuantity().intValue();

        // Both animation views start from the same count as the quantity view.
        leftAnimationView.setQuantity(initialItemsCount);
        rightAnimationView.setQuantity(initialItemsCount);
    }

    private void setImage(Product product) {
        categoryProductTextView.setText(product.getCategoryImage());
        PicassoImageUtils.setSmallCircularImageFromProductToView(product, imageView);
    }

    @Override
    public void setReadOnly() {
        isReadOnly = true;
        // The flag is stored either way, but the controls are disabled only when the field is not
        // mutable.
        if (!isMutable()) {
            quantityView.setEnabled(false);
            priceView.setClearEnable(false);
        }
    }

    @Override
    public void performOnClick(final View view) {}

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Returning true consumes the event, so no swipe or tap starts while read-only and not
        // mutable.
        if (!isMutable() && isReadOnly) {
            return true;
        }
        return productAnimationUtil.processOnTouchEvent(event);
    }

    @Override
    public void updateSlidingViewForAnimation(final int translation) {
        // A positive translation widens the left strip. For example, 40 gives the left view width
        // 40, the right view 0 and content rightMargin -40, so the content slides right by 40.
        if (translation > 0) {
            ViewGroup.LayoutParams params = leftAnimationView.getLayoutParams();
            params.width = translation;
            leftAnimationView.setLayoutParams(params);

            params = rightAnimationView.getLayoutParams();
            params.width = 0;
            rightAnimationView.setLayoutParams(params);

            RelativeLayout.LayoutParams contentViewLayoutParams = (RelativeLayout.LayoutParams)
                    contentView.getLayoutParams();
            contentViewLayoutParams.rightMargin = -translation;
            contentViewLayoutParams.leftMargin = 0;
            contentView.setLayoutParams(contentViewLayoutParams);
        }
        else {
            // Zero and negative values land here. For example, -30 gives the right view width 30,
            // the left view 0 and content leftMargin -30, so the content slides left. Zero
            // collapses both strips and clears both margins.
            ViewGroup.LayoutParams params = rightAnimationView.getLayoutParams();
            params.width = Math.abs(translation);
            rightAnimationView.setLayoutParams(params);

            params = leftAnimationView.getLayoutParams();
            params.width = 0;
            leftAnimationView.setLayoutParams(params);
            RelativeLayout.LayoutParams contentViewLayoutParams = (RelativeLayout.LayoutParams)
                    contentView.getLayoutParams();
            contentViewLayoutParams.rightMargin = 0;
            contentViewLayoutParams.leftMargin = translation;

            contentView.setLayoutParams(contentViewLayoutParams);

        }
    }

    @Override
    public void onSwipeFinished() {
        enableVerticalScrolling(true);
    }

    @Override
    public void onSwipeStarted() {
        // Vertical scrolling stays off from swipe start until onSwipeFinished turns it back on.
        enableVerticalScrolling(false);
    }

    /**
     * Disables vertical scrolling while the current touch is handled by this view
     */
    @Override
    public void interceptTouches() {
        enableVerticalScrolling(false);
    }

    @Override
    public boolean onSingleTap() {
        // Shows initialItemsCount + 1, so a line bound at 3 shows 4.
        quantityView.updateWithAnimation(Math.max(initialItemsCount + 1, 0));
        return true;
    }

    @Override
    public void onSingleTapEnd() {
        // Reports whatever the quantity view now holds, which is the value onSingleTap set.
        onOrderItemChange(quantityView.getQuantity());
    }

    @Override
    public void beforeCloseAnimation(final long elapsedTime) {
        // Each animation view's close() result is summed, and a zero sum means no change is
        // reported.
        int closedDelta = rightAnimationView.close() + leftAnimationView.close();
        if (closedDelta != 0) {

            closedDelta = productAnimationUtil.limitDelta(elapsedTime, closedDelta);
            // The limited delta is added to the base and floored at 0. For example, a base of 2
            // and a delta of -5 report 0.
            onOrderItemChange(Math.max(initialItemsCount + closedDelta, 0));

        }
    }

    @Override
    public void onClearAll() {
        // Clearing the price removes one item but never goes below 0, so 1 becomes 0 and 0 stays
        // 0.
        final int newValue = Math.max(initialItemsCount - 1, 0);
        quantityView.updateWithAnimation(Math.max(newValue, 0));
        onOrderItemChange(newValue);
    }

    @Override
    public void updateSingleTapViewForAnimation(final float progress) {}

}
