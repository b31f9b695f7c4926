package com.taldavo.android.member.entities;

/**
 * Holds the analytics events the backend asks the app to track.
 */
public class AnalyticsData {

    private AnalyticsEventData[] analyticsData;

    public AnalyticsEventData[] getAnalyticsData() {
        return analyticsData;
    }
}
