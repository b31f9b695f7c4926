package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.VidyoInfo;
import com.taldavo.android.member.util.Utils;

/**
 * A headless fragment that asks the server to join the member's Vidyo account to the visit's room.
 */
public class VidyoJoinConferenceResponderFragment extends RestClientResponderFragment {

    private static final String VIDYO_INFO = "vidyoInfo";
    private static final String ROOM_ID = "roomId";
    private static final String VIDYO_HOST = "vidyoHost";
    private static final String VIDYO_USERNAME = "vidyoUsername";
    private static final String JOIN_CONFERENCE_PATH = "/restws/mem/entities/vidyo/joinConference";

    public static VidyoJoinConferenceResponderFragment newInstance(VidyoInfo vidyoInfo, String roomId) {
        VidyoJoinConferenceResponderFragment fragment = new VidyoJoinConferenceResponderFragment();
        Bundle args = new Bundle();
        args.putParcelable(VIDYO_INFO, vidyoInfo);
        args.putString(ROOM_ID, roomId);
        fragment.setArguments(args);
        return fragment;
    }

    /** The callback for delivering the result to the activity this fragment is attached to. */
    public interface OnVidyoJoinConferenceUpdatedListener {
        void onVidyoJoinConferenceUpdated();

        void onVidyoJoinConferenceError(int errorCode, String errorMessage);
    }

    public OnVidyoJoinConferenceUpdatedListener getListener() {
        return (OnVidyoJoinConferenceUpdatedListener) getActivity();
    }

    /**
     * No progress dialog: the console shows its own connecting text over the video
     */
    @Override
    public boolean showProgressDialog() {
        return false;
    }

    @Override
    public void sendRequest() {
        VidyoInfo vidyoInfo = getArguments().getParcelable(VIDYO_INFO);
        MemberAppData memberAppData = MemberAppData.getInstance();
        Bundle params = new Bundle();
        params.putString(ROOM_ID, getArguments().getString(ROOM_ID));
        params.putString(VIDYO_HOST, vidyoInfo.getVidyoHost());
        params.putString(VIDYO_USERNAME, vidyoInfo.getVidyoUsername());
        // 3 = PUT request
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), JOIN_CONFERENCE_PATH, 3, memberAppData.getAccountKey(),
                memberAppData.getDeviceToken(), params);
    }

    @Override
    public void handleRestClientResult(int statusCode, String response) {
        if (statusCode == 200 || statusCode == 204) {
            getListener().onVidyoJoinConferenceUpdated();
        } else {
            // the status code and the server's answer are passed on for the console's log
            getListener().onVidyoJoinConferenceError(statusCode, response);
        }
    }
}
