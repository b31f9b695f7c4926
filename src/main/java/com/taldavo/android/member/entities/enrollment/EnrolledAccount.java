/*
 * Adds an eligibility error message to the authentication data inherited from AuthInfo. It crosses
 * Parcel boundaries as a single Gson JSON string, and Gson reads that string back to rebuild the
 * object.
 */
package com.taldavo.android.member.entities.enrollment;

import android.os.Parcel;
import android.os.Parcelable;

import com.taldavo.android.member.entities.authenticate.AuthInfo;
import com.google.gson.Gson;

/**
 * This is the entity returned from Enrollment APIs, containing account and other identification information.
 *
 */
public class EnrolledAccount extends AuthInfo implements Parcelable {

    private String eligibilityError;

    public String getEligibilityError() {
        return eligibilityError;
    }

    public void setEligibilityError(String eligibilityError) {
        this.eligibilityError = eligibilityError;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Gson gson = new Gson();
        // Gson includes superclass fields, so the inherited AuthInfo data goes into this one
        // string with eligibilityError, and createFromParcel must read exactly one string.
        dest.writeString(gson.toJson(this));
    }

    public static final Parcelable.Creator<EnrolledAccount> CREATOR = new Parcelable.Creator<EnrolledAccount>() {

        public EnrolledAccount createFromParcel(Parcel in) {
            Gson gson = new Gson();
            // Gson fills the fields from the JSON instead of calling a constructor; a null string
            // yields a null account.
            return gson.fromJson(in.readString(), EnrolledAccount.class);
        }

        public EnrolledAccount[] newArray(int size) {
            return new EnrolledAccount[size];
        }
    };
}
