/*
 * A TextView that shows an item count such as "3x", hides itself at zero, and can play a scale
 * animation. Styled attributes read once at construction choose a circular background, padding,
 * and whether an x is shown and on which side. update sets the text and, if asked, the visibility.
 * updateWithAnimation also starts the scale animation, whose end listener sets the visibility
 * again from the stored quantity.
 */
package com.elrelia.product.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.wellavan.ioc.Container;
import com.wellavan.utils.HPTypeface;
import com.elrelia.R;

public class QuantityView extends TextView {

    Animation animScale;
    boolean appendX;
    boolean displayAsCircle;
    private int quantity;
    boolean showX;
    boolean usePadding;

    public QuantityView(Context context) {
        super(context);
        initializeView (null);
    }

    public QuantityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeView (attrs);
    }

    public QuantityView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeView (attrs);
    }

    private void initializeView(AttributeSet attrs) {
        // In the layout editor nothing is read, so the flags keep their Java default of false and
        // animScale stays null.
        if (isInEditMode()) return;

        TypedArray styledAttributes = this.getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.QuantityView, 0, 0);
        // The indices are positions in the R.styleable.QuantityView array. Defaults: no circle,
        // padding on, x shown, x appended.
        this.displayAsCircle = styledAttributes.getBoolean(2, false);
        this.usePadding = styledAttributes.getBoolean(0, true);
        this.showX = styledAttributes.getBoolean(3, true);
        this.appendX = styledAttributes.getBoolean(1, true);

        if (this.displayAsCircle) {
            setBackgroundResource(R.drawable.quantity_view_background_circular);
        }

        if (this.usePadding) {
            // Converts dp to pixels; at density 2 this gives 16 px horizontally and 4 px
            // vertically.
            float density = this.getContext().getResources().getDisplayMetrics().density;
            int paddingHorizontal = (int)(8.0F * density);
            int paddingVertical = (int)(2.0F * density);
            setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
        }

        HPTypeface hpTypeface = (HPTypeface)Container.obtain(HPTypeface.class);
        setTypeface(hpTypeface.getRegularTypeface());
        setWillNotDraw(false);

        // The scale animation resource is chosen to match whether padding is used.
        if (this.usePadding) {
            this.animScale = AnimationUtils.loadAnimation(this.getContext(), R.anim.price_scale);
        } else {
            this.animScale = AnimationUtils.loadAnimation(this.getContext(), R.anim.price_scale_unpadded);
        }
        this.animScale.setAnimationListener (new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Uses the quantity at the time the animation ends, so a count set to 0
                // mid-animation hides the view once it finishes.
                QuantityView.this.updateVisibility(QuantityView.this.quantity);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });
    }

    /**
     * With updateView false only the text changes and visibility stays. With 3: showX and appendX
     * give "3x", appendX false gives "x3", showX false gives "3".
     */
    public void update(int quantity, boolean updateView) {
        this.quantity = quantity;
        if (updateView) {
            updateVisibility(quantity);
        }

        if (showX) {
            setText(String.format(appendX?"%dx":"x%d", quantity));
        } else {
            setText(String.format("%d", quantity));
        }
    }

    private void updateVisibility (int quantity) {
        if (quantity == 0) {
            setVisibility (View.GONE);
        } else {
            setVisibility (View.VISIBLE);
        }
    }

    public void updateWithAnimation(int quantity) {
        // Only positive counts animate; zero just updates, which hides the view.
        if (quantity > 0) {
            update(quantity, true);
            startAnimation(animScale);
        } else {
            update(quantity, true);
        }
    }

    public int getQuantity() {
        return quantity;
    }
}
