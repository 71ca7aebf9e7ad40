/*
 * A swipeable search-result row that binds one product and lets the user change its quantity by
 * dragging sideways. Touch events go to a ProductAnimationUtil created with this view as its
 * listener, and the listener methods here resize the left and right quantity panels during a drag.
 * setDisplayable binds the name, description, price or free-item text and quantity, and reloads
 * the image only when a different item is bound. A swipe relies on call order: onSwipeStarted
 * snapshots the presenter's quantity, beforeCloseAnimation turns the panel width into newQuantity,
 * and onSwipeFinished writes it back.
 */
package com.elrelia.product.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.wellavan.ioc.Container;
import com.wellavan.utils.HPTypeface;
import com.wellavan.views.recycler.ScrollableBlockerListener;
import com.elrelia.R;
import com.elrelia.common.animations.ProductAnimationUtil;
import com.elrelia.common.utils.PicassoImageUtils;
import com.elrelia.model.Displayable;

public class SearchProductListItemView extends ProductListItemView implements ProductAnimationUtil.EventsListener {

    protected String currentImage;
    /**
     * Captured once after inflation and reapplied on every bind, so a recycled row starts from its
     * inflated size.
     */
    ViewGroup.LayoutParams initialLayoutParams;
    private ScrollableBlockerListener scrollableBlockerListener;
    private ProductAnimationUtil productAnimationUtil;
    /**
     * Set to 20% of the standard row height and truncated, as derived in onFinishInflate.
     */
    private int singleTapZoomChange;
    /**
     * Holds the pending quantity between beforeCloseAnimation and onSwipeFinished, which resets it
     * to 0.
     */
    private int newQuantity;
    private View marginBottom;
    private View overlay;
    private int marginBottomHeight;
    /**
     * Cached row height in pixels; 0 means it has not been read yet.
     */
    private int height;

    public SearchProductListItemView(Context context) {
        super(context);
    }

    public SearchProductListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchProductListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * attachToRoot is false, so the RecyclerView attaches the row itself. The cast requires the
     * root of list_item_search to be this class.
     */
    public static SearchProductListItemView inflate(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        SearchProductListItemView cell = (SearchProductListItemView) inflater
                .inflate(R.layout.list_item_search, parent, false);
        return cell;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // In the layout editor preview, only the base inflation runs.
        if (isInEditMode()) {
            return;
        }
        // onTouchEvent delegates to this object, so it has to exist before touches arrive.
        productAnimationUtil = new ProductAnimationUtil(getContext(), this);

        HPTypeface hpTypeface = Container.obtain(HPTypeface.class);
        hpTypeface.setRegularFontOn(priceView, titleView, subtitleView);
        hpTypeface.setMediumFontOn(quantityView);

        initialLayoutParams = getLayoutParams();

        // A 100px row height gives 100 * 0.2 = 20.0, stored as 20.
        singleTapZoomChange = (Double
                .valueOf((getResources().getDimensionPixelSize(R.dimen.offers_list_item_height) * 0.2))).intValue();
        marginBottomHeight = getResources().getDimensionPixelSize(R.dimen.field_margin);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The animation helper alone decides whether the touch stream is consumed.
        return productAnimationUtil.processOnTouchEvent(event);
    }

