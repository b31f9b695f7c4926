/*
 * Carries the id of a pending eligibility check between components; the object is written to a
 * parcel as one Gson JSON string and read back the same way. The id has no setter, so only
 * deserialization sets it, and when it is null it is omitted and reads back as null.
 */
package com.taldavo.android.member.entities.member;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * Holds a pending eligibility (EDI) check started by an enrollment.
 */
public class EligibilityRequest implements Parcelable {

    private String eligibilityRequestId;

    public String getEligibilityRequestId() {
        return eligibilityRequestId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        dest.writeString( new Gson().toJson( this ) );
    }

    public static final Creator<EligibilityRequest> CREATOR = new Creator<EligibilityRequest>() {

        @Override
        public EligibilityRequest createFromParcel( Parcel source ) {
            return new Gson().fromJson( source.readString(), EligibilityRequest.class );
        }

        @Override
        public EligibilityRequest[] newArray( int size ) {
            return new EligibilityRequest[size];
        }
    };
}
