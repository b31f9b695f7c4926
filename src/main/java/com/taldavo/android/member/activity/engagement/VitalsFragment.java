/*
 * Declares a TrackingFragment subclass that adds no behaviour of its own.
 */
package com.taldavo.android.member.activity.engagement;

import com.taldavo.android.member.activity.TrackingFragment;

public class VitalsFragment extends TrackingFragment {
}
