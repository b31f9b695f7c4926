/*
 * Shows the confirmation layout. Its Done button finishes the host activity, so the member leaves
 * the whole screen that holds this fragment rather than just this view.
 */
package com.taldavo.android.member.activity.appointments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taldavo.android.member.R;

/**
 * Tells the member that the appointment request has been sent; Done closes the request flow.
 */
public class AppointmentConfirmedFragment extends Fragment {

    public static AppointmentConfirmedFragment newInstance() {
        return new AppointmentConfirmedFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.appointment_confirmed, container, false);
        view.findViewById(R.id.appointment_confirmed_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the host activity instead of removing only this fragment.
                getActivity().finish();
            }
        });
        return view;
    }
}
