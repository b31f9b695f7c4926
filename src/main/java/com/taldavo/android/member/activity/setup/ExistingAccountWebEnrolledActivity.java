package com.taldavo.android.member.activity.setup;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.taldavo.android.member.R;

/**
 * Tells a new member that an account enrolled on the web already exists.
 */
public class ExistingAccountWebEnrolledActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plain_message);
        ((TextView) findViewById(R.id.plain_message_text)).setText(R.string.existing_account_web_enrolled_text);
    }
}
