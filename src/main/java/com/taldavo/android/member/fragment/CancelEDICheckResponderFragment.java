/*
 * Sends a request to stop the eligibility (EDI) check of one engagement and reports to the host
 * activity whether the server accepted it. newInstance stores the engagement in the arguments.
 * sendRequest builds the path from the engagement's encrypted id, and handleRestClientResult turns
 * the status code into a boolean for the activity.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.util.Utils;

/**
 * Headless fragment that asks the server to stop the eligibility (EDI) check of an engagement.
 */
public class CancelEDICheckResponderFragment extends RestClientResponderFragment {

    private static final String ENGAGEMENT_INFO = "engagementInfo";
    private static final String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";
    private static final String CANCEL_EDI_CHECK = "/cancelEdiCheck";

    public static CancelEDICheckResponderFragment newInstance(EngagementInfo engagementInfo) {
        CancelEDICheckResponderFragment fragment = new CancelEDICheckResponderFragment();
        Bundle args = new Bundle();
        args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Callback for the host activity.
     */
    public interface OnCancelEDICheckListener {
        void onCancelEDICheck(boolean cancelled);
    }

    public OnCancelEDICheckListener getListener() {
        // Throws ClassCastException if the host activity does not implement
        // OnCancelEDICheckListener.
        return (OnCancelEDICheckListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int statusCode, String response) {
        // Only 200 and 204 count as cancelled. Any other status, such as 500, reaches the activity
        // as false rather than going to handleRestClientError.
        getListener().onCancelEDICheck(statusCode == 200 || statusCode == 204);
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        EngagementInfo engagementInfo = getArguments().getParcelable(ENGAGEMENT_INFO);
        // With encrypted id abc the path is
        // /restws/mem/entities/vidyoEngagement/abc/cancelEdiCheck.
        String path = VIDYO_ENGAGEMENT_PATH + engagementInfo.getEngagementId().getEncryptedId() + CANCEL_EDI_CHECK;
        // 3 = PUT request
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), path, 3,
                memberAppData.getAccountKey(), memberAppData.getDeviceToken(), null);
    }
}
