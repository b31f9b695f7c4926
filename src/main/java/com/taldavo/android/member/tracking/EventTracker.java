package com.taldavo.android.member.tracking;

import android.app.Activity;
import android.app.Application;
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
 * Interface implemented by all classes that are capable of tracking an application event
 * start, close, etc. from a particular Activity.
 * 
 */
public interface EventTracker {

	/**
	 * Initiates any resources needed for analytics tracking.
	 * @param application
	 * 			The running {@link Application} that will be profiled.
	 */
	public void initializeTracking(Application application);
	
	/**
	 * Cleans up any resources for analytics tracking.
	 */
	public void destroyTracking();
	
	
	/**
	 * Tracks the initial launch of the app
	 * @param activity
	 * 			The {@link Activity} on which the tracker can track the application launch.
	 * @param packageIntent
	 * 			The calling {@link Intent}
	 */
	public void trackAppLaunchFromSplash(Activity activity, Intent packageIntent);
	
	/**
	 * Tracks the launch of the app from a base activity
	 * @param activity
	 * 			The {@link Activity} on which the tracker can resume tracking the application launch.
	 */
	public void trackAppLaunchFromBase(Activity activity);
	
	/**
	 * Tracks the visibility of a particular fragment.
	 * @param fragment The {@link Fragment} becoming visible.
	 */
	public void trackScreen(Fragment fragment);
	
	/**
	 * Set the active user associated with the application.
	 * @param member
	 * 			The member to track.
	 */
	public void setUserId(Member member);
	
    /**
     * Track when the main member is enrolled
     */
    public void trackMainEnrollment();
    
    /**
     * Track when a child member is enrolled
     */
    public void trackChildEnrollment();
	
	/**
	 * Track when a secure message is sent
	 * @param provider The {@link Provider} to communicate with
	 * @param secureMessage The message
	 */
	public void trackMessageSent(Provider provider, SecureMessage secureMessage);
	
	/**
	 * Track when a Telehealth invite is sent
	 */
	public void trackTelehealthInvite();

	/**
	 * Track when a first available call is initiated
	 * @param practice The {@link Practice} to call
	 */
	public void trackFirstAvailable(Practice practice);
	
	/**
	 * Track when a visit takes place
	 * @param engagementInfo The {@link EngagementInfo} when the visit occurred
	 * @param analyticsData The {@link AnalyticsData} to capture
	 */
	public void trackVisit(EngagementInfo engagementInfo, AnalyticsData analyticsData);
	
	/**
	 * Track when a visit has started
	 * @param engagementInfo The {@link EngagementInfo} about an engagement.
	 */
	public void trackVisitStarted(EngagementInfo engagementInfo);
	
    /**
     * Track when the member rates the provider and engagement
     * @param ratingProvider The rating given to the provider
     * @param ratingEngagement The rating given to the engagement
     */
	public void trackVisitRating(int ratingProvider, int ratingEngagement);
	
    /**
     * Track when a visit is complete
     * @param engagementInfo The {@link EngagementInfo} to reference.
     * @param wrapUpResult A {@link WrapUp} from the visit.
     */
    public void trackVisitDone(EngagementInfo engagementInfo, WrapUp wrapUpResult);
	
    /**
     * Track when a member posts to Facebook
     */
    public void trackShareFacebook();
    
    /**
     * Track when the member shares to Twitter
     */
    public void trackShareTwitter();
	
    /**
     * Track when the member accepts an auto transfer
     */
	public void trackAutoTransferAccepted();
	
    /**
     * Track when the member is prompted to accept/decline an auto transfer
     */
	public void trackAutoTransferSuggested();
	
    /**
     * Track when the member declines an auto transfer
     */
	public void trackDeclineAndTransfer();
	
	/**
	 * Tracks a successful login
	 */
	public void trackSuccessfulLogin();
	
}
