package com.taldavo.android.member.activity;

import android.support.v4.app.Fragment;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.tracking.EventTrackerCollection;

/**
 * A screen fragment that reports itself to the trackers (screen view) each time it resumes.
 */
public class TrackingFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
        EventTrackerCollection trackers = MemberAppData.getInstance().getEventTrackerCollection();
        if (trackers != null) {
            trackers.trackScreen(this);
        }
    }
}
