package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.util.Utils;

/**
 * This fragment is responsible for the activity that updates the legal residence information for the
 * current member.
 */
public class UpdateLegalResidenceResponderFragment extends RestClientResponderFragment {

    private static final String STATE = "state"; //$NON-NLS-1$
    private static final String STATE_PATH = "/restws/mem/entities/member/updateState"; //$NON-NLS-1$
    /**
     * sendRequest sets this field and handleRestClientResult reads it. A result is only meaningful
     * on the instance that sent the request.
     */
    private String stateCode;

    /**
     * Get an instance of this fragment.
     * 
     * @param stateCode the state code.
     * 
     * @return a new instance of this fragment.
     */
    public static UpdateLegalResidenceResponderFragment newInstance(String stateCode) {
        UpdateLegalResidenceResponderFragment fragment = new UpdateLegalResidenceResponderFragment();
        Bundle args = new Bundle();
        args.putString(STATE, stateCode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // validate that the parent activity implements this fragment's listener interface
        super.onActivityCreated(savedInstanceState);
        // The cast in getListener throws ClassCastException if the activity does not implement
        // OnStateUpdatedListener. Calling it here makes that fail on attach.
        getListener();
    }

    /** The callback for delivering responses back to the activity to which this fragment is attached. */
    public interface OnStateUpdatedListener {
        /**
         * Alert the parent activity that the updated state been set.
         * 
         * @param stateCode the state code.
         */
        public void onStateUpdated(String stateCode);
    }

    public OnStateUpdatedListener getListener() {
        return (OnStateUpdatedListener) getActivity();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleRestClientResult(int statusCode, String responseJSON) {
        // The app-wide state code is updated before the listener runs, so the listener already
        // sees the new value.
        if (statusCode == 200) {
            MemberAppData memberAppData = MemberAppData.getInstance();
            memberAppData.setStateCode(this.stateCode);
            getListener().onStateUpdated(this.stateCode);
        } else {
            this.handleRestClientError(statusCode, responseJSON);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendRequest() {
        this.stateCode = getArguments().getString(STATE);
        MemberAppData memberAppData = MemberAppData.getInstance();
        android.os.Bundle params = null;
        String user = memberAppData.getAccountKey();
        // No request is sent when the state code is null. In that case no result or error callback
        // follows. Without an account key the request is still sent, and its 401 asks for a login.
        if (this.stateCode != null) {
            String password = memberAppData.getDeviceToken();
            params = new android.os.Bundle();
            params.putString(STATE, this.stateCode);
            requestData(Utils.getOnlineCareBaseUrl(getActivity()), STATE_PATH, 3, user, password,
                    params);
        }
    }
}
