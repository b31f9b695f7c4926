/*
 * Uploads enrollment, visit and user-id events to FiksuTrackingManager, but only after
 * initializeTracking has enabled it. Enabling needs both the fiksu_tracking_enabled resource flag
 * and a Google Play Services check that returns SUCCESS, and internal builds also switch on the
 * manager's debug mode. Purchase-style events take their currency code from the MemberAppData
 * singleton's installation configuration, so that configuration must be loaded before any visit or
 * child enrollment is tracked.
 */
package com.taldavo.android.member.tracking;

import android.app.Application;
import android.content.Context;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.AnalyticsData;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.WrapUp;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.util.LogUtil;
import com.fiksu.asotracking.FiksuTrackingManager;
import com.fiksu.asotracking.FiksuTrackingManager.PurchaseEvent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Implementation of the Fiksu tracking scheme.
 *
 */
public class FiksuTracker extends BaseEventTracker {

    private static final String LOG_TAG = FiksuTracker.class.getName();

    private Context context;
    private boolean enabled;

    @Override
    public void initializeTracking(Application application) {

        context = application.getApplicationContext();
        
        boolean fiksuEnabled = context.getResources().getBoolean(R.bool.fiksu_tracking_enabled); 
        if(fiksuEnabled) {
        	// Any result other than SUCCESS leaves enabled false, so every tracking method below
        	// becomes a no-op until initialization succeeds.
        	int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        	if (result == ConnectionResult.SUCCESS) {
        		enabled = true;
        		LogUtil.i(LOG_TAG, "initializing fiksu tracker");
        		FiksuTrackingManager.initialize(application);
        		boolean internalBuild = context.getResources().getBoolean(R.bool.internal_build);
        		if(internalBuild) {
        			FiksuTrackingManager.setDebugModeEnabled(true);
        		}
        	} else {
        		//Google Play Services are not available, notify the user
        		LogUtil.i(LOG_TAG, "Google Play Services are not available: result code is " + result);
        		GooglePlayServicesUtil.showErrorNotification(result, context);
        	}
        }
    }

    @Override
    public void destroyTracking() {
        // After this, every call stops at the enabled check, so the cleared context is never read.
        enabled = false;
        context = null;
    }

    /*
     * Track Enrollment
     * normal registration event
     */
    @Override
    public void trackMainEnrollment() {
        if(enabled) {
            LogUtil.i(LOG_TAG, "tracking registration");
            // Main enrollment goes out as a registration event, while child enrollment below is
            // sent as a purchase.
            FiksuTrackingManager.uploadRegistrationEvent(context, null);
        }
    }

    @Override
    public void trackChildEnrollment() {
        if(enabled) {
            LogUtil.i(LOG_TAG, "tracking registration");
			MemberAppData memAppData = MemberAppData.getInstance();
			final InstallationConfiguration config = memAppData.getInstallationConfiguration();
            // Child enrollment is recorded as purchase EVENT4 with an amount of 0.0 in the
            // configured currency.
            FiksuTrackingManager.uploadPurchase(context, PurchaseEvent.EVENT4, 0.0, config.getCurrencyCode());
        }
    }

    
    @Override
    public void trackVisit(EngagementInfo engagementInfo, AnalyticsData analyticsData) {
        if(enabled) {
        	LogUtil.i(LOG_TAG, "tracking visit");
			MemberAppData memAppData = MemberAppData.getInstance();
			final InstallationConfiguration config = memAppData.getInstallationConfiguration();
			final PurchaseEvent event;
			// Event choice: no dependent id with a zero-cost engagement gives EVENT2, and no
			// dependent id with a cost gives EVENT3. Any dependent id gives EVENT5, whatever the
			// cost. The engagement cost is uploaded as the amount in every case.
			if (engagementInfo.getDependentId() == null) {
				if (engagementInfo.isZeroCostEngagement()) {
					event = PurchaseEvent.EVENT2;
				} else {
					event = PurchaseEvent.EVENT3;
				}
			} else {
				event = PurchaseEvent.EVENT5;
			}
           FiksuTrackingManager.uploadPurchase(context, event, engagementInfo.getEngagementCost(), config.getCurrencyCode());
        }
    }

    @Override
    public void trackVisitDone(EngagementInfo engagementInfo, WrapUp wrapUp) {
        if(enabled) {
        	LogUtil.i(LOG_TAG, "tracking visit done");
			MemberAppData memAppData = MemberAppData.getInstance();
			final InstallationConfiguration config = memAppData.getInstallationConfiguration();
            // A finished visit is always reported as EVENT1 with the engagement cost, regardless
            // of dependent or zero-cost status.
            FiksuTrackingManager.uploadPurchase(context, PurchaseEvent.EVENT1, engagementInfo.getEngagementCost(), config.getCurrencyCode());
        }
    }

    @Override
    public void setUserId(Member member) {
        // A null member id skips the upload; otherwise the client id sent is the marketing id
        // taken from that member id.
        if(enabled && (member.getId() != null)) {
        	LogUtil.i(LOG_TAG, "setting tracking user id");
            FiksuTrackingManager.setClientId(context, member.getId().getMarketingId());
        }
    }

}
