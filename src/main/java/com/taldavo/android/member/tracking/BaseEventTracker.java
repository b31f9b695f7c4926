/*
 * Gives every EventTracker callback an empty body except initializeTracking and destroyTracking. A
 * concrete tracker therefore stays abstract until it supplies those two, and then overrides only
 * the events its service reports. The trackers here extend it this way: AdWordsTracker, for
 * example, overrides just the enrollment calls, and every other event that reaches it is silently
 * dropped.
 */
package com.taldavo.android.member.tracking;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.taldavo.android.member.entities.AnalyticsData;
import com.taldavo.android.member.entities.engagement.WrapUp;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.secureMessages.SecureMessage;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;

/**
 * Convenience base class for event trackers with default versions of all
 * of the interface methods defined to do nothing.
 * 
 */
public abstract class BaseEventTracker implements EventTracker {

	/**
	 * FacebookTracker overrides this to activate the app, while AdWordsTracker and FiksuTracker
	 * inherit the no-op.
	 */
	@Override
	public void trackAppLaunchFromSplash(Activity activity, Intent packageIntent) {
	}

	@Override
	public void trackAppLaunchFromBase(Activity activity) {
	}

	@Override
	public void trackScreen(Fragment fragment) {
	}


	@Override
	public void trackMainEnrollment() {
	}

	@Override
	public void trackChildEnrollment() {		
	}

	@Override
	public void setUserId(Member member) {
	}


	@Override
	public void trackMessageSent(Provider provider, SecureMessage secureMessage) {
	}

	@Override
	public void trackTelehealthInvite() {
	}

	@Override
	public void trackFirstAvailable(Practice practice) {
	}

	/**
	 * FiksuTracker overrides this and trackVisitDone to upload purchases. A tracker that needs
	 * visit data must override it, since the default discards both arguments.
	 */
	@Override
	public void trackVisit(EngagementInfo engagementInfo, AnalyticsData analyticsData) {
	}

	@Override
	public void trackVisitStarted(EngagementInfo engagementInfo) {
	}

	@Override
	public void trackVisitRating(int ratingProvider, int ratingEngagement) {
	}

    @Override
	public void trackVisitDone(EngagementInfo engagementInfo, WrapUp wrapUp) {
	}
	
	@Override
	public void trackShareFacebook() {		
	}

	@Override
	public void trackShareTwitter() {		
	}

	@Override
	public void trackAutoTransferAccepted() {
	}

	@Override
	public void trackAutoTransferSuggested() {
	}

	@Override
	public void trackDeclineAndTransfer() {
	}

	@Override
	public void trackSuccessfulLogin() {
	}
	
}
