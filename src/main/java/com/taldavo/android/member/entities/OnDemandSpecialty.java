/*
 * Carries an on-demand specialty's identity and title between Android components by packing the
 * whole object into one JSON string with Gson. The fields have no setters, so only deserialization
 * fills them.
 */
package com.taldavo.android.member.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * Holds a specialty a practice offers on demand (first available provider).
 */
public class OnDemandSpecialty implements Parcelable {

    private Identity id;
    private String   title;

    public Identity getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        // Writes a single string holding the object's fields as JSON; default Gson leaves out a
        // null field, and that field reads back as null.
        dest.writeString( new Gson().toJson( this ) );
    }

    public static final Creator<OnDemandSpecialty> CREATOR = new Creator<OnDemandSpecialty>() {

        @Override
        public OnDemandSpecialty createFromParcel( Parcel source ) {
            return new Gson().fromJson( source.readString(), OnDemandSpecialty.class );
        }

        @Override
        public OnDemandSpecialty[] newArray( int size ) {
            return new OnDemandSpecialty[size];
        }
    };
}
