/*
 * Renders one product row in a list and turns horizontal swipes on it into quantity changes.
 * setDisplayable fills the title, description, price, the crossed-out previous price or free-item
 * text, the banner and the image, and drives QuantityView with or without its scale animation.
 * Touches go to a ProductAnimationUtil, which calls back through EventsListener: onSwipeStarted
 * takes the presenter's quantity as the baseline, updateSlidingViewForAnimation resizes the two
 * animation views while the content slides, beforeCloseAnimation works out the new quantity, and
 * onSwipeFinished writes it to the presenter. initialItemsCount, currentDisplayable and
 * newQuantity are shared by the binding path and the swipe path.
 */
package com.elrelia.product.views;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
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
import com.wellavan.views.recycler.ScrollableBlockerListener;
import com.elrelia.R;
import com.elrelia.common.animations.ItemAnimationView;
import com.elrelia.common.animations.ProductAnimationUtil;
import com.elrelia.common.utils.EventBus;
import com.elrelia.common.utils.PicassoImageUtils;
import com.elrelia.model.Displayable;
import com.elrelia.product.details.views.ProductDetailsPriceView;

public class ProductListItemView extends ListItemView implements ProductAnimationUtil.EventsListener {

    protected TextView titleView;
    protected TextView subtitleView;
    protected QuantityView quantityView;
    protected TextView categoryProductTextView;
    protected ProductDetailsPriceView priceView;
    protected TextView discountedText;

    /**
     * Quantity last shown. setDisplayable compares the incoming quantity with it to decide whether
     * to animate, and onSwipeStarted resets it to the presenter's value as the base that swipe
     * deltas are added to.
     */
    protected int initialItemsCount;
    protected TextView banner;
    protected ImageView imageView;
    protected String currentImage;
    protected View contentView;
    /**
     * -1 means the content's left padding has not been captured yet. updateSlidingViewForAnimation
     * records it on its first call, then restores it or offsets it.
     */
    protected int initialPaddingLeft = -1;
    protected ProductPresenterAdapter presenter;

    private View marginBottom;

    private ProductAnimationUtil productAnimationUtil;

    protected ItemAnimationView leftAnimationView;
    protected ItemAnimationView rightAnimationView;
    protected Displayable currentDisplayable;
    private View overlay;

    private int singleTapZoomChange;
    /**
     * Set by beforeCloseAnimation, written to the presenter by onSwipeFinished, then reset to 0.
     */
    private int newQuantity;
    private ScrollableBlockerListener scrollableBlockerListener;
    /**
     * Stored by setCellType. onFinishInflate passes both back into setCellType, which does nothing
     * while height is still 0.
     */
    private int height;
    private int type;
    private int marginBottomHeight;

    public ProductListItemView(Context context) {
        super(context);
    }

