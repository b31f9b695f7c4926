/*
 * An activity and a fragment type that add nothing to their bases, so they carry only the
 * inherited tracking and login handling.
 */
package com.taldavo.android.member.activity.appointments;

import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;

public class ShowAppointmentDetailActivity extends BaseApplicationFragmentActivity {

    public static class AppointmentFragment extends TrackingFragment {
    }
}
