/*
 * Binds a PhoneItem to an EditText with the phone input type. Every edit writes the text back into
 * the item and refreshes its icon, and focus gain and loss are passed to the item. The view can be
 * rebound, so setField first detaches the watcher from the earlier binding.
 */
package com.elrelia.common.fields;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.wellavan.presenter.item.BaseItemLayout;
import com.wellavan.presenter.item.PhoneItem;
import com.elrelia.R;

public class PhoneFieldLayout extends BaseItemLayout {
    protected EditText editText;
    protected TextWatcher editTextTextWatcher;

    public PhoneFieldLayout(final Context context) {
        super(context);
    }

    public PhoneFieldLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public PhoneFieldLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static PhoneFieldLayout inflate(ViewGroup parent) {
        return (PhoneFieldLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.field_phone, parent, false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // In the layout preview editText stays null, since the lookup below is skipped.
        if (isInEditMode()) {
            return;
        }

        editText = (EditText) findViewById(R.id.text_field);
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        setRegularFontOn(editText);
    }

    @Override
    public void performOnClick(View view) {
    }


    @Override
    public void setReadOnly() {
        editText.setEnabled(false);
    }

    @Override
    public void setSeparatorVisibility(int visibility) { }

    @Override
    public void setField(Object field) {

        // Removing the old watcher keeps an earlier item from receiving edits meant for the newly
        // bound one.
        if (editTextTextWatcher != null) {
            editText.removeTextChangedListener(editTextTextWatcher);
            editTextTextWatcher = null;
        }

        final PhoneItem item = (PhoneItem) field;


        // A null or empty number leaves the EditText's current text as it is. Otherwise the cursor
        // moves to the end.
        if (item.getMobileNumber() != null && !item.getMobileNumber().isEmpty()) {
            editText.setText(item.getMobileNumber());
            editText.setSelection(editText.length());
        }

        editText.setHint(item.getLabel());
        // The watcher is attached after setText, so loading the stored number does not call
        // setMobileNumber.
        editTextTextWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                item.setMobileNumber(s.toString());
                PhoneFieldLayout.this.refreshIcon(item);
            }

            @Override
            public void afterTextChanged(final Editable s) {}


            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}
        };
        editText.addTextChangedListener(editTextTextWatcher);

        // notifies the item when the field gains or loses focus
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus){
                    item.focusObtained();
                }else{
                    item.focusLost();
                }
            }
        });
    }
}
