/*
 * Holds the installation-wide settings: display strings, feature flags, numeric limits and lookup
 * lists of health plans, states, relationships, provider types, languages and reminder options.
 * Most members are plain accessors over package-private fields. getLegalResidences, getState,
 * getHealthPlanById and isValidRelationshipCode scan the stored lists linearly on each call. The
 * object crosses Parcel boundaries as one Gson JSON string, so field names rather than accessor
 * names decide the serialized keys, and writeToParcel and CREATOR must stay in step on that single
 * string.
 */
package com.taldavo.android.member.entities.installations;

import android.os.Parcel;
import android.os.Parcelable;

import com.taldavo.android.member.entities.ReminderOption;
import com.taldavo.android.member.entities.Specialty;
import com.taldavo.android.member.entities.enrollment.HealthPlan;
import com.taldavo.android.member.entities.enrollment.Relationship;
import com.taldavo.android.member.entities.provider.info.Language;
import com.taldavo.android.member.entities.states.State;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Entity containing all the installation configuration settings.
 *
 */
public class InstallationConfiguration implements Parcelable {

    String companyName;
    String appName;
    String version;
    String csrPhoneNumber;
    String waitingRoomVideoUrl;
    String supportedIOSVersions;
    String supportedAndroidVersions;
    boolean allowLimitedBandwidthVideo;
    boolean openConsumerAccess;
    boolean enableMultipleVideoParticipants;
    boolean enableDependentSharing;
    boolean showProviderRatings;
    boolean allowsDTCAccess;
    boolean showEmployerCode;
    boolean showHealthPlanInfo;
    /**
     * These four flags are set to false explicitly, the same as the Java default. Fields missing
     * from incoming JSON keep their initializer values because Gson creates the object through the
     * implicit no-argument constructor.
     */
    boolean showAddressOnEnrollment = false;
    boolean showMiddleInitialOnEnrollment = false;
    boolean engagementRatingsOptional = false;
    boolean electronicRxEnabled = false;
    /**
     * Boxed, unlike the int limits below, so it stays null when never set or absent from the JSON,
     * and callers that unbox it need a null check first.
     */
    Integer attachmentMaxSize;
    Integer fileUploadMaxSize;
    /**
     * Primitive ints read as 0 when they are absent from the JSON or never set.
     */
    int providersListTimeout;
    int pollingInterval;
    int maxVideoInvites;


    /**
     * Lists start empty rather than null, so the lookup methods can iterate them on a fresh
     * instance. A setter can still replace them with any list, including null.
     */
    List<HealthPlan> healthPlans = new ArrayList<>();
    List<State> states = new ArrayList<>();
    List<Relationship> primarySubRelationships = new ArrayList<>();
    List<Specialty> providerTypes = new ArrayList<>();
    List<Language> spokenLanguages = new ArrayList<>();
    /**
     * Stays USD until the JSON or setCurrencyCode supplies another code.
     */
    String currencyCode = "USD";
    List<ReminderOption> reminderOptions = new ArrayList<>();

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getSupportedIOSVersions() {
        return supportedIOSVersions;
    }

    public void setSupportedIOSVersions(String supportedIOSVersions) {
        this.supportedIOSVersions = supportedIOSVersions;
    }

    public String getSupportedAndroidVersions() {
        return supportedAndroidVersions;
    }

    public void setSupportedAndroidVersions(String supportedAndroidVersions) {
        this.supportedAndroidVersions = supportedAndroidVersions;
    }

    public String getCsrPhoneNumber() {
        return csrPhoneNumber;
    }

    public void setCsrPhoneNumber(String csrPhoneNumber) {
        this.csrPhoneNumber = csrPhoneNumber;
    }

    public String getWaitingRoomVideoUrl() {
        return waitingRoomVideoUrl;
    }

    public void setWaitingRoomVideoUrl(String waitingRoomVideoUrl) {
        this.waitingRoomVideoUrl = waitingRoomVideoUrl;
    }

    public boolean isShowProviderRatings() {
        return showProviderRatings;
    }