    @Override
    public void setDisplayable(Displayable currentDisplayable, ProductPresenterAdapter presenter,
            int currentItemsCount, String freeItemText) {
        this.presenter = presenter;
        this.titleView.setText(currentDisplayable.getName());

        if (TextUtils.isEmpty(currentDisplayable.getDescription())) {
            // Layout params and title rules are reset in both branches because a recycled row may
            // keep the previous item's layout.
            this.setLayoutParams(this.initialLayoutParams);
            this.subtitleView.setVisibility(GONE);
            ((RelativeLayout.LayoutParams) this.titleView.getLayoutParams()).addRule(RelativeLayout.ALIGN_TOP, 0);
            ((RelativeLayout.LayoutParams) this.titleView.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
        } else {
            this.setLayoutParams(this.initialLayoutParams);
            ((RelativeLayout.LayoutParams) this.titleView.getLayoutParams())
                    .addRule(RelativeLayout.ALIGN_TOP, R.id.product_image);
            this.subtitleView.setVisibility(VISIBLE);
            this.subtitleView.setText(currentDisplayable.getDescription());
        }

        // An initialItemsCount of 0 means no baseline exists yet, so the current count sizes the
        // price area. With initial 0 and current 3 it uses 3; with initial 2 it uses 2.
        int itemCountToUse = this.initialItemsCount == 0 ? currentItemsCount : this.initialItemsCount;
        updatePriceViewLayoutSize(itemCountToUse);

        // The count is animated only when the same object is rebound with a different positive
        // count, and that count becomes the new baseline. For example, with the same item, initial
        // 2 and current 3, it animates to 3 and stores 3. Any other case sets the count directly.
        if (currentItemsCount != this.initialItemsCount && this.currentDisplayable == currentDisplayable && currentItemsCount
                > 0) {
            this.initialItemsCount = currentItemsCount;
            this.quantityView.updateWithAnimation(currentItemsCount);
        } else {
            this.quantityView.update(currentItemsCount, true);
        }

        HPTypeface hpTypeface = Container.obtain(HPTypeface.class);
        // A non-empty free-item text replaces the price and is shown bold in the brand colour.
        // Otherwise the formatted price is shown in regular secondary text.
        if (freeItemText != null && freeItemText.length() > 0) {
            this.priceView.setText(freeItemText);
            this.priceView.setTextColor(getResources().getColor(R.color.primary_corp_color));
            hpTypeface.setBoldFontOn(priceView);
        } else {
            //normal text
            this.priceView.setText(currentDisplayable.getFormattedPrice());
            this.priceView.setTextColor(getResources().getColor(R.color.secondary_text));
            hpTypeface.setRegularFontOn(priceView);
        }

        // This is a reference comparison, so rebinding the same object after a quantity change
        // does not restart the image load.
        if (currentDisplayable != this.currentDisplayable) {
            this.currentDisplayable = currentDisplayable;
            setImage(this.currentDisplayable);
        }
    }

    private void setImage(Displayable displayable) {
        categoryProductTextView.setText(displayable.getCategoryImage());
        PicassoImageUtils.setSmallCircularImageFromProductToView(displayable, imageView);
    }

    @Override
    public boolean onSingleTap() {
        // Selection is resolved by the presenter adapter from the row's current position, and the
        // tap is always consumed.
        presenter.selectItem();
        return true;
    }

    @Override
    public void updateSlidingViewForAnimation(int width) {
        // -1 marks the left padding as not yet captured, so the original padding is recorded once
        // before any drag changes it.
        if (initialPaddingLeft == -1) {
            initialPaddingLeft = contentView.getPaddingLeft();
        }
        // A positive width opens the left panel to that width, closes the right panel and pulls
        // the content right by a negative right margin. At exactly 0, the margins are left as they
        // were.
        if (width >= 0) {
            contentView.setPadding(
                    initialPaddingLeft,
                    contentView.getPaddingTop(),
                    contentView.getPaddingRight(),
                    contentView.getPaddingBottom());
            ViewGroup.LayoutParams params = leftAnimationView.getLayoutParams();
            params.width = width;
            leftAnimationView.setLayoutParams(params);
            params = rightAnimationView.getLayoutParams();
            params.width = 0;
            rightAnimationView.setLayoutParams(params);
            RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
            if (width != 0) {
                contentParams.rightMargin = -width;
                contentParams.leftMargin = 0;
            }
            contentView.setLayoutParams(contentParams);
        } else {
            ViewGroup.LayoutParams params = rightAnimationView.getLayoutParams();
            params.width = Math.abs(width);
            rightAnimationView.setLayoutParams(params);
            params = leftAnimationView.getLayoutParams();
            params.width = 0;
            leftAnimationView.setLayoutParams(params);
            contentView.setPadding(
                    initialPaddingLeft + width,
                    contentView.getPaddingTop(),
                    contentView.getPaddingRight(),
                    contentView.getPaddingBottom());
        }
    }

    @Override
    public void setScrollableBlockerListener(ScrollableBlockerListener scrollableBlockerListener) {
        this.scrollableBlockerListener = scrollableBlockerListener;
    }

    @Override
    public void beforeCloseAnimation(long dragTimestampLong) {
        // Both panels are closed and their returned widths summed; during a drag only one of them
        // is open. limitDelta turns that width into a quantity change, and the result is clamped
        // at 0. For example, an initial count of 2 with a delta of -5 gives 0.
        int newWidth = rightAnimationView.close() + leftAnimationView.close();
        int newDelta = productAnimationUtil.limitDelta(dragTimestampLong, newWidth);
        newQuantity = Math.max(initialItemsCount + newDelta, 0);
    }

    public void updateSlidingViewForAnimation(float delta) {
        if (height == 0) {
            height = getResources().getDimensionPixelSize(R.dimen.offers_list_item_height);
        }
        // The drag fraction is scaled by the row height. With a delta of 0.5 and a height of
        // 120px, the width is 60px; the helper records it before the panels are resized.
        float width = height * delta;
        productAnimationUtil.setDeltaWidth((int) width);
        updateSlidingViewForAnimation(Float.valueOf(width).intValue());
    }

    @Override
    public void onSwipeFinished() {
        // Releases the scroll block that onSwipeStarted applied, so the list can scroll again.
        if (scrollableBlockerListener != null) {
            scrollableBlockerListener.stop();
        }
        // The presenter is written only when the quantity actually changed, and newQuantity
        // returns to 0 for the next swipe.
        if (presenter.getItemQuantity() != newQuantity) {
            presenter.setItemQuantity(newQuantity);
        }
        newQuantity = 0;
    }

    @Override
    public void close() {
        productAnimationUtil.close();
    }

    @Override
    public void onSwipeStarted() {
        // Later deltas are measured from this snapshot, and both panels show it as their starting
        // quantity.
        initialItemsCount = presenter.getItemQuantity();
        leftAnimationView.setQuantity(initialItemsCount);
        rightAnimationView.setQuantity(initialItemsCount);
        if (scrollableBlockerListener != null) {
            scrollableBlockerListener.start();
        }
    }

    @Override
    public void onSingleTapEnd() {
        // Rebinds the current item through the base class's two-argument setDisplayable.
        setDisplayable(currentDisplayable, presenter);
    }

    @Override
    public void updateSingleTapViewForAnimation(float delta) {
    }

    @Override
    public void interceptTouches() {}
}
