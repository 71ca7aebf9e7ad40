/*
 * A RelativeLayout base for list item views that adds nothing. Its three constructors forward
 * their arguments to the matching RelativeLayout constructors.
 */
package com.elrelia.product.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ListItemView extends RelativeLayout {
	public ListItemView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public ListItemView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public ListItemView(final Context context) {
		super(context);
	}
}
