package com.taldavo.android.member.entities;

/**
 * Identifies a backend object: the encrypted id used in REST paths, plus its persistent and
 * marketing ids.
 */
public class Identity {

    private String encryptedId;
    private String persistentId;
    private String marketingId;

    public String getEncryptedId() {
        return encryptedId;
    }

    public String getPersistentId() {
        return persistentId;
    }

    public String getMarketingId() {
        return marketingId;
    }
}
