package com.taldavo.android.member.restws;

/**
 * The error body the backend sends with a failed request, read with Gson:
 * {"olcError": "CREDIT_CARD_INVALID_ZIP", "message": "..."}.
 */
public class RestClientError {

    private RestClientErrorReason olcError;
    private String message;

    public RestClientError() {
    }

    public RestClientErrorReason getOlcError() {
        return olcError;
    }

    public String getMessage() {
        return message;
    }
}
