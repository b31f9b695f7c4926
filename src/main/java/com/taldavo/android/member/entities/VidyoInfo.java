/*
 * Carries the Vidyo connection details for one video conference, filled only by deserialization
 * since there are no setters. Parcelling turns the whole object into one JSON string with Gson and
 * back, so a VideoParticipant holding it writes these fields inside its own JSON.
 */
package com.taldavo.android.member.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * Holds the Vidyo portal host, the guest credentials and the room for a video conference.
 */
public class VidyoInfo implements Parcelable {

    private String vidyoHost;
    private String vidyoUsername;
    private String vidyoPassword;
    private String vidyoRoomId;

    public String getVidyoHost() {
        return vidyoHost;
    }

    public String getVidyoUsername() {
        return vidyoUsername;
    }

    public String getVidyoPassword() {
        return vidyoPassword;
    }

    public String getVidyoRoomId() {
        return vidyoRoomId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        dest.writeString( new Gson().toJson( this ) );
    }

    public static final Creator<VidyoInfo> CREATOR = new Creator<VidyoInfo>() {

        @Override
        public VidyoInfo createFromParcel( Parcel source ) {
            // Reads the one string that writeToParcel wrote; a field absent from it stays null.
            return new Gson().fromJson( source.readString(), VidyoInfo.class );
        }

        @Override
        public VidyoInfo[] newArray( int size ) {
            return new VidyoInfo[size];
        }
    };
}
