/*
 * Cancels the member's or a dependent's open matchmaker request with a PUT to the matchmaker
 * cancel command, then tells the host activity. newInstance stores the dependent and the finish
 * flag as arguments, the base class calls sendRequest on the fragment's first resume, and
 * handleRestClientResult hands the flag back on success or falls back to the generic error
 * handling.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.util.Utils;

/**
 * Headless fragment that cancels the member's open matchmaker request.
 */
public class MatchmakerCancelRequestResponderFragment extends RestClientResponderFragment {

    private static final String MATCHMAKER_CANCEL_REQUEST_PATH = "/restws/mem/commands/matchmakerCommand/cancelRequest";
    private static final String DEPENDENT = "dependent";
    private static final String DEPENDENT_ID = "dependentId";
    private static final String FINISH_AFTER_CANCEL = "finishAfterCancel";

    /**
     * @param dependent the dependent the request was made for, or null for the member
     * @param finishAfterCancel handed back to the listener once the request is cancelled
     */
    public static MatchmakerCancelRequestResponderFragment newInstance(Dependent dependent, boolean finishAfterCancel) {
        MatchmakerCancelRequestResponderFragment fragment = new MatchmakerCancelRequestResponderFragment();
        Bundle args = new Bundle();
        // A null dependent is stored as is; sendRequest then sends no dependentId, which is the
        // member's own case.
        args.putParcelable(DEPENDENT, dependent);
        args.putBoolean(FINISH_AFTER_CANCEL, finishAfterCancel);
        fragment.setArguments(args);
        // Retained across configuration changes, so the base class's sent flag and any pending
        // answer survive a rotation and the PUT is not sent twice.
        fragment.setRetainInstance(true);
        return fragment;
    }

    /**
     * Callback for the host activity.
     */
    public interface OnMatchmakerCancelRequestListener {
        void onMatchmakerRequestCanceled(boolean bFinishAfterCancel);
    }

    public OnMatchmakerCancelRequestListener getListener() {
        // The host activity must implement the interface, or this cast throws ClassCastException;
        // while detached it returns null.
        return (OnMatchmakerCancelRequestListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int statusCode, String response) {
        // The body is not read, so a 204 with no body counts as success like 200. Any other
        // status, including 0 for a network failure, goes to the generic handling: 401 asks for
        // sign-in, the rest show the general error dialog.
        if (statusCode == 200 || statusCode == 204) {
            getListener().onMatchmakerRequestCanceled(getArguments().getBoolean(FINISH_AFTER_CANCEL));
        } else {
            handleRestClientError(statusCode, response);
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        Dependent dependent = getArguments().getParcelable(DEPENDENT);
        Bundle params = new Bundle();
        if (dependent != null) {
            // With no dependent the params Bundle stays empty and the PUT goes out with an empty
            // form body.
            params.putString(DEPENDENT_ID, dependent.getId().getEncryptedId());
        }
        // 3 = PUT request
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), MATCHMAKER_CANCEL_REQUEST_PATH, 3,
                memberAppData.getAccountKey(), memberAppData.getDeviceToken(), params);
    }
}
