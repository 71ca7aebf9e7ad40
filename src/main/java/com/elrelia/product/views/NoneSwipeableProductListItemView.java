/*
 * A product list row showing a product's image, name, description, price, previous-price or
 * free-offer text, banner and quantity. It never slides: the swipe hooks from ProductListItemView
 * are left empty. After inflation, onFinishInflate finds the child views and sets fonts.
 * setDisplayable then binds a Displayable that must be a Product, using a ProductPresenterAdapter
 * for the quantity, the free text and the click. The row keeps the last bound item and quantity,
 * so rebinding the same item skips reloading its image and animates only a real change in
 * quantity.
 */
package com.elrelia.product.views;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellavan.ioc.Container;
import com.wellavan.utils.HPTypeface;
import com.elrelia.R;
import com.elrelia.common.animations.ItemAnimationView;
import com.elrelia.common.utils.PicassoImageUtils;
import com.elrelia.model.Displayable;
import com.elrelia.model.Product;
import com.elrelia.product.details.views.ProductDetailsPriceView;

public class NoneSwipeableProductListItemView extends ProductListItemView {

protected TextView titleView;
protected TextView subtitleView;
protected TextView categoryProductTextView;
protected ProductDetailsPriceView priceView;
protected TextView discountedText;
protected TextView banner;
protected QuantityView quantityView;
protected ImageView imageView;
protected ItemAnimationView leftAnimationView;
protected ItemAnimationView rightAnimationView;
/**
 * The last bound item, compared by reference to skip reloading the image and to decide whether a
 * quantity change is animated.
 */
protected Displayable currentDisplayable;
protected ProductPresenterAdapter presenter;
/**
 * The quantity shown at the last bind; zero means none is recorded yet.
 */
protected int initialItemsCount;
protected View contentView;
protected int initialPaddingLeft = -1;
/**
 * The last height and cell type given to setCellType, kept so onFinishInflate can apply them
 * again. Both start at zero, which makes that call do nothing.
 */
private int height;
private int type;

public NoneSwipeableProductListItemView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
super(context, attrs, defStyleAttr);
}

public NoneSwipeableProductListItemView(final Context context, final AttributeSet attrs) {
super(context, attrs);
}

public NoneSwipeableProductListItemView(final Context context) {
super(context);
}

/**
 * Inflates the product row layout without attaching it to parent. The cast requires the layout's
 * root to be this class.
 */
public static NoneSwipeableProductListItemView inflate(final ViewGroup parent) {
LayoutInflater inflater = LayoutInflater.from(parent.getContext());
return (NoneSwipeableProductListItemView) inflater.inflate(R.layout.list_item_product, parent, false);
}

@Override
public void setCellType(final int type, final int height) {
// A zero height means no size was given, so the layout params are left as they are. This also
// covers the call from onFinishInflate before any size is set.
if (height == 0) {
return;
}
this.height = height;
this.type = type;
// The row must already have margin layout params from its parent, or this fails.
MarginLayoutParams layoutParams = (MarginLayoutParams) getLayoutParams();

// type 1: drop the margins around the content
if (this.type == 1) {
layoutParams.bottomMargin = 0;
layoutParams.height = height;
// The content view's side and bottom margins are cleared too, so the content reaches the row's
// sides and bottom.
MarginLayoutParams contentParams = (MarginLayoutParams) contentView.getLayoutParams();
contentParams.leftMargin = 0;
contentParams.rightMargin = 0;
contentParams.bottomMargin = 0;
contentView.setLayoutParams(contentParams);
} else
layoutParams.height = height;

// Reassigning the params requests a new layout, so the new height takes effect.
setLayoutParams(layoutParams);
}

@Override
protected void onFinishInflate() {
super.onFinishInflate();
titleView = (TextView) findViewById(R.id.title);
subtitleView = (TextView) findViewById(R.id.subtitle);
categoryProductTextView = (TextView) findViewById(R.id.category_product_image);
priceView = (ProductDetailsPriceView) findViewById(R.id.price);
discountedText = (TextView) findViewById(R.id.discountedprice);
banner = (TextView) findViewById(R.id.banner);
// Not every layout has a banner, so every banner use is null-checked.
if (banner != null) {
  banner.setLines(2);
  banner.setMaxLines(2);
}
if (isInEditMode() == false) {
HPTypeface typeface = Container.obtain(HPTypeface.class);
typeface.setRegularFontOn(titleView, subtitleView, priceView);
if (banner != null)
  typeface.setMediumFontOn(banner);
typeface.setIconsFontOn(categoryProductTextView);
}


quantityView = (QuantityView) findViewById(R.id.quantity);
imageView = (ImageView) findViewById(R.id.product_image);
leftAnimationView = (ItemAnimationView) findViewById(R.id.animation_left);
rightAnimationView = (ItemAnimationView) findViewById(R.id.animation_right);

contentView = findViewById(R.id.content);

// Reapplies the stored type and height now that contentView exists. While height is still zero,
// this does nothing.
setCellType(this.type, height);
}

@Override
protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
super.onMeasure(widthMeasureSpec, heightMeasureSpec);

if (isInEditMode()) {
return;
}

// After every measure pass outside the layout editor, both animation views are told the row's
// measured size.
leftAnimationView.onParentSizeChange(getMeasuredWidth(), getMeasuredHeight());
rightAnimationView.onParentSizeChange(getMeasuredWidth(), getMeasuredHeight());
}

/**
 * Binds with the presenter's current quantity and free text.
 */
public void setDisplayable(final Displayable displayable, final ProductPresenterAdapter presenter) {
setDisplayable(displayable, presenter, presenter.getItemQuantity(), presenter.getItemFreeText());
}


