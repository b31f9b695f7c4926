/*
 * Adds fragments to the tutorial activity and watches the newest Google Analytics tracker. A page
 * fragment with a screen name adds one hit per application boot and sets that screen name, and a
 * plain TrackingFragment adds no hit.
 */
package com.taldavo.android.member.tracking;

import android.support.v4.app.FragmentActivity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.activity.setup.TutorialActivity;
import com.taldavo.android.member.entities.MemberAppData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GoogleAnalyticsTrackerTest {

    @Test
    public void aShownScreenIsNamedByItsClassAndAnUnnamedOneSendsNothing() {
        List<Tracker> trackers = GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).trackers;
        Tracker tracker = trackers.get(trackers.size() - 1);
        FragmentActivity activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        // Counted after the activity is set up, so only the fragments added below are measured.
        int hits = tracker.hits.size();
        // Every boot of the application in this process added its trackers to the same collection.
        int boots = MemberAppData.getInstance().getEventTrackerCollection().getEventTrackerList().size() / 5;

        activity.getSupportFragmentManager().beginTransaction()
                .add(new TutorialActivity.TutorialPage2Fragment(), "page2").commitNow();
        assertEquals(hits + boots, tracker.hits.size());
        assertEquals(activity.getString(R.string.ga_splash2_screen_name), tracker.screenName);

        activity.getSupportFragmentManager().beginTransaction().add(new TrackingFragment(), "unnamed").commitNow();
        // The count is unchanged from before, so the unnamed fragment sent nothing.
        assertEquals(hits + boots, tracker.hits.size());
    }
}
