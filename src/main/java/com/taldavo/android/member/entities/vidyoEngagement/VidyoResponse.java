package com.taldavo.android.member.entities.vidyoEngagement;

/**
 * Holds the member's Vidyo account status: pending request id and member status ("Online" when
 * connected).
 */
public class VidyoResponse {

    private String requestEid;
    private String memberStatus;

    public String getRequestEid() {
        return requestEid;
    }

    public String getMemberStatus() {
        return memberStatus;
    }
}