    public void setShowProviderRatings(boolean showProviderRatings) {
        this.showProviderRatings = showProviderRatings;
    }

    public boolean isAllowsDTCAccess() {
        return allowsDTCAccess;
    }

    public void setAllowsDTCAccess(boolean allowsDTCAccess) {
        this.allowsDTCAccess = allowsDTCAccess;
    }

    public boolean isShowEmployerCode() {
        return showEmployerCode;
    }

    public void setShowEmployerCode(boolean showEmployerCode) {
        this.showEmployerCode = showEmployerCode;
    }

    public boolean isShowHealthPlanInfo() {
        return showHealthPlanInfo;
    }

    public void setShowHealthPlanInfo(boolean showHealthPlanInfo) {
        this.showHealthPlanInfo = showHealthPlanInfo;
    }

    /**
     * Builds a new list on every call, holding only the states whose isLegalResidence is true, in
     * stored order. For states [A legal, B not, C legal] it returns [A, C]. An empty stored list
     * gives an empty result, and the states list must not be null.
     */
    public List<State> getLegalResidences() {
        List<State> legalResidences = new ArrayList<>();
        for (State state : this.states) {
            if (state.isLegalResidence()) {
                legalResidences.add(state);
            }
        }
        return legalResidences;
    }

    /**
     * Returns the stored list itself, not a copy, so any change the caller makes alters this
     * configuration.
     */
    public List<State> getStates() {
        return states;
    }

    public void setStates(List<State> states) {
        this.states = states;
    }

    /**
     * Scans in order and returns the first state whose code equals the argument, or null when none
     * match. Each stored state needs a non-null code because equals is called on it. With codes
     * [CA, NY] and argument NY, the second state is returned.
     */
    public State getState(String code) {
        for (State state : states) {
            if (state.getCode().equals(code)) {
                return state;
            }
        }
        return null;
    }

    public List<HealthPlan> getHealthPlans() {
        return healthPlans;
    }

    public void setHealthPlans(List<HealthPlan> healthPlans) {
        this.healthPlans = healthPlans;
    }

    /**
     * Matches on the persistent id nested inside each plan's id and returns the first hit or null.
     * Every plan needs a non-null id and persistent id, or the scan throws.
     */
    public HealthPlan getHealthPlanById(String persistentId) {
        for (HealthPlan healthPlan : healthPlans) {
            if (healthPlan.getId().getPersistentId().equals(persistentId)) {
                return healthPlan;
            }
        }
        return null;
    }

    public List<Relationship> getPrimarySubRelationships() {
        return primarySubRelationships;
    }

    public void setPrimarySubRelationships(List<Relationship> primarySubRelationships) {
        this.primarySubRelationships = primarySubRelationships;
    }

    /**
     * Returns true as soon as one relationship's warehouse value equals the code. Since equals is
     * called on the stored value, a null argument matches nothing, and an empty list gives false.
     */
    public boolean isValidRelationshipCode(Integer code) {
        for (Relationship rel : primarySubRelationships) {
            if (rel.getWarehouseValue().equals(code)) {
                return true;
            }
        }
        return false;
    }

    public List<Specialty> getProviderTypes() {
        return providerTypes;
    }

    public void setProviderTypes(List<Specialty> providerTypes) {
        this.providerTypes = providerTypes;
    }

    public List<Language> getSpokenLanguages() {
        return spokenLanguages;
    }

