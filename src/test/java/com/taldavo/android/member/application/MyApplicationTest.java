/*
 * Checks the Application that the manifest boots: its tracker collection, its launcher activity,
 * that one event reaches every tracker, and that saved device settings are restored when the
 * sign-in screen is created. MemberAppData is a process-wide singleton, while Robolectric boots a
 * new Application for each test. Each boot therefore appends five more trackers, and the counts
 * are reasoned about in multiples of five.
 */
package com.taldavo.android.member.application;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.facebook.appevents.AppEventsLogger;
import com.fiksu.asotracking.FiksuTrackingManager;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.mobileapptracker.MobileAppTracker;
import com.taldavo.android.member.activity.LoginActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.tracking.AdWordsTracker;
import com.taldavo.android.member.tracking.EventTracker;
import com.taldavo.android.member.tracking.EventTrackerCollection;
import com.taldavo.android.member.tracking.FacebookTracker;
import com.taldavo.android.member.tracking.FiksuTracker;
import com.taldavo.android.member.tracking.GoogleAnalyticsTracker;
import com.taldavo.android.member.tracking.HasOffersTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void theManifestStartsTheApplicationWithItsFiveTrackersAndTheSignInScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);

        List<Class<?>> trackers = new ArrayList<>();
        // Records only each tracker's class, so the order of registration can be compared.
        for (EventTracker tracker : MemberAppData.getInstance().getEventTrackerCollection().getEventTrackerList()) {
            trackers.add(tracker.getClass());
        }
        // MemberAppData outlives the Application that each test boots, so earlier boots' trackers stay.
        assertEquals(0, trackers.size() % 5);
        // The last five entries come from the current boot and must be in this fixed order.
        assertEquals(Arrays.<Class<?>>asList(AdWordsTracker.class, HasOffersTracker.class, FacebookTracker.class,
                FiksuTracker.class, GoogleAnalyticsTracker.class), trackers.subList(trackers.size() - 5, trackers.size()));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        // The first activity that answers the launcher intent in this package must be the sign-in
        // screen.
        assertEquals(LoginActivity.class.getName(), found.get(0).activityInfo.name);
    }

    @Test
    public void anEventReachesEveryTracker() {
        EventTrackerCollection collection = MemberAppData.getInstance().getEventTrackerCollection();
        // Every boot's trackers receive the event. For example, with 15 trackers in the list,
        // boots is 3, and each recorded list below must grow by exactly 3.
        int boots = collection.getEventTrackerList().size() / 5;
        // The sizes are read before the event so that only the growth it causes is compared.
        int conversions = AdWordsConversionReporter.reported.size();
        int facebookEvents = AppEventsLogger.loggedEvents.size();
        int registrations = FiksuTrackingManager.registrations.size();
        int matEvents = MobileAppTracker.getInstance().events.size();
        List<Tracker> gaTrackers = GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).trackers;
        // The assertions expect the newest Google Analytics tracker to receive one hit per boot.
        Tracker ga = gaTrackers.get(gaTrackers.size() - 1);
        int hits = ga.hits.size();

        collection.trackMainEnrollment();

        assertEquals(conversions + boots, AdWordsConversionReporter.reported.size());
        assertEquals(facebookEvents + boots, AppEventsLogger.loggedEvents.size());
        assertEquals(registrations + boots, FiksuTrackingManager.registrations.size());
        assertEquals(matEvents + boots, MobileAppTracker.getInstance().events.size());
        assertEquals(hits + boots, ga.hits.size());
    }

    @Test
    public void savedDeviceSettingsComeBackIntoMemberAppDataWhenTheSignInScreenStarts() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        MemberAppData data = MemberAppData.getInstance();
        // The device id is written straight into the preferences file, while the token and the
        // language go through the application's own save methods.
        app.getSharedPreferences("MyPrefsFile", 0).edit().putString("my_device_id", "device-1").commit();
        app.saveDeviceToken("token-1");
        app.saveLanguageKey("enum.lang.es");
        // The values are cleared in memory, so the assertions below pass only if creating the
        // sign-in screen reloads them from storage.
        data.setDeviceToken(null);
        data.setLanguageKey(null);

        // create() alone is enough to reach the code that reloads the settings.
        Robolectric.buildActivity(LoginActivity.class).create();
        assertEquals("device-1", data.getDeviceId());
        assertEquals("token-1", data.getDeviceToken());
        assertEquals("enum.lang.es", data.getLanguageKey(false));
        // A stored device id means this is not the first use.
        assertFalse(data.isFirstTimeUse());

        // Once the stored id is removed, setDeviceId leaves the data flagged as a first use again.
        app.removeDeviceId();
        app.setDeviceId();
        assertTrue(data.isFirstTimeUse());
    }
}
