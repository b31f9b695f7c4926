/*
 * Declares a tutorial activity and two page fragments, none of which adds any member to its base
 * class.
 */
package com.taldavo.android.member.activity.setup;

import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;

public class TutorialActivity extends BaseApplicationFragmentActivity {

    /**
     * Static nested, so the fragment manager can re-create it through its no-argument constructor
     * without an outer activity instance.
     */
    public static class TutorialPage1Fragment extends TrackingFragment {
    }

    public static class TutorialPage2Fragment extends TrackingFragment {
    }
}
