/*
 * Carries one video participant of a visit, with its Vidyo connection data and timer settings,
 * between components as a Parcelable. The whole object, nested VidyoInfo included, becomes one
 * Gson JSON string, so VidyoInfo's own CREATOR is not used here.
 */
package com.taldavo.android.member.entities.participant;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.VidyoInfo;

/**
 * Holds a video participant of a visit: its Vidyo connection data and the visit timer.
 */
public class VideoParticipant implements Parcelable {

    private Identity  id;
    private VidyoInfo vidyoInfo;
    /** minutes left in the visit; null when there is no limit */
    private Long      remainingMins;
    private boolean   hidePatientTimer;

    public Identity getId() {
        return id;
    }

    public VidyoInfo getVidyoInfo() {
        return vidyoInfo;
    }

    public Long getRemainingMins() {
        return remainingMins;
    }

    public boolean isHidePatientTimer() {
        return hidePatientTimer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        dest.writeString( new Gson().toJson( this ) );
    }

    public static final Creator<VideoParticipant> CREATOR = new Creator<VideoParticipant>() {

        @Override
        public VideoParticipant createFromParcel( Parcel source ) {
            return new Gson().fromJson( source.readString(), VideoParticipant.class );
        }

        @Override
        public VideoParticipant[] newArray( int size ) {
            return new VideoParticipant[size];
        }
    };
}
