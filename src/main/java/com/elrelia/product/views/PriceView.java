/*
 * A plain text view that shows a price in the regular Roboto font. It can draw the part from the
 * decimal point onward raised and at half size. Unlike ProductDetailsPriceView, it keeps ".00" and
 * never changes its own visibility. An empty or null price leaves the previous text in place.
 */
package com.elrelia.product.views;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.wellavan.ioc.Container;
import com.wellavan.utils.HPTypeface;
import com.wellavan.utils.RobotoTypeface;

public class PriceView extends TextView {

	public PriceView(Context context) {
		super(context);
		init();
	}

	public PriceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PriceView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// The font lookup is skipped in the layout editor.
		if (isInEditMode() == true) {
			return;
		}
		setTypeface(Container.obtain(HPTypeface.class).getTypeface(RobotoTypeface.ROBOTO_FONT.ROBOTO_REGULAR));
	}

	public void setPrice(final String price, final boolean superScript) {
		if (TextUtils.isEmpty(price)) {
			return;
		}

		final int flags = Spannable.SPAN_INCLUSIVE_INCLUSIVE;
		final SpannableStringBuilder sb = new SpannableStringBuilder(price);
		// With superScript set, "£3.99" shows ".99" raised at half size. A price without a point
		// is shown as given.
		if (price.indexOf('.') != -1 && superScript) {
			sb.setSpan(new SuperscriptSpan(), price.indexOf('.'), price.length(), flags);
			sb.setSpan(new RelativeSizeSpan(0.5f), price.indexOf('.'), price.length(), flags);
		}
		setText(sb);
	}
}
