package com.taldavo.android.member.fragment;

import android.os.Bundle;
import android.os.Handler;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.participant.VideoParticipant;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * A headless fragment that polls the member's video participant during a video visit, so the
 * console can show the time left.
 */
public class GetVideoParticipantPollingResponderFragment extends RestClientResponderFragment {

    private static final String LOG_TAG = GetVideoParticipantPollingResponderFragment.class.getName();
    private static final String VIDEO_INVITE_ID = "videoInviteId";
    private static final String VIDEO_PARTICIPANT_PATH = "/restws/mem/entities/videoParticipant/";
    /**
     * Time between two polls in milliseconds. The first request is sent by the base class when the
     * fragment is added.
     */
    private static final long POLLING_INTERVAL = 10000;

    private final Handler pollingHandler = new Handler();
    private final Runnable pollingTask = new Runnable() {
        @Override
        public void run() {
            sendRequest();
            pollingHandler.postDelayed(this, POLLING_INTERVAL);
        }
    };

    public static GetVideoParticipantPollingResponderFragment newInstance(String videoInviteId) {
        GetVideoParticipantPollingResponderFragment fragment = new GetVideoParticipantPollingResponderFragment();
        Bundle args = new Bundle();
        args.putString(VIDEO_INVITE_ID, videoInviteId);
        fragment.setArguments(args);
        return fragment;
    }

    /** The callback for delivering each poll result to the activity this fragment is attached to. */
    public interface OnVideoParticipantPollingListener {
        void onVideoParticipantPollingUpdated(VideoParticipant videoParticipant);
    }

    public OnVideoParticipantPollingListener getListener() {
        return (OnVideoParticipantPollingListener) getActivity();
    }

    @Override
    public void onStart() {
        super.onStart();
        // polling runs while the console is visible
        pollingHandler.removeCallbacks(pollingTask);
        pollingHandler.postDelayed(pollingTask, POLLING_INTERVAL);
    }

    @Override
    public void onStop() {
        super.onStop();
        pollingHandler.removeCallbacks(pollingTask);
    }

    /**
     * No progress dialog for polling
     */
    @Override
    public boolean showProgressDialog() {
        return false;
    }

    @Override
    public void sendRequest() {
        if (getActivity() != null) {
            MemberAppData memberAppData = MemberAppData.getInstance();
            String path = VIDEO_PARTICIPANT_PATH + getArguments().getString(VIDEO_INVITE_ID);
            // 1 = GET request
            requestData(Utils.getOnlineCareBaseUrl(getActivity()), path, 1, memberAppData.getAccountKey(),
                    memberAppData.getDeviceToken(), null);
        }
    }

    @Override
    public void processRestClientResult(int statusCode, String response) {
        // A bad poll result is logged, and the next poll may still be sent.
        try {
            handleRestClientResult(statusCode, response);
        } catch (RuntimeException ex) {
            LogUtil.e(LOG_TAG, "runtime exception in processRestClientResult result=" + response, ex);
        }
        resetRequestStatus();
    }

    @Override
    public void handleRestClientResult(int statusCode, String response) {
        if (statusCode == 200 && response != null) {
            VideoParticipant videoParticipant = new Gson().fromJson(response, VideoParticipant.class);
            getListener().onVideoParticipantPollingUpdated(videoParticipant);
        } else {
            handleRestClientError(statusCode, response);
        }
    }
}
