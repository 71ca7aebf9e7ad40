/*
 * Shows an order's items as an overlapping row of circular images inside a RelativeLayout. The
 * constructors call init, which reads the image size, the image cap and the available width from
 * XML attributes. Each call to setImages rebuilds the children from an Order, placing each image
 * by its left margin and loading it with Picasso. A null or empty order gets a single placeholder
 * child instead.
 */
package com.elrelia.orders.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.elrelia.R;
import com.elrelia.model.Order;
import com.squareup.picasso.Picasso;

public class RoundedImagesStackView extends RelativeLayout {
    /**
     * Used as the cap when max_num_of_images is not set, and as the multiplier for the default
     * width.
     */
    private static final int DEFAULT_MAX_IMAGES = 5;
    /**
     * Diameter of each image in pixels, taken from order_image_size; it is 0 when the attribute is
     * absent.
     */
    private int orderImageSize;
    private int border;
    private int maxNumberOfImages;
    /**
     * Horizontal space in pixels that the images may use. The left edge of the last image plus its
     * size must stay below this value.
     */
    private int stackViewWidth;

    public RoundedImagesStackView(Context context) {
        this(context, null);
    }
    public RoundedImagesStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public RoundedImagesStackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public void init(AttributeSet attrs) {
        if (attrs == null) {
            orderImageSize = 50;
        }
        TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.RoundedImagesStackView, 0, 0);
        try {
            orderImageSize = typedArray.getDimensionPixelSize(R.styleable.RoundedImagesStackView_order_image_size, 0);
            maxNumberOfImages = typedArray.getInteger(R.styleable.RoundedImagesStackView_max_num_of_images, DEFAULT_MAX_IMAGES);
            // The default width depends on orderImageSize, so order_image_size must be read first.
            // For example, a size of 40px gives a default width of 200px.
            stackViewWidth = typedArray.getDimensionPixelSize(R.styleable.RoundedImagesStackView_stack_view_width, orderImageSize * DEFAULT_MAX_IMAGES);
            // The border width comes from a dimension resource rather than an attribute, so every
            // instance uses the same border.
            border = getResources().getDimensionPixelOffset(R.dimen.order_type_image_border);
        } finally {
            // Recycling in finally returns the TypedArray even if one of the lookups throws.
            typedArray.recycle();
        }
    }

    public void setImages(Order order) {
        // Clearing first makes repeated calls replace the images instead of appending more.
        if (getChildCount() > 0)
            removeAllViews();

        if (order == null || order.getTotalItemQuantity() == 0) {
            // placeholder uses this package's RoundedImageView
            RoundedImageView image = new RoundedImageView(getContext());
            addView(image);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image.getLayoutParams();
            image.setLayoutParams(params);
            params.height = orderImageSize;
            return;
        }

        int offset = 0;
        int imageXOffset = 0;
        // This is the width left after n+1 half-image steps. For example, with width 200, size 40
        // and quantity 3: 200 - 4*40/2 = 120 is left, 120/3 = 40 per image, which is then capped
        // at 40/3 = 13.
        int padding = stackViewWidth - (order.getTotalItemQuantity() + 1) * orderImageSize/2;

        if (padding > 0 && order.getTotalItemQuantity() > 0) {
            padding = padding / order.getTotalItemQuantity();
            // Capping the padding at a third of the size keeps each step at most 5/6 of an image,
            // so neighbouring images always overlap.
            padding = (padding > orderImageSize/3) ? orderImageSize/3 : padding;
        }
        else {
            padding = 0;
        }

        for (; offset < order.getTotalItemQuantity(); offset++) {
            // Stops as soon as the next image would not fit. With step 33, size 40 and width 200,
            // lefts 0 to 132 fit, while 165+40 reaches 200 and ends the loop.
            if(stackViewWidth <= imageXOffset + orderImageSize) return;
            if(offset >= maxNumberOfImages) break;

            // Fully qualified because this package has its own RoundedImageView with the same
            // simple name.
            com.makeramen.roundedimageview.RoundedImageView image = new com.makeramen.roundedimageview.RoundedImageView(getContext());
            image.setBorderWidth(Float.valueOf(border));
            image.setBorderColor(ColorStateList.valueOf(Color.WHITE));
            image.setOval(true);
            image.mutateBackground(true);
            addView(image);

            // addView has already assigned default RelativeLayout params, which makes this cast
            // valid.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image.getLayoutParams();
            params.height = orderImageSize;
            params.width = orderImageSize;
            // Later children are drawn over earlier ones, so each image partly covers the previous
            // one.
            params.leftMargin = imageXOffset;
            image.setLayoutParams(params);
            // load the image
            Picasso.with(image.getContext())
                    .load(order.getItemImageURL(offset, orderImageSize))
                    .error(R.drawable.p_no_image)
                    .into(image);

            // Each image starts half a size plus the padding to the right of the previous one.
            imageXOffset += orderImageSize / 2 + padding;
        }
    }
}
