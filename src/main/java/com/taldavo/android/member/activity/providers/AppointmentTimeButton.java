/*
 * A button that carries a practice, a provider and an appointment time, so a click listener can
 * read them back from the tapped view. AppointmentTimeAdapter sets all three on every button it
 * returns.
 */
package com.taldavo.android.member.activity.providers;

import android.content.Context;
import android.widget.Button;

import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.providers.Provider;

import java.util.Calendar;

/**
 * A button for one open appointment time of a provider. It carries what the request appointment
 * screen needs.
 */
public class AppointmentTimeButton extends Button {

    private Practice practice;
    private Provider provider;
    private Calendar appointmentTime;

    public AppointmentTimeButton(Context context) {
        super(context);
    }

    /**
     * Sets all three values together. The adapter calls this on every getView, so a recycled
     * button never keeps an earlier slot's values.
     */
    public void setAppointment(Practice practice, Provider provider, Calendar appointmentTime) {
        this.practice = practice;
        this.provider = provider;
        this.appointmentTime = appointmentTime;
    }

    public Practice getPractice() {
        return practice;
    }

    public Provider getProvider() {
        return provider;
    }

    /**
     * Null when the slot's ISO string could not be parsed.
     */
    public Calendar getAppointmentTime() {
        return appointmentTime;
    }
}
