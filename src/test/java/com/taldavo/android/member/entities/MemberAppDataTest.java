/*
 * Exercises MemberAppData on fresh instances, each built with a configuration parsed by Gson. The
 * tests cover how the language key is resolved against the device locale, how the current
 * residence is looked up by exact state code, and how appointment reminders are de-duplicated and
 * kept when the account is cleared.
 */
package com.taldavo.android.member.entities;

import com.google.gson.Gson;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.AppointmentReminder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MemberAppDataTest {

    private static final Gson GSON = new Gson();

    /**
     * Uses a new instance rather than the singleton, so these tests share no state. Gson's
     * fromJson(String) reads leniently, which lets the JSON use single quotes and unquoted names.
     */
    private static MemberAppData withConfig(String json) {
        MemberAppData data = new MemberAppData();
        data.setInstallationConfiguration(GSON.fromJson(json, InstallationConfiguration.class));
        return data;
    }

    @Test
    public void languageKeyFollowsTheDeviceOnlyForSystemSettings() {
        // The default locale is process-wide, so it is saved here and restored in the finally
        // block.
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(Locale.FRENCH);
            MemberAppData data = withConfig("{spokenLanguages:[{key:'ENUM.LANG.EN'},{key:'ENUM.LANG.FR'}]}");
            data.setLanguageKey(MemberAppData.LANGUAGE_SYSTEM_SETTINGS);
            // With the system-settings marker set, asking for a resolved key maps the French
            // device locale to the configured key. Asking for the raw key returns the marker
            // itself.
            assertEquals("ENUM.LANG.FR", data.getLanguageKey(true));
            assertEquals("systemSettings", data.getLanguageKey(false));

            Locale.setDefault(Locale.GERMAN);
            // German matches no configured language, so even the resolved key falls back to the
            // marker.
            assertEquals("systemSettings", data.getLanguageKey(true));

            data.setLanguageKey("enum.lang.en");
            // A key that was set explicitly comes back exactly as stored, in lower case, although
            // the configuration lists it in upper case.
            assertEquals("enum.lang.en", data.getLanguageKey(true));
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void currentResidenceIsTheStateWithTheExactCode() {
        MemberAppData data = withConfig("{states:[{code:'MA',name:'Massachusetts'},{code:'NY',name:'New York'}]}");
        // No state code has been set yet, so there is no residence.
        assertNull(data.getCurrentResidence());
        data.setStateCode("NY");
        assertEquals("New York", data.getCurrentResidence().getName());
        data.setStateCode("ny");
        // The lookup is case-sensitive, so "ny" finds nothing.
        assertNull(data.getCurrentResidence());
    }

    @Test
    public void aReminderIsHandledOnceForTheSameEngagementAndStart() {
        MemberAppData data = new MemberAppData();
        AppointmentReminder first = reminder("p1", 1000L);
        assertFalse(data.hasAppointmentReminderBeenHandled(first));

        data.addAppointmentReminderToHandledList(first);
        // Adding an equal reminder a second time is allowed. A reminder counts as handled only
        // when both the engagement id and the start time match.
        data.addAppointmentReminderToHandledList(reminder("p1", 1000L));
        assertTrue(data.hasAppointmentReminderBeenHandled(reminder("p1", 1000L)));
        assertFalse(data.hasAppointmentReminderBeenHandled(reminder("p1", 2000L)));
        assertFalse(data.hasAppointmentReminderBeenHandled(reminder("p2", 1000L)));

        data.setAccountKey("key");
        // Clearing the account drops the account key but keeps the list of handled reminders.
        data.clearAccount();
        assertNull(data.getAccountKey());
        assertTrue(data.hasAppointmentReminderBeenHandled(first));
    }

    /**
     * Builds the JSON by concatenation, so the id must not contain quote characters.
     */
    private static AppointmentReminder reminder(String engagementPersistentId, long start) {
        return GSON.fromJson("{engagementId:{persistentId:'" + engagementPersistentId + "'},scheduledStartTimestamp:"
                + start + "}", AppointmentReminder.class);
    }
}
