/*
 * Fetches the eligibility (EDI) status of one engagement and passes the parsed EDIStatusResponse
 * to the host activity. newInstance stores the engagement in the arguments, and sendRequest builds
 * the request path from its encrypted id. handleRestClientResult either calls the listener or
 * hands the failure to handleRestClientError.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.EDIStatusResponse;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * Headless fragment that asks for the eligibility (EDI) and cost status of an engagement.
 */
public class EDICheckResponderFragment extends RestClientResponderFragment {

    private static final String ENGAGEMENT_INFO = "engagementInfo";
    private static final String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";
    private static final String EDI_STATUS = "/ediStatus";

    public static EDICheckResponderFragment newInstance(EngagementInfo engagementInfo) {
        EDICheckResponderFragment fragment = new EDICheckResponderFragment();
        Bundle args = new Bundle();
        args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Callback for the host activity.
     */
    public interface OnEDIStatusCheckListener {
        void onEDIStatusCheck(EDIStatusResponse statusResponse);
    }

    public OnEDIStatusCheckListener getListener() {
        // Throws ClassCastException if the host activity does not implement
        // OnEDIStatusCheckListener.
        return (OnEDIStatusCheckListener) getActivity();
    }

    /**
     * Polled every few seconds, so no progress dialog.
     */
    @Override
    public boolean showProgressDialog() {
        return false;
    }

    @Override
    public void handleRestClientResult(int statusCode, String response) {
        // A 200 without a body goes to handleRestClientError, not to the listener.
        if (statusCode == 200 && response != null) {
            EDIStatusResponse statusResponse = new Gson().fromJson(response, EDIStatusResponse.class);
            getListener().onEDIStatusCheck(statusResponse);
        } else {
            handleRestClientError(statusCode, response);
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        EngagementInfo engagementInfo = getArguments().getParcelable(ENGAGEMENT_INFO);
        // With encrypted id abc the path is /restws/mem/entities/vidyoEngagement/abc/ediStatus.
        // The engagement is read from the arguments on each call, so repeated checks always ask
        // about the same engagement.
        String path = VIDYO_ENGAGEMENT_PATH + engagementInfo.getEngagementId().getEncryptedId() + EDI_STATUS;
        // 1 = GET request
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), path, 1,
                memberAppData.getAccountKey(), memberAppData.getDeviceToken(), null);
    }
}