    public ProductListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProductListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The cast holds only if list_item_product has this class as its root. attachToRoot is false,
     * so adding the view to the parent is left to the caller.
     */
    public static ProductListItemView inflate(ViewGroup parent) {
        return (ProductListItemView) LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_product, parent, false);
    }

    /**
     * A height of 0 is ignored and no layout params change. Type 1 removes the row's bottom margin
     * and the content's side and bottom margins; every other type only sets the height. Both
     * layout params must be MarginLayoutParams or the casts throw.
     */
    public void setCellType(int type, int height) {
        if(height== 0) return;
        this.height = height;
        this.type = type;
        ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) getLayoutParams();

        if(this.type == 1) {
            margin.bottomMargin = 0;
            margin.height = height;
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)contentView.getLayoutParams();
            params.leftMargin = 0;
            params.rightMargin = 0;
            params.bottomMargin = 0;
            contentView.setLayoutParams(params);
        }
        else margin.height = height;

        setLayoutParams(margin);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Created with this view as its listener, so swipe and tap handling in onTouchEvent
        // depends on inflation having finished.
        productAnimationUtil = new ProductAnimationUtil(getContext(), this);
        titleView = (TextView) findViewById(R.id.title);
        subtitleView = (TextView) findViewById(R.id.subtitle);
        categoryProductTextView = (TextView) findViewById(R.id.category_product_image);
        priceView = (ProductDetailsPriceView) findViewById(R.id.price);
        discountedText = (TextView) findViewById(R.id.discountedprice);
        banner = (TextView)findViewById(R.id.banner);
        // The banner is optional in the layout, so every use of it is null-checked.
        if(banner != null){
            banner.setLines(2);
            banner.setMaxLines(2);
        }
        marginBottom = findViewById(R.id.extra_dynamic_margin);
        overlay = findViewById(R.id.product_overlay_image);

        // Typefaces come from the IoC container, which is skipped in the layout editor preview.
        if (!isInEditMode()) {
            HPTypeface hpTypeface = Container.obtain(HPTypeface.class);
            hpTypeface.setRegularFontOn(titleView, subtitleView, priceView);

            if(banner != null){
                hpTypeface.setRegularFontOn(banner);
            }

            hpTypeface.setIconsFontOn (categoryProductTextView);
        }

        quantityView = (QuantityView) findViewById(R.id.quantity);
        imageView = (ImageView) findViewById(R.id.product_image);
        leftAnimationView = (ItemAnimationView) findViewById(R.id.animation_left);
        rightAnimationView = (ItemAnimationView) findViewById(R.id.animation_right);

        contentView = findViewById(R.id.content);

        // 20% of the list item height in pixels, truncated; for example 101 px gives 20.2, stored
        // as 20.
        singleTapZoomChange = Double.valueOf(getResources().getDimensionPixelSize(R.dimen.offers_list_item_height) * 0.2).intValue();

        setCellType(type, height);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Once measured, both swipe animation views receive the row's measured width and height.
        if (isInEditMode()) return;

        leftAnimationView.onParentSizeChange(getMeasuredWidth(), getMeasuredHeight());
        rightAnimationView.onParentSizeChange(getMeasuredWidth(), getMeasuredHeight());
    }

    /**
     * Takes quantity and free-item text from the presenter; onSingleTapEnd rebinds through this
     * overload.
     */
    public void setDisplayable(Displayable displayable, ProductPresenterAdapter presenter) {
        setDisplayable(displayable, presenter, presenter.getItemQuantity(),presenter.getFreeItemText());
    }

    public void setDisplayable(final Displayable displayable, ProductPresenterAdapter presenter,
                               int quantity, String freeItemText) {
        // The baseline moves to the new quantity only when nothing was shown (0) or the quantity
        // is unchanged. Otherwise the old count is kept, so the check below can see the change.
        if (isNotModifyItem(quantity)) {
            initialItemsCount = quantity;
        }

        this.presenter = presenter;
        setImage(displayable);
        setDisplayableDescription(displayable, freeItemText);
        updatePriceViewLayoutSize(initialItemsCount);

        // Animates only a change on the same product instance to a positive count. Example: shown
        // 2, now 3 keeps the baseline at 2, so 3 != 2 animates. From 0 to 1 the baseline was reset
        // to 1, so the view updates without animation; a recycled row with another product never
        // animates.
        if ((quantity != initialItemsCount) && (displayable == currentDisplayable) && (quantity > 0)) {
            quantityView.updateWithAnimation(quantity);
        } else {
            quantityView.update(quantity, true);
        }

        currentDisplayable = displayable;
        // Becomes the baseline for the next bind and for the visibility check.
        initialItemsCount = quantity;

        // Runs after setDisplayableDescription and replaces its discountedText styling. Free text
        // is drawn white with strike-through cleared; otherwise the previous price is struck
        // through; with neither, the view is hidden.
        if((freeItemText != null) && (freeItemText.length() > 0)) {
            discountedText.setText(freeItemText);
            discountedText.setTextColor(getResources().getColor(R.color.primary_white));
            discountedText.setPaintFlags(discountedText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            discountedText.setVisibility(View.VISIBLE);
        } else {
            if(null != displayable.getFormattedPreviousPrice()
                    && !displayable.getFormattedPreviousPrice().isEmpty()) {
                discountedText.setVisibility(View.VISIBLE);
                discountedText.setText(displayable.getFormattedPreviousPrice());
                discountedText.setPaintFlags(discountedText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                discountedText.setVisibility(View.GONE);
            }
        }

        if(banner != null){
            String bannerText = displayable.getBannerText();
            // The literal string "null" counts as missing, the same as null or empty.
            if(bannerText != null && !bannerText.isEmpty() && !bannerText.equals("null")){
                banner.setVisibility(View.VISIBLE);
                banner.setText(bannerText);

                  // Force Single line
                if(bannerText.split(" ").length == 1){
                    banner.setLines(2);
                    banner.setMaxLines(1);
                } else {
                    banner.setLines(2);
                    banner.setMaxLines(2);
                }

            }else{
                banner.setVisibility(View.GONE);
                banner.setText("");
            }
        }
    }

    protected void updatePriceViewLayoutSize(int initialItemsCount) {
        // Hidden while the baseline count is 0, so a row with no items in it shows no quantity
        // badge.
        quantityView.setVisibility(initialItemsCount == 0 ? GONE : VISIBLE);
    }

    private boolean isNotModifyItem(int quantity) {
        return (initialItemsCount == 0) || (initialItemsCount == quantity);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the animation helper, and its return value decides whether the row
        // consumes the event.
        return productAnimationUtil.processOnTouchEvent(event);
    }

    public void setScrollableBlockerListener(ScrollableBlockerListener scrollableBlockerListener) {
        this.scrollableBlockerListener = scrollableBlockerListener;
    }

    @Override
    public void interceptTouches() {
    }

    @Override
    public void beforeCloseAnimation(long delta) {
        // The two close() results are summed and passed to limitDelta as the width that bounds the
        // swipe delta.
        int measuredWidth = rightAnimationView.close() + leftAnimationView.close();
        newQuantity = productAnimationUtil.limitDelta(delta, measuredWidth);
        // The delta is added to the baseline and floored at 0; for example baseline 1 and delta -3
        // give 0.
        newQuantity = Math.max(initialItemsCount + newQuantity, 0);
    }

    @Override
    public void updateSlidingViewForAnimation(int animationX) {
        // Captured once, on the first animation frame, so later frames offset from the original
        // padding and not from an already shifted one.
        if (initialPaddingLeft == -1) {
            initialPaddingLeft = contentView.getPaddingLeft();
        }

        // A right swipe or zero: the left view widens to animationX, the right one collapses, and
        // a negative right margin shifts the content. For example 40 gives left width 40 and right
        // margin -40. At 0 the margins keep their previous values.
        if (animationX >= 0) {
            contentView.setPadding(initialPaddingLeft, contentView.getPaddingTop(), contentView.getPaddingRight(), contentView.getPaddingBottom());
            ViewGroup.LayoutParams leftLayoutParams = leftAnimationView.getLayoutParams();
            leftLayoutParams.width = animationX;
            leftAnimationView.setLayoutParams(leftLayoutParams);
            ViewGroup.LayoutParams rightLayoutParams = rightAnimationView.getLayoutParams();
            rightLayoutParams.width = 0;
            rightAnimationView.setLayoutParams(rightLayoutParams);

            RelativeLayout.LayoutParams contentLayoutParams = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
            if (animationX != 0) {
                contentLayoutParams.rightMargin = -animationX;
                contentLayoutParams.leftMargin = 0;
            }
            contentView.setLayoutParams(contentLayoutParams);
        } else {
            // A left swipe: the right view widens to |animationX|, the left one collapses, the
            // margins are cleared and the left padding shrinks. For example -30 gives right width
            // 30 and padding initial minus 30.
            ViewGroup.LayoutParams rightLayoutParams = rightAnimationView.getLayoutParams();
            rightLayoutParams.width = Math.abs(animationX);
            rightAnimationView.setLayoutParams(rightLayoutParams);
            ViewGroup.LayoutParams leftLayoutParams = leftAnimationView.getLayoutParams();
            leftLayoutParams.width = 0;

            RelativeLayout.LayoutParams contentLayoutParams = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
            if (animationX < 0) {
                contentLayoutParams.rightMargin = 0;
                contentLayoutParams.leftMargin = 0;
            }
            leftAnimationView.setLayoutParams(leftLayoutParams);
            contentView.setPadding(initialPaddingLeft + animationX, contentView.getPaddingTop(), contentView.getPaddingRight(), contentView.getPaddingBottom());
        }
    }

    @Override
    public void updateSingleTapViewForAnimation(float value) {

    }

    @Override
    public void onSwipeFinished() {
        // Scrolling is released first, even in tutorial mode, so the list does not stay blocked.
        if (scrollableBlockerListener != null) {
            scrollableBlockerListener.stop();
        }
        // Without a presenter the swipe is only shown and no quantity is written.
        if (isInTutorialMode()) {
            return;
        }

        // The presenter is called only when the quantity actually changed.
        if (presenter.getItemQuantity() != newQuantity) {
            presenter.setItemQuantity(newQuantity);
        }

        newQuantity = 0;
    }

    @Override
    public void onSwipeStarted() {
        // The baseline comes from the presenter, and both animation views get the same starting
        // count.
        initialItemsCount = presenter.getItemQuantity();
        leftAnimationView.setQuantity(initialItemsCount);
        rightAnimationView.setQuantity(initialItemsCount);
        if (scrollableBlockerListener != null) {
            scrollableBlockerListener.start();
        }
    }

    @Override
    public boolean onSingleTap() {
        // Posts the image view on the event bus, then selects the item; returning true reports the
        // tap as handled.
        EventBus.get().postEvent(imageView);
        presenter.selectItem();

        return true;
    }

    @Override
    public void onSingleTapEnd() {
        // Rebinds the current product from the presenter so the row shows its latest quantity
        // after the tap.
        setDisplayable(currentDisplayable, presenter);
    }

    private boolean isInTutorialMode() {
        // A null presenter is treated as tutorial mode.
        return presenter == null;
    }

    public void close() {
        productAnimationUtil.close();
    }

    /**
     * A null displayable leaves all views unchanged. When setDisplayable calls this, its own
     * discountedText pass runs afterwards and sets the final styling.
     */
    protected void setDisplayableDescription(Displayable displayable, String freeItemText) {
        if (displayable != null) {

            titleView.setText(displayable.getName());

            if(displayable.getDescription() != null && !TextUtils.isEmpty(displayable.getDescription().trim())) {
                subtitleView.setText(displayable.getDescription().trim());
                subtitleView.setVisibility(View.VISIBLE);
            }
            else
                subtitleView.setVisibility(View.GONE);


            priceView.setPrice(displayable.getFormattedPrice(), false);

            if((freeItemText != null) && (freeItemText.length() > 0)) {
                discountedText.setVisibility(View.VISIBLE);
                discountedText.setText(freeItemText);
                discountedText.setTextColor(getResources().getColor(R.color.primary_corp_color));
            } else {
                if(null != displayable.getFormattedPreviousPrice()
                        && !displayable.getFormattedPreviousPrice().isEmpty()) {

                    discountedText.setVisibility(View.VISIBLE);
                    discountedText.setText(displayable.getFormattedPreviousPrice());
                    discountedText.setPaintFlags(discountedText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    discountedText.setVisibility(View.GONE);
                }
            }
        }
    }

    private void setImage(Displayable displayable) {
        // The check is by identity against the previously bound product. setDisplayable updates
        // currentDisplayable only after this call, so the image is not reloaded when the same
        // instance is bound again.
        if (currentDisplayable == displayable) return;

        categoryProductTextView.setText(displayable.getCategoryImage());
        PicassoImageUtils.setRectanglarImageFromProductToView(displayable, imageView, null);
        // The category image value "8" selects CENTER_CROP; any other value uses FIT_XY.
        if(displayable.getCategoryImage().equals("8")){
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
    }

    /**
     * Connects a row to its item's state. Swipes read and write the quantity, a single tap calls
     * selectItem, and the two-argument setDisplayable reads the quantity and the free-item text.
     */
    public interface ProductPresenterAdapter {
        int getItemQuantity();

        void setItemQuantity(int value);

        void selectItem();

        boolean isFirst();

        String getFreeItemText();
    }
}
