package com.taldavo.android.member.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Displays a time picker dialog and lets the user set a time.
 */
public class TimePickerDialogFragment extends DialogFragment {
    /**
     * This is null until setInitialTime is called. onCreateDialog then falls back to the current
     * time.
     */
    Calendar initialTime;
    TimePickerDialogFragmentListener listener;

    /**
     * Get an instance of this fragment. The default initial time is the device's current time. You can set the initial time by
     * calling
     * {@link #setInitialTime(Calendar)}.
     * 
     * @return an instance of this fragment.
     */
    public static TimePickerDialogFragment newInstance() {
        return new TimePickerDialogFragment();
    }

    /** Empty public constructor. */
    public TimePickerDialogFragment() {
    }

    /**
     * {@inheritDoc}
     */
    @SuppressLint("NewApi")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Fields are not saved in arguments, so after the fragment is recreated this is null again
        // and the picker starts at the current time.
        if (this.initialTime == null) {
            this.initialTime = Calendar.getInstance();
            this.initialTime.setTimeZone(TimeZone.getDefault());
        }
        // initialize a time picker to the stored initial time
        final int hour = this.initialTime.get(Calendar.HOUR_OF_DAY);
        // HOUR_OF_DAY gives 0-23 whatever the display format. is24HourFormat below only changes
        // how the picker shows it.
        final int minute = this.initialTime.get(Calendar.MINUTE);
        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this.timePickerListener, hour, minute,
                DateFormat.is24HourFormat(this.getActivity())) {
            @Override
            public void onTimeChanged(TimePicker view, int selectedHour, int selectedMinute) {
                super.onTimeChanged(view, selectedHour, selectedMinute);
                onTimeChangedListener.onTimeChanged(view, selectedHour, selectedMinute);
            }
        };
    }

    /** Forwards the time set in the dialog to the listener. */
    private final TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // With no listener set, the chosen time is dropped silently.
            if (listener != null) {
                listener.onTimeSet(view, hourOfDay, minute);
            }
        }
    };

    /**
     * Forwards time changes to the listener.
     */
    private final TimePicker.OnTimeChangedListener onTimeChangedListener = new TimePicker.OnTimeChangedListener() {

        @Override
        public void onTimeChanged(TimePicker timePicker, int selectedHour, int selectedMinute) {
            if (TimePickerDialogFragment.this.listener != null) {
                TimePickerDialogFragment.this.listener.onTimeChanged(timePicker, selectedHour, selectedMinute);
            }
        }

    };

    /**
     * Get the initial time.
     * 
     * @return the initial time.
     */
    public Calendar getInitialTime() {
        return initialTime;
    }

    /**
     * Sets the initial time.
     * 
     * @param initialTime the initial time.
     */
    public void setInitialTime(Calendar initialTime) {
        // The Calendar is stored by reference. Changes made to it by the caller before the dialog
        // is created change the time the picker opens at.
        this.initialTime = initialTime;
    }

    /**
     * Gets the listener to be notified of time changes.
     * 
     * @return the listener.
     */
    public TimePickerDialogFragmentListener getListener() {
        return listener;
    }

    /**
     * Sets the listener to be notified of time changes.
     * 
     * @param listener the listener.
     */
    public void setListener(TimePickerDialogFragmentListener listener) {
        // The listener lives only in this field, so it must be set again on a recreated fragment.
        this.listener = listener;
    }

    /** The callback for delivering responses back to the activity to which this fragment is attached. */
    public interface TimePickerDialogFragmentListener {
        /**
         * Alert the parent activity that the user set the time in the time picker.
         * 
         * @param view the time picker.
         * @param hour the selected hour (0-23).
         * @param minute the selected minute (0-59).
         */
        void onTimeSet(TimePicker view, int hour, int minute);

        /**
         * Alert the parent activity that the user changed the time in the time picker.
         * 
         * @param view the time picker.
         * @param hour the selected hour (0-23).
         * @param minute the selected minute (0-59).
         */
        void onTimeChanged(TimePicker view, int hour, int minute);

    }

}
