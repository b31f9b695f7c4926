/*
 * Tells a newly enrolled member that the health plan eligibility could not be checked, using the
 * shared plain_message layout.
 */
package com.taldavo.android.member.activity.setup;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taldavo.android.member.R;

/**
 * Tells a newly enrolled member that the health plan eligibility could not be checked. Continue
 * answers RESULT_OK; back answers RESULT_CANCELED.
 */
public class EDIHealthPlanErrorBestEffortActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plain_message);
        ((TextView) findViewById(R.id.plain_message_text)).setText(R.string.edi_health_plan_error_best_effort_text);
        // The shared layout is also used without this button, by screens that never make it
        // visible.
        final Button continueButton = (Button) findViewById(R.id.plain_message_continue);
        continueButton.setVisibility(View.VISIBLE);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No data intent goes back; the caller only learns that Continue was tapped.
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
