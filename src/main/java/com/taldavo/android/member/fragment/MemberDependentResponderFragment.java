package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Dependents;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * {@code RestClientResponderFragment} that fetches the member and the member's existing dependents
 * and hands them to the host activity.
 */
public class MemberDependentResponderFragment extends RestClientResponderFragment {

    private static final String DEPENDENTS_PATH = "/restws/mem/entities/member/dependents";

    /**
     * Called back on the host activity with the dependents.
     */
    public interface OnExistingDependentListener {
        void onExistingDependentsRetrieved(Dependents dependents);
    }

    public static MemberDependentResponderFragment newInstance() {
        return new MemberDependentResponderFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fails early if the host does not implement the listener
        getListener();
    }

    public OnExistingDependentListener getListener() {
        return (OnExistingDependentListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int statusCode, String responseJSON) {
        if (statusCode == 200 && responseJSON != null) {
            getListener().onExistingDependentsRetrieved(new Gson().fromJson(responseJSON, Dependents.class));
        } else {
            handleRestClientError(statusCode, responseJSON);
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        String user = memberAppData.getAccountKey();
        if (user != null) {
            requestData(Utils.getOnlineCareBaseUrl(getActivity()), DEPENDENTS_PATH, 1, user,
                    memberAppData.getDeviceToken(), null);
        }
    }
}
