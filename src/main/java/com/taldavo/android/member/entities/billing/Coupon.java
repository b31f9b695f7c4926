/*
 * Holds a coupon's effect on visit pricing, filled only by deserialization because it has no
 * setters and no constructor. The cost amounts are kept as doubles, and the boolean flags default
 * to false when the source leaves them out.
 */
package com.taldavo.android.member.entities.billing;

/**
 * Holds an applied coupon and the visit costs after the discount.
 */
public class Coupon {

    private String  couponCode;
    private double  newCost;
    private double  newExtensionCopay;
    private boolean newZeroCostEngagement;
    /** 1.0 means a full discount. */
    private double  discountValue;
    private boolean residencyOverride;

    public String getCouponCode() {
        return couponCode;
    }

    public double getNewCost() {
        return newCost;
    }

    public double getNewExtensionCopay() {
        return newExtensionCopay;
    }

    public boolean isNewZeroCostEngagement() {
        return newZeroCostEngagement;
    }

    public double getDiscountValue() {
        return discountValue;
    }

    public boolean isResidencyOverride() {
        return residencyOverride;
    }
}
