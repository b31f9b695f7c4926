package com.taldavo.android.member.entities.contacts;

/**
 * Holds a secure message sender or recipient.
 */
public class Contact {

    private String firstName;
    private String lastName;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
