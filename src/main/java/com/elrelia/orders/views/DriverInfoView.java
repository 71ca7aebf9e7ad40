/*
 * Shows a driver message with an optional round avatar for an order map item, and hides the whole
 * view when there is no message to show. init inflates the layout into this view and, outside the
 * editor preview, looks up the avatar and text and applies the regular font. setField decides
 * visibility and text, then setDriverImage loads the avatar at the avatar's measured width. If the
 * avatar has not been measured yet, the load waits until after layout.
 */
package com.elrelia.orders.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellavan.ioc.Container;
import com.wellavan.utils.HPTypeface;
import com.elrelia.R;
import com.elrelia.presenter.item.OrderMapItem;
import com.squareup.picasso.Picasso;

public class DriverInfoView extends RelativeLayout {

    ImageView driverAvatar;
    TextView driverInfoTxtView;

    public DriverInfoView(final Context context) {
        super(context);
        init();
    }

    public DriverInfoView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DriverInfoView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.driver_info_view, this);

        if (isInEditMode()) {
            return;
        }

        driverAvatar = (ImageView) findViewById(R.id.driverAvatar);
        driverInfoTxtView = (TextView) findViewById(R.id.driverInfoTxtView);
        Container.obtain(HPTypeface.class).setRegularFontOn(driverInfoTxtView);
    }

    /**
     * Shown only when the item flags the message visible and the message is non-null and
     * non-empty. Both other cases hide the view and clear the text, so a reused view never shows a
     * previous message.
     */
    public void setField(final OrderMapItem item) {
        if(item.isDriverMessageVisible()) {
            final String driverMessage = item.getDriverMessage();
            if (driverMessage != null && !driverMessage.isEmpty()) {
                setDriverImage(item);
                setVisibility(View.VISIBLE);
                driverInfoTxtView.setText(driverMessage);
            } else {
                setVisibility(View.GONE);
                driverInfoTxtView.setText("");
            }
        } else {
            setVisibility(View.GONE);
            driverInfoTxtView.setText("");
        }
    }

    /**
     * Shows or hides the avatar together with its two circular background views, then loads the
     * image when visible.
     */
    public void setDriverImage(final OrderMapItem item) {
        if(!item.isDriverImageVisible()) {
            driverAvatar.setVisibility(GONE);
            findViewById(R.id.circleborderbackground).setVisibility(GONE);
            findViewById(R.id.circlebackground).setVisibility(GONE);
        } else {
            driverAvatar.setVisibility(VISIBLE);
            findViewById(R.id.circleborderbackground).setVisibility(VISIBLE);
            findViewById(R.id.circlebackground).setVisibility(VISIBLE);

            // The item builds the URL for this pixel width, and Picasso resizes to a square of
            // that width with centre crop, so the height only gates the load; for example,
            // measured 96x96 asks for a 96 URL resized to 96x96.
            int imageSize = driverAvatar.getMeasuredWidth();
            int imheight = driverAvatar.getMeasuredHeight();
            if (imageSize != 0 && imheight != 0) {
                String driverImageUrl = item.getDriverImageUrl(imageSize);
                Picasso.with(driverAvatar.getContext()).load(driverImageUrl).resize(imageSize,imageSize).placeholder(R.drawable.default_driver_picture).centerCrop().into(driverAvatar);
            } else {
                // Not measured yet: retry once the layout pass has run
                driverAvatar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // removeOnGlobalLayoutListener exists only from Jelly Bean, and older
                        // releases use the older name. The listener removes itself first so it
                        // fires once.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                            driverAvatar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            driverAvatar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                        // Retries with the new measurements; if the avatar is still unmeasured,
                        // another one-shot listener is added for the next layout pass.
                        setDriverImage(item);
                    }
                });
            }
        }
    }
}
