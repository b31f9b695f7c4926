package com.taldavo.android.member.entities.provider.info;

/**
 * Holds a spoken language: its key and display name.
 */
public class Language {

    private String key;
    private String displayName;

    public String getKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }
}
