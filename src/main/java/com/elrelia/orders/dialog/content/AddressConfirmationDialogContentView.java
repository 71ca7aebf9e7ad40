/*
 * Builds the address-confirmation dialog body: one editable main address at the top, a heading,
 * then a selectable row for each alternative address the presenter holds. Typing in the main
 * address selects it and pushes each change to the presenter. Checking any row's radio button
 * deselects the others and reports the choice to the presenter. All rows live in one list whose
 * order matches the presenter's address indices shifted by one. setContentView must run after
 * inflation, because the list and containers are only set up then.
 */
package com.elrelia.orders.dialog.content;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellavan.dialogs.content.DialogContentView;
import com.wellavan.dialogs.content.RequestDialogContentView;
import com.wellavan.ioc.Container;
import com.wellavan.utils.DimensionUtils;
import com.wellavan.utils.HPTypeface;
import com.elrelia.R;
import com.elrelia.model.Address;
import com.elrelia.orders.dialog.OrderConfirmationDialogPresenterView;
import com.elrelia.orders.dialog.items.AddressChooserDialogListItem;
import com.elrelia.presenter.OrderConfirmationDialogPresenter;

import java.util.ArrayList;

public class AddressConfirmationDialogContentView extends
		RequestDialogContentView<OrderConfirmationDialogPresenter, OrderConfirmationDialogPresenterView>
		implements CompoundButton.OnCheckedChangeListener {

    /**
     * Holds the main address row and the heading; alternative rows go into their own container.
     */
    private ViewGroup containerHeader;
	/**
	 * Every row built, main row first at index 0 and alternatives after it in presenter order;
	 * onCheckedChanged relies on this order to map a row back to a presenter index.
	 */
	private ArrayList<AddressChooserDialogListItem> addressItems;
	private ViewGroup alternativeAddressesContainer;

    public AddressConfirmationDialogContentView(Context context) {
        super(context);
    }

    public AddressConfirmationDialogContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AddressConfirmationDialogContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Inflates the layout without attaching it to the parent; the cast succeeds only if the layout
     * root is a DialogContentView.
     */
    public static DialogContentView inflate(LayoutInflater inflater, ViewGroup parent) {
        return (DialogContentView) inflater.inflate(R.layout.dialog_check_address_content,
                parent, false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // In the layout editor the lookups are skipped and the row list is never created.
        if (!isInEditMode()) {
            containerHeader = (ViewGroup) findViewById(R.id.check_address_container);
            alternativeAddressesContainer = (ViewGroup) findViewById(R.id.alternativeAddressesContainer);
            addressItems = new ArrayList<>();
        }
    }

    @Override
    public void setContentView(OrderConfirmationDialogPresenter presenter) {
        super.setContentView(presenter);
        setDialogTitleTextColor(getResources().getColor(R.color.address_confirmation_title));

        createView(presenter);
    }

    private void createView(OrderConfirmationDialogPresenter presenter) {
        // Rows are built only once: a non-empty list means an earlier call already filled the
        // containers, so later setContentView calls keep the existing rows and their text.
        if (addressItems.size() == 0) {
            addressItems.clear();

            containerHeader.removeAllViews();
            alternativeAddressesContainer.removeAllViews();
            HPTypeface typeface = Container.obtain(HPTypeface.class);

            final AddressChooserDialogListItem mainAddressItem = AddressChooserDialogListItem.inflate(this);
            TextWatcher addressLine1TextWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Editing the main address counts as choosing it, so its row is marked
                    // selected before the new text goes to the presenter.
                    mainAddressItem.setAddressSelected(true);
                    AddressConfirmationDialogContentView.this.presenter.setAddressLine1(editable.toString());
                }
            };

            TextWatcher addressLine2TextWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    mainAddressItem.setAddressSelected(true);
                    AddressConfirmationDialogContentView.this.presenter.setAddressLine2(editable.toString());
                }
            };

            TextWatcher deliveryNotesTextWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Delivery notes go to the presenter but, unlike the address lines, do not
                    // select the main row.
                    AddressConfirmationDialogContentView.this.presenter.setDeliveryNotes(editable.toString());
                }
            };

            String addressLine1 = presenter.getAddressLine1();
            String addressLine1Hint = presenter.getAddressLine1Hint();
            String addressLine2 = presenter.getAddressLine2();
            String addressLine2Hint = presenter.getAddressLine2Hint();
            String postcode = presenter.getPostcode();
            String deliveryNotes = presenter.getDeliveryNotes();
            int deliveryNotesMaxSize = presenter.getDeliveryNotesMaxSize();

            // Only the main row receives the current delivery notes, their size limit and the
            // three watchers; this view listens to its radio button as it does for every other
            // row.
            mainAddressItem.setViewContent(false, addressLine1, addressLine1Hint, addressLine2,
                    addressLine2Hint, postcode, deliveryNotes, deliveryNotesMaxSize, true, this,
					addressLine1TextWatcher, addressLine2TextWatcher, deliveryNotesTextWatcher);
            mainAddressItem.showSeparators(true, false);
            containerHeader.addView(mainAddressItem);
            addressItems.add(mainAddressItem);

            TextView headingTV = new TextView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            // The value returned by dpToPx for 10 is used as the heading's margin on all four
            // sides.
            int dpPointsInPixels = (int) DimensionUtils.dpToPx(containerHeader, 10);
            params.setMargins(dpPointsInPixels, dpPointsInPixels, dpPointsInPixels, dpPointsInPixels);
            headingTV.setLayoutParams(params);
            headingTV.setText(presenter.getAlternativeAddressHeading());
			headingTV.setTextColor(getResources().getColor(R.color.dialog_address_select_address_text));
            typeface.setBoldFontOn(headingTV);
            containerHeader.addView(headingTV);

            // Alternative rows carry the presenter's address text and the shared hints, but no
            // delivery notes, no limit and no watchers, so their text never reaches the presenter
            // through a watcher.
            for (int i = 0 ; i < presenter.getAddressCount(); i++) {
                AddressChooserDialogListItem item = AddressChooserDialogListItem.inflate(this);
                Address address = presenter.getAddress(i);
                item.setViewContent(false, address.getLine1(), presenter.getAddressLine1Hint(),
                        address.getLine2(), presenter.getAddressLine2Hint(), address.getPostcode(), null, 0,
						false,this, null, null, null);
                item.showSeparators(true, true);
                alternativeAddressesContainer.addView(item);

                addressItems.add(item);
            }
        }
    }

    @Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
		if(b) {
			for (AddressChooserDialogListItem addressItem : addressItems) {
				if (addressItem.getRadioButton() == compoundButton) {
					if (addressItem.isMainAddress()) {
						presenter.setAddressLine1(addressItem.getAddressTextLine1());
						presenter.setAddressLine2(addressItem.getAddressTextLine2());
					} else {
						presenter.setSelectedAddress(addressItems.indexOf(addressItem) - 1);
					}
				} else {
                    addressItem.setAddressSelected(false);
				}
			}
		}
	}

    /**
     * Uses the presenter's color for this button only when the index is below its action count and
     * a color is reported for it; otherwise the base class decides.
     */
    @Override
    public int getButtonColorResId(OrderConfirmationDialogPresenter model, int index) {
        if (model.getActionCount() > index && model.hasActionColor(index)) {
            return model.getActionColor(index);
        }
        return super.getButtonColorResId(model, index);
    }
}
