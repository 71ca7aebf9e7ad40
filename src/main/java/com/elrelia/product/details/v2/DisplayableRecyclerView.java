/*
 * A CustomerDetailsRecyclerView subclass that adds no behaviour of its own. Each of its three
 * constructors passes its arguments straight to the matching superclass constructor.
 */
package com.elrelia.product.details.v2;

import android.content.Context;
import android.util.AttributeSet;

import com.elrelia.common.views.CustomerDetailsRecyclerView;

public class DisplayableRecyclerView extends CustomerDetailsRecyclerView {

	public DisplayableRecyclerView(Context context) {
		super(context);
	}

	public DisplayableRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DisplayableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
