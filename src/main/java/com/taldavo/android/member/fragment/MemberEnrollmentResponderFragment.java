package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.application.MyApplication;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.enrollment.EnrolledAccount;
import com.taldavo.android.member.entities.enrollment.NewAccount;
import com.taldavo.android.member.entities.member.EligibilityRequest;
import com.taldavo.android.member.restws.RestClientEnrollmentError;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * A headless fragment that enrolls a new member account.
 */
public class MemberEnrollmentResponderFragment extends RestClientResponderFragment {

    private static final String ENROLL_PATH = "/restws/mem/entities/member/enroll";
    private static final String NEW_ACCOUNT = "newAccount";
    private static final String SKIP_BAD_ELIGIBILITY_INFO = "skipBadEligibilityInfo";
    private static final String ELIGIBILITY_REQUEST_ID = "eligibilityRequestId";

    /**
     * Get an instance of this fragment.
     *
     * @param newAccount the account to enroll.
     * @return a new instance of this fragment.
     */
    public static MemberEnrollmentResponderFragment newInstance(NewAccount newAccount) {
        MemberEnrollmentResponderFragment fragment = new MemberEnrollmentResponderFragment();
        Bundle args = new Bundle();
        args.putParcelable(NEW_ACCOUNT, newAccount);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Get an instance of this fragment that enrolls the account even if its eligibility info is bad.
     *
     * @param newAccount the account to enroll.
     * @param skipBadEligibilityInfo true to enroll despite bad eligibility info.
     * @return a new instance of this fragment.
     */
    public static MemberEnrollmentResponderFragment newInstance(NewAccount newAccount, boolean skipBadEligibilityInfo) {
        MemberEnrollmentResponderFragment fragment = newInstance(newAccount);
        fragment.getArguments().putBoolean(SKIP_BAD_ELIGIBILITY_INFO, skipBadEligibilityInfo);
        return fragment;
    }

    /**
     * Get an instance of this fragment that enrolls the account after an eligibility check.
     *
     * @param newAccount the account to enroll.
     * @param eligibilityRequestId the id of the eligibility request that was checked.
     * @return a new instance of this fragment.
     */
    public static MemberEnrollmentResponderFragment newInstance(NewAccount newAccount, String eligibilityRequestId) {
        MemberEnrollmentResponderFragment fragment = newInstance(newAccount);
        fragment.getArguments().putString(ELIGIBILITY_REQUEST_ID, eligibilityRequestId);
        return fragment;
    }

    /** The callback for delivering responses back to the activity to which this fragment is attached. */
    public interface OnMemberEnrollmentListener {
        void onMemberEnrollmentCreated(NewAccount newAccount, EnrolledAccount enrolledAccount);

        void onMemberEnrollmentAccountMatched(RestClientEnrollmentError error);

        void onMemberEnrollmentError(NewAccount newAccount, RestClientEnrollmentError error);

        void onMemberEnrollmentPerformEligibilityCheck(NewAccount newAccount, EligibilityRequest eligibilityRequest);
    }

    public OnMemberEnrollmentListener getListener() {
        return (OnMemberEnrollmentListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int statusCode, String responseJSON) {
        NewAccount newAccount = getArguments().getParcelable(NEW_ACCOUNT);
        Gson gson = new Gson();
        if (statusCode == 201 && responseJSON != null) {
            // The new account is signed in at once.
            EnrolledAccount enrolledAccount = gson.fromJson(responseJSON, EnrolledAccount.class);
            MemberAppData.getInstance().setAccountKey(enrolledAccount.getAccountKey());
            ((MyApplication) getActivity().getApplication()).saveDeviceToken(enrolledAccount.getDeviceToken());
            MemberAppData.getInstance().getEventTrackerCollection().trackMainEnrollment();
            getListener().onMemberEnrollmentCreated(newAccount, enrolledAccount);
        } else if (statusCode == 202 && responseJSON != null) {
            getListener().onMemberEnrollmentPerformEligibilityCheck(newAccount,
                    gson.fromJson(responseJSON, EligibilityRequest.class));
        } else if (statusCode == 409 && responseJSON != null) {
            getListener().onMemberEnrollmentAccountMatched(gson.fromJson(responseJSON, RestClientEnrollmentError.class));
        } else if (statusCode == 400 && responseJSON != null) {
            getListener().onMemberEnrollmentError(newAccount, gson.fromJson(responseJSON, RestClientEnrollmentError.class));
        } else {
            handleRestClientError(statusCode, responseJSON);
        }
    }

    @Override
    public void sendRequest() {
        Bundle args = getArguments();
        NewAccount newAccount = args.getParcelable(NEW_ACCOUNT);
        Bundle params = new Bundle();
        params.putString(NEW_ACCOUNT, new Gson().toJson(newAccount));
        params.putBoolean(SKIP_BAD_ELIGIBILITY_INFO, args.getBoolean(SKIP_BAD_ELIGIBILITY_INFO));
        params.putString(ELIGIBILITY_REQUEST_ID, args.getString(ELIGIBILITY_REQUEST_ID));
        params.putString("deviceId", MemberAppData.getInstance().getDeviceId());
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), ENROLL_PATH, 2, null, null, params);
    }
}
