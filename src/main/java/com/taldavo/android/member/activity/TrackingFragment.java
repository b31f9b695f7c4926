package com.taldavo.android.member.activity;

import android.support.v4.app.Fragment;

import com.taldavo.android.member.entities.MemberAppData;

/**
 * A screen fragment that reports itself to the trackers (screen view) each time it resumes.
 */
public class TrackingFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
        MemberAppData.getInstance().getEventTrackerCollection().trackScreen(this);
    }
}
