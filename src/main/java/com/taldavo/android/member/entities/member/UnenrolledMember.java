/*
 * Carries the details of a person who has not yet enrolled between components as a Parcelable,
 * written as one Gson JSON string and read back from it. No field has a setter, so deserialization
 * alone fills them.
 */
package com.taldavo.android.member.entities.member;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.taldavo.android.member.entities.states.State;

/**
 * Holds a person known to the backend who has not completed enrollment in the app yet.
 */
public class UnenrolledMember implements Parcelable {

    private String firstName;
    private String middleInitial;
    private String lastName;
    private String dob;
    private String email;
    /**
     * A nested State object, written inside the same JSON rather than through any Parcelable code
     * of its own.
     */
    private State  state;

    public String getFirstName() {
        return firstName;
    }

    public String getMiddleInitial() {
        return middleInitial;
    }

    public String getLastName() {
        return lastName;
    }

    public String getDob() {
        return dob;
    }

    public String getEmail() {
        return email;
    }

    public State getState() {
        return state;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        dest.writeString( new Gson().toJson( this ) );
    }

    public static final Creator<UnenrolledMember> CREATOR = new Creator<UnenrolledMember>() {

        @Override
        public UnenrolledMember createFromParcel( Parcel source ) {
            // Reads back the single string from writeToParcel; fields that were null were left out
            // and return as null.
            return new Gson().fromJson( source.readString(), UnenrolledMember.class );
        }

        @Override
        public UnenrolledMember[] newArray( int size ) {
            return new UnenrolledMember[size];
        }
    };
}
