package com.taldavo.android.member.entities;

/**
 * Holds why a member may not see a provider (blockReason) or should be warned first (warning).
 */
public class Admittance {

    private String blockReason;
    private String warning;

    public String getBlockReason() {
        return blockReason;
    }

    public String getWarning() {
        return warning;
    }
}
