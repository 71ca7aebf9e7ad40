/*
 * Shows one address row in an address-choosing dialog: a radio button, two address lines, a
 * postcode and delivery notes. The row is inflated from a layout, then onFinishInflate looks up
 * the child views and the shared HPTypeface, so the setters work only after inflation.
 * setViewContent picks one of two looks from isMainAddress: editable lines with text watchers and
 * a length-limited notes field, or disabled read-only lines on a tinted background where empty
 * lines are hidden. Callers read the edited lines back through getAddressTextLine1 and
 * getAddressTextLine2.
 */
package com.elrelia.orders.dialog.items;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellavan.ioc.Container;
import com.wellavan.utils.HPTypeface;
import com.elrelia.R;

public class AddressChooserDialogListItem extends RelativeLayout {

    protected View topSeparator;
    protected View bottomSeparator;
    protected View deliveryNotesSeparator;

    protected EditText line1EditText;
    protected EditText line2EditText;
    protected TextView deliveryNotesEditText;
    protected TextView postCodeTextView;

    protected View backgroundView;

    protected HPTypeface typeface;
    protected RadioButton radioButton;

    /**
     * Set by setViewContent and read by isMainAddress(); it records which of the two looks the row
     * was last given.
     */
    boolean isMainAddress = false;

    public AddressChooserDialogListItem(Context context) {
        super(context, null);
    }

    public AddressChooserDialogListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AddressChooserDialogListItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Inflates with no parent and attachToRoot false, so the parent only supplies the Context and
     * the caller must add the returned view itself; the cast holds only if the layout's root is
     * this class.
     */
    public static AddressChooserDialogListItem inflate(ViewGroup parent) {
        final AddressChooserDialogListItem listItem = (AddressChooserDialogListItem)
                LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_choose_address_dialog_confirmation, null, false);
        return listItem;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // In the layout editor no lookups or typeface are done, so these fields stay null there.
        if (isInEditMode()) return;

        typeface = Container.obtain(HPTypeface.class);

        topSeparator = findViewById(R.id.top_separator);
        bottomSeparator = findViewById(R.id.bottom_separator);
        deliveryNotesSeparator = findViewById(R.id.deliveryNotesSeparator);

        radioButton = (RadioButton) findViewById(R.id.radioButton);

        line1EditText = (EditText) findViewById(R.id.line1EditText);
        line2EditText = (EditText) findViewById(R.id.line2EditText);
        // The cast requires an EditText for this id in the layout, although the field only needs
        // TextView methods.
        deliveryNotesEditText = (EditText) findViewById(R.id.deliveryNotesEditText);
        postCodeTextView = (TextView) findViewById(R.id.postCodeTextView);

