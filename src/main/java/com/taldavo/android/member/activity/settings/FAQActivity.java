/*
 * Hosts FAQFragment, a TrackingFragment subclass; neither class adds members to its base.
 */
package com.taldavo.android.member.activity.settings;

import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;

public class FAQActivity extends BaseApplicationFragmentActivity {

    public static class FAQFragment extends TrackingFragment {
    }
}
