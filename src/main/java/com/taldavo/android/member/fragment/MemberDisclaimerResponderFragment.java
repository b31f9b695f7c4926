package com.taldavo.android.member.fragment;

import com.taldavo.android.member.entities.engagement.Disclaimer;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * A headless fragment that fetches the terms of use disclaimer.
 */
public class MemberDisclaimerResponderFragment extends RestClientResponderFragment {

    private static final String TERMS_OF_USE_PATH = "/restws/mem/entities/disclaimer/termsOfUse";

    /** The callback for delivering responses back to the activity to which this fragment is attached. */
    public interface GetDisclaimerListener {
        /**
         * Hand the fetched disclaimer to the parent activity.
         *
         * @param disclaimer the disclaimer.
         */
        void handle(Disclaimer disclaimer);
    }

    public GetDisclaimerListener getListener() {
        return (GetDisclaimerListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int statusCode, String responseJSON) {
        if (statusCode == 200 && responseJSON != null) {
            getListener().handle(new Gson().fromJson(responseJSON, Disclaimer.class));
        } else {
            handleRestClientError(statusCode, responseJSON);
        }
    }

    @Override
    public void sendRequest() {
        // The terms are read before an account exists, so no credentials are sent.
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), TERMS_OF_USE_PATH, 1, null, null, null);
    }
}
