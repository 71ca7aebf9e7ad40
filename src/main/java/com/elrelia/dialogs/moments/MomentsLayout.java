/*
 * Renders one moment row: a label, a description, a warning and an optional badge. The selected
 * position gets a highlighted background and disabled positions get greyed text. The adapter
 * inflates rows with inflate and then calls setMoment, which reads every value for that position
 * from the OrderMomentPickerItem. Child views are found once in onFinishInflate, so the setters
 * depend on that lookup having run; in the layout editor it is skipped.
 */
package com.elrelia.dialogs.moments;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellavan.ioc.Container;
import com.wellavan.utils.HPTypeface;
import com.elrelia.R;
import com.elrelia.presenter.item.OrderMomentPickerItem;

public class MomentsLayout extends RelativeLayout {
    private TextView value;

    private TextView description;

    private TextView warning;

    private TextView busyChargeTextView;

    public MomentsLayout(Context context) {
        super(context);
    }

    public MomentsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MomentsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static View inflate(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_moment, parent, false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // In the layout editor's preview the Container font lookup and the child view lookups are
        // skipped.
        if (isInEditMode())
            return;

        HPTypeface t = Container.obtain(HPTypeface.class);

        value = (TextView) findViewById(R.id.value);
        description = (TextView) findViewById(R.id.description);
        warning = (TextView) findViewById(R.id.warning);
        busyChargeTextView = (TextView) findViewById(R.id.busyChargeTextView);
        t.setRegularFontOn(value, description, warning, busyChargeTextView);
    }

    @SuppressWarnings("deprecation")
    public void setMoment(OrderMomentPickerItem item, int position) {
        // Order matters: setEnabled(false) hides the warning, but setWarning runs afterwards and
        // shows it again if the warning text is non-empty. With empty text the warning stays
        // hidden.
        setItem(item.getElement(position));
        setDescription(item.getElementDescription(position));
        setSelectedItem(position == item.getSelectedIndex());
        setEnabled(item.isElementEnabled(position));
        setWarning(item.getElementWarning(position));

        String busyChargeText = item.getElementBadge(position);

        // A null or empty badge hides the badge and clears its text, so a recycled row does not
        // keep an earlier badge.
        if((busyChargeText != null) && (!busyChargeText.isEmpty())){
            busyChargeTextView.setVisibility(VISIBLE);
            busyChargeTextView.setText(busyChargeText);
        }
        else{
            busyChargeTextView.setVisibility(GONE);
            busyChargeTextView.setText("");
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Enabled rows give the label and the description separate colours. Disabled rows use one
        // disabled colour for both and hide the warning.
        if(enabled) {
            int color = this.getResources().getColor(R.color.primary_text);
            value.setTextColor(color);

            description.setTextColor(this.getResources().getColor(R.color.moment_field_description));
        }
        else{
            int color = this.getResources().getColor(R.color.disabled_text);
            value.setTextColor(color);
            description.setTextColor(color);

            warning.setVisibility(GONE);
        }
    }

    private void setItem(String item) {
        value.setText(item);
    }

    private void setDescription(String item) {
        description.setText(item);
    }

    @SuppressWarnings("deprecation")
    private void setSelectedItem(boolean selected) {
        // The background is always set, to the selected colour or to white, so a recycled row
        // loses any earlier highlight.
        if (selected)
            setBackgroundColor(this.getResources().getColor(R.color.moment_field_background_selected));
        else
            setBackgroundColor(Color.WHITE);
    }

    private void setWarning(String item) {
        // TextUtils.isEmpty treats null and "" the same, and both hide the warning.
        if(TextUtils.isEmpty(item)) {
            warning.setVisibility(GONE);
        } else {
            warning.setVisibility(VISIBLE);
            warning.setText(item);
        }
    }
}