        backgroundView = findViewById(R.id.background_container);
    }

    public void setViewContent(boolean isChecked, @NonNull String addressText1, @NonNull String addressHint1, @NonNull String addressText2,
                               @NonNull String addressHint2, @NonNull String addressPostcode,
                               @NonNull String deliveryNotes,
                               int deliveryNotesMaxLength, boolean isMainAddress,
                               CompoundButton.OnCheckedChangeListener radioButtonListener, TextWatcher addressTextWatcher1,
                               TextWatcher addressTextWatcher2, TextWatcher deliveryNotesWatcher) {

        // Stored before the branch so isMainAddress() reports the look chosen by the latest call.
        this.isMainAddress = isMainAddress;
        // The check state is set before the new listener is attached, so this call never reaches
        // the new listener; a listener attached by an earlier call still fires if the state
        // changes.
        radioButton.setChecked(isChecked);
        radioButton.setOnCheckedChangeListener(radioButtonListener);
        // Text and hints are filled the same way for both looks; only enabled state, visibility
        // and styling differ below.
        setAddressText(addressText1, addressHint1, addressText2, addressHint2, addressPostcode);


        if(isMainAddress) {
            line1EditText.setEnabled(true);
            line2EditText.setEnabled(true);
            deliveryNotesEditText.setEnabled(true);


            line1EditText.setTextColor(getResources().getColor(R.color.dialog_order_blue_text));
            line2EditText.setTextColor(getResources().getColor(R.color.dialog_order_blue_text));
            deliveryNotesEditText.setTextColor(getResources().getColor(R.color.dialog_order_blue_text));
            postCodeTextView.setTextColor(getResources().getColor(R.color.dialog_order_blue_text));

            // Colour 0 is fully transparent, which clears the tinted background that the read-only
            // look sets.
            backgroundView.setBackgroundColor(0);

            typeface.setRegularFontOn(line1EditText, line2EditText, deliveryNotesEditText);
            typeface.setBoldFontOn(postCodeTextView);


            topSeparator.setBackgroundColor(getResources().getColor(R.color.dialog_order_separators));
            deliveryNotesSeparator.setBackgroundColor(getResources().getColor(R.color.dialog_order_separators));

            deliveryNotesEditText.setText(deliveryNotes);
            deliveryNotesEditText.setHint("Delivery notes");
            // Caps typed or pasted notes at deliveryNotesMaxLength characters; with 140, the 141st
            // character is dropped. The notes were set above before this filter, so a longer
            // stored note is not cut. setFilters replaces any earlier filters on the field.
            InputFilter[] inputFilters = new InputFilter[]{new InputFilter.LengthFilter(deliveryNotesMaxLength)};
            deliveryNotesEditText.setFilters(inputFilters);

            // addTextChangedListener adds to the listeners already on a field rather than
            // replacing them.
            line1EditText.addTextChangedListener(addressTextWatcher1);

            line2EditText.addTextChangedListener(addressTextWatcher2);

            deliveryNotesEditText.addTextChangedListener(deliveryNotesWatcher);
        } else {
            // Read-only look: the lines cannot be edited and no watchers are attached.
            line1EditText.setEnabled(false);
            line2EditText.setEnabled(false);
            deliveryNotesEditText.setEnabled(false);


            // An empty line is hidden with GONE so it takes no space; a line with text is made
            // visible again, which matters when a row is reused.
            if(addressText1.isEmpty()){
                line1EditText.setVisibility(GONE);
            }else {
                line1EditText.setVisibility(VISIBLE);
            }
            if(addressText2.isEmpty()) {
                line2EditText.setVisibility(GONE);
            } else {
                line2EditText.setVisibility(VISIBLE);
            }
            deliveryNotesEditText.setVisibility(View.GONE);


            line1EditText.setTextColor(getResources().getColor(R.color.primary_text));
            line2EditText.setTextColor(getResources().getColor(R.color.primary_text));
            deliveryNotesEditText.setTextColor(getResources().getColor(R.color.primary_text));
            postCodeTextView.setTextColor(getResources().getColor(R.color.primary_text));

            backgroundView.setBackgroundColor(getResources().getColor(R.color.address_chooser_background));

            // Only regular fonts are applied in this look, so the postcode is not bold here.
            typeface.setRegularFontOn(line1EditText, line2EditText, postCodeTextView);

            topSeparator.setBackgroundColor(getResources().getColor(R.color.dialog_address_separator_top));
            deliveryNotesSeparator.setVisibility(GONE);
        }

        // A tap anywhere on the row checks its radio button; an already checked button is left
        // alone, so a tap never unchecks it.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!radioButton.isChecked()) {
                    radioButton.setChecked(true);
                }
            }
        });
    }

    /**
     * The fifth argument is shown as the postcode.
     */
    public void setAddressText(@NonNull String addressText1, @NonNull String addressHint1, @NonNull String addressText2, @NonNull String addressHint2, @NonNull String addressText3){
        line1EditText.setText(addressText1);
        line1EditText.setHint(addressHint1);
        line2EditText.setText(addressText2);
        line2EditText.setHint(addressHint2);
        postCodeTextView.setText(addressText3);
    }

    /**
     * Returns the field's current text, so it includes any edits the user made in the main-address
     * look.
     */
    public String getAddressTextLine1(){
        return line1EditText.getText().toString();
    }

    public String getAddressTextLine2(){
        return line2EditText.getText().toString();
    }


    /**
     * INVISIBLE rather than GONE keeps each separator's space, so the row height is the same
     * either way.
     */
    public void showSeparators(boolean showTop, boolean showBottom) {
        if (showTop) {
            topSeparator = findViewById(R.id.top_separator);
            topSeparator.setVisibility(VISIBLE);
        } else {
            topSeparator.setVisibility(View.INVISIBLE);
        }

        if (showBottom) {
            bottomSeparator.setVisibility(VISIBLE);
        } else {
            bottomSeparator.setVisibility(View.INVISIBLE);
        }
    }

    public RadioButton getRadioButton() { return radioButton; }

    /**
     * If the state changes, the check listener last attached by setViewContent fires.
     */
    public void setAddressSelected(boolean addressSelected) {
        radioButton.setChecked(addressSelected);
    }

    public boolean isMainAddress() {
        return isMainAddress;
    }
}