public void setDisplayable(final Displayable displayable, final ProductPresenterAdapter presenter, final int initialItemCount, final String itemfreetext) {
Product product = (Product) displayable;
// The stored quantity is replaced here only if none was recorded yet or it already equals the new
// one. A changed quantity keeps its old value for the animation check below.
if (isNotModifyItem(initialItemCount) == true) {
initialItemsCount = initialItemCount;
}

this.presenter = presenter;
setOnClickListener(new OnClickListener() {

@Override
public void onClick(final View v) {
NoneSwipeableProductListItemView.this.presenter.selectItem();
}
});
setImage(displayable);
// This is passed the presenter's free text. The discounted text it sets is then set again below
// from itemfreetext.
setDisplayableDescription(displayable, presenter.getItemFreeText());
updatePriceViewLayoutSize(initialItemCount);


// do not animate free items
if (initialItemCount != initialItemsCount && displayable == currentDisplayable && initialItemCount > 0) {
// Animates only when the same item is rebound with a different, positive quantity. For example, a
// stored 2 and a new 3 animate. A new item, an unchanged count or a drop to 0 update at once.
quantityView.updateWithAnimation(initialItemCount);
} else {
quantityView.update(initialItemCount, true);
}

// Recorded after the comparison above, so the next bind compares against this one.
currentDisplayable = displayable;
initialItemsCount = initialItemCount;

/* To append Free Text if Item is Offer Item  */
if (itemfreetext != null && itemfreetext.length() > 0) {
discountedText.setVisibility(View.VISIBLE);
discountedText.setText(itemfreetext);
discountedText.setTextColor(getResources().getColor(R.color.primary_corp_color));
// The free text clears any strike-through left by an earlier bind of this row.
discountedText.setPaintFlags(discountedText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
} else  // prepare to set deleted price
if (product.getFormattedPreviousPrice() == null || product.getFormattedPreviousPrice().isEmpty()) {
discountedText.setVisibility(View.GONE);
} else {
discountedText.setVisibility(View.VISIBLE);
discountedText.setText(product.getFormattedPreviousPrice());
discountedText.setPaintFlags(discountedText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
}

if (banner != null) {
String bannerText = displayable.getBannerText();
// The literal text "null" is treated like a missing banner.
if (bannerText != null && !bannerText.isEmpty() && !bannerText.equals("null")) {
banner.setVisibility(View.VISIBLE);
banner.setText(bannerText);

// A banner with no spaces is capped at one line; one with spaces may wrap onto two.
if (bannerText.split(" ").length == 1) {
  banner.setLines(2);
  banner.setMaxLines(1);
} else {
  banner.setMaxLines(2);
}
} else {
banner.setVisibility(View.GONE);
// Cleared so that text from an earlier bind does not remain.
banner.setText("");
}
}

}

/**
 * Hides the quantity view at zero and shows it for any other value, including a negative one.
 */
@Override
protected void updatePriceViewLayoutSize(final int initialQuantity) {
quantityView.setVisibility(initialQuantity == 0 ? View.GONE : View.VISIBLE);
}

/**
 * True when no quantity is recorded yet or the new one matches it. setDisplayable uses this to
 * keep a changed count for its animation check.
 */
private boolean isNotModifyItem(final int initialQuantity) {
return initialItemsCount == 0 || initialItemsCount == initialQuantity;
}

/**
* sets the title, description, price and discounted text
*/
@Override
protected void setDisplayableDescription(final Displayable displayable, String itemfreetext) {
// A null displayable leaves every view as it was.
if (displayable != null) {
titleView.setText(displayable.getName());
if (displayable.getDescription() != null && // check for null
  !TextUtils.isEmpty(displayable.getDescription().trim()) // make sure we have not just whitespace
  ) {
subtitleView.setVisibility(View.VISIBLE);
subtitleView.setText(displayable.getDescription().trim());
} else {
subtitleView.setVisibility(View.GONE);
}

// Superscript is off here, and an empty price hides the price view.
priceView.setPrice(displayable.getFormattedPrice(), false);

/* To append Free Text if Item is Offer Item  */
if (itemfreetext != null && itemfreetext.length() > 0) {
discountedText.setVisibility(View.VISIBLE);
discountedText.setText(itemfreetext);
discountedText.setTextColor(getResources().getColor(R.color.primary_corp_color));
} else  // prepare to set deleted price
if (displayable.getFormattedPreviousPrice() == null || displayable.getFormattedPreviousPrice().isEmpty()) {
discountedText.setVisibility(View.GONE);
} else {
discountedText.setVisibility(View.VISIBLE);
discountedText.setText(displayable.getFormattedPreviousPrice());
discountedText.setPaintFlags(discountedText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
}
}
}


private void setImage(final Displayable displayable) {
// The same instance is already bound, so the image and category icon are left as they are.
if (currentDisplayable == displayable) {
return;
}
// The category image string is shown as text in the icon font set in onFinishInflate.
categoryProductTextView.setText(displayable.getCategoryImage());
PicassoImageUtils.setRectanglarImageFromProductToView(displayable, imageView, null);
// Category "8" is centre-cropped; every other category is stretched to fill the view.
if (displayable.getCategoryImage().equals("8")) {
imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
} else {
imageView.setScaleType(ImageView.ScaleType.FIT_XY);
}
}


/**
 * Left empty: this row has no swipe behaviour.
 */
@Override
public void onSwipeStarted() {
}

@Override
public void onSwipeFinished() {
}

@Override
public void updateSlidingViewForAnimation(final int padding) {
}

/**
 * Supplies the quantity and free text a row binds with, and handles row clicks through selectItem.
 */
public interface ProductPresenterAdapter {
public void setItemQuantity(int quantity);

public int getItemQuantity();

public String getItemFreeText();

public boolean isFirst();

public void selectItem();
}

}
