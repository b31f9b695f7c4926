package com.taldavo.android.member.fragment;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.practices.Practices;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@code RestClientResponderFragment} that fetches the practices of the member and hands them to
 * the host activity.
 */
public class PracticesResponderFragment extends RestClientResponderFragment {

    private static final String PRACTICES_PATH = "/restws/mem/entities/practices";
    private static final String NOTIFY_LINK_DEPENDENT = "notifyLinkDependent";

    /**
     * Called back on the host activity with the practices.
     */
    public interface OnPracticesUpdatedListener {
        /**
         * @param practices                     the member's practices
         * @param showDialogForLinkingDependent true if another parent asks to link a dependent
         */
        void onPracticesUpdated(Practices practices, boolean showDialogForLinkingDependent);
    }

    public static PracticesResponderFragment newInstance() {
        return new PracticesResponderFragment();
    }

    @Override
    public void onActivityCreated(android.os.Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fails early if the host does not implement the listener
        getListener();
    }

    public OnPracticesUpdatedListener getListener() {
        return (OnPracticesUpdatedListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int statusCode, String responseJSON) {
        if (statusCode == 200 && responseJSON != null) {
            Practices practices = new Gson().fromJson(responseJSON, Practices.class);
            boolean notifyLinkDependent = false;
            try {
                notifyLinkDependent = new JSONObject(responseJSON).optBoolean(NOTIFY_LINK_DEPENDENT);
            } catch (JSONException e) {
                // the flag stays false
            }
            MemberAppData.getInstance().setHasMultiplePractices(
                    practices.getPractices() != null && practices.getPractices().length > 1);
            getListener().onPracticesUpdated(practices, notifyLinkDependent);
        } else {
            handleRestClientError(statusCode, responseJSON);
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        String user = memberAppData.getAccountKey();
        if (user != null) {
            requestData(Utils.getOnlineCareBaseUrl(getActivity()), PRACTICES_PATH, 1, user,
                    memberAppData.getDeviceToken(), null);
        }
    }
}
