package com.taldavo.android.member.entities;

/**
 * Holds a provider specialty (provider type).
 */
public class Specialty {

    private String title;

    public String getTitle() {
        return title;
    }
}
