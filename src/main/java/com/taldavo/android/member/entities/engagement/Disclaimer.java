package com.taldavo.android.member.entities.engagement;

import com.taldavo.android.member.entities.Identity;

/**
 * Holds a disclaimer (terms of use, privacy) the member has to accept.
 */
public class Disclaimer {

    private Identity id;
    private String legalText;

    public Identity getId() {
        return id;
    }

    public String getLegalText() {
        return legalText;
    }
}
