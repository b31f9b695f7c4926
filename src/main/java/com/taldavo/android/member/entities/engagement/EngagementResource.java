/*
 * Collects the choices made for one visit before it starts and carries them between screens as a
 * Parcelable. Some fields have setters so the flow can fill them in; the rest come only from
 * deserialization. writeToParcel turns the whole object, with every nested Practice, Dependent,
 * topic and disclaimer, into one Gson JSON string, and CREATOR rebuilds it from that string. Each
 * nested class therefore needs only fields Gson can read, not its own Parcelable code.
 */
package com.taldavo.android.member.entities.engagement;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.provider.info.LegalEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds what the member chose for a visit before it starts: who, where, topics, intake answers,
 * guests and the disclaimer accepted.
 */
public class EngagementResource implements Parcelable {

    private Practice          practice;
    private OnDemandSpecialty onDemandSpecialty;
    /**
     * Kept apart from dependent below; the two setters work independently, so nothing here keeps
     * the id and the object in step.
     */
    private String            dependentId;
    private Dependent         dependent;
    private String            phoneNumber;
    private boolean           shareHealthSummary;
    private boolean           otherProvidersAvailable;
    private Identity          transferFromEngagementIdentity;
    /**
     * Starts as an empty list; Gson builds objects through the implicit no-argument constructor,
     * so JSON without topics still leaves this list empty rather than null.
     */
    private List<Topic>       topics = new ArrayList<Topic>();
    private Intake            triageIntake;
    /**
     * Has no initializer and no setter, unlike topics, so it is null unless the deserialized JSON
     * supplied it; the same holds for inviteEmails.
     */
    private ArrayList<String> triageAnswers;
    private String            otherTopic;
    private boolean           matchmakerConversation;
    private LegalEntity       legalEntity;
    private Disclaimer        privacyDisclaimer;
    private ArrayList<String> inviteEmails;
    private String            providerSearchType;

    public Practice getPractice() {
        return practice;
    }

    public OnDemandSpecialty getOnDemandSpecialty() {
        return onDemandSpecialty;
    }

    public void setOnDemandSpecialty( OnDemandSpecialty onDemandSpecialty ) {
        this.onDemandSpecialty = onDemandSpecialty;
    }

    public String getDependentId() {
        return dependentId;
    }

    public void setDependentId( String dependentId ) {
        this.dependentId = dependentId;
    }

    public Dependent getDependent() {
        return dependent;
    }

    public void setDependent( Dependent dependent ) {
        this.dependent = dependent;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public boolean isShareHealthSummary() {
        return shareHealthSummary;
    }

    public boolean isOtherProvidersAvailable() {
        return otherProvidersAvailable;
    }

    public void setOtherProvidersAvailable( boolean otherProvidersAvailable ) {
        this.otherProvidersAvailable = otherProvidersAvailable;
    }

    public Identity getTransferFromEngagementIdentity() {
        return transferFromEngagementIdentity;
    }

    /**
     * Returns the live list, so callers that add or clear topics change this object directly.
     */
    public List<Topic> getTopics() {
        return topics;
    }

    public Intake getTriageIntake() {
        return triageIntake;
    }

    public ArrayList<String> getTriageAnswers() {
        return triageAnswers;
    }

    public String getOtherTopic() {
        return otherTopic;
    }

    public boolean isMatchmakerConversation() {
        return matchmakerConversation;
    }

    public void setMatchmakerConversation( boolean matchmakerConversation ) {
        this.matchmakerConversation = matchmakerConversation;
    }

    public LegalEntity getLegalEntity() {
        return legalEntity;
    }

    public void setLegalEntity( LegalEntity legalEntity ) {
        this.legalEntity = legalEntity;
    }

    public Disclaimer getPrivacyDisclaimer() {
        return privacyDisclaimer;
    }

    public void setPrivacyDisclaimer( Disclaimer privacyDisclaimer ) {
        this.privacyDisclaimer = privacyDisclaimer;
    }

    public ArrayList<String> getInviteEmails() {
        return inviteEmails;
    }

    public String getProviderSearchType() {
        return providerSearchType;
    }

    public void setProviderSearchType( String providerSearchType ) {
        this.providerSearchType = providerSearchType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        // Nested objects are written by Gson reflecting over their fields, not by their own
        // writeToParcel, and null fields are left out.
        dest.writeString( new Gson().toJson( this ) );
    }

    public static final Creator<EngagementResource> CREATOR = new Creator<EngagementResource>() {

        @Override
        public EngagementResource createFromParcel( Parcel source ) {
            // Rebuilds the object from the single JSON string; fields missing from it keep their
            // constructor defaults: null, false, or the empty topics list.
            return new Gson().fromJson( source.readString(), EngagementResource.class );
        }

        @Override
        public EngagementResource[] newArray( int size ) {
            return new EngagementResource[size];
        }
    };
}
