package com.taldavo.android.member.entities.providers;

import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.practices.Practice;

/**
 * Holds the providers of a practice: its on-demand specialties and the scheduled and searched
 * providers for the appointment date.
 */
public class PracticeProviders {

    private Practice            practice;
    private OnDemandSpecialty[] onDemandSpecialties;
    /** ISO date-time, may be blank */
    private String              appointmentDate;
    private Provider[]          scheduledProviders;
    private Provider[]          searchedProviders;
    /** providers who can be seen now (the available tab) */
    private Provider[]          availableProviders;

    public Practice getPractice() {
        return practice;
    }

    public void setPractice( Practice practice ) {
        this.practice = practice;
    }

    public OnDemandSpecialty[] getOnDemandSpecialties() {
        return onDemandSpecialties;
    }

    public int getOnDemandSpecialtiesCount() {
        return onDemandSpecialties == null ? 0 : onDemandSpecialties.length;
    }

    public String getAppointmentDate() {
        return appointmentDate;
    }

    public Provider[] getScheduledProviders() {
        return scheduledProviders;
    }

    public Provider[] getSearchedProviders() {
        return searchedProviders;
    }

    public Provider[] getAvailableProviders() {
        return availableProviders;
    }
}
