package com.taldavo.android.member.entities.billing;

/**
 * Status of an X12 (EDI) eligibility request.
 */
public enum X12EligibilityStatus {
    FAILED, CANCELLED, REQUEST_VALIDATION_RESPONSE
}
