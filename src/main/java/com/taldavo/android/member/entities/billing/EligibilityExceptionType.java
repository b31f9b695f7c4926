package com.taldavo.android.member.entities.billing;

/**
 * Reason an eligibility check rejected the subscriber information.
 */
public enum EligibilityExceptionType {
    INACCURATE_DEPENDENT_SUBSCRIBER_INFO, INACCURATE_PRIMARY_SUBSCRIBER_INFO
}
