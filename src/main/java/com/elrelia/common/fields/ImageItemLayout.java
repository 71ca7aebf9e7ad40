/*
 * Displays an ImageItem's drawable resource in one image view, with no read-only or click
 * behaviour.
 */
package com.elrelia.common.fields;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elrelia.R;
import com.elrelia.account.model.ImageItem;

public class ImageItemLayout extends FieldLayout {

    public ImageItemLayout(Context context) {
        super(context);
    }

    public ImageItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static ImageItemLayout inflate(ViewGroup parent) {
        return (ImageItemLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.field_image_item, parent, false);
    }

    @Override
    public void setField(Object field) {

        // The argument must be an ImageItem or the cast throws; a null argument fails at the
        // getter.
        final ImageItem imageItem = (ImageItem) field;
        // The image view is looked up on each call because nothing is cached at inflation.
        final ImageView image = (ImageView) findViewById(R.id.image);

        image.setImageDrawable(getResources().getDrawable(imageItem.getImageResource()));

    }

    @Override
    public void setReadOnly() {

    }

    @Override
    public void performOnClick(View v) {

    }
}
