/*
 * Carries a scheduled appointment, here only its practice phone number, between components as one
 * Gson JSON string. The field has no setter, so deserialization alone fills it.
 */
package com.taldavo.android.member.entities.appointment;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * Holds a scheduled appointment.
 */
public class Appointment implements Parcelable {

    private String practicePhoneNumber;

    public String getPracticePhoneNumber() {
        return practicePhoneNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        dest.writeString( new Gson().toJson( this ) );
    }

    public static final Creator<Appointment> CREATOR = new Creator<Appointment>() {

        @Override
        public Appointment createFromParcel( Parcel source ) {
            // Gson builds the object from the single string written by writeToParcel; a null phone
            // number was omitted and comes back null.
            return new Gson().fromJson( source.readString(), Appointment.class );
        }

        @Override
        public Appointment[] newArray( int size ) {
            return new Appointment[size];
        }
    };
}
