/*
 * Shows a message built from the first and last name of the provider in the engagement info extra,
 * and closes when done is pressed. The extra is required: without it, or without a provider in it,
 * onCreate throws.
 */
package com.taldavo.android.member.activity.engagement;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;

/**
 * Tells the member that the visit ended before it began because the provider went offline.
 */
public class VisitEndedActivity extends BaseApplicationFragmentActivity {

    /**
     * Must match the key StartVisitActivity uses when it starts this screen.
     */
    private static final String ENGAGEMENT_INFO = "engagementInfo";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visit_ended_activity);

        EngagementInfo engagementInfo = getIntent().getParcelableExtra(ENGAGEMENT_INFO);
        Provider provider = engagementInfo.getProvider();
        TextView message = (TextView) findViewById(R.id.visitEndedMessage);
        message.setText(getString(R.string.visit_ended_message, provider.getFirstName(), provider.getLastName()));

        Button btnDone = (Button) findViewById(R.id.btnVisitEndedDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes this screen; no other screen is started.
                finish();
            }
        });
    }
}
