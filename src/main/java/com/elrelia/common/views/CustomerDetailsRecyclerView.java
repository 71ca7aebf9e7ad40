/*
 * Clears focus inside the list when it scrolls while the latest touch event was a drag. Scrolls
 * that follow a down, up or cancel event, or that happen before any touch, leave focus as it is.
 */
package com.elrelia.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.wellavan.views.recycler.DetailsRecyclerView;

public class CustomerDetailsRecyclerView extends DetailsRecyclerView {

	boolean userIntercept = false;
	
	public CustomerDetailsRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomerDetailsRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomerDetailsRecyclerView(Context context) {
		super(context);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		
		if (userIntercept) {
			clearFocus();
		}
	}

	/**
	 * Every touch event overwrites the flag, so it stays true only from a move until the next
	 * event that is not a move.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			userIntercept = true;
		} else {
			userIntercept = false;
		}
		
		return super.onTouchEvent(ev);
	}
}
