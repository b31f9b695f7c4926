package com.taldavo.android.member.restws;

/**
 * The error body of the enrollment requests: the fields of {@link RestClientError} plus the
 * membership level of a matched account, the password rules broken and the group keys refused.
 */
public class RestClientEnrollmentError extends RestClientError {

    private String membershipLevel;
    private String[] passwordErrors;
    private String[] badGroupKeys;

    public RestClientEnrollmentError() {
    }

    public String getMembershipLevel() {
        return membershipLevel;
    }

    public String[] getPasswordErrors() {
        return passwordErrors;
    }

    public String[] getBadGroupKeys() {
        return badGroupKeys;
    }
}
