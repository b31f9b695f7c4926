/*
 * Describes a provider for display and passes it between Android components as a Parcelable. Most
 * members are plain accessors over practice, image, cost, availability, language, education,
 * rating and appointment fields, and none keeps one field in step with another. Parcelling goes
 * through Gson: writeToParcel turns the whole object, nested objects included, into one JSON
 * string, and CREATOR reads that one string back into a new instance. Every field type must
 * therefore round-trip through Gson. The one derived value is the list of formatted appointment
 * times, built on demand from the raw ISO slot strings.
 */
package com.taldavo.android.member.entities.provider.info;

import android.os.Parcel;
import android.os.Parcelable;

import com.taldavo.android.member.entities.Admittance;
import com.taldavo.android.member.entities.engagement.Disclaimer;
import com.taldavo.android.member.entities.providers.MobileAvailability;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.util.Date;
import java.util.TimeZone;

/**
 * Holds information about a provider.
 */
public class ProviderInfo implements Parcelable {
    private String practiceName;
    private String largeImage;
    private String currencyCode;
    /**
     * The display string and the numeric value of the member cost are set separately, so changing
     * one does not update the other. The same holds for the extension cost pair below.
     */
    private String  memberCost;
    private double  memberCostValue;
    private double  extCostValue;
    private String  extCost;
    /**
     * Stored independently, since nothing here derives this flag from memberCostValue.
     */
    private boolean costIsZero;

    public String getPracticeName() {
        return practiceName;
    }

    public void setPracticeName( String practiceName ) {
        this.practiceName = practiceName;
    }

    public String getLargeImage() {
        return largeImage;
    }

    public void setLargeImage( String largeImage ) {
        this.largeImage = largeImage;
    }

    public double getMemberCostValue() {
        return memberCostValue;
    }

    public void setMemberCostValue( double memberCostValue ) {
        this.memberCostValue = memberCostValue;
    }

    public String getMemberCost() {
        return memberCost;
    }

    public void setMemberCost( String memberCost ) {
        this.memberCost = memberCost;
    }

    public boolean isCostIsZero() {
        return costIsZero;
    }

    public void setCostIsZero( boolean costIsZero ) {
        this.costIsZero = costIsZero;
    }

    public double getExtCostValue() {
        return extCostValue;
    }

    public void setExtCostValue( double extCostValue ) {
        this.extCostValue = extCostValue;
    }

    public String getExtCost() {
        return extCost;
    }

