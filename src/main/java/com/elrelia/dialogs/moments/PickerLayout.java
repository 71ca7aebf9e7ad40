/*
 * Draws one picker row: a text label and an AppCompat radio button. The selected element gets a
 * background highlight and a checked radio, and disabled elements get grey text and a grey tint.
 * PickerAdapter inflates rows with inflate, binds them with setPickerItemAtPosition and calls
 * setChecked directly on clicks. Child views are found once in onFinishInflate, so the setters
 * depend on that having run outside the layout editor.
 */
package com.elrelia.dialogs.moments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellavan.ioc.Container;
import com.wellavan.presenter.item.PickerFieldItem;
import com.wellavan.utils.HPTypeface;
import com.elrelia.R;

public class PickerLayout extends RelativeLayout {
    private TextView pickerText;
    private AppCompatRadioButton pickerSelect;

    private AdapterView.OnItemClickListener listener;
    private int position;

    public PickerLayout(Context context) {
        super(context);
    }

    public PickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PickerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static View inflate(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_picker, parent, false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (isInEditMode())
            return;

        pickerText = (TextView) findViewById(R.id.picker_text);
        pickerSelect = (AppCompatRadioButton) findViewById(R.id.pickerselect);
        HPTypeface t = Container.obtain(HPTypeface.class);
        t.setRegularFontOn(pickerText);
    }

    public void setListener(AdapterView.OnItemClickListener listener) {
        this.listener = listener;
    }

    @SuppressWarnings("deprecation")
    public void setPickerItemAtPosition(PickerFieldItem pickerFieldItem, int position) {
        // Each bind resets the text, highlight, check state and colours, so a recycled row shows
        // nothing from its earlier position.
        this.position = position;
        setItem(pickerFieldItem.getElement(position));
        setSelectedItem(position == pickerFieldItem.getSelectedIndex());
        setEnabled(pickerFieldItem.isElementEnabled(position));
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Disabled rows use the same light grey for the text and the radio tint.
        int color = this.getResources().getColor(enabled ?
                R.color.primary_dark_grey_for_text_color :
                R.color.primary_light_grey_for_disabled_field);
        pickerText.setTextColor(color);

        // ColorStateList.valueOf gives a single colour for every state, so the tint is the same
        // checked or unchecked. CompoundButtonCompat applies the tint across platform versions.
        ColorStateList colorStateList = ColorStateList.valueOf(enabled ?
                this.getResources().getColor(R.color.primary_blue) :
                this.getResources().getColor(R.color.primary_light_grey_for_disabled_field));
        CompoundButtonCompat.setButtonTintList(pickerSelect, colorStateList);
    }

    public void setChecked(boolean checked) {
        // Only the radio changes; the background highlight stays until the row is bound again.
        pickerSelect.setChecked(checked);
    }

    private void setItem(String item) {
        pickerText.setText(item);
    }

    @SuppressWarnings("deprecation")
    private void setSelectedItem(boolean selected) {
        if (selected)
            setBackgroundColor(getResources().getColor(R.color.moment_field_background_selected));
        else
            setBackgroundColor(Color.WHITE);

        // Binding sets the highlight and the check state together from the same flag.
        pickerSelect.setChecked(selected);
    }
}
