/*
 * Polls the server for the member's video participant while the activity is started. Each poll
 * replaces a tagged VideoParticipantResponderFragment, whose result calls back into the activity.
 * A 204 schedules the next poll after the waitingRoomPollingInterval resource. A 200 with a body
 * opens the video console and finishes. Polling starts in onStart and the pending poll is dropped
 * in onStop, so it resumes when the screen returns.
 */
package com.taldavo.android.member.activity.engagement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.participant.VideoConsoleActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.participant.VideoParticipant;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.fragment.RestClientResponderFragment;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * The member waits here until the provider is in the room, then the video console opens.
 */
public class WaitingRoomActivity extends BaseApplicationFragmentActivity {

    /**
     * Used both as the intent extra key and as the responder fragment's argument key.
     */
    private static final String ENGAGEMENT_INFO = "engagementInfo";
    /**
     * One fixed tag lets each poll find and remove the previous responder, so only the newest
     * stays attached.
     */
    private static final String RESPONDER_TAG = "VideoParticipantResponderFragment";

    private EngagementInfo engagementInfo;
    /**
     * Created while the activity is constructed on the main thread, so posted polls run there,
     * where fragment transactions are made.
     */
    private final Handler pollingHandler = new Handler();
    private final Runnable pollingRunnable = new Runnable() {
        @Override
        public void run() {
            pollVideoParticipant();
        }
    };

    /**
     * Asks the server for the member's video participant of the engagement: 204 while the
     * provider is not in the room yet, 200 with the participant once the visit can start.
     */
    public static class VideoParticipantResponderFragment extends RestClientResponderFragment {
        private static final String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";
        private static final String VIDEO_PARTICIPANT = "/videoParticipant";

        public static VideoParticipantResponderFragment newInstance(EngagementInfo engagementInfo) {
            VideoParticipantResponderFragment fragment = new VideoParticipantResponderFragment();
            Bundle args = new Bundle();
            args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public boolean showProgressDialog() {
            return false;
        }

        @Override
        public void handleRestClientResult(int statusCode, String response) {
            // The cast relies on this fragment being added only by WaitingRoomActivity.
            WaitingRoomActivity activity = (WaitingRoomActivity) getActivity();
            // A 200 without a body goes to the error handling, like every code other than 200 and
            // 204.
            if (statusCode == 200 && response != null) {
                activity.onVideoParticipant(new Gson().fromJson(response, VideoParticipant.class));
            } else if (statusCode == 204) {
                activity.onProviderNotInRoom();
            } else {
                handleRestClientError(statusCode, response);
            }
        }

        @Override
        public void sendRequest() {
            MemberAppData memberAppData = MemberAppData.getInstance();
            EngagementInfo engagementInfo = getArguments().getParcelable(ENGAGEMENT_INFO);
            // For example, encrypted id abc gives
            // /restws/mem/entities/vidyoEngagement/abc/videoParticipant, sent to the online care
            // base URL.
            String path = VIDYO_ENGAGEMENT_PATH + engagementInfo.getEngagementId().getEncryptedId() + VIDEO_PARTICIPANT;
            // 1 = GET request
            requestData(Utils.getOnlineCareBaseUrl(getActivity()), path, 1,
                    memberAppData.getAccountKey(), memberAppData.getDeviceToken(), null);
        }
    }

    /**
     * @param engagementStarted true when the engagement has just been started by the member; the waiting is
     *                          the same either way
     */
    public static Intent makeIntent(Context context, EngagementInfo engagementInfo, boolean engagementStarted) {
        // Only the engagement info is put into the intent.
        Intent intent = new Intent(context, WaitingRoomActivity.class);
        intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.waiting_room_activity);
        // Required extra; its provider supplies the names for the message.
        engagementInfo = getIntent().getParcelableExtra(ENGAGEMENT_INFO);
        Provider provider = engagementInfo.getProvider();
        TextView message = (TextView) findViewById(R.id.waitingRoomMessage);
        message.setText(getString(R.string.waiting_room_message, provider.getFirstName(), provider.getLastName()));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start polls at once instead of waiting an interval, for example on returning from
        // another screen.
        pollVideoParticipant();
    }

    @Override
    public void onStop() {
        // Removes the scheduled poll so no new request is posted while the activity is stopped.
        pollingHandler.removeCallbacks(pollingRunnable);
        super.onStop();
    }

    private void pollVideoParticipant() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Removing the previous responder in the same transaction replaces it, so the tag always
        // finds the newest.
        Fragment previous = fm.findFragmentByTag(RESPONDER_TAG);
        if (previous != null) {
            ft.remove(previous);
        }
        ft.add(VideoParticipantResponderFragment.newInstance(engagementInfo), RESPONDER_TAG);
        // Lets a poll fired by the handler commit even after the state has been saved.
        ft.commitAllowingStateLoss();
    }

    void onProviderNotInRoom() {
        // Clearing first keeps at most one poll pending, even if two 204 replies arrive close
        // together.
        pollingHandler.removeCallbacks(pollingRunnable);
        pollingHandler.postDelayed(pollingRunnable, getResources().getInteger(R.integer.waitingRoomPollingInterval));
    }

    void onVideoParticipant(VideoParticipant videoParticipant) {
        // Stops further polling before leaving; finish keeps back from returning to the waiting
        // room.
        pollingHandler.removeCallbacks(pollingRunnable);
        startActivity(VideoConsoleActivity.makeIntent(this, videoParticipant));
        finish();
    }
}