    public void setExtCost( String extCost ) {
        this.extCost = extCost;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode( String currencyCode ) {
        this.currencyCode = currencyCode;
    }

    private boolean                   acceptsSecureMessages;
    private MobileAvailability        availability;
    private Admittance                admittance;
    /**
     * Array setters store the caller's array itself and getters return that same array, so a
     * change made through either side is visible here.
     */
    private Language[]                languages;
    private Education                 education;
    private int                       rating;
    private int                       patientsWaiting;
    private TopicType[]               topicTypes;
    private String                    textGreeting;
    private String[]                  boardCertificates;
    private Disclaimer                privacyDisclaimer;
    private LegalEntity               legalEntity;
    private String                    requestedAppointmentDate;
    /**
     * Raw slot strings, which getFormattedAvailableAppointmentTimeSlots parses as ISO date-times;
     * that method never alters this array.
     */
    private String[]                  availableAppointmentTimeSlots;

    public boolean isAcceptsSecureMessages() {
        return acceptsSecureMessages;
    }

    public void setAcceptsSecureMessages( boolean acceptsSecureMessages ) {
        this.acceptsSecureMessages = acceptsSecureMessages;
    }

    public MobileAvailability getAvailability() {
        return availability;
    }

    public void setAvailability( MobileAvailability mobileAvailability ) {
        this.availability = mobileAvailability;
    }

    public Admittance getAdmittance() {
        return admittance;
    }

    public void setAdmittance( Admittance admittance ) {
        this.admittance = admittance;
    }

    public Language[] getLanguages() {
        return languages;
    }

    public void setLanguages( Language[] languages ) {
        this.languages = languages;
    }

    public Education getEducation() {
        return education;
    }

    public void setEducation( Education education ) {
        this.education = education;
    }

    public int getRating() {
        return rating;
    }

    public void setRating( int rating ) {
        this.rating = rating;
    }

    public int getPatientsWaiting() {
        return patientsWaiting;
    }

    public void setPatientsWaiting( int patientsWaiting ) {
        this.patientsWaiting = patientsWaiting;
    }

    public TopicType[] getTopicTypes() {
        return topicTypes;
    }

    public void setTopicTypes( TopicType[] topicTypes ) {
        this.topicTypes = topicTypes;
    }

    public String getTextGreeting() {
        return textGreeting;
    }

    public void setTextGreeting( String textGreeting ) {
        this.textGreeting = textGreeting;
    }

    public String[] getBoardCertificates() {
        return boardCertificates;
    }

    public void setBoardCertificates( String[] boardCertificates ) {
        this.boardCertificates = boardCertificates;
    }

    public Disclaimer getPrivacyDisclaimer() {
        return privacyDisclaimer;
    }

    public void setPrivacyDisclaimer( Disclaimer privacyDisclaimer ) {
        this.privacyDisclaimer = privacyDisclaimer;
    }

    public LegalEntity getLegalEntity() {
        return legalEntity;
    }

    public void setLegalEntity( LegalEntity legalEntity ) {
        this.legalEntity = legalEntity;
    }

    public String getRequestedAppointmentDate() {
        return requestedAppointmentDate;
    }

    public void setRequestedAppointmentDate( String requestedAppointmentDate ) {
        this.requestedAppointmentDate = requestedAppointmentDate;
    }

    public String[] getAvailableAppointmentTimeSlots() {
        return availableAppointmentTimeSlots;
    }


    /**
     * Returns display times that line up index for index with the raw slots. A null raw array
     * gives null, and an empty one gives an empty array. Each slot is parsed by
     * Utils.parseISODateTime, and when that yields a Date it is formatted by Utils.formatTime. A
     * slot that fails to parse becomes an empty string instead of being dropped. For example,
     * three slots whose second does not parse give [time, "", time].
     */
    public String[] getFormattedAvailableAppointmentTimeSlots() {
        String[] finalArray = null;
        if ( availableAppointmentTimeSlots != null ) {
            finalArray = new String[availableAppointmentTimeSlots.length];
            for ( int i = 0; i < availableAppointmentTimeSlots.length; i++ ) {
                final Date appDate = Utils.parseISODateTime( availableAppointmentTimeSlots[i] );
                if ( appDate != null ) {
                    // The default time zone is looked up on every call, so the same slots can
                    // format differently after the device zone changes.
                    finalArray[i] = Utils.formatTime( appDate, TimeZone.getDefault() );
                }
                else finalArray[i] = "";
            }
        }

        return finalArray;
    }

    public void setAvailableAppointmentTimeSlots( String[] availableAppointmentTimeSlots ) {
        this.availableAppointmentTimeSlots = availableAppointmentTimeSlots;
    }


    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        // Gson serializes the instance fields by reflection and skips the static CREATOR, because
        // Gson leaves out static fields by default.
        Gson gson = new Gson();
        dest.writeString( gson.toJson( this ) );
    }

    public static final Creator<ProviderInfo> CREATOR = new Creator<ProviderInfo>() {

        @Override
        public ProviderInfo createFromParcel( Parcel source ) {

            Gson gson = new Gson();

            // Must read the single string that writeToParcel wrote. The result is a new instance,
            // not the object that was written.
            return gson.fromJson( source.readString(), ProviderInfo.class );
        }

        @Override
        public ProviderInfo[] newArray( int size ) {
            // Required by the Parcelable contract; the returned array holds only nulls.
            return new ProviderInfo[size];
        }
    };
}
