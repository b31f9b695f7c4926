/*
 * An activity with one nested fragment type; both add nothing to the base classes they extend.
 */
package com.taldavo.android.member.activity.healthplan;

import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;

public class MyHealthPlanActivity extends BaseApplicationFragmentActivity {

    public static class MyHealthPlanFragment extends TrackingFragment {
    }
}
