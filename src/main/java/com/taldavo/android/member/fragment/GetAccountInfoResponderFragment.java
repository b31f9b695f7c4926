package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * A headless fragment that fetches the signed-in member's account info and keeps it in
 * MemberAppData.
 */
public class GetAccountInfoResponderFragment extends RestClientResponderFragment {

    private static final String ACCOUNT_KEY = "accountKey";
    private static final String ACCOUNT_INFO_PATH = "/restws/mem/entities/member/accountInfo";

    /**
     * Get an instance of this fragment.
     *
     * @param accountKey the account key to authenticate with.
     * @return a new instance of this fragment.
     */
    public static GetAccountInfoResponderFragment newInstance(String accountKey) {
        GetAccountInfoResponderFragment fragment = new GetAccountInfoResponderFragment();
        Bundle args = new Bundle();
        args.putString(ACCOUNT_KEY, accountKey);
        fragment.setArguments(args);
        return fragment;
    }

    /** The callback for delivering responses back to the activity to which this fragment is attached. */
    public interface OnAccountInfoRetrievedListener {
        /**
         * Alert the parent activity that the member's account info has been retrieved.
         *
         * @param member the member.
         */
        void onAccountInfoRetrieved(Member member);
    }

    public OnAccountInfoRetrievedListener getListener() {
        return (OnAccountInfoRetrievedListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int statusCode, String responseJSON) {
        if (statusCode == 200 && responseJSON != null) {
            Member member = new Gson().fromJson(responseJSON, Member.class);
            MemberAppData memberAppData = MemberAppData.getInstance();
            memberAppData.setMemberInfo(member);
            if (member.getState() != null) {
                memberAppData.setStateCode(member.getState().getCode());
            }
            getListener().onAccountInfoRetrieved(member);
        } else {
            handleRestClientError(statusCode, responseJSON);
        }
    }

    @Override
    public void sendRequest() {
        String user = getArguments().getString(ACCOUNT_KEY);
        String password = MemberAppData.getInstance().getDeviceToken();
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), ACCOUNT_INFO_PATH, 1, user, password, null);
    }
}
