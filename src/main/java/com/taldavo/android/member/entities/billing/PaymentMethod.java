package com.taldavo.android.member.entities.billing;

/**
 * Holds the member's stored payment method: card type resource and last digits.
 */
public class PaymentMethod {

    private String creditCardResource;
    private String lastDigits;

    public String getCreditCardResource() {
        return creditCardResource;
    }

    public String getLastDigits() {
        return lastDigits;
    }
}
