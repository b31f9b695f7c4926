package com.taldavo.android.member.entities.engagement;

import com.taldavo.android.member.entities.AnalyticsEventData;

/**
 * Holds the wrap-up of a finished visit, with the analytics events to track for it.
 */
public class WrapUp {

    private AnalyticsEventData[] analyticsData;

    public AnalyticsEventData[] getAnalyticsData() {
        return analyticsData;
    }
}
