/*
 * Form for a new dependent that must be hosted by AddDependentActivity, since save casts the
 * activity. The date of birth is held as a Calendar; it is set only through the date picker's
 * onDateSet and kept across recreation in the saved state. Save checks first name, last name and
 * date in that order. It flags only the first one missing. When all are present, it passes the
 * trimmed names and the date formatted by Utils.formatAppointmentDate to addDependent.
 */
package com.taldavo.android.member.activity.dependent;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.fragment.DatePickerDialogFragment;
import com.taldavo.android.member.util.Utils;

import java.util.Calendar;

/**
 * The form for a new dependent: first and last name and the date of birth.
 */
public class AddDependentFragment extends TrackingFragment {

    private static final String DOB = "dob";
    private static final String DATE_PICKER_TAG = "dobDatePickerDialog";

    private EditText firstNameView;
    private EditText lastNameView;
    private TextView dobView;
    /**
     * Null until a date is picked; null is how save tells that no date has been chosen.
     */
    private Calendar dob;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_dependent, container, false);
        firstNameView = (EditText) view.findViewById(R.id.add_dependent_first_name);
        lastNameView = (EditText) view.findViewById(R.id.add_dependent_last_name);
        dobView = (TextView) view.findViewById(R.id.add_dependent_dob);

        // Restores the date only when one was saved; a form saved with no date has a null entry
        // and keeps dob null.
        if (savedInstanceState != null && savedInstanceState.getSerializable(DOB) != null) {
            setDob((Calendar) savedInstanceState.getSerializable(DOB));
        }

        dobView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialogFragment datePicker = DatePickerDialogFragment.newInstance();
                // The picker gets a clone, so only onDateSet changes dob. It opens on the chosen
                // date, or on today when none has been chosen yet.
                datePicker.setInitialDate(dob != null ? (Calendar) dob.clone() : Calendar.getInstance());
                // A date of birth in the future cannot be picked.
                datePicker.setAllowFutureDates(false);
                datePicker.setListener(new DatePickerDialogFragment.DatePickerDialogFragmentListener() {
                    @Override
                    public void onDateSet(DatePicker picker, Calendar date) {
                        setDob(date);
                    }

                    @Override
                    public void onDateChanged(Calendar date) {
                        // only the date set counts
                    }
                });
                datePicker.show(getFragmentManager(), DATE_PICKER_TAG);
            }
        });

        view.findViewById(R.id.add_dependent_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // dob may be null here, and the restore check in onCreateView allows for that.
        outState.putSerializable(DOB, dob);
    }

    private void setDob(Calendar date) {
        dob = date;
        // Shown in the device's date format, while the value sent uses
        // Utils.formatAppointmentDate. Clearing the error removes a "required" mark left by an
        // earlier save.
        dobView.setText(DateFormat.getDateFormat(getActivity()).format(date.getTime()));
        dobView.setError(null);
    }

    private void save() {
        String firstName = firstNameView.getText().toString().trim();
        String lastName = lastNameView.getText().toString().trim();
        String required = getString(R.string.add_dependent_error_required);
        // The else-if chain flags one field per tap. For example, with both names empty only the
        // first name is marked; the last name is marked on the next tap after the first is filled.
        if (TextUtils.isEmpty(firstName)) {
            firstNameView.setError(required);
        } else if (TextUtils.isEmpty(lastName)) {
            lastNameView.setError(required);
        } else if (dob == null) {
            dobView.setError(required);
        } else {
            ((AddDependentActivity) getActivity()).addDependent(firstName, lastName,
                    Utils.formatAppointmentDate(dob.getTime()));
        }
    }
}
