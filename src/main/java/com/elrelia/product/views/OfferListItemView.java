/*
 * A list row for an offer Product. It shows a background image chosen from the offer's large-image
 * name and the offer description. It also shows a stripe with the offer name, in which amounts
 * such as "£10 OFF" are drawn bold and yellow through HTML. The image view's tag remembers the
 * last image name, so rebinding with the same image skips reloading.
 */
package com.elrelia.product.views;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellavan.ioc.Container;
import com.wellavan.utils.HPTypeface;
import com.elrelia.ElreliaApplication;
import com.elrelia.R;
import com.elrelia.model.Product;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OfferListItemView extends ListItemView {

	private ImageView imageView;
	private TextView stripeTextView;
	private TextView offerDescriptionView;

	public OfferListItemView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public OfferListItemView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public OfferListItemView(final Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		imageView = (ImageView) findViewById(R.id.offer_image);
		offerDescriptionView = (TextView) findViewById(R.id.offer_description);
		stripeTextView = (TextView) findViewById(R.id.offer_stripe_text);
		Container.obtain(HPTypeface.class).setRegularFontOn(stripeTextView, offerDescriptionView);
	}

	public void setOffer(final Product offer) {
		setImage(offer);
		stripeTextView.setText(htmlTransformation(offer.getName()), TextView.BufferType.SPANNABLE);
		offerDescriptionView.setText(offer.getDescription());
	}

	protected void setImage(final Product offer) {
		Object imageTag = imageView.getTag();
		// The tag holds the last image name; a missing tag or a different name loads the image
		// again.
		if (imageTag == null || imageTag.equals(offer.getLargeImage()) == false) {
			int imageResourcesId = ElreliaApplication.getAppFacade().getImageResourcesId(offer.getLargeImage());
			// An id of 0 is not a valid resource, so the default offer background is used instead.
			if (imageResourcesId == 0) {
				imageResourcesId = R.drawable.new_customer_offer_background;
			}
			imageView.setImageResource(imageResourcesId);
			// The tag stores the name even when the default background was used, so binding that
			// offer again does not look it up again.
			imageView.setTag(offer.getLargeImage());
		}
	}

	public static OfferListItemView inflate(final ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		return (OfferListItemView) inflater.inflate(R.layout.list_item_offer, parent, false);
	}

	private Spanned htmlTransformation(final String input) {
		// An empty or null name gives empty styled text.
		if (TextUtils.isEmpty(input)) {
			return Html.fromHtml("");
		}

		// Matches, for example, "£10 OFF": an optional character, digits, an optional character, a
		// space and capitals. Every match keeps its own text, shown bold and yellow.
		String moneyRegExp = "(.?[0-9]+.? [A-Z]+)";
		Pattern pattern = Pattern.compile(moneyRegExp);
		Matcher matcher = pattern.matcher(input);
		String stripeText = input;
		if (matcher.find()) {
			// replaceAll starts again from the beginning, so every match is wrapped, including the
			// one find located.
			stripeText = matcher.replaceAll("<b><font color='#ffdb4b'>$1</font></b>");
		}

		// The name itself is parsed as HTML, so any markup or entities in it are rendered rather
		// than shown as typed.
		Spanned fromHtml = Html.fromHtml(stripeText);
		return fromHtml;
	}
}
