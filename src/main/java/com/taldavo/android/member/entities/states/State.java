package com.taldavo.android.member.entities.states;

/**
 * Holds a state: its name, code, whether it can be a legal residence and whether prescriptions
 * are disabled there.
 */
public class State {

    private String  name;
    private String  code;
    private boolean legalResidence;
    private boolean rxDisabled;

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public boolean isLegalResidence() {
        return legalResidence;
    }

    public boolean isRxDisabled() {
        return rxDisabled;
    }
}
