/*
 * Gathers the enrollment form one setter at a time and carries it between screens as a Parcelable.
 * It has setters and no getters, so its contents leave only as JSON: writeToParcel writes the
 * whole object, nested Subscription included, as one Gson string, and CREATOR reads it back.
 * Fields that are never set stay null, and default Gson leaves them out of that JSON.
 */
package com.taldavo.android.member.entities.enrollment;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.taldavo.android.member.entities.Subscription;

/**
 * Holds the enrollment form of a new account, as sent to the enroll call.
 */
public class NewAccount implements Parcelable {

    private String       firstName;
    private String       middleInitial;
    private String       lastName;
    private String       email;
    private String       password;
    /** yyyy-MM-dd */
    private String       dob;
    /** MALE, FEMALE or UNKNOWN */
    private String       gender;
    /**
     * Separate from addressState below; each has its own setter, and nothing here ties one to the
     * other.
     */
    private String       state;
    private String       address1;
    private String       address2;
    private String       city;
    private String       addressState;
    private String       zipCode;
    /**
     * Stores the caller's array itself, not a copy, so later changes to that array show up in this
     * form.
     */
    private String[]     groupKeys;
    private Subscription subscription;
    /**
     * A String, not a boolean; it stays null and is left out of the JSON unless setIgnoreExisting
     * is called.
     */
    private String       ignoreExisting;

    public void setFirstName( String firstName ) {
        this.firstName = firstName;
    }

    public void setMiddleInitial( String middleInitial ) {
        this.middleInitial = middleInitial;
    }

    public void setLastName( String lastName ) {
        this.lastName = lastName;
    }

    public void setEmail( String email ) {
        this.email = email;
    }

    public void setPassword( String password ) {
        this.password = password;
    }

    public void setDob( String dob ) {
        this.dob = dob;
    }

    public void setGender( String gender ) {
        this.gender = gender;
    }

    public void setState( String state ) {
        this.state = state;
    }

    public void setAddress1( String address1 ) {
        this.address1 = address1;
    }

    public void setAddress2( String address2 ) {
        this.address2 = address2;
    }

    public void setCity( String city ) {
        this.city = city;
    }

    public void setAddressState( String addressState ) {
        this.addressState = addressState;
    }

    public void setZipCode( String zipCode ) {
        this.zipCode = zipCode;
    }

    public void setGroupKeys( String[] groupKeys ) {
        this.groupKeys = groupKeys;
    }

    public void setSubscription( Subscription subscription ) {
        this.subscription = subscription;
    }

    public void setIgnoreExisting( String ignoreExisting ) {
        this.ignoreExisting = ignoreExisting;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        dest.writeString( new Gson().toJson( this ) );
    }

    public static final Creator<NewAccount> CREATOR = new Creator<NewAccount>() {

        @Override
        public NewAccount createFromParcel( Parcel source ) {
            // Rebuilds the form from the single string written by writeToParcel, so a form keeps
            // every field that was set when it is parcelled.
            return new Gson().fromJson( source.readString(), NewAccount.class );
        }

        @Override
        public NewAccount[] newArray( int size ) {
            return new NewAccount[size];
        }
    };
}
