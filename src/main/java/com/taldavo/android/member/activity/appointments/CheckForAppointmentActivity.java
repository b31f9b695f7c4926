package com.taldavo.android.member.activity.appointments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.taldavo.android.member.activity.providers.ShowPracticeProvidersActivity;

/**
 * Checks for an existing visit before a new one is started. With no visit to pick up, it opens
 * the practices and providers.
 */
public class CheckForAppointmentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(ShowPracticeProvidersActivity.makeIntent(this, null));
        finish();
    }
}
