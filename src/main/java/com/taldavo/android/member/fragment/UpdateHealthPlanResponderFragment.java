/*
 * Sends the plan as JSON, with the dependent's id when there is one, and turns the server's status
 * code into one of four listener calls on the host activity. The arguments Bundle holds all state,
 * so the subscription can be rebuilt from it when the answer arrives. Any status not handled here
 * goes to handleRestClientError.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.Subscription;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.member.EligibilityRequest;
import com.taldavo.android.member.restws.RestClientEnrollmentError;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * Headless fragment that saves the health plan subscription of the member or of a dependent.
 */
public class UpdateHealthPlanResponderFragment extends RestClientResponderFragment {

    private static final String UPDATE_HEALTH_PLAN_PATH = "/restws/mem/entities/member/updateHealthPlan";
    private static final String SUBSCRIPTION = "subscription";
    private static final String DEPENDENT = "dependent";
    private static final String DEPENDENT_ID = "dependentId";
    private static final String SHOW_PROGRESS_DIALOG = "showProgressDialog";

    /**
     * A null dependent means the member's own plan: sendRequest then sends no dependentId.
     */
    public static UpdateHealthPlanResponderFragment newInstance(Subscription subscription, Dependent dependent,
            boolean showProgressDialog) {
        UpdateHealthPlanResponderFragment fragment = new UpdateHealthPlanResponderFragment();
        Bundle args = new Bundle();
        // kept as JSON, the form it is sent in
        args.putString(SUBSCRIPTION, new Gson().toJson(subscription));
        args.putParcelable(DEPENDENT, dependent);
        args.putBoolean(SHOW_PROGRESS_DIALOG, showProgressDialog);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Callbacks for the host activity.
     */
    public interface OnHealthPlanUpdatedListener {
        void onHealthPlanUpdated(Subscription subscription);

        void onHealthPlanNotModified();

        void onHealthPlanUpdatedError(Subscription subscription, RestClientEnrollmentError error);

        void onHealthPlanUpdatedPerformEligibilityCheck(Subscription subscription, EligibilityRequest eligibilityRequest);
    }

    /**
     * The host activity must implement OnHealthPlanUpdatedListener, or this cast throws
     * ClassCastException.
     */
    public OnHealthPlanUpdatedListener getListener() {
        return (OnHealthPlanUpdatedListener) getActivity();
    }

    @Override
    public boolean showProgressDialog() {
        return getArguments().getBoolean(SHOW_PROGRESS_DIALOG);
    }

    @Override
    public void handleRestClientResult(int statusCode, String response) {
        Gson gson = new Gson();
        // The plan rebuilt here is the one that was sent, not the server's copy. The 202 and 400
        // callbacks get it, while 200 hands over the subscription parsed from the response
        // instead.
        Subscription subscription = gson.fromJson(getArguments().getString(SUBSCRIPTION), Subscription.class);
        // A 200 with a null body matches no branch and falls through to handleRestClientError.
        if (statusCode == 200 && response != null) {
            getListener().onHealthPlanUpdated(gson.fromJson(response, Subscription.class));
        } else if (statusCode == 304) {
            getListener().onHealthPlanNotModified();
        } else if (statusCode == 202 && response != null) {
            // the plan needs an eligibility check before it is saved
            getListener().onHealthPlanUpdatedPerformEligibilityCheck(subscription,
                    gson.fromJson(response, EligibilityRequest.class));
        } else if (statusCode == 400 && response != null) {
            // A 400 reaches onHealthPlanUpdatedError only when the body parses to an error whose
            // getOlcError is non-null. Any other 400 body, for example one that fails to parse,
            // gets the generic handling.
            RestClientEnrollmentError error = parseErrorBody(response, RestClientEnrollmentError.class);
            if (error != null && error.getOlcError() != null) {
                getListener().onHealthPlanUpdatedError(subscription, error);
            } else {
                handleRestClientError(statusCode, response);
            }
        } else {
            handleRestClientError(statusCode, response);
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        Bundle args = getArguments();
        Dependent dependent = args.getParcelable(DEPENDENT);
        Bundle params = new Bundle();
        params.putString(SUBSCRIPTION, args.getString(SUBSCRIPTION));
        if (dependent != null) {
            // The encrypted id is sent, not the plain id, the same form the dependent share
            // request puts in its path.
            params.putString(DEPENDENT_ID, dependent.getId().getEncryptedId());
        }
        // 3 = PUT request
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), UPDATE_HEALTH_PLAN_PATH, 3,
                memberAppData.getAccountKey(), memberAppData.getDeviceToken(), params);
    }
}
