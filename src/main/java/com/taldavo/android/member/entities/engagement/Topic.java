package com.taldavo.android.member.entities.engagement;

import com.taldavo.android.member.entities.Identity;

/**
 * Holds a visit topic the member can pick.
 */
public class Topic {

    private Identity id;
    private boolean  selected;

    public Identity getId() {
        return id;
    }

    public boolean isSelected() {
        return selected;
    }
}
