/*
 * Holds health plan subscription details, filled either by deserialization or through its setters,
 * as NewAccount does when enrolling. Dependent's constructor from Member shares this same object
 * instead of copying it, so a setter call on it is seen through both.
 */
package com.taldavo.android.member.entities;

import com.taldavo.android.member.entities.enrollment.HealthPlan;

/**
 * Holds a member's health plan subscription.
 */
public class Subscription {

    private HealthPlan healthPlan;
    private String subscriberId;
    private String subscriberSuffix;
    /**
     * Kept as a plain string; nothing here parses or checks its format.
     */
    private String primarySubscriberDob;

    public HealthPlan getHealthPlan() {
        return healthPlan;
    }

    public void setHealthPlan( HealthPlan healthPlan ) {
        this.healthPlan = healthPlan;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    public String getSubscriberSuffix() {
        return subscriberSuffix;
    }

    public void setSubscriberSuffix(String subscriberSuffix) {
        this.subscriberSuffix = subscriberSuffix;
    }

    public String getPrimarySubscriberDob() {
        return primarySubscriberDob;
    }

    public void setPrimarySubscriberDob(String primarySubscriberDob) {
        this.primarySubscriberDob = primarySubscriberDob;
    }
}
