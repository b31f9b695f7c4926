package com.taldavo.android.member.entities.enrollment;

import com.taldavo.android.member.entities.Identity;

/**
 * Holds a health plan offered at enrollment.
 */
public class HealthPlan {

    private Identity id;
    private String name;

    public Identity getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
