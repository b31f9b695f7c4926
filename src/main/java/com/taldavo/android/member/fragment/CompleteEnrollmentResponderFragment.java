/*
 * Completes the enrollment of a member who exists but is not yet enrolled, then signs that member
 * in. newInstance puts the username, email, old and new passwords, state code and group keys in
 * the arguments. sendRequest sends them with the device id and no account credentials.
 * handleRestClientResult stores the returned account key and device token before telling the host
 * activity, or hands on a parsed enrollment error or another failure.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.application.MyApplication;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.authenticate.AuthInfo;
import com.taldavo.android.member.restws.RestClientEnrollmentError;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * A headless fragment that completes the enrollment of an existing, not yet enrolled member.
 */
public class CompleteEnrollmentResponderFragment extends RestClientResponderFragment {

    private static final String COMPLETE_ENROLLMENT_PATH = "/restws/mem/entities/member/completeEnrollment";
    private static final String USERNAME = "username";
    private static final String EMAIL = "email";
    private static final String OLD_PASSWORD = "oldPassword";
    private static final String NEW_PASSWORD = "newPassword";
    private static final String STATE = "state";
    private static final String GROUP_KEYS = "groupKeys";

    /**
     * Get an instance of this fragment.
     *
     * @param groupKeys the group keys, or null if none were entered.
     * @return a new instance of this fragment.
     */
    public static CompleteEnrollmentResponderFragment newInstance(String username, String email, String oldPassword,
                                                                  String newPassword, String stateCode, String[] groupKeys) {
        CompleteEnrollmentResponderFragment fragment = new CompleteEnrollmentResponderFragment();
        Bundle args = new Bundle();
        args.putString(USERNAME, username);
        args.putString(EMAIL, email);
        args.putString(OLD_PASSWORD, oldPassword);
        args.putString(NEW_PASSWORD, newPassword);
        args.putString(STATE, stateCode);
        args.putStringArray(GROUP_KEYS, groupKeys);
        fragment.setArguments(args);
        return fragment;
    }

    /** The callback for delivering responses back to the activity to which this fragment is attached. */
    public interface OnEnrollmentCompletedListener {
        void onEnrollmentCompleted();

        void onEnrollmentCompletedError(RestClientEnrollmentError error);
    }

    public OnEnrollmentCompletedListener getListener() {
        return (OnEnrollmentCompletedListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int statusCode, String responseJSON) {
        if (statusCode == 200 && responseJSON != null) {
            // The member is signed in with the returned credentials.
            AuthInfo authInfo = new Gson().fromJson(responseJSON, AuthInfo.class);
            // The account key and device token are stored before the listener runs, so the
            // activity already sees the signed-in state inside onEnrollmentCompleted.
            MemberAppData.getInstance().setAccountKey(authInfo.getAccountKey());
            ((MyApplication) getActivity().getApplication()).saveDeviceToken(authInfo.getDeviceToken());
            getListener().onEnrollmentCompleted();
        } else if (statusCode == 400 && responseJSON != null) {
            // A 400 with a body is parsed as a RestClientEnrollmentError for the activity. A 400
            // without a body falls through to handleRestClientError.
            getListener().onEnrollmentCompletedError(new Gson().fromJson(responseJSON, RestClientEnrollmentError.class));
        } else {
            handleRestClientError(statusCode, responseJSON);
        }
    }

    @Override
    public void sendRequest() {
        // Copies the arguments so that adding deviceId leaves the fragment's stored arguments as
        // they were given to newInstance.
        Bundle params = new Bundle(getArguments());
        params.putString("deviceId", MemberAppData.getInstance().getDeviceId());
        // Sends null user and password, so the request carries no account credentials. Every
        // argument plus deviceId goes as a parameter, request type 3 as in the coupon and cancel
        // fragments.
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), COMPLETE_ENROLLMENT_PATH, 3, null, null, params);
    }
}
