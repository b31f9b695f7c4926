package com.taldavo.android.member.entities.billing;

/**
 * Holds a credit card type the backend accepts: its name, resource name, number pattern and CVV
 * length.
 */
public class CreditCard {

    private String name;
    private String resourceName;
    private String regex;
    private int    cvvLength;

    public String getName() {
        return name;
    }

    public String getResourceName() {
        return resourceName;
    }

    public String getRegex() {
        return regex;
    }

    public int getCvvLength() {
        return cvvLength;
    }
}
