package com.taldavo.android.member.entities.engagement;

import com.taldavo.android.member.entities.Identity;

/**
 * Holds a triage intake questionnaire.
 */
public class Intake {

    private Identity id;

    public Identity getId() {
        return id;
    }
}
