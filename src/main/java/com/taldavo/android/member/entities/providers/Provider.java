/*
 * Model of a provider with identity, name, specialty, video availability and a prescribing flag,
 * carried between components as a Parcel. writeToParcel turns the whole object into one Gson JSON
 * string, and CREATOR reads exactly one string and parses it back, so writer and reader must stay
 * in step.
 */
package com.taldavo.android.member.entities.providers;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.Specialty;

/**
 * Holds a provider: name, specialty and availability.
 */
public class Provider implements Parcelable {

    private Identity           id;
    private String             firstName;
    private String             lastName;
    private Specialty          specialty;
    /**
     * Null when the JSON has no such field.
     */
    private MobileAvailability mobileAvailability;
    /**
     * False when the JSON omits it, since Gson leaves the field at its default.
     */
    private boolean            canPrescribe;

    public Identity getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * "First Last".
     */
    public String fullName() {
        // Plain concatenation: "Ann" and "Lee" give "Ann Lee"; a null part prints as the text
        // null.
        return firstName + " " + lastName;
    }

    public Specialty getSpecialty() {
        return specialty;
    }

    public MobileAvailability getMobileAvailability() {
        return mobileAvailability;
    }

    public boolean isCanPrescribe() {
        return canPrescribe;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        dest.writeString( new Gson().toJson( this ) );
    }

    public static final Creator<Provider> CREATOR = new Creator<Provider>() {

        @Override
        public Provider createFromParcel( Parcel source ) {
            return new Gson().fromJson( source.readString(), Provider.class );
        }

        @Override
        public Provider[] newArray( int size ) {
            return new Provider[size];
        }
    };
}
