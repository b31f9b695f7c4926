package com.taldavo.android.member.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Displays a date picker dialog and lets the user set a date.
 */
public class DatePickerDialogFragment extends DialogFragment {
    /**
     * This is null until setInitialDate is called. onCreateDialog then falls back to today.
     */
    Calendar initialDate;
    boolean allowFutureDates = true;
    boolean allowPastDates = true;
    DatePickerDialogFragmentListener listener;

    /**
     * Get an instance of this fragment. The default initial date is today.
     *
     * @return an instance of this fragment.
     */
    public static DatePickerDialogFragment newInstance() {
        return new DatePickerDialogFragment();
    }

    /** Empty public constructor. */
    public DatePickerDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (this.initialDate == null) {
            this.initialDate = Calendar.getInstance();
        }
        final DatePickerDialog dialog = new DatePickerDialog(getActivity(), this.dateSetListener,
                this.initialDate.get(Calendar.YEAR), this.initialDate.get(Calendar.MONTH),
                this.initialDate.get(Calendar.DAY_OF_MONTH));
        final DatePicker datePicker = dialog.getDatePicker();
        final long now = System.currentTimeMillis();
        if (!this.allowFutureDates) {
            datePicker.setMaxDate(now);
        }
        if (!this.allowPastDates) {
            datePicker.setMinDate(now - 1000);
        }
        // Dates scrolled to but not yet confirmed are reported through onDateChanged.
        datePicker.init(this.initialDate.get(Calendar.YEAR), this.initialDate.get(Calendar.MONTH),
                this.initialDate.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        if (listener != null) {
                            listener.onDateChanged(toCalendar(year, monthOfYear, dayOfMonth));
                        }
                    }
                });
        return dialog;
    }

    /** Forwards the date set in the dialog to the listener. */
    private final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            if (listener != null) {
                listener.onDateSet(view, toCalendar(year, monthOfYear, dayOfMonth));
            }
        }
    };

    private static Calendar toCalendar(int year, int monthOfYear, int dayOfMonth) {
        final Calendar date = Calendar.getInstance();
        date.clear();
        date.set(year, monthOfYear, dayOfMonth);
        return date;
    }

    public void setInitialDate(Calendar initialDate) {
        this.initialDate = initialDate;
    }

    public void setAllowFutureDates(boolean allowFutureDates) {
        this.allowFutureDates = allowFutureDates;
    }

    public void setAllowPastDates(boolean allowPastDates) {
        this.allowPastDates = allowPastDates;
    }

    public void setListener(DatePickerDialogFragmentListener listener) {
        // The listener lives only in this field, so it must be set again on a recreated fragment.
        this.listener = listener;
    }

    /** The callback for delivering the chosen date to the fragment or activity that shows the dialog. */
    public interface DatePickerDialogFragmentListener {
        /**
         * The user confirmed a date.
         *
         * @param view the date picker.
         * @param date the chosen date (at midnight, default time zone).
         */
        void onDateSet(DatePicker view, Calendar date);

        /**
         * The user scrolled to a date without confirming it yet.
         *
         * @param date the date shown.
         */
        void onDateChanged(Calendar date);
    }
}
