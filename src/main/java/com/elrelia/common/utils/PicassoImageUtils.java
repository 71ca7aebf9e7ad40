/*
 * Loads product images into ImageViews with Picasso at the view's measured size, passing the same
 * dimensions to the Displayable's URL builder. When a view has no measured size yet (width or
 * height 0), each entry point registers a one-shot ViewTreeObserver listener. That listener
 * removes itself and calls the same method again after layout. The rectangular path also records
 * the last measured size in static fields.
 */
package com.elrelia.common.utils;

import android.os.Build;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.elrelia.model.Displayable;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class PicassoImageUtils {

    /**
     * Last non-zero size seen by the measuring rectangular loader. This is shared static state
     * that any caller may read or overwrite, and it holds 0 until the first measured load.
     */
    public static int productItemRowHeight;
    public static int productItemRowWidth;

    public static void setRectanglarImageFromProductToView(final Displayable displayable, final ImageView view, final Callback callback) {
        if (displayable == null || view == null) {
            return;
        }

        int rowWidth = view.getMeasuredWidth();
        int rowHeight = view.getMeasuredHeight();

        if (rowWidth == 0 || rowHeight == 0) {
            final ImageView fImageView = view;

            view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself first so the retry runs only once; returning
                    // true lets the pending draw go ahead.
                    fImageView.getViewTreeObserver().removeOnPreDrawListener(this);
                    PicassoImageUtils.setRectanglarImageFromProductToView(displayable, fImageView, callback);
                    return true;
                }
            });
            return;
        }

        productItemRowWidth = rowWidth;
        productItemRowHeight = rowHeight;

        setRectanglarImageFromProductToView(displayable, view, rowWidth, rowHeight, callback);
    }

    public static void setRectanglarImageFromProductToView(final Displayable displayable, final ImageView view, int rowWidth, int rowHeight, final Callback callback) {
        if (displayable == null || view == null) {
            return;
        }

        // This overload receives explicit sizes, so zero dimensions are dropped here instead of
        // waiting for layout.
        if (rowWidth == 0 || rowHeight == 0) {
            return;
        }

        String imageURL = displayable.getRectanglarImageURL(rowWidth, rowHeight);

        Picasso.with(view.getContext())
                .load(imageURL)
                .resize(rowWidth, rowHeight)
                .centerCrop()
                .into(view, callback);
    }

    public static void setSmallCircularImageFromProductToView(final Displayable displayable, final ImageView view) {
        if (displayable == null || view == null) {
            return;
        }

        int rowWidth = view.getMeasuredWidth();
        int rowHeight = view.getMeasuredHeight();

        if (rowWidth == 0 || rowHeight == 0) {
            final ImageView fImageView = view;

            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // removeGlobalOnLayoutListener is the name on levels below API 16; newer
                    // levels use removeOnGlobalLayoutListener.
                    if (Build.VERSION.SDK_INT < 16) {
                        fImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        fImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    PicassoImageUtils.setSmallCircularImageFromProductToView(displayable, fImageView);
                }
            });

            return;
        }

        String imageURL = displayable.getCircularImageURL(rowWidth);


        Picasso.with(view.getContext())
                .load(imageURL)
                .resize(rowWidth, rowWidth)
                .centerCrop()
                .into(view);

    }
}
