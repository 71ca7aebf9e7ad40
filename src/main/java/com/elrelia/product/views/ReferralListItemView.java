/*
 * A list row that shows a referral offer: image, title, description, a share button and a hide
 * button. onFinishInflate finds the views and applies fonts. setReferral binds a Product and wires
 * both buttons to the given presenter, passing the row's item and section positions. The image
 * view's tag holds the last large-image name, so setImage can skip reloading the same image.
 */
package com.elrelia.product.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellavan.ioc.Container;
import com.wellavan.utils.HPTypeface;
import com.wellavan.views.RoundedButton;
import com.elrelia.ElreliaApplication;
import com.elrelia.R;
import com.elrelia.model.Product;
import com.elrelia.presenter.OfferListPresenter;
import com.elrelia.presenter.ProductListPresenter;

public class ReferralListItemView extends ListItemView {

    /**
     * Drawn through the icons font on the hide button.
     */
    private static final String REMOVE_ICON = "Z";
    private RoundedButton shareButton;
    private TextView hideButton;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView imageView;

    public ReferralListItemView(Context context) {
        super(context);
    }

    public ReferralListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReferralListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        imageView = (ImageView) findViewById(R.id.referral_image);
        titleView = (TextView) findViewById(R.id.title);
        subtitleView = (TextView) findViewById(R.id.subtitle);
        shareButton = (RoundedButton) findViewById(R.id.share);
        shareButton.setBackgroundColor(getResources().getColor(R.color.primary_white));
        hideButton = (TextView) findViewById(R.id.hide_button);
        hideButton.setText(REMOVE_ICON);

        HPTypeface tf= Container.obtain(HPTypeface.class);
        tf.setIconsFontOn(hideButton);
        tf.setRegularFontOn(titleView, subtitleView, shareButton);
    }

    /**
     * Listeners are replaced on every bind, so a recycled row reports its current positions and
     * presenter.
     */
    public void setReferral(Product product, final int itemPosition, final int sectionPosition, final ProductListPresenter presenter) {
        setImage(product);

        titleView.setText(product.getName());
        subtitleView.setText(product.getDescription());
        shareButton.setText(product.getButtonText());
        shareButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                presenter.selectItem(itemPosition, sectionPosition);
            }
        });
        hideButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View view) {
                // Only an OfferListPresenter can hide the offer; with any other presenter the
                // click does nothing.
                if (presenter instanceof OfferListPresenter) {
                    ((OfferListPresenter) presenter).hideReferralOffer();
                }
            }
        });
    }

    protected void setImage(Product product) {
        Object tag = imageView.getTag();
        // && binds tighter than ||: the image reloads when there is no tag yet, or when the tag
        // differs and the new name is non-null. For example tag "a" with new "b" reloads, and tag
        // "a" with new null keeps the image.
        if ((tag == null) || !tag.equals(product.getLargeImage()) && product.getLargeImage() != null) {
            int imageResourcesId = ElreliaApplication.getAppFacade().getImageResourcesId(product.getLargeImage());
            // 0 is not a valid Android resource id, so a failed lookup falls back to the default
            // referral background.
            if (imageResourcesId == 0) {
                imageResourcesId = R.drawable.referral_banner_background;
            }
            imageView.setImageResource(imageResourcesId);
            imageView.setTag(product.getLargeImage());
        }
    }

    /**
     * As with the product row, the cast needs list_item_referral to have this class as its root,
     * and the caller attaches the view.
     */
    public static ReferralListItemView inflate(ViewGroup parent) {
        return (ReferralListItemView) LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_referral, parent, false);
    }
}
