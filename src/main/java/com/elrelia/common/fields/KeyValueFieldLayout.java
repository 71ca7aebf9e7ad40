/*
 * Shows one label/value row with an optional error line under it, with fonts, colours, text sizes
 * and vertical margins chosen from the style flags of a SimpleValueItem. onFinishInflate looks up
 * the child views and records their starting text colours. setField then rebinds every visual
 * property each time, so state from a previous item does not leak into a reused view. setReadOnly
 * only sets a flag that setMargins reads later, so it must be called before setField to affect the
 * value's right padding.
 */
package com.elrelia.common.fields;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellavan.presenter.item.SimpleValueItem;
import com.elrelia.R;

public class KeyValueFieldLayout extends FieldLayout {
    private TextView txtLabel;
    private TextView txtValue;
    private TextView txtError;
    /**
     * These hold the colours from the inflated layout, so setField can restore them before any
     * style recolours the text.
     */
    private ColorStateList defaultLabelColors;
    private ColorStateList defaultValueColors;
    /**
     * Screen density from the system resources, used to turn dp into pixels. For example, 24 dp at
     * density 2.0 gives 24 * 2 + 0.5 = 48.5, which truncates to 48 px.
     */
    final float scale = Resources.getSystem().getDisplayMetrics().density;
    private float padding;
    private boolean isReadOnly = false;
    private RelativeLayout containerLayout;

    public KeyValueFieldLayout(Context context) {
        super(context) ;
    }

    public KeyValueFieldLayout(Context context, AttributeSet attrs) {
        super(context, attrs) ;
    }

    public KeyValueFieldLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr) ;
    }

    public static KeyValueFieldLayout inflate(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext()) ;

        return (KeyValueFieldLayout) inflater.inflate(R.layout.field_key_value, parent, false) ;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate() ;

        // In the layout editor the lookups are skipped, so all view fields stay null there.
        if (isInEditMode()) return ;

        txtLabel = (TextView) findViewById(R.id.text_field) ;
        txtValue = (TextView) findViewById(R.id.text_value) ;
        txtError = (TextView) findViewById(R.id.error_text);
        containerLayout = (RelativeLayout) findViewById(R.id.innerlayout);
        padding = getContext().getResources().getDimensionPixelSize(R.dimen.field_price_padding_on_checkout);
        setRegularFontOn(txtError, txtLabel, txtValue);
        defaultLabelColors = txtLabel.getTextColors();
        defaultValueColors = txtValue.getTextColors();
    }

    @Override
    public void performOnClick(View view) {

    }

    /**
     * Fonts are reset to regular before the styles are applied, so a medium font does not carry
     * over when the view is rebound. Colours and the value view visibility are reset as well.
     */
    @Override
    public void setField(Object field) {
        SimpleValueItem obj = (SimpleValueItem) field ;
        setIconInvisible(!obj.hasStyle(64));
        // A null value is shown as an empty string; any other value goes through toString().
        txtValue.setText(obj.getValue() == null ? "" : obj.getValue().toString());
        txtValue.setTextSize(obj.hasStyle(16) ? 20 : 16);
        txtLabel.setText(obj.getLabel()) ;
        txtLabel.setTextSize(obj.hasStyle(16) ? 20 : 16);
        // Fonts and colours are reset before the style checks, because only the checks below
        // change them and nothing else would undo an earlier bind.
        setRegularFontOn(txtLabel, txtValue);
        txtLabel.setTextColor(defaultLabelColors);
        txtValue.setTextColor(defaultValueColors);
        txtValue.setVisibility(View.VISIBLE);
        if (obj.hasStyle(8)) {
            setMediumFontOn(txtLabel, txtValue);
            txtLabel.setTextColor(getResources().getColor(R.color.primary_text));
            txtValue.setTextColor(getResources().getColor(R.color.primary_text));
            if (obj.getValue() == null) {
                txtValue.setVisibility(View.GONE);
            }
        }
        // Style 4 is checked after style 8, so when both are set the label and value end up green
        // rather than primary_text.
        if (obj.hasStyle(4)) {
            txtLabel.setTextColor(getResources().getColor(R.color.primary_green));
            txtValue.setTextColor(getResources().getColor(R.color.primary_green));
            setMediumFontOn(txtLabel, txtValue);
        }
        if (obj.hasStyle(256)) {
            setMargins(obj);
        } else {
            resetMargins();
        }

        final String errorValue = obj.getErrorText();
        if (errorValue != null && !errorValue.isEmpty()) {
            // The error text follows the same size switch as the label, one step smaller: 16
            // instead of 20 when style 16 is set, and 14 instead of 16 otherwise.
            txtError.setTextSize(obj.hasStyle(16) ? 16 : 14);
            txtError.setTextColor(getResources().getColor(R.color.faq_description_text));
            txtError.setVisibility(View.VISIBLE);
            txtError.setText(obj.getErrorText());
        } else {
            txtError.setVisibility(View.GONE);
            txtError.setText("");
        }
    }

    private void resetMargins() {
        // A new params object replaces the old one. Only the start and end margins are copied
        // over, so any other rules on the old params are dropped and both dimensions become
        // WRAP_CONTENT.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMarginStart(((RelativeLayout.LayoutParams) containerLayout.getLayoutParams()).getMarginStart());
        params.setMarginEnd(((RelativeLayout.LayoutParams) containerLayout.getLayoutParams()).getMarginEnd());
        // Top and bottom are fixed at 24 dp, rounded to the nearest pixel by the + 0.5f.
        params.topMargin = (int) (24 * scale + 0.5f);
        params.bottomMargin = (int) (24 * scale + 0.5f);
        containerLayout.setLayoutParams(params);
    }

    private void setMargins(SimpleValueItem obj) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) containerLayout.getLayoutParams();
        // Only items that are not read-only and have type SIMPLE_VALUE or VOUCHER_ITEM get the
        // extra right padding on the value. That padding is never cleared on later binds.
        boolean isSaveableItem =  (!isReadOnly && (obj.getType().equals("SIMPLE_VALUE") || obj.getType().equals("VOUCHER_ITEM")));
        if (isSaveableItem) {
            txtValue.setPadding(txtValue.getPaddingLeft(), txtValue.getPaddingTop(), (int) padding, txtValue.getPaddingBottom());
        }

        // Unlike resetMargins, this edits the existing params, so an identifier outside these
        // branches keeps whatever top and bottom margins the container already had.
        if (obj.getIdentifier().equals("sub_total_amount")) {
            layoutParams.topMargin = (int) (10 * scale + 0.5f);
            layoutParams.bottomMargin = (int) (2 * scale + 0.5f);

        } else if (obj.getIdentifier().equals("total_amount")) {
            layoutParams.topMargin = (int) (16 * scale + 0.5f);
            layoutParams.bottomMargin = (int) (4 * scale + 0.5f);
        } else if (obj.getIdentifier().equals("transaction_fee")
                || obj.getIdentifier().equals("discount_amount")
                || obj.getIdentifier().equals("total_fee")) {
            layoutParams.topMargin = 0;
            layoutParams.bottomMargin = (int) (2 * scale + 0.5f);
        }

        containerLayout.setLayoutParams(layoutParams);

    }

    @Override
    public void setReadOnly() {
        // The flag is never cleared, so once set it holds for every later bind of this view.
        isReadOnly = true;
    }

    @Override
    protected void onIconClick() {

    }
}
