package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * {@code RestClientResponderFragment} that adds a dependent to the member's account and hands the
 * created dependent to the host activity.
 */
public class AddDependentResponderFragment extends RestClientResponderFragment {

    private static final String DEPENDENTS_PATH = "/restws/mem/entities/member/dependents";
    private static final String FIRST_NAME = "firstName";
    private static final String LAST_NAME = "lastName";
    private static final String DOB = "dob";

    /**
     * Called back on the host activity with the created dependent.
     */
    public interface OnDependentAddedListener {
        void onDependentAdded(Dependent dependent);
    }

    /**
     * @param dob date of birth as yyyy-MM-dd
     */
    public static AddDependentResponderFragment newInstance(String firstName, String lastName, String dob) {
        AddDependentResponderFragment fragment = new AddDependentResponderFragment();
        Bundle args = new Bundle();
        args.putString(FIRST_NAME, firstName);
        args.putString(LAST_NAME, lastName);
        args.putString(DOB, dob);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fails early if the host does not implement the listener
        getListener();
    }

    public OnDependentAddedListener getListener() {
        return (OnDependentAddedListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int statusCode, String responseJSON) {
        if (statusCode == 201 && responseJSON != null) {
            getListener().onDependentAdded(new Gson().fromJson(responseJSON, Dependent.class));
        } else {
            handleRestClientError(statusCode, responseJSON);
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        String user = memberAppData.getAccountKey();
        if (user != null) {
            requestData(Utils.getOnlineCareBaseUrl(getActivity()), DEPENDENTS_PATH, 2, user,
                    memberAppData.getDeviceToken(), getArguments());
        }
    }
}
