package com.taldavo.android.member.entities.member;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.Subscription;
import com.taldavo.android.member.util.Utils;

/**
 * Holds a person a visit can be for: a dependent of the member, or the member himself.
 */
public class Dependent implements Parcelable {

    private Identity     id;
    private String       firstName;
    private String       middleInitial;
    private String       lastName;
    private String       dob;
    private Subscription subscription;

    public Dependent() {
    }

    /**
     * Makes the member himself the person of the visit.
     */
    public Dependent( Member member ) {
        this.id = member.getId();
        this.firstName = member.getFirstName();
        this.middleInitial = member.getMiddleInitial();
        this.lastName = member.getLastName();
        this.dob = member.getDob();
        this.subscription = member.getSubscription();
    }

    public Identity getId() {
        return id;
    }

    public String getDob() {
        return dob;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    /**
     * "First M. Last", or "First Last" when showMiddleInitial is false or there is none.
     */
    public String getFullName( boolean showMiddleInitial ) {
        return Utils.getFullName( null, firstName, showMiddleInitial ? middleInitial : null, lastName );
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        dest.writeString( new Gson().toJson( this ) );
    }

    public static final Creator<Dependent> CREATOR = new Creator<Dependent>() {

        @Override
        public Dependent createFromParcel( Parcel source ) {
            return new Gson().fromJson( source.readString(), Dependent.class );
        }

        @Override
        public Dependent[] newArray( int size ) {
            return new Dependent[size];
        }
    };
}
