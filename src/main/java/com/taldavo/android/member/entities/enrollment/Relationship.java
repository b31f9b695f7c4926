package com.taldavo.android.member.entities.enrollment;

/**
 * Holds a relationship to the primary subscriber, keyed by its warehouse code.
 */
public class Relationship {

    private Integer warehouseValue;

    public Integer getWarehouseValue() {
        return warehouseValue;
    }
}
