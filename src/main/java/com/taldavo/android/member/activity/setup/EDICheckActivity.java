package com.taldavo.android.member.activity.setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;

/**
 * Tells a new member that the server checks the health plan eligibility before enrolling. Continue
 * answers RESULT_OK with the "eligibilityRequest" and "newAccount" extras it was started with, so
 * the caller re-sends the enrollment with the eligibility request; back answers RESULT_CANCELED.
 */
public class EDICheckActivity extends BaseApplicationFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plain_message);
        ((TextView) findViewById(R.id.plain_message_text)).setText(R.string.edi_check_text);
        final Button continueButton = (Button) findViewById(R.id.plain_message_continue);
        continueButton.setVisibility(View.VISIBLE);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent data = new Intent();
                data.putExtras(getIntent());
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
