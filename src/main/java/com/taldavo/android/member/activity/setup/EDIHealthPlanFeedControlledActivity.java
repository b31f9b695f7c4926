package com.taldavo.android.member.activity.setup;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.taldavo.android.member.R;

/**
 * Tells the member that the health plan manages enrollment through its own feed.
 */
public class EDIHealthPlanFeedControlledActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plain_message);
        ((TextView) findViewById(R.id.plain_message_text)).setText(R.string.edi_health_plan_feed_controlled_text);
    }
}
