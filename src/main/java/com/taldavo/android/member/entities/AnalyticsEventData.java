package com.taldavo.android.member.entities;

/**
 * Holds one analytics event: action, label and an optional value.
 */
public class AnalyticsEventData {

    private String action;
    private String label;
    private Long   value;

    public String getAction() {
        return action;
    }

    public String getLabel() {
        return label;
    }

    public Long getValue() {
        return value;
    }
}
