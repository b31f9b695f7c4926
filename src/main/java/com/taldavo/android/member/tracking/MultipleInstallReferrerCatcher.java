package com.taldavo.android.member.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taldavo.android.member.util.LogUtil;
import com.fiksu.asotracking.InstallTracking;
import com.google.ads.conversiontracking.InstallReceiver;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.mobileapptracker.Tracker;

/**
 * This class will be declared in the manifest and allow us to call onReceive for the 
 * different install trackers we are using (fiksu, hasoffers, google adwords and GA campaign tracking).
 *
 */
public class MultipleInstallReferrerCatcher extends BroadcastReceiver {

    /** The log tag */
    private static final String LOG_TAG = MultipleInstallReferrerCatcher.class.getName();

    /*
     * (non-Javadoc)
     * 
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only RuntimeException is caught for each tracker. Any other Throwable ends onReceive and
        // skips the trackers after it.
        LogUtil.d(LOG_TAG, "onReceive start");

        // Fiksu 
        try {
            // Each tracker has its own try block, so a failure in one does not stop the later ones
            // from getting the same broadcast. They run in this order: Fiksu, HasOffers, AdWords,
            // GA.
            InstallTracking fiksu = new InstallTracking();
            fiksu.onReceive(context, intent);
        } catch (RuntimeException e) {
            LogUtil.e(LOG_TAG, "Runtime exception running fiksuo onReceive", e);
        }

        // Has Offers
        try {
            Tracker hasOffers = new Tracker();
            hasOffers.onReceive(context, intent);
        } catch (RuntimeException e) {
            LogUtil.e(LOG_TAG, "Runtime exception running hasOffers onReceive", e);
        }

        // AdWords
        try {
            InstallReceiver adWords = new InstallReceiver();
            adWords.onReceive(context, intent);
        } catch (RuntimeException e) {
            LogUtil.e(LOG_TAG, "Runtime exception running AdWords onReceive", e);
        }

        // GA Campaign Tracker
        try {
            // A new receiver instance is built for every broadcast. No tracker state is kept
            // between calls.
            CampaignTrackingReceiver ga = new CampaignTrackingReceiver();
            ga.onReceive(context, intent);
        } catch (RuntimeException e) {
            LogUtil.e(LOG_TAG, "Runtime exception running GA Campaign Tracker onReceive", e);
        }
    }

}
