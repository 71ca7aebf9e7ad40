/*
 * A horizontal scroll view whose vertical offset follows an animation fraction. Each measure pass
 * records the measured height. setYInterpolator moves the view down by that fraction of its
 * height, so 0 keeps it in place and 1 shifts it by a full height.
 */
package com.elrelia.product.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import com.wellavan.animations.YInterpolable;

public class VerticallySlidingHorizontalScrollView extends HorizontalScrollView implements YInterpolable {
    private float height;

    public VerticallySlidingHorizontalScrollView(Context context) {
        super(context);
    }

    public VerticallySlidingHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticallySlidingHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // This is the final measured height.
        height = getMeasuredHeight();
    }

    @Override
    public void setYInterpolator(float interpolation) {
        // With a measured height of 200 and an interpolation of 0.5, Y becomes 100. Before the
        // first measure the height is 0, so the view does not move.
        this.setY(height * interpolation);
    }

}
