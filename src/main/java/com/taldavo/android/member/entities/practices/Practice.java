/*
 * Model of a practice, an identity plus a name, carried between Android components as a Parcel.
 * writeToParcel stores the whole object as one Gson JSON string and CREATOR parses that string
 * back, so the two must stay symmetric.
 */
package com.taldavo.android.member.entities.practices;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.taldavo.android.member.entities.Identity;

/**
 * Holds a practice (a group of providers the member can see).
 */
public class Practice implements Parcelable {

    private Identity id;
    private String   name;

    public Identity getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        // Gson writes every non-transient field, so a field added later is parcelled with no
        // change here.
        dest.writeString( new Gson().toJson( this ) );
    }

    public static final Creator<Practice> CREATOR = new Creator<Practice>() {

        @Override
        public Practice createFromParcel( Parcel source ) {
            return new Gson().fromJson( source.readString(), Practice.class );
        }

        @Override
        public Practice[] newArray( int size ) {
            return new Practice[size];
        }
    };
}
