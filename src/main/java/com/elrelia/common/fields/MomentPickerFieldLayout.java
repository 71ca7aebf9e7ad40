/*
 * Binds an order moment picker item to a text field, a loading spinner, a retry button and an
 * optional fee line, and lets the item open or close the picker dialog through a listener
 * delegate. setField re-applies every view state from the item, so it can be called again after
 * any change. The item drives dialog visibility by calling showPicker and hidePicker on the
 * delegate.
 */
package com.elrelia.common.fields;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellavan.presenter.item.PickerFieldItem;
import com.wellavan.presenter.item.PickerFieldItemListener;
import com.elrelia.R;
import com.elrelia.dialogs.moments.MomentPickerDialog;
import com.elrelia.dialogs.moments.MomentsAdapter;
import com.elrelia.presenter.item.OrderMomentPickerItem;

public class MomentPickerFieldLayout extends FieldLayout  {
    private TextView textView;
    private ProgressBar progressBar;
    private Button btnRetry;
    private TextView busyChargeTextView;

    /**
     * One delegate instance is reused for every bound item, so it always reads the current
     * momentItem.
     */
    private final PickerFieldItemListener pickerFieldItemDelegate = new PickerFieldItemDelegate();
    private MomentPickerDialog dialog;

    private OrderMomentPickerItem momentItem;

    public MomentPickerFieldLayout(Context context) {
        super(context);
    }

    public MomentPickerFieldLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MomentPickerFieldLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static MomentPickerFieldLayout inflate(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return (MomentPickerFieldLayout) inflater.inflate(R.layout.field_moment_picker, parent, false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // fetch controls
        textView = (TextView) findViewById(R.id.text_field);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        btnRetry = (Button) findViewById(R.id.retry);
        // The retry click uses whichever item is bound at click time, so setField must have run
        // before the button can be tapped.
        btnRetry.setOnClickListener(v -> {
            momentItem.buttonSelected();
        });
        busyChargeTextView = (TextView)findViewById(R.id.busyChargeTextView);

        setRegularFontOn(textView, busyChargeTextView);
    }


    @Override
    public void setField(final Object fieldItem) {
        this.momentItem = (OrderMomentPickerItem) fieldItem;
        // Registers the delegate before the views are updated, so the item can request the picker
        // for this layout.
        momentItem.setListener(pickerFieldItemDelegate);


        progressBar.setVisibility(momentItem.isLoading() ? VISIBLE : GONE);

        textView.setOnClickListener(this);
        setOnClickListener(this);
        // A disabled item gets the transparent selector background; the click listeners are set
        // either way.
        setBackgroundResource(momentItem.isEnabled() ? R.drawable.background_field_selector: R.drawable.trans_background_field_selector);

        btnRetry.setVisibility(momentItem.isButtonShown() ? VISIBLE : GONE);
        btnRetry.setText(momentItem.buttonLabel());

        textView.setText(momentItem.getText());
        textView.setHint(momentItem.getLabel());
        // An invalid value is shown in red, a valid one in the primary text colour.
        textView.setTextColor(getResources().getColor(momentItem.isValid() ? R.color.primary_text : R.color.primary_red));

        String feeText = momentItem.getFeeText();
        // A null fee hides the line and clears its text; any other value, even an empty string,
        // shows it.
        if (feeText == null) {
            busyChargeTextView.setVisibility(GONE);
            busyChargeTextView.setText("");
        } else {
            busyChargeTextView.setVisibility(VISIBLE);
            busyChargeTextView.setText(feeText);
        }
    }

    @Override
    public void performOnClick(View view) {
        //do nothing
    }

    @Override
    public void setReadOnly() {
        //no read only available
    }

     /**
      * Translates item requests into a MomentPickerDialog shown through the hosting Activity's
      * fragment manager; the context must be an Activity.
      */
     private class PickerFieldItemDelegate implements PickerFieldItemListener {

        @Override
        public void showPicker(PickerFieldItem item) {
            ((View)textView.getParent()).setPressed(true);
            if (momentItem ==null)
                return;

            // No dialog is created while the Activity is finishing.
            if (!((Activity)getContext()).isFinishing()) {
                MomentsAdapter adapter = new MomentsAdapter(momentItem);

                dialog = new MomentPickerDialog(adapter);
                dialog.show(((Activity)getContext()).getFragmentManager(), momentItem.getPickerTitle());
            }
        }

        @Override
        public void hidePicker(PickerFieldItem item) {
            if (dialog != null) {
                dialog.dismiss();
            }

            // Cleared after dismissal so a later hide request does nothing.
            dialog = null;
        }
    }
}
