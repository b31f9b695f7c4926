/*
 * Carries the outcome of an eligibility request as a plain mutable bean: request status and error
 * text, cost flags and a cost string, a coupon code, a cost-calculation status and whether the
 * practice is available. Each accessor only reads or writes its own field, with no validation or
 * derived values. The fields are declared in several groups between the accessor pairs.
 */
package com.taldavo.android.member.entities.member;

/**
 * Entity that holds data about the EDI response.
 */
public class EDIStatusResponse {

    private String  eligRequestStatus;
    private boolean zeroCostEngagement;
    /**
     * Cost is kept as text, and nothing here parses it or checks it against the zero-cost flag
     * above.
     */
    private String  engagementCost;
    private boolean practiceNotAvailable;

    public String getEligRequestStatus() {
        return eligRequestStatus;
    }

    public void setEligRequestStatus( String eligRequestStatus ) {
        this.eligRequestStatus = eligRequestStatus;
    }

    public boolean isZeroCostEngagement() {
        return zeroCostEngagement;
    }

    public void setZeroCostEngagement( boolean zeroCostEngagement ) {
        this.zeroCostEngagement = zeroCostEngagement;
    }

    public String getEngagementCost() {
        return engagementCost;
    }

    public void setEngagementCost( String engagementCost ) {
        this.engagementCost = engagementCost;
    }

    public boolean isTransferCostChanged() {
        return transferCostChanged;
    }

    public void setTransferCostChanged( boolean transferCostChanged ) {
        this.transferCostChanged = transferCostChanged;
    }

    /**
     * The only field with a non-default start value: a new instance reports a changed transfer
     * cost until setTransferCostChanged(false) is called.
     */
    private boolean transferCostChanged = true;
    private String  couponCode;
    private String  costCalculationStatus;

    public String getCouponCode() {
        return couponCode;
    }

    public void setCouponCode( String couponCode ) {
        this.couponCode = couponCode;
    }

    public String getCostCalculationStatus() {
        return costCalculationStatus;
    }

    public void setCostCalculationStatus( String costCalculationStatus ) {
        this.costCalculationStatus = costCalculationStatus;
    }

    public String getEligRequestError() {
        return eligRequestError;
    }

    public void setEligRequestError( String eligRequestError ) {
        this.eligRequestError = eligRequestError;
    }

    private String eligRequestError;

    public boolean isPracticeNotAvailable() {
        return practiceNotAvailable;
    }

    public void setPracticeNotAvailable( boolean practiceNotAvailable ) {
        this.practiceNotAvailable = practiceNotAvailable;
    }
}
