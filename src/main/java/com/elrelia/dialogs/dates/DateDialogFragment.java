package com.elrelia.dialogs.dates;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.widget.DatePicker;

import com.elrelia.R;
import com.elrelia.dialogs.DismissOnRotationDialogFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The setters only take effect if called before onCreateDialog. onDateSet depends on mCalendar,
 * which onCreateDialog assigns.
 */
public class DateDialogFragment extends DismissOnRotationDialogFragment implements DatePickerDialog.OnDateSetListener
{
  private Date date;
  private int mYear;
  private int mMonth;
  private int mDay;

  private DatePickerDialog picker;
  private Calendar mCalendar;

  private OnDateSelectedListener mListener = null;
  // By default not set
  private Date minDate = null;
  private Date maxDate = null;

  public DateDialogFragment()
  {

  }

  /*
   * (non-Javadoc)
   * @see android.app.DialogFragment#onCreateDialog(android.os.Bundle)
   */
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    // Use the current date as the default date in the picker
    mCalendar = Calendar.getInstance(Locale.getDefault());

    // Without setTime the picker opens on today.
    if (date != null)
    {
      // If date has been set, we pick this one
      mCalendar.setTime(date);
    }

    mYear = mCalendar.get(Calendar.YEAR);
    // Calendar.MONTH is zero-based, as DatePickerDialog expects, so no offset is applied.
    mMonth = mCalendar.get(Calendar.MONTH);
    mDay = mCalendar.get(Calendar.DAY_OF_MONTH);
    picker = new DatePickerDialog(new ContextThemeWrapper(getActivity(), R.style.MyDialogStyle), this, mYear, mMonth,
        mDay);

    // Max date defaults to one year from now
    if (maxDate == null)
    {
      // The default is written back to maxDate. If the dialog is recreated, the bound stays one
      // year from the first creation instead of being recomputed.
      Calendar futureCalendar = Calendar.getInstance(Locale.getDefault());
      futureCalendar.add(Calendar.YEAR, 1);
      maxDate = futureCalendar.getTime();
    }

    picker.getDatePicker().setMaxDate(maxDate.getTime());

    // Min date is only applied when set
    if (minDate != null)
    {
      // Without a minimum, the picker keeps the platform's own lower limit.
      picker.getDatePicker().setMinDate(minDate.getTime());
    }
    return picker;
  }

  public void setOnDateSelectedListener(OnDateSelectedListener listener)
  {
    mListener = listener;
  }

  /**
   * Interface for communicating with the listener defining date selected details
   *
   */
  public interface OnDateSelectedListener
  {

    /**
     * This is fired when the user sets a date in the dialog.
     *
     * @param date
     *          date selected in dialog fragment
     */
    void onDateSelectedListener(Date date);
  }

  /*
   * (non-Javadoc)
   * @see
   * android.app.DatePickerDialog.OnDateSetListener#onDateSet(android.widget.DatePicker,
   * int, int, int)
   */
  @Override
  public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
  {
    // set() only replaces the year, month and day. The time of day is kept from the initial date,
    // or from the moment the dialog was created.
    mCalendar.set(year, monthOfYear, dayOfMonth);
    if (mListener != null)
    {
      // With no listener the selection is dropped.
      mListener.onDateSelectedListener(mCalendar.getTime());
    }
  }

  /**
   * Configure the minimum date you can select in this dialog. Only works before
   * onCreateDialog is called, i.e before anything is displayed
   *
   * @param minDate
   *          the minimum date
   */
  public void setMinDate(Date minDate)
  {
    this.minDate = minDate;
  }

  /**
   * Configure the maximum date you can select in this dialog. Only works before
   * onCreateDialog is called, i.e before anything is displayed
   *
   * @param maxDate
   *          the maximum date
   */
  public void setMaxDate(Date maxDate)
  {
    this.maxDate = maxDate;
  }

  public void setTime(Date date)
  {
    this.date = date;
  }

}
