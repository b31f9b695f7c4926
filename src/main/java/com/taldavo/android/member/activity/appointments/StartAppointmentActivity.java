package com.taldavo.android.member.activity.appointments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.taldavo.android.member.R;

/**
 * Tells the member that the appointment (engagement) the app was launched for is starting.
 */
public class StartAppointmentActivity extends AppCompatActivity {

    private static final String ENGAGEMENT_ID = "engagementId";

    /**
     * Makes an intent to start this activity.
     *
     * @param engagementId  the id of the engagement to start.
     * @param fromLaunchUri true when the app was launched for this engagement; the screen is the same either way.
     */
    public static Intent makeIntent(Context context, String engagementId, boolean fromLaunchUri) {
        Intent intent = new Intent(context, StartAppointmentActivity.class);
        intent.putExtra(ENGAGEMENT_ID, engagementId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plain_message);
        TextView messageText = (TextView) findViewById(R.id.plain_message_text);
        messageText.setText(getString(R.string.start_appointment_text, getIntent().getStringExtra(ENGAGEMENT_ID)));
    }
}
