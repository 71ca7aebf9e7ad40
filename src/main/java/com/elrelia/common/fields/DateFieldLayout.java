/*
 * Shows a DateFieldItem's date in a clearable text field and opens a date picker dialog when the
 * field is tapped or gains focus. The picked date is written back to the item, shown in its
 * formatted form, and the icon is refreshed; clearing sets the item's date to null. A read-only
 * flag set by setReadOnly stops the dialog from opening.
 */
package com.elrelia.common.fields;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.wellavan.ioc.Container;
import com.wellavan.presenter.item.DateFieldItem;
import com.wellavan.utils.HPTypeface;
import com.wellavan.views.ClearableEditText;
import com.elrelia.R;
import com.elrelia.dialogs.dates.DateDialogFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.LocalDate;

public class DateFieldLayout extends FieldLayout {

    private DateFieldItem dateFieldItem;

    /**
     * Read by setField to decide on the clear button and by performOnClick to decide whether to
     * open the dialog, so calling setReadOnly before setField also hides the clear button.
     */
    private boolean isReadOnly = false;

    private ClearableEditText textView;

    public DateFieldLayout(Context context) {
        super(context);
    }

    public DateFieldLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DateFieldLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static DateFieldLayout inflate(ViewGroup parent) {
        return (DateFieldLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.field_date, parent, false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        textView = ((ClearableEditText) findViewById(R.id.text_field));
        // Gaining focus opens the dialog just as a tap does, so moving onto the field from the
        // keyboard also shows the picker.
        textView.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    performOnClick(v);
                }
            }
        });
        textView.setOnClickListener(this);
        Container.obtain(HPTypeface.class).setRegularFontOn(textView);
    }

    @Override
    public void setField(Object field) {
        dateFieldItem = (DateFieldItem) field;
        textView.setHint(dateFieldItem.getLabel());
        textView.setEnabled(dateFieldItem.isEnabled());
        textView.setText(dateFieldItem.getFormattedDate());
        // Clearing is offered only for editable, optional fields.
        textView.setClearEnable(!isReadOnly && !dateFieldItem.isMandatory());
        textView.setOnClearAllListener(new ClearableEditText.OnClearAllListener() {

            @Override
            public void onClearAll() {
                if (dateFieldItem != null) {
                    dateFieldItem.setDate(null);
                }
            }
        });
    }

    @Override
    public void performOnClick(View v) {
        // The flag, not the listeners, keeps a read-only field from opening the picker, because
        // the text view keeps its own click and focus listeners.
        if (isReadOnly) {
            return;
        }
        showDialog();
    }

    @Override
    public void setReadOnly() {
        isReadOnly = true;
        textView.setReadOnly();
        setOnFocusChangeListener(null);
        setOnClickListener(null);
        setBackgroundResource(0);
    }

    private void showDialog() {
        // Requires the text view's parent to be a RelativeLayout.
        RelativeLayout parent = (RelativeLayout) textView.getParent();
        parent.setPressed(true);

        DateDialogFragment dialogFragment;

        if (dateFieldItem == null) {
            return;
        }

        dialogFragment = new DateDialogFragment();

        dialogFragment.setTime(dateFieldItem.getDate().toDate());

        if (dateFieldItem.getMinDate() != null) {

            final Calendar minDateCalendar = Calendar.getInstance(Locale.getDefault());
            final Date today = new Date(System.currentTimeMillis());

            // The lower bound is the earlier of today and the item's minimum: a minimum after
            // today is pulled back to today, while one before today is used as is.
            if (today.before(dateFieldItem.getMinDate().toDate())) {
                minDateCalendar.setTime(today);
            } else {
                minDateCalendar.setTime(dateFieldItem.getMinDate().toDate());
            }

            dialogFragment.setMinDate(minDateCalendar.getTime());
        }

        if (dateFieldItem.getMaxDate() != null) {

            final Calendar maxDateCalendar = Calendar.getInstance(Locale.getDefault());
            maxDateCalendar.setTime(dateFieldItem.getMaxDate().toDate());

            dialogFragment.setMaxDate(maxDateCalendar.getTime());
        }

        dialogFragment.setOnDateSelectedListener(new DateDialogFragment.OnDateSelectedListener() {

            @Override
            public void onDateSelectedListener(Date date) {
                dateFieldItem.setDate(new LocalDate(date.getTime()));
                textView.setText(dateFieldItem.getFormattedDate());
                refreshIcon(dateFieldItem);
            }
        });

        // The context must be an Activity; the dialog is tagged with its class's simple name.
        dialogFragment.show(((Activity) getContext()).getFragmentManager(), DateDialogFragment.class.getSimpleName());
    }

}
