/*
 * Process-wide singleton holding the current device, account and session values. These include ids
 * and tokens, the language key, the state of residence, unread and appointment counts, poll
 * timestamps and the reminders already handled. init must run before getInstance, which returns
 * null until then; MyApplication calls init on startup. Most members are plain accessors. The
 * logic lies in resolving the language key against the device locale, finding the residence State
 * by its code, parsing the unread total and skipping duplicate reminders. clearAccount resets the
 * account-specific values and keeps the device values.
 */
package com.taldavo.android.member.entities;

import android.location.Address;
import android.text.TextUtils;

import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.AppointmentReminder;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.provider.info.Language;
import com.taldavo.android.member.entities.states.State;
import com.taldavo.android.member.tracking.EventTrackerCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MemberAppData {
    /**
     * Created only by init and stays null until then.
     */
    private static MemberAppData instance;

    /**
     * Stored as the language key to mean "follow the device language"; getLanguageKey(true) then
     * replaces it with a matching spoken-language key.
     */
    public static String LANGUAGE_SYSTEM_SETTINGS = "systemSettings";
    public static String LANGUAGE_KEY_PREFIX = "enum.lang.";

    private String deviceId;
    private String deviceToken;
    private String accountKey;
    private String gcmRegistrationId;
    private String stateCode;
    private String languageKey;

    private Address geoLocationAddress;

    private int deviceWidth;
    private int deviceHeight;
    /**
     * Null means no count is known yet; clearAccount sets it back to null.
     */
    private Integer unreadMsgTotal = null;
    private long lastPollResponseTimeStamp;
    private long lastMatchmakerPollResponseTimeStamp;

    private Member memberInfo;
    private List<AppointmentReminder> appointmentReminderHandledList;
    private UriType launchedUriType; // Refers to the uri type that launched the App
    private EventTrackerCollection eventTrackerCollection;
    private InstallationConfiguration installationConfiguration;

    private long appointmentsTimestamp;
    private Integer appointmentCount;

    private boolean hasMultiplePractices = false;

    public static MemberAppData getInstance() {
        return instance;
    }

    /**
     * Creates the instance only when none exists, so repeated calls keep the existing data.
     */
    public static void init() {
        if (instance == null) {
            instance = new MemberAppData();
        }
    }

    /**
     * Fills the collections and defaults when the object is built. The getters for trackers,
     * configuration, handled reminders and launch type therefore return non-null values until a
     * setter replaces them.
     */
    public MemberAppData() {
        eventTrackerCollection = new EventTrackerCollection();
        installationConfiguration = new InstallationConfiguration();
        appointmentReminderHandledList = new ArrayList<AppointmentReminder>();
        launchedUriType = new UriType(0);
    }

    /**
     * Resets the account and appointment state. The device id, device token, language key,
     * matchmaker poll timestamp and handled-reminder list are kept.
     */
    public void clearAccount() {
        accountKey = null;
        memberInfo = null;
        stateCode = null;
        unreadMsgTotal = null;

        lastPollResponseTimeStamp = 0;
        appointmentsTimestamp = 0;
        appointmentCount = null;
        hasMultiplePractices = false;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    /**
     * The device locale is consulted only when lookupSystemSettings is true and the stored key
     * equals the sentinel. For example, locale language "es" gives "enum.lang.es", which matches a
     * spoken language with key "ENUM.LANG.ES" ignoring case; that list key is returned exactly as
     * it is written in the list. With no match, or with lookupSystemSettings false, the stored key
     * is returned, and that may be the sentinel itself.
     */
    public String getLanguageKey(boolean lookupSystemSettings) {
        // resolve the device language against the spoken languages; fall back to the stored key
        if (lookupSystemSettings && LANGUAGE_SYSTEM_SETTINGS.equals(languageKey)) {
            final List<Language> languageList = installationConfiguration.getSpokenLanguages();

            final String systemSettingLanguage = LANGUAGE_KEY_PREFIX + Locale.getDefault().getLanguage();

            for (final Language language : languageList) {
                if (systemSettingLanguage.equalsIgnoreCase(language.getKey())) {
                    return language.getKey();
                }
            }
        }

        return languageKey;
    }

    public void setLanguageKey(String languageKey) {
        this.languageKey = languageKey;
    }

    /**
     * True when deviceId is null or empty. That is the case after MyApplication.setDeviceId finds
     * no stored id, or after removeDeviceId.
     */
    public boolean isFirstTimeUse() {
        return TextUtils.isEmpty(deviceId);
    }

    public String getAccountKey() {
        return accountKey;
    }

    public void setAccountKey(String accountKey) {
        this.accountKey = accountKey;
    }

    public String getStateCode() {
        return stateCode;
    }

    public void setStateCode(String stateCode) {
        this.stateCode = stateCode;
    }

    public UriType getLaunchedUriType() {
        return launchedUriType;
    }

    public void setLaunchedUriType(UriType launchedUriType) {
        this.launchedUriType = launchedUriType;
    }

    /**
     * Returns the first State whose code equals stateCode exactly, with case counting. Returns
     * null when stateCode is null or no configured state matches.
     */
    public State getCurrentResidence() {
        State state = null;
        if (stateCode != null) {
            final List<State> stateList = installationConfiguration.getStates();
            for (final State stateObj : stateList) {
                final String code = stateObj.getCode();
                if (stateCode.equals(code)) {
                    state = stateObj;
                    break;
                }
            }
        }
        return state;
    }

    public int getDeviceWidth() {
        return deviceWidth;
    }

    public void setDeviceWidth(int deviceWidth) {
        this.deviceWidth = deviceWidth;
    }

    public int getDeviceHeight() {
        return deviceHeight;
    }

    public void setDeviceHeight(int deviceHeight) {
        this.deviceHeight = deviceHeight;
    }

    public Integer getUnreadMsgTotal() {
        return unreadMsgTotal;
    }

    public long getLastPollResponseTimeStamp() {
        return lastPollResponseTimeStamp;
    }

    public void setLastPollResponseTimeStamp(long lastPollResponseTimeStamp) {
        this.lastPollResponseTimeStamp = lastPollResponseTimeStamp;
    }

    public long getLastMatchmakerPollResponseTimeStamp() {
        return lastMatchmakerPollResponseTimeStamp;
    }

    public void setLastMatchmakerPollResponseTimeStamp(long lastMatchmakerPollResponseTimeStamp) {
        this.lastMatchmakerPollResponseTimeStamp = lastMatchmakerPollResponseTimeStamp;
    }

    public InstallationConfiguration getInstallationConfiguration() {
        return installationConfiguration;
    }

    public void setInstallationConfiguration(InstallationConfiguration installationConfiguration) {
        this.installationConfiguration = installationConfiguration;
    }

    public EventTrackerCollection getEventTrackerCollection() {
        return eventTrackerCollection;
    }

    public void setEventTrackerCollection(EventTrackerCollection eventTrackerCollection) {
        this.eventTrackerCollection = eventTrackerCollection;
    }

    public Member getMemberInfo() {
        return memberInfo;
    }

    public void setMemberInfo(Member memberInfo) {
        this.memberInfo = memberInfo;
    }

    public String getGcmRegistrationId() {
        return gcmRegistrationId;
    }

    public void setGcmRegistrationId(String gcmRegistrationId) {
        this.gcmRegistrationId = gcmRegistrationId;
    }

    /**
     * Sets the count directly; setUnreadMsgTotal below is the variant that parses a string.
     */
    public void setUnreadCount(int unreadCount) {
        unreadMsgTotal = unreadCount;
    }

    /**
     * A null argument leaves the total unchanged, and "7" sets it to 7. Text that is not an
     * integer, such as "7a", is caught and also leaves the previous value.
     */
    public void setUnreadMsgTotal(String unreadMessages) {
        try {
            if (unreadMessages != null) {
                unreadMsgTotal = Integer.valueOf(unreadMessages);
            }
        } catch (NumberFormatException e) {
        }
    }

    /**
     * A reminder counts as handled when a listed one has the same scheduled start timestamp and an
     * engagement with an equal persistent id. No other fields are compared.
     */
    public boolean hasAppointmentReminderBeenHandled(AppointmentReminder appointmentReminder) {
        boolean reminderDismissed = false;
        final Identity id = appointmentReminder.getEngagementId();
        for (AppointmentReminder reminderInList : appointmentReminderHandledList) {
            final Identity engagementId = reminderInList.getEngagementId();
            if (reminderInList.getScheduledStartTimestamp() == appointmentReminder
                    .getScheduledStartTimestamp()
                    && engagementId.getPersistentId().equals(id.getPersistentId())) {
                reminderDismissed = true;
            }
        }
        return reminderDismissed;
    }

    /**
     * Adds only reminders not already matched by that rule, so the list holds at most one entry
     * for each pair of timestamp and engagement id.
     */
    public void addAppointmentReminderToHandledList(AppointmentReminder appointmentReminder) {
        if (!hasAppointmentReminderBeenHandled(appointmentReminder)) {
            appointmentReminderHandledList.add(appointmentReminder);
        }
    }

    public long getAppointmentsTimestamp() {
        return appointmentsTimestamp;
    }

    public void setAppointmentsTimestamp(long appointmentsTimestamp) {
        this.appointmentsTimestamp = appointmentsTimestamp;
    }

    public Integer getAppointmentCount() {
        return appointmentCount;
    }

    public void setAppointmentCount(Integer appointmentCount) {
        this.appointmentCount = appointmentCount;
    }

    public boolean hasMultiplePractices() {
        return hasMultiplePractices;
    }

    public void setHasMultiplePractices(boolean hasMultiplePractices) {
        this.hasMultiplePractices = hasMultiplePractices;
    }

    public Address getGeoLocationAddress() {
        return geoLocationAddress;
    }

    public void setGeoLocationAddress(Address geoLocationAddress) {
        this.geoLocationAddress = geoLocationAddress;
    }
}
