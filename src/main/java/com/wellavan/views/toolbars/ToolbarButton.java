/*
 * Shows a toolbar icon, either a drawable or a text glyph, with an optional long-press toast and
 * click debouncing. init reads the styled attributes, onFinishInflate builds the child view and
 * long-click handler from them, and changeTo swaps the drawable and toast later.
 * setOnClickListener stores the caller's listener and registers this view instead, so every click
 * passes through onClick's one-second filter.
 */
package com.wellavan.views.toolbars;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wellavan.android.R;
import com.wellavan.ioc.Container;
import com.wellavan.utils.HPTypeface;

public class ToolbarButton extends RelativeLayout implements View.OnClickListener {

    /**
     * Minimum gap in milliseconds between two accepted clicks.
     */
    private static final int ON_CLICK_DELAY = 1000;
    private String toastString;
    private String iconString;
    private Drawable iconDrawable;
    private int iconDimen;
    private int iconTint;
    private boolean hasIconTint;
    private ImageView imageView;
    private OnClickListener onClickListener;
    private long lastClickTime;

    public ToolbarButton(Context context) {
        super(context);
        init(null);
    }

    public ToolbarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ToolbarButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        final TypedArray a = getContext()
                .getTheme()
                .obtainStyledAttributes(attrs,
                        R.styleable.ToolbarButton,
                        0, 0
                );
        // The TypedArray is recycled in finally, so it is released even if reading an attribute
        // throws.
        try {
            toastString = a.getString(R.styleable.ToolbarButton_long_press_toast);
            iconString = a.getString(R.styleable.ToolbarButton_icon_string);
            iconDrawable = a.getDrawable(R.styleable.ToolbarButton_icon_drawable);
            // Without an icon_tint attribute no tint is applied in onFinishInflate.
            hasIconTint = a.hasValue(R.styleable.ToolbarButton_icon_tint);
            iconTint = a.getInteger(R.styleable.ToolbarButton_icon_tint, -1);
        } finally {
            a.recycle();
        }

        iconDimen = getResources().getDimensionPixelSize(R.dimen.toolbar_icon_size);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The long-press handler is only installed if a toast was set by XML at inflation; a toast
        // added later through changeTo has no handler to show it.
        if (!TextUtils.isEmpty(toastString)) {
            setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int location[] = new int[2];
                    Rect rect = new Rect();
                    ToolbarButton.this.getLocationOnScreen(location);
                    ToolbarButton.this.getWindowVisibleDisplayFrame(rect);
                    int width = ToolbarButton.this.getWidth();
                    int height = ToolbarButton.this.getHeight();

                    int middlePoint = location[1] + height / 2;
                    int screenWidth = ToolbarButton.this.getResources().getDisplayMetrics().widthPixels;

                    Toast toast = Toast.makeText(ToolbarButton.this.getContext(), toastString, Toast.LENGTH_SHORT);
                    // If the button's vertical centre lies within the visible frame height, the
                    // toast is pinned to the top right, shifted by the button height. Its x offset
                    // is the distance from the button's centre to the right screen edge: with a
                    // screen width of 1080, a left edge of 980 and a width of 100, that is 1080 −
                    // 980 − 50 = 50.
                    if (middlePoint < rect.height()) {
                        toast.setGravity(Gravity.TOP | Gravity.RIGHT, (screenWidth - location[0]) - (width / 2), height);
                    } else {
                        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, height);
                    }
                    toast.show();
                    return true;
                }
            });
        }

        // A drawable takes precedence over icon_string; when there is none, the text glyph is used
        // and imageView stays null.
        if (iconDrawable != null) {
            imageView = new ImageView(getContext());
            LayoutParams params = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(CENTER_IN_PARENT);
            params.leftMargin = 0;
            addView(imageView, params);
            imageView.setImageDrawable(iconDrawable);

            // Both limits use the same dimension, so the icon fits a square box and CENTER_INSIDE
            // keeps its aspect ratio.
            imageView.setMaxWidth(getResources().getDimensionPixelSize(R.dimen.toolbar_min_icon_width));
            imageView.setMaxHeight(getResources().getDimensionPixelSize(R.dimen.toolbar_min_icon_width));
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        } else {
            TextView iconText = (TextView) LayoutInflater
                    .from(getContext())
                    .inflate(R.layout.toolbar_layout_font_icon, null, false);

            addView(iconText);

            if (!isInEditMode()) {
                iconText.setTypeface(Container.obtain(HPTypeface.class).getIconsTypeface());
            }
            iconText.setText(iconString);
        }

        // Tint only applies to a drawable icon, since the text glyph has no ImageView.
        if (hasIconTint && imageView != null) {
            setImageViewTint(iconTint);
        }
    }

    /**
     * A null toast is stored as an empty string. When the button shows a text glyph, the new
     * drawable is kept but not displayed, because no ImageView exists.
     */
    public void changeTo(int iconRes, String toast) {
        this.toastString = toast == null ? "" : toast;
        this.iconDrawable = getResources().getDrawable(iconRes);

        if (imageView != null) {
            imageView.setImageDrawable(iconDrawable);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        super.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (onClickListener != null) {
            // lastClickTime starts at 0, so the first click passes. With a click accepted at
            // t=5000, a click at 5600 is dropped and one at 6100 is accepted; dropped clicks don't
            // reset the timer.
            if ((System.currentTimeMillis() - lastClickTime) < ON_CLICK_DELAY) return;
            lastClickTime = System.currentTimeMillis();
            onClickListener.onClick(v);
        }
    }

    /**
     * Only works for a drawable icon; with a text glyph imageView is null.
     */
    public void setImageViewTint(@ColorInt int colorCode) {
        imageView.setColorFilter(colorCode);
    }

    public ImageView getImageView() {
        return imageView;
    }
}
