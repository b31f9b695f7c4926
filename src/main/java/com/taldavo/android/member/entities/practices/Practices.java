package com.taldavo.android.member.entities.practices;

/**
 * Holds the practices available to the member.
 */
public class Practices {

    private Practice[] practices;

    public Practice[] getPractices() {
        return practices;
    }
}
