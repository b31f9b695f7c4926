package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.requestAppointment.RequestAppointmentError;
import com.taldavo.android.member.util.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * {@code RestClientResponderFragment} to enable requesting an appointment with
 * a provider.
 *
 */
public class RequestAppointmentResponderFragment extends RestClientResponderFragment {

    /**
     * Interface for listening for appointment requests. Callbacks are made
     * using the parent activity.
     */
    public interface OnRequestAppointmentListener {
        /**
         * Called when appointment request is complete.
         */
        void onAppointmentRequestComplete();
    }

    private static final String REQUEST_APPOINTMENT_PATH =
            "/restws/mem/entities/selfSchedule/createAppointment";

    /**
     * String used for identifying the instantiated fragment as well as
     * retrieving it later
     */
    public static final String TAG = RequestAppointmentResponderFragment.class.getSimpleName();

    /**
     * Fragment arguments
     */
    private static final String PRACTICE = "practice";
    private static final String PROVIDER = "provider";
    private static final String DEPENDENT = "dependent";
    private static final String PHONE_NUMBER = "phoneNumber";
    private static final String APPOINTMENT_DATE = "appointmentDate";
    private static final String MINUTES_BEFORE_REMINDER = "minutesBeforeReminder";

    private static final String PRACTICE_ID = "practiceId";
    private static final String PROVIDER_ID = "providerId";
    private static final String DEPENDENT_ID = "dependentId";

    /**
     * One shared formatter. SimpleDateFormat keeps mutable state, and here it is used only from
     * newInstance. Locale.US keeps the digits ASCII on any device. "Z" writes the offset as in
     * "-0500", so the string pins an absolute instant.
     */
    private static final DateFormat APPOINTMENT_DATE_FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

    /**
     * Creates a new instance of {@code RequestAppointmentResponderFragment}.
     *
     * @param practice               the {@link Practice}
     * @param provider               the {@link Provider}
     * @param dependent              the {@link Dependent} the appointment is for, or null
     * @param phoneNumber            the phone number to use
     * @param appointmentDate        the requested date and time of the appointment
     * @param minutesBeforeReminder  minutes before appointment to send reminder to user.
     * @return the newly constructed instance of the
     * RequestAppointmentResponderFragment.
     */
    public static RequestAppointmentResponderFragment newInstance(
            Practice practice,
            Provider provider,
            Dependent dependent,
            String phoneNumber,
            Calendar appointmentDate,
            int minutesBeforeReminder) {
        // Construct
        RequestAppointmentResponderFragment requestAppointmentResponderFragment = new
                RequestAppointmentResponderFragment();

        // Assign arguments
        Bundle args = new Bundle();
        args.putParcelable(PRACTICE, practice);
        args.putParcelable(PROVIDER, provider);

        // A null dependent is simply not stored, so getParcelable later returns null and no
        // dependent ID is sent.
        if (dependent != null) {
            args.putParcelable(DEPENDENT, dependent);
        }
        args.putString(PHONE_NUMBER, phoneNumber);
        // The Calendar is converted to a string at creation time, in the device's default zone.
        // appointmentDate must not be null.
        args.putString(APPOINTMENT_DATE, APPOINTMENT_DATE_FORMAT.format
                (appointmentDate.getTime()));
        args.putInt(MINUTES_BEFORE_REMINDER, minutesBeforeReminder);

        requestAppointmentResponderFragment.setArguments(args);

        // return the instance.
        return requestAppointmentResponderFragment;
    }

    /**
     * @see Fragment#onActivityCreated(Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getListener();
    }

    /**
     * Gets the listener
     *
     * @return the currently attached listener, or the activity, cast to the
     * callback interface type.
     */
    public RequestAppointmentResponderFragment.OnRequestAppointmentListener getListener() {
        return (RequestAppointmentResponderFragment.OnRequestAppointmentListener) getActivity();
    }

    /**
     * @see com.taldavo.android.member.fragment.RestClientResponderFragment#handleRestClientResult(int,
     * String)
     */
    @Override
    public void handleRestClientResult(int resultCode, String data) {
        // Only 201 counts as success. Any other code, including 200, goes through error handling.
        if (resultCode == 201) {
            // update the activity
            getListener().onAppointmentRequestComplete();
        } else {
            handleRestClientError(resultCode, data);
        }
    }

    @Override
    public void handleRestClientError(int resultCode, String data) {
        final RequestAppointmentError error;
        // A null, empty or non-JSON body reads as null. That leads to the default error handling
        // below.
        error = parseErrorBody(data, RequestAppointmentError.class);

        // A scheduling error from the server is shown as its own dialog under the general error
        // title. In that case the base handler is bypassed.
        if (error != null && error.getSchedError() != null) {
            final String title = getString(R.string.error_general_title);
            showCustomErrorDialog(getActivity(), title, error.getSchedError());
        } else {
            super.handleRestClientError(resultCode, data);
        }
    }

    /**
     * @see RestClientResponderFragment#sendRequest()
     */
    @Override
    public void sendRequest() {
        // get app data
        MemberAppData appData = MemberAppData.getInstance();
        String user = appData.getAccountKey();
        String password = appData.getDeviceToken();

        // get the fragment arguments
        Bundle args = getArguments();
        Practice practice = args.getParcelable(PRACTICE);
        Provider provider = args.getParcelable(PROVIDER);
        Dependent dependent = args.getParcelable(DEPENDENT);
        String phoneNumber = args.getString(PHONE_NUMBER);
        String appointmentDate = args.getString(APPOINTMENT_DATE);
        int minutesBeforeReminder = args.getInt(MINUTES_BEFORE_REMINDER);

        Bundle params = new Bundle();
        // Each ID is sent only when its object is present.
        if (practice != null) {
            params.putString(PRACTICE_ID, practice.getId().getEncryptedId());
        }
        if (provider != null) {
            params.putString(PROVIDER_ID, provider.getId().getEncryptedId());
        }
        if (dependent != null) {
            params.putString(DEPENDENT_ID, dependent.getId().getEncryptedId());
        }
        // The date string, phone number and reminder minutes are always sent, even when null or
        // zero.
        params.putString(APPOINTMENT_DATE, appointmentDate);
        params.putString(PHONE_NUMBER, phoneNumber);
        params.putInt(MINUTES_BEFORE_REMINDER, minutesBeforeReminder);

        requestData(Utils.getOnlineCareBaseUrl(getActivity()), REQUEST_APPOINTMENT_PATH,
                2,
                user,
                password,
                params);
    }
}
