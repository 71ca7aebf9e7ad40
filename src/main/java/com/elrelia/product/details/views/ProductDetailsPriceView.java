/*
 * An auto-fitting text view that shows a price string in the light Roboto font. It removes ".00"
 * and can draw the part from the decimal point onward raised and at half size. An empty or null
 * price hides the view, and any other price shows it again.
 */
package com.elrelia.product.details.views;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.AttributeSet;
import android.view.View;

import com.wellavan.ioc.Container;
import com.wellavan.utils.HPTypeface;
import com.wellavan.utils.RobotoTypeface;

import me.grantland.widget.AutofitTextView;

public class ProductDetailsPriceView extends AutofitTextView {

	public ProductDetailsPriceView(Context context) {
		super(context);
		init();
	}

	public ProductDetailsPriceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ProductDetailsPriceView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// The font lookup is skipped in the layout editor.
		if (isInEditMode() == true) {
			return;
		}
		setTypeface(Container.obtain(HPTypeface.class).getTypeface(RobotoTypeface.ROBOTO_FONT.ROBOTO_LIGHT));
	}

	public void setPrice(final String price, final boolean superScript) {
		// hide view if there is no price
		if (TextUtils.isEmpty(price)) {
			setVisibility(View.GONE);
			return;
		}

		// Every ".00" in the string is removed, not only a trailing one. For example, "£12.00"
		// becomes "£12", which then has no point and gets no superscript.
		final String cleanPrice = price.replace(".00", "");

		final int flags = Spannable.SPAN_INCLUSIVE_INCLUSIVE;
		final SpannableStringBuilder sb = new SpannableStringBuilder(cleanPrice);
		// With superScript set, the spans run from the point to the end, so "£12.50" shows ".50"
		// raised at half size.
		if (cleanPrice.indexOf('.') != -1 && superScript) {
			sb.setSpan(new SuperscriptSpan(), cleanPrice.indexOf('.'), cleanPrice.length(), flags);
			sb.setSpan(new RelativeSizeSpan(0.5f), cleanPrice.indexOf('.'), cleanPrice.length(), flags);
		}

		setText(sb);
		setVisibility(View.VISIBLE);
	}
}
