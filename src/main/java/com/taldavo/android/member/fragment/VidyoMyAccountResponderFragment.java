package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.VidyoInfo;
import com.taldavo.android.member.entities.vidyoEngagement.VidyoResponse;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * A headless fragment that fetches the state of the member's Vidyo account (request eid and member
 * status) before the console joins the room.
 */
public class VidyoMyAccountResponderFragment extends RestClientResponderFragment {

    private static final String VIDYO_INFO = "vidyoInfo";
    private static final String VIDYO_HOST = "vidyoHost";
    private static final String VIDYO_USERNAME = "vidyoUsername";
    private static final String MY_ACCOUNT_PATH = "/restws/mem/entities/vidyo/myAccount";

    public static VidyoMyAccountResponderFragment newInstance(VidyoInfo vidyoInfo) {
        VidyoMyAccountResponderFragment fragment = new VidyoMyAccountResponderFragment();
        Bundle args = new Bundle();
        args.putParcelable(VIDYO_INFO, vidyoInfo);
        fragment.setArguments(args);
        return fragment;
    }

    /** The callback for delivering the result to the activity this fragment is attached to. */
    public interface OnVidyoMyAccountUpdatedListener {
        void onVidyoMyAccountUpdated(VidyoResponse vidyoResponse);

        void onVidyoMyAccountError();
    }

    public OnVidyoMyAccountUpdatedListener getListener() {
        return (OnVidyoMyAccountUpdatedListener) getActivity();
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
        params.putString(VIDYO_HOST, vidyoInfo.getVidyoHost());
        params.putString(VIDYO_USERNAME, vidyoInfo.getVidyoUsername());
        // 1 = GET request
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), MY_ACCOUNT_PATH, 1, memberAppData.getAccountKey(),
                memberAppData.getDeviceToken(), params);
    }

    @Override
    public void handleRestClientResult(int statusCode, String response) {
        if (statusCode == 200 && response != null) {
            getListener().onVidyoMyAccountUpdated(new Gson().fromJson(response, VidyoResponse.class));
        } else {
            // the console counts the failure and tries again
            getListener().onVidyoMyAccountError();
        }
    }
}
