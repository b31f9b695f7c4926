package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.secureMessages.SecureMessage;
import com.taldavo.android.member.util.Utils;

/**
 * A headless fragment that marks a secure message as read on the server. The caller updates its
 * own view at once, so a success is not reported.
 */
public class MessageReadResponderFragment extends RestClientResponderFragment {

    private static final String MESSAGE = "message";
    private static final String SECURE_MESSAGE_PATH = "/restws/mem/entities/secureMessage/";
    private static final String READ_PATH = "/read";

    public static MessageReadResponderFragment newInstance(SecureMessage message) {
        MessageReadResponderFragment fragment = new MessageReadResponderFragment();
        Bundle args = new Bundle();
        args.putParcelable(MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * No progress dialog while marking a message read
     */
    @Override
    public boolean showProgressDialog() {
        return false;
    }

    @Override
    public void sendRequest() {
        SecureMessage message = getArguments().getParcelable(MESSAGE);
        MemberAppData memberAppData = MemberAppData.getInstance();
        String path = SECURE_MESSAGE_PATH + message.getId().getEncryptedId() + READ_PATH;
        // 3 = PUT request
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), path, 3, memberAppData.getAccountKey(),
                memberAppData.getDeviceToken(), null);
    }

    @Override
    public void handleRestClientResult(int statusCode, String response) {
        if (statusCode != 200 && statusCode != 204) {
            handleRestClientError(statusCode, response);
        }
    }
}
