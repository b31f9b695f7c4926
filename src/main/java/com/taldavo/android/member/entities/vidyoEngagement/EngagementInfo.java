/*
 * Tracks one video engagement as a mutable Parcelable bean: its identity, the provider and any
 * transfer target, the practice, the dependent, costs and cost flags, payment details, eligibility
 * status, feedback, coupon and the reason it ended. Each accessor only reads or writes its own
 * field. As in ProviderInfo, writeToParcel flattens the whole object into one Gson JSON string,
 * and CREATOR parses that one string back into a new instance. Every field, including the nested
 * types and EndReason, must therefore round-trip through Gson.
 */
package com.taldavo.android.member.entities.vidyoEngagement;

import android.os.Parcel;
import android.os.Parcelable;

import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.billing.CreditCard;
import com.taldavo.android.member.entities.billing.PaymentMethod;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.providers.Provider;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Holds data about engagement information. {@link com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo.EndReason}.
 */
public class EngagementInfo implements Parcelable {

    /**
     * Stored apart from provider, so setting one never changes the other.
     */
    private Provider transferToProvider;

    public Provider getTransferToProvider() {
        return transferToProvider;
    }

    public void setTransferToProvider( Provider transferToProvider ) {
        this.transferToProvider = transferToProvider;
    }

    private boolean   quickTransfer;
    /**
     * Coupon entry is allowed by default, while every other boolean in the class starts false.
     */
    private boolean   allowCouponCode = true;
    /**
     * Gson names the JSON key after the field, so the key is isMatchmakerConversation, not the
     * matchmakerConversation implied by the accessors.
     */
    private boolean   isMatchmakerConversation;   // Matchmaker Conversation flag.
    private boolean   otherProvidersAvailable;
    private ArrayList<String> inviteEmails;
    /**
     * Practice and provider are independent fields, and nothing checks that the provider belongs
     * to the practice.
     */
    private Practice practice;

    public boolean isMatchmakerConversation() {
        return isMatchmakerConversation;
    }

    public void setMatchmakerConversation( boolean isMatchmakerConversation ) {
        this.isMatchmakerConversation = isMatchmakerConversation;
    }

    public Practice getPractice() {
        return practice;
    }

    public void setPractice( Practice practice ) {
        this.practice = practice;
    }

    public Identity getEngagementId() {
        return this.engagementId;
    }

    public void setEngagementId( Identity engagementId ) {
        this.engagementId = engagementId;
    }

    public Provider getProvider() {
        return provider;
    }

    public void setProvider( Provider provider ) {
        this.provider = provider;
    }

    /**
     * The dependent's identity and the Dependent object are held separately, with no check that
     * they refer to the same dependent.
     */
    public Identity getDependentId() {
        return this.dependentId;
    }

    public void setDependentId( Identity dependentId ) {
        this.dependentId = dependentId;
    }

    public Dependent getDependent() {
        return this.dependent;
    }

    public void setDependent( Dependent dependent ) {
        this.dependent = dependent;
    }

    public boolean isShareHealthSummary() {
        return shareHealthSummary;
    }

    public void setShareHealthSummary( boolean shareHealthSummary ) {
        this.shareHealthSummary = shareHealthSummary;
    }

    /**
     * Kept independently of engagementCost, so setting a cost of 0 does not set this flag.
     */
    public boolean isZeroCostEngagement() {
        return this.zeroCostEngagement;
    }

    public void setZeroCostEngagement( boolean zeroCostEngagement ) {
        this.zeroCostEngagement = zeroCostEngagement;
    }

    public boolean isAnonymous() {
        return this.anonymous;
    }

    public void setAnonymous( boolean anonymous ) {
        this.anonymous = anonymous;
    }

    /**
     * Cost is a number here, whereas EDIStatusResponse carries the engagement cost as a string;
     * this class takes the number as given and converts nothing.
     */
    public double getEngagementCost() {
        return this.engagementCost;
    }

    public void setEngagementCost( double engagementCost ) {
        this.engagementCost = engagementCost;
    }

    /**
     * Stored separately from engagementCost, and no total of the two is computed here.
     */
    public double getEngagementExtensionCost() {
        return this.engagementExtensionCost;
    }

    public void setEngagementExtensionCost( double engagementExtensionCost ) {
        this.engagementExtensionCost = engagementExtensionCost;
    }

    public boolean isResidencyCheckRequired() {
        return residencyCheckRequired;
    }

    public void setResidencyCheckRequired( boolean residencyCheckRequired ) {
        this.residencyCheckRequired = residencyCheckRequired;
    }

    public boolean isTransferCostChanged() {
        return transferCostChanged;
    }

    public void setTransferCostChanged( boolean transferCostChanged ) {
        this.transferCostChanged = transferCostChanged;
    }

    public PaymentMethod getPaymentMethod() {
        return this.paymentMethod;
    }

    public void setPaymentMethod( PaymentMethod paymentMethod ) {
        this.paymentMethod = paymentMethod;
    }

    /**
     * The CVV is a plain string field, so writeToParcel includes it in the JSON like any other
     * non-transient field.
     */
    public String getCvvCode() {
        return this.cvvCode;
    }

    public void setCvvCode( String cvvCode ) {
        this.cvvCode = cvvCode;
    }

    /**
     * Lists are stored and returned by reference, so a caller that modifies a returned list
     * changes this object's state.
     */
    public ArrayList<CreditCard> getCreditCards() {
        return this.creditCards;
    }

