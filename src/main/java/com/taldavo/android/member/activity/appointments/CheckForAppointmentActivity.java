/*
 * Has no screen of its own: it starts ShowPracticeProvidersActivity with a null second argument
 * and finishes at once, so Back from there does not return here.
 */
package com.taldavo.android.member.activity.appointments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.taldavo.android.member.activity.providers.ShowPracticeProvidersActivity;

/**
 * Where a new visit begins: opens the practices and providers.
 */
public class CheckForAppointmentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(ShowPracticeProvidersActivity.makeIntent(this, null));
        finish();
    }
}
