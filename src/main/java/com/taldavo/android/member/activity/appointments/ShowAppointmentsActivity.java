/*
 * Shows the show_appointments_activity layout, and the rest comes from the base. Because
 * isReauthenticationRequired stays false, resuming without a session does not ask for login.
 */
package com.taldavo.android.member.activity.appointments;

import android.os.Bundle;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;

/**
 * The member's appointments screen.
 */
public class ShowAppointmentsActivity extends BaseApplicationFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_appointments_activity);
    }
}
