/*
 * Groups the people a visit can be for: the member wrapped as a Dependent, the existing
 * dependents, and whether new ones may be added. The object is parcelled as one Gson JSON string,
 * and each Dependent is written inside it by field reflection.
 */
package com.taldavo.android.member.entities.member;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the member (as a Dependent), the member's existing dependents and whether more may be added.
 */
public class Dependents implements Parcelable {

    private Dependent       member;
    /**
     * Starts empty and has no setter; getExisting returns this live list, so callers change its
     * contents in place. Because Gson builds the object through the no-argument constructor, the
     * list stays empty when the JSON has no entry for it.
     */
    private List<Dependent> existing = new ArrayList<Dependent>();
    private boolean         canAddDependents;

    public Dependent getMember() {
        return member;
    }

    public void setMember( Dependent member ) {
        this.member = member;
    }

    public List<Dependent> getExisting() {
        return existing;
    }

    public boolean isCanAddDependents() {
        return canAddDependents;
    }

    public void setCanAddDependents( boolean canAddDependents ) {
        this.canAddDependents = canAddDependents;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        dest.writeString( new Gson().toJson( this ) );
    }

    public static final Creator<Dependents> CREATOR = new Creator<Dependents>() {

        @Override
        public Dependents createFromParcel( Parcel source ) {
            return new Gson().fromJson( source.readString(), Dependents.class );
        }

        @Override
        public Dependents[] newArray( int size ) {
            return new Dependents[size];
        }
    };
}
