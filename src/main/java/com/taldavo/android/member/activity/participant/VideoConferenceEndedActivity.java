package com.taldavo.android.member.activity.participant;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;

/**
 * Shown when a video visit is over. It displays the message the console passes: the visit ended, or
 * the member left it.
 */
public class VideoConferenceEndedActivity extends BaseApplicationFragmentActivity {

    private static final String MESSAGE_RES_ID = "messageResId";

    public static Intent makeIntent(Context context, int messageResId) {
        Intent intent = new Intent(context, VideoConferenceEndedActivity.class);
        intent.putExtra(MESSAGE_RES_ID, messageResId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_conference_ended);

        int messageResId = getIntent().getIntExtra(MESSAGE_RES_ID, R.string.video_conference_ended_message);
        ((TextView) findViewById(R.id.video_conference_ended_message)).setText(messageResId);
    }
}
