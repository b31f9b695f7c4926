package com.taldavo.android.member.activity.setup;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.taldavo.android.member.R;

/**
 * Tells a new member that no account was found and direct-to-consumer enrollment is not allowed.
 */
public class AccountNotFoundBecauseNoDTCActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plain_message);
        ((TextView) findViewById(R.id.plain_message_text)).setText(R.string.account_not_found_no_dtc_text);
    }
}
