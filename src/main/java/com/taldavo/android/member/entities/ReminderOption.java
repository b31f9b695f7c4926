package com.taldavo.android.member.entities;

/**
 * Holds an appointment reminder option: minutes before the appointment and its label.
 */
public class ReminderOption {

    private int    minutes;
    private String label;

    public int getMinutes() {
        return minutes;
    }

    public String getLabel() {
        return label;
    }
}