    public void setSpokenLanguages(List<Language> spokenLanguages) {
        this.spokenLanguages = spokenLanguages;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public boolean isShowAddressOnEnrollment() {
        return showAddressOnEnrollment;
    }

    public void setShowAddressOnEnrollment(boolean showAddressOnEnrollment) {
        this.showAddressOnEnrollment = showAddressOnEnrollment;
    }

    public boolean isShowMiddleInitialOnEnrollment() {
        return showMiddleInitialOnEnrollment;
    }

    public void setShowMiddleInitialOnEnrollment(boolean showMiddleInitialOnEnrollment) {
        this.showMiddleInitialOnEnrollment = showMiddleInitialOnEnrollment;
    }

    public boolean isEngagementRatingsOptional() {
        return engagementRatingsOptional;
    }

    public void setEngagementRatingsOptional(boolean engagementRatingsOptional) {
        this.engagementRatingsOptional = engagementRatingsOptional;
    }

    public boolean isElectronicRxEnabled() {
        return electronicRxEnabled;
    }

    public void setElectronicRxEnabled(boolean electronicRxEnabled) {
        this.electronicRxEnabled = electronicRxEnabled;
    }

    public Integer getAttachmentMaxSize() {
        return attachmentMaxSize;
    }

    public void setAttachmentMaxSize(Integer attachmentMaxSize) {
        this.attachmentMaxSize = attachmentMaxSize;
    }

    public Integer getFileUploadMaxSize() {
        return fileUploadMaxSize;
    }

    public void setFileUploadMaxSize(Integer fileUploadMaxSize) {
        this.fileUploadMaxSize = fileUploadMaxSize;
    }

    public int getProvidersListTimeout() {
        return providersListTimeout;
    }

    public void setProvidersListTimeout(int providersListTimeout) {
        this.providersListTimeout = providersListTimeout;
    }

    public int getPollingInterval() {
        return pollingInterval;
    }

    public void setPollingInterval(int pollingInterval) {
        this.pollingInterval = pollingInterval;
    }

    public boolean isAllowLimitedBandwidthVideo() {
        return allowLimitedBandwidthVideo;
    }

    public void setAllowLimitedBandwidthVideo(boolean allowLimitedBandwidthVideo) {
        this.allowLimitedBandwidthVideo = allowLimitedBandwidthVideo;
    }

    public boolean isOpenConsumerAccess() {
        return openConsumerAccess;
    }

    public void setOpenConsumerAccess(boolean openConsumerAccess) {
        this.openConsumerAccess = openConsumerAccess;
    }

    public boolean isEnableMultipleVideoParticipants() {
        return enableMultipleVideoParticipants;
    }

    public void setEnableMultipleVideoParticipants(boolean enableMultipleVideoParticipants) {
        this.enableMultipleVideoParticipants = enableMultipleVideoParticipants;
    }

    /**
     * The accessor name differs from the field it reads. Gson serializes by field name, so the
     * JSON key for this flag is enableDependentSharing.
     */
    public boolean isEnableMultiParentDependents() {
        return enableDependentSharing;
    }

    /**
     * Writes the enableDependentSharing field; the getter above explains how the names relate.
     */
    public void setEnableMultiParentDependents(boolean enableMultiParentDependents) {
        this.enableDependentSharing = enableMultiParentDependents;
    }

    public int getMaxVideoInvites() {
        return maxVideoInvites;
    }

    public void setMaxVideoInvites(int maxVideoInvites) {
        this.maxVideoInvites = maxVideoInvites;
    }

    /**
     * Returns the live list, like the other list getters.
     */
    public List<ReminderOption> getReminderOptions() {
        return reminderOptions;
    }

    public void setReminderOptions(List<ReminderOption> reminderOptions) {
        this.reminderOptions = reminderOptions;
    }

    @Override
    public int describeContents() {
        // Only a string is written, with no file descriptors, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Gson gson = new Gson();
        // The whole object, lists included, goes into the parcel as one JSON string, which
        // createFromParcel must read back as exactly one string.
        dest.writeString(gson.toJson(this));
    }

    public static final Parcelable.Creator<InstallationConfiguration> CREATOR = new Parcelable.Creator<InstallationConfiguration>() {

        public InstallationConfiguration createFromParcel(Parcel in) {
            Gson gson = new Gson();
            // Rebuilds the object from that string with a new Gson instance; a null string gives
            // back null.
            return gson.fromJson(in.readString(), InstallationConfiguration.class);
        }

        public InstallationConfiguration[] newArray(int size) {
            return new InstallationConfiguration[size];
        }
    };
}
