/*
 * Fills the order-confirmation dialog with rows from the presenter in a fixed order: address, an
 * optional schedule, collection, delivery, an add-to-calendar toggle and the total. The payment
 * text is set after the rows. The calendar toggle can be turned on only when the calendar
 * permissions allow it, and each accepted change goes back to the presenter. The views are found
 * in onFinishInflate, so setContentView must come after inflation.
 */
package com.elrelia.orders.dialog.content;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.wellavan.dialogs.content.DialogContentView;
import com.wellavan.dialogs.content.RequestDialogContentView;
import com.wellavan.ioc.Container;
import com.wellavan.utils.HPTypeface;
import com.elrelia.R;
import com.elrelia.orders.dialog.OrderConfirmationDialogPresenterView;
import com.elrelia.orders.dialog.items.OrderDetailDialogAddToCalendarItem;
import com.elrelia.orders.dialog.items.OrderDetailDialogListItem;
import com.elrelia.presenter.OrderConfirmationDialogPresenter;

public class OrderConfirmationDialogContentView extends
		RequestDialogContentView<OrderConfirmationDialogPresenter, OrderConfirmationDialogPresenterView> {

    private ViewGroup container;
    private TextView paymentInformation;

    public OrderConfirmationDialogContentView(Context context) {
        super(context);
    }

    public OrderConfirmationDialogContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OrderConfirmationDialogContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Inflates the order layout unattached; the layout root must be a DialogContentView for the
     * cast to succeed.
     */
    public static DialogContentView inflate(LayoutInflater inflater, ViewGroup parent) {
	    return (DialogContentView) inflater.inflate(R.layout.dialog_order_content, parent, false);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        if (!isInEditMode()) {
            container = (ViewGroup) findViewById(R.id.order_detail_container);
            paymentInformation = (TextView) findViewById(R.id.payment_information);
            // The regular font is applied once at inflation, not on each setContentView.
            Container.obtain(HPTypeface.class).setRegularFontOn(paymentInformation);
        }
    }

	@Override public void setContentView(OrderConfirmationDialogPresenter presenter) {
		super.setContentView(presenter);
        setDialogTitleTextColor(getResources().getColor(R.color.primary_text));

        // Each row is a freshly inflated item added to the container in turn, so the order of
        // these blocks is the order on screen.
        OrderDetailDialogListItem addressItem = OrderDetailDialogListItem.inflate(this);
        addressItem.setViewContent(presenter.getAddressIcon(), presenter.getAddressText(), null);
        addressItem.showSeparators(false, true);
        container.addView(addressItem);

		// The schedule row appears only when the presenter returns non-null schedule text; an
		// empty string still produces a row.
		if (presenter.getScheduleText() != null) {
			OrderDetailDialogListItem scheduleItem = OrderDetailDialogListItem.inflate(this);
			scheduleItem.setViewContent(presenter.getScheduleIcon(), presenter.getScheduleText(), null);
			scheduleItem.showSeparators(false, false);
			container.addView(scheduleItem);
		}

        OrderDetailDialogListItem collectionItem = OrderDetailDialogListItem.inflate(this);
        collectionItem.setViewContent(presenter.getCollectionIcon(), presenter.getCollectionText(),
                presenter.getCollectionTimeText());
        collectionItem.showSeparators(false, false);
        container.addView(collectionItem);

		OrderDetailDialogListItem deliveryItem = OrderDetailDialogListItem.inflate(this);
		deliveryItem.setViewContent(presenter.getDeliveryIcon(), presenter.getDeliveryText(),
				presenter.getDeliveryTimeText());
		deliveryItem.showSeparators(false, false);
		container.addView(deliveryItem);

		final OrderDetailDialogAddToCalendarItem calendarItem = OrderDetailDialogAddToCalendarItem.inflate(this);
		// Both write and read calendar permission must be granted. The result is captured once
		// here and reused by the listener, so a permission granted later only counts the next time
		// this content is set.
		final boolean permissionGranted = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;

		// Runtime calendar permissions only matter above API 22
		boolean isChecked = presenter.isCalendarChecked() && Build.VERSION.SDK_INT >  22 && permissionGranted
                 || presenter.isCalendarChecked() && Build.VERSION.SDK_INT <= 22;
		// The starting state uses the presenter's flag as it is on API 22 and below. Above API 22
		// the box starts checked only if the flag is set and the permission was granted, so a flag
		// of true without permission shows the box unchecked.
		calendarItem.setViewContent(isChecked, presenter.getCalendarCheckText(),
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // When permission is missing, the box is unchecked again and the presenter
                        // is not updated (setChecked inside this callback does not call it again).
                        if (Build.VERSION.SDK_INT > 22 && isChecked && !permissionGranted) {
                            // The user is told to enable the permission in the app settings; no
                            // permission request is made from here.
                            Snackbar.make(OrderConfirmationDialogContentView.this, "Please enable calendar permissions in the settings for this app", Snackbar.LENGTH_LONG).show();
                            buttonView.setChecked(false);
                        } else {
                            presenter.setCalendarChecked(isChecked);
                        }
                    }
                });
		calendarItem.showSeparators(false, true);
		container.addView(calendarItem);

        OrderDetailDialogListItem totalItem = OrderDetailDialogListItem.inflate(this);
        totalItem.setViewContent(presenter.getTotalIcon(), presenter.getTotalText(), null);
        totalItem.showSeparators(false, false);
        container.addView(totalItem);

        // The payment text goes into the view found at inflation rather than into a row.
        paymentInformation.setText(presenter.getPaymentInformation());
	}
}
