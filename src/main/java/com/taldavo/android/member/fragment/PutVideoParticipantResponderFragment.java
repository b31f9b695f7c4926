package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.participant.VideoParticipant;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * A headless fragment that tells the server the member's video participant has joined the
 * conference.
 */
public class PutVideoParticipantResponderFragment extends RestClientResponderFragment {

    private static final String VIDEO_INVITE_ID = "videoInviteId";
    private static final String VIDEO_PARTICIPANT_PATH = "/restws/mem/entities/videoParticipant/";
    private static final String CONNECTED_PATH = "/connected";

    public static PutVideoParticipantResponderFragment newInstance(String videoInviteId) {
        PutVideoParticipantResponderFragment fragment = new PutVideoParticipantResponderFragment();
        Bundle args = new Bundle();
        args.putString(VIDEO_INVITE_ID, videoInviteId);
        fragment.setArguments(args);
        return fragment;
    }

    /** The callback for delivering the result to the activity this fragment is attached to. */
    public interface OnVideoParticipantUpdatedListener {
        void onVideoParticipantUpdated(VideoParticipant videoParticipant);

        void onVideoParticipantUpdatedError(RestClientError error);
    }

    public OnVideoParticipantUpdatedListener getListener() {
        return (OnVideoParticipantUpdatedListener) getActivity();
    }

    /**
     * No progress dialog over the running video
     */
    @Override
    public boolean showProgressDialog() {
        return false;
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        String path = VIDEO_PARTICIPANT_PATH + getArguments().getString(VIDEO_INVITE_ID) + CONNECTED_PATH;
        // 3 = PUT request
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), path, 3, memberAppData.getAccountKey(),
                memberAppData.getDeviceToken(), null);
    }

    @Override
    public void handleRestClientResult(int statusCode, String response) {
        Gson gson = new Gson();
        if (statusCode == 200) {
            getListener().onVideoParticipantUpdated(gson.fromJson(response, VideoParticipant.class));
        } else {
            // The error body may be missing or not JSON, then the listener gets null.
            getListener().onVideoParticipantUpdatedError(parseErrorBody(response, RestClientError.class));
        }
    }
}
