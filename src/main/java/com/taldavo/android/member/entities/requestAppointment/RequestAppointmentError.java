package com.taldavo.android.member.entities.requestAppointment;

/**
 * Holds the scheduling error the backend gives when an appointment request fails.
 */
public class RequestAppointmentError {

    private String schedError;

    public String getSchedError() {
        return schedError;
    }
}