    public void setCreditCards( ArrayList<CreditCard> creditCards ) {
        this.creditCards = creditCards;
    }

    public String getDeclinedComments() {
        return declinedComments;
    }

    public void setDeclinedComments( String declinedComments ) {
        this.declinedComments = declinedComments;
    }

    public String getCostCalculationStatus() {
        return costCalculationStatus;
    }

    public void setCostCalculationStatus( String costCalculationStatus ) {
        this.costCalculationStatus = costCalculationStatus;
    }

    /**
     * Null until set, so a new instance has no end reason.
     */
    public EndReason getEndReason() {
        return endReason;
    }

    public void setEndReason( EndReason endReason ) {
        this.endReason = endReason;
    }

    /**
     * Status and error are free text set by callers, and no enum or validation constrains them.
     */
    public String getEligRequestStatus() {
        return eligRequestStatus;
    }

    public void setEligRequestStatus( String eligRequestStatus ) {
        this.eligRequestStatus = eligRequestStatus;
    }

    public String getEligRequestError() {
        return eligRequestError;
    }

    public void setEligRequestError( String eligRequestError ) {
        this.eligRequestError = eligRequestError;
    }

    /**
     * The callback is kept as a string, and nothing here invokes or interprets it.
     */
    public String getCallback() {
        return this.callback;
    }

    public void setCallback( String callback ) {
        this.callback = callback;
    }

    public String getFeedbackQuestion() {
        return this.feedbackQuestion;
    }

    public void setFeedbackQuestion( String feedbackQuestion ) {
        this.feedbackQuestion = feedbackQuestion;
    }

    public String getFeedbackAnswer() {
        return this.feedbackAnswer;
    }

    public void setFeedbackAnswer( String feedbackAnswer ) {
        this.feedbackAnswer = feedbackAnswer;
    }

    public String getCouponCode() {
        return this.couponCode;
    }

    public void setCouponCode( String couponCode ) {
        this.couponCode = couponCode;
    }


    public boolean isQuickTransfer() {
        return quickTransfer;
    }

    public void setQuickTransfer( boolean quickTransfer ) {
        this.quickTransfer = quickTransfer;
    }

    public boolean isAllowCouponCode() {
        return allowCouponCode;
    }

    public void setAllowCouponCode( boolean allowCouponCode ) {
        this.allowCouponCode = allowCouponCode;
    }

    public boolean isOtherProvidersAvailable() {
        return otherProvidersAvailable;
    }

    public void setOtherProvidersAvailable( boolean otherProvidersAvailable ) {
        this.otherProvidersAvailable = otherProvidersAvailable;
    }

    public ArrayList<String> getInviteEmails() {
        return inviteEmails;
    }

    public void setInviteEmails( ArrayList<String> inviteEmails ) {
        this.inviteEmails = inviteEmails;
    }

    private Identity engagementId;
    private Provider provider;
    private Identity dependentId;
    private Dependent dependent;
    /**
     * The only field without the private modifier, so classes in the same package can read or
     * write it directly. Gson still serializes it.
     */
    boolean shareHealthSummary;
    private boolean zeroCostEngagement;
    private boolean anonymous;
    private double engagementCost;
    private double engagementExtensionCost;
    private boolean residencyCheckRequired;
    /**
     * Starts false here, whereas EDIStatusResponse starts its transferCostChanged field true.
     */
    private boolean transferCostChanged;
    private PaymentMethod paymentMethod;
    private String cvvCode;
    private ArrayList<CreditCard> creditCards;
    private String  declinedComments;
    private String  costCalculationStatus;
    private EndReason endReason;
    private String eligRequestStatus;
    private String  eligRequestError;
    private String  callback;
    private String  feedbackQuestion;
    private String  feedbackAnswer;
    private String  couponCode;

    @Override
    public int describeContents() {
        // Reports no file descriptors in the parcel.
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        // Builds a new Gson per call and leaves out the static CREATOR, because Gson skips static
        // fields by default.
        Gson gson = new Gson();
        dest.writeString( gson.toJson( this ) );
    }



    /**
     * Gson writes each constant by its name, so renaming or removing a constant changes what an
     * existing JSON string maps back to.
     */
    public enum EndReason {
        PROVIDER_DECLINE, PROVIDER_DECLINE_AND_TRANSFER, ASSISTANT_DECLINE, ASSISTANT_DECLINE_AND_TRANSFER, PROVIDER_LOGOUT, PROVIDER_DISCONNECT, PROVIDER_BAIL, MEMBER_END, PROVIDER_END, MEMBER_CANCEL, WAITING_ROOM_EXPIRED, ENGAGEMENT_EXPIRED, MEMBER_FORCED_DISCONNECT, MEMBER_DISCONNECT_PRE_THRESHOLD, MEMBER_DISCONNECT_POST_THRESHOLD
    }

    public static final Creator<EngagementInfo> CREATOR = new Creator<EngagementInfo>() {

        @Override
        public EngagementInfo createFromParcel( Parcel source ) {
            Gson gson = new Gson();
            // Reads the single string written by writeToParcel; both sides must keep writing and
            // reading exactly one string.
            return gson.fromJson( source.readString(), EngagementInfo.class );
        }

        @Override
        public EngagementInfo[] newArray( int size ) {
            // Required by the Parcelable contract; the returned array holds only nulls.
            return new EngagementInfo[size];
        }
    };
}
