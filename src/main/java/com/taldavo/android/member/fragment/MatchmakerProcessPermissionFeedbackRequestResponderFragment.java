/*
 * Sends the member's approve-or-decline answer about a provider to the matchmaker's
 * permission-feedback command as a PUT, optionally on behalf of a dependent, and tells the host
 * activity once the server accepts it. newInstance stores dependent, decision and provider as
 * arguments; on the base class's first resume sendRequest turns them into form fields, and
 * handleRestClientResult reports success or falls back to the generic error handling.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.util.Utils;

/**
 * Headless fragment that tells the matchmaker whether the member approves the provider it found.
 */
public class MatchmakerProcessPermissionFeedbackRequestResponderFragment extends RestClientResponderFragment {

    private static final String PROCESS_PERMISSION_FEEDBACK_PATH = "/restws/mem/commands/matchmakerCommand/processPermissionFeedback";
    private static final String DEPENDENT = "dependent";
    private static final String DEPENDENT_ID = "dependentId";
    private static final String APPROVED = "approved";
    private static final String PROVIDER = "provider";
    private static final String PROVIDER_ID = "providerId";

    public static MatchmakerProcessPermissionFeedbackRequestResponderFragment newInstance(Dependent dependent,
            boolean approved, Provider provider) {
        MatchmakerProcessPermissionFeedbackRequestResponderFragment fragment =
                new MatchmakerProcessPermissionFeedbackRequestResponderFragment();
        Bundle args = new Bundle();
        args.putParcelable(DEPENDENT, dependent);
        args.putBoolean(APPROVED, approved);
        // The provider must not be null: sendRequest reads its id without a check.
        args.putParcelable(PROVIDER, provider);
        fragment.setArguments(args);
        // Retained so a rotation neither resends the feedback nor loses an answer that arrives
        // while the activity is being recreated.
        fragment.setRetainInstance(true);
        return fragment;
    }

    /**
     * Callback for the host activity.
     */
    public interface OnMatchmakerProcessPermissionFeedbackRequestListener {
        void onMatchmakerProcessPermissionFeedbackRequested();
    }

    public OnMatchmakerProcessPermissionFeedbackRequestListener getListener() {
        return (OnMatchmakerProcessPermissionFeedbackRequestListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int statusCode, String response) {
        // Only the status matters; 200 and 204 both mean the feedback was taken. Anything else,
        // including 0 for no connection, gets the generic error handling.
        if (statusCode == 200 || statusCode == 204) {
            getListener().onMatchmakerProcessPermissionFeedbackRequested();
        } else {
            handleRestClientError(statusCode, response);
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        Bundle args = getArguments();
        Dependent dependent = args.getParcelable(DEPENDENT);
        Provider provider = args.getParcelable(PROVIDER);
        Bundle params = new Bundle();
        // The base class form-encodes the boolean through String.valueOf, so the body carries
        // approved=true or approved=false.
        params.putBoolean(APPROVED, args.getBoolean(APPROVED));
        params.putString(PROVIDER_ID, provider.getId().getEncryptedId());
        // Without a dependent the form holds only approved and providerId.
        if (dependent != null) {
            params.putString(DEPENDENT_ID, dependent.getId().getEncryptedId());
        }
        // 3 = PUT request
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), PROCESS_PERMISSION_FEEDBACK_PATH, 3,
                memberAppData.getAccountKey(), memberAppData.getDeviceToken(), params);
    }
}
