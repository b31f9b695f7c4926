package com.taldavo.android.member.entities.authenticate;

/**
 * Holds the sign-in answer: the account key and device token the app authenticates with.
 */
public class AuthInfo {

    private String accountKey;
    private String deviceToken;

    public String getAccountKey() {
        return accountKey;
    }

    public String getDeviceToken() {
        return deviceToken;
    }
}
