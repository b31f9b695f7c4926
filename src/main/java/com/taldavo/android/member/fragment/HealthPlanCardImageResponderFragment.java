package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * A headless fragment that fetches the card image of a health plan.
 */
public class HealthPlanCardImageResponderFragment extends RestClientResponderFragment {

    private static final String HEALTH_PLAN_ID = "healthPlanId";
    private static final String CARD_IMAGE = "cardImage";

    /**
     * Get an instance of this fragment.
     *
     * @param healthPlanId the id of the health plan.
     * @return a new instance of this fragment.
     */
    public static HealthPlanCardImageResponderFragment newInstance(String healthPlanId) {
        HealthPlanCardImageResponderFragment fragment = new HealthPlanCardImageResponderFragment();
        Bundle args = new Bundle();
        args.putString(HEALTH_PLAN_ID, healthPlanId);
        fragment.setArguments(args);
        return fragment;
    }

    /** The callback for delivering responses back to the activity to which this fragment is attached. */
    public interface OnHealthPlanCardImageRetrievedListener {
        /**
         * Alert the parent activity that the card image has been retrieved.
         *
         * @param cardImage the card image, base64 encoded.
         */
        void onHealthPlanCardImageRetrieved(String cardImage);
    }

    public OnHealthPlanCardImageRetrievedListener getListener() {
        return (OnHealthPlanCardImageRetrievedListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int statusCode, String responseJSON) {
        if (statusCode == 200 && responseJSON != null) {
            JsonObject json = new Gson().fromJson(responseJSON, JsonObject.class);
            getListener().onHealthPlanCardImageRetrieved(json.get(CARD_IMAGE).getAsString());
        } else {
            handleRestClientError(statusCode, responseJSON);
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        String path = "/restws/mem/entities/healthPlan/" + getArguments().getString(HEALTH_PLAN_ID) + "/cardImage";
        // During sign-up there is no account key yet, so no credentials are sent.
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), path, 1, memberAppData.getAccountKey(),
                memberAppData.getDeviceToken(), null);
    }
}
