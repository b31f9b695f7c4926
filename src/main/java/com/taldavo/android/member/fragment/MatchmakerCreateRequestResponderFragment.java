package com.taldavo.android.member.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.EngagementResource;
import com.taldavo.android.member.entities.matchmaker.MatchmakerStatus;
import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * Fragment to create a request for the Matchmaker service to connect to an
 * On-Demand provider
 * 
 */
public class MatchmakerCreateRequestResponderFragment extends RestClientResponderFragment {

    /**
     * Tag the host uses to find this fragment again.
     */
    public static final String MATCHMAKER_CREATE_REQUEST_RESPONDER_TAG = "matchmakerCreateRequestResponder";
    /** Default logging tag */
    protected static final String LOG_TAG = MatchmakerCreateRequestResponderFragment.class.getName();
    private static final String MATCHMAKER_CREATE_REQUEST_PATH = "/restws/mem/commands/matchmakerCommand/createRequest";
    /**
     * This constant is both the argument key and the request parameter name, so the value sent to
     * the server is "matchingMode".
     */
    private static final String CONTACT_POLICY = "matchingMode";
    private static final String LANGUAGE_SPOKEN = "languageSpoken";
    private static final String ONDEMAND_SPECIALTY_ID = "onDemandSpecialtyId";
    private static final String ENGAGEMENT = "engagement";
    private static final String DEPENDENT_ID = "dependentId";

    /**
     * Creates an instance of the fragment
     * 
     * @param contactPolicy - Contact policy that user selected
     * @param engagement - Engagement record populated with on-demand
     *    specialty, on-demand offering and dependent information
     * @return A MatchmakerCreateRequestResponderFragment
     */
    public static MatchmakerCreateRequestResponderFragment newInstance(String contactPolicy,
            EngagementResource engagement) {
        MatchmakerCreateRequestResponderFragment fragment = new MatchmakerCreateRequestResponderFragment();
        Bundle args = new Bundle();
        args.putString(CONTACT_POLICY, contactPolicy);
        args.putParcelable(ENGAGEMENT, engagement);
        fragment.setArguments(args);
        // The setRetainInstance(true) call prevents the fragment from being
        // re-instantiated during rotation state changes.
        fragment.setRetainInstance(true);
        return fragment;
    }

    /**
     * Retrieves the OnMatchmakerCreateRequestListener for the container
     * activity.
     * 
     * @return {@code OnMatchmakerCreateRequestListener} for this fragment
     * 
     * @exception ClassCastException if the container has not implemented
     * {@code OnMatchmakerCreateRequestListener}
     */
    public OnMatchmakerCreateRequestListener getListener() {
        // Returns null while the fragment is detached. Throws ClassCastException if the activity
        // does not implement the listener.
        return (OnMatchmakerCreateRequestListener) getActivity();
    }

    /**
     * Defines callbacks for the parent activity to implement in response to the
     * matchmaker create request
     * 
     */
    public interface OnMatchmakerCreateRequestListener {

        void onMatchmakerRequestCreated();

        void onProviderAvailable(Provider provider, ProviderInfo providerInfo,
                String providerSearchType);

        void onMatchmakerRequestCreateError(int errorCode);
    }

    /**
     * Only CREATED and PROVIDER_AVAILABLE are reported here. Other statuses are logged and
     * dropped; an answer with no status shows the create error. Nothing is reported while no
     * listener is attached.
     */
    public void handleCreateResponse(String response) {
        LogUtil.d(LOG_TAG, "handlingCreateResponse");
        Gson gson = new Gson();
        MatchmakerStatus result = gson.fromJson(response, MatchmakerStatus.class);
        OnMatchmakerCreateRequestListener listener = getListener();
        if (listener != null && (result == null || result.getMatchmakerStatus() == null)) {
            // no status is no answer, as with a 200 that has no body
            CustomAlertDialogFragment.showSimpleDialog(getActivity(), "matchmaker_create_error",
                    getString(R.string.matchmaker_create_error));
        } else if (listener != null) {
            if (result.getMatchmakerStatus() != null) {
                LogUtil.i(LOG_TAG,
                        "Matchmaker create response: " + result.getMatchmakerStatus().toString());
            }
            if (result.getProvider() != null) {
                LogUtil.i(LOG_TAG, "Matchmaker create response provider: " + result.getProvider().getFirstName()
                        + " " + result.getProvider().getLastName());
            }

            switch (result.getMatchmakerStatus()) {
                // request created, report
                case CREATED: {
                    listener.onMatchmakerRequestCreated();
                    break;
                }
                // there is an available provider, report available provider
                case PROVIDER_AVAILABLE:
                    listener.onProviderAvailable(result.getProvider(),
                            result.getProviderInfo(), result.getProviderSearchType());
                    break;
                default:
                    // Do nothing
            }
        }
    }

    @Override
    public void handleRestClientResult(int statusCode, String response) {
        // All is well, handle the response
        if (statusCode == 200 && response != null) {
            Log.d(LOG_TAG, "Got back 200/OK from matchmaker create request");
            handleCreateResponse(response);
        } else if (statusCode == 409) {
            Log.d(LOG_TAG, "Got back 409/CONFLICK from matchmaker create request");
            getListener().onMatchmakerRequestCreateError(statusCode);
        } else {
            // Any other status, or a 200 with no body, ends up here.
            Log.e(LOG_TAG,
                    "Did not get back a 200/OK from matchmaker create request.  Code = " + statusCode
                            + ". Result = \n" + response);

            Activity container = getActivity();
            // The alert is shown only while an activity is attached.
            if (container != null) {
                // Show an alert that something has gone wrong.
                CustomAlertDialogFragment.showSimpleDialog(getActivity(), "matchmaker_create_error",
                        getString(R.string.matchmaker_create_error));
            }
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        String baseUrl = Utils.getOnlineCareBaseUrl(getActivity());
        String user = memberAppData.getAccountKey();
        // Without an account key there is no valid session, so no request is sent.
        if (user != null) {
            String password = memberAppData.getDeviceToken();
            Bundle args = getArguments();
            String contactPolicy = args.getString(CONTACT_POLICY);
            EngagementResource engagement = args.getParcelable(ENGAGEMENT);
            Bundle requestData = new Bundle();
            // The language is sent only when it is non-empty. An empty key leaves the parameter
            // out entirely.
            String language = memberAppData.getLanguageKey(true);
            // The engagement must carry an on-demand specialty with an id. Without one this line
            // throws before anything is sent.
            String onDemandSpecialtyId = engagement.getOnDemandSpecialty().getId().getEncryptedId();

            requestData.putString(CONTACT_POLICY, contactPolicy);
            if (!TextUtils.isEmpty(language)) {
                requestData.putString(LANGUAGE_SPOKEN, language);
            }

            requestData.putString(ONDEMAND_SPECIALTY_ID, onDemandSpecialtyId);

            // The dependent id is sent only when the engagement has a dependent, and is omitted
            // otherwise.
            if (engagement.getDependent() != null) {
                requestData.putString(DEPENDENT_ID, engagement.getDependent().getId().getEncryptedId());
            }

            Log.d(LOG_TAG, "Sending matchmaker create request");
            // 2 = POST request
            requestData(baseUrl, MATCHMAKER_CREATE_REQUEST_PATH, 2,
                    user, password, requestData);
        }
    }
}
