/*
 * Reports session, enrollment, visit, invite and message events to the MobileAppTracker
 * attribution library. initializeTracking turns tracking on only when both the advertiser id and
 * the conversion key resources are non-empty and Google Play Services is available, and it then
 * initializes the library singleton. Every other method checks the enabled flag and does nothing
 * while it is false. Visit events carry the engagement cost as revenue in the installation's
 * configured currency.
 */
package com.taldavo.android.member.tracking;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.AnalyticsData;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.WrapUp;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.secureMessages.SecureMessage;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.util.LogUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.mobileapptracker.MATEvent;
import com.mobileapptracker.MATEventItem;
import com.mobileapptracker.MobileAppTracker;

import java.util.ArrayList;
import java.util.List;

public class HasOffersTracker extends BaseEventTracker {
    private static final String LOG_TAG = HasOffersTracker.class.getName();

    /**
     * Set only by initializeTracking after its checks pass and cleared by destroyTracking. Every
     * tracking method returns early while it is false.
     */
    private boolean enabled;
    /**
     * Holds the application context, so keeping it does not retain an activity. It is null before
     * initialization and after destroyTracking.
     */
    private Context context;

    /**
     * When either key is empty, tracking stays off with no log. When Play Services is unavailable,
     * the result code is logged and an error notification is shown to the user.
     */
    @Override
    public void initializeTracking(Application application) {
        context = application.getApplicationContext();
        final String advertiserId = context.getString(R.string.hasoffers_advertiser_id);
        final String conversionKey = context.getString(R.string.hasoffers_conversion_key);

        if (!TextUtils.isEmpty(advertiserId) && !TextUtils.isEmpty(conversionKey)) {
            int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            if (result == ConnectionResult.SUCCESS) {
                // we're good!
                enabled = true;
    
                // init hasoffers library
                initHasOffers(advertiserId, conversionKey);
            }
            else {
                LogUtil.i(LOG_TAG, "Google Play Services are not available: result code is " + result);
                GooglePlayServicesUtil.showErrorNotification(result, context);
            }
        }
    }

    /**
     * init runs before getInstance so that the settings below land on the initialized singleton.
     * Internal builds allow duplicate events and turn on debug mode, and any user past first-time
     * use is flagged as existing.
     */
    private void initHasOffers(String advertiserId, String conversionKey) {
        LogUtil.i(LOG_TAG, "initializing hasoffers tracker");
        MemberAppData memAppData = MemberAppData.getInstance();

        MobileAppTracker.init(context, advertiserId, conversionKey);
        MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();

        boolean internalBuild = context.getResources().getBoolean(R.bool.internal_build);
        if (internalBuild) {
            mobileAppTracker.setAllowDuplicates(true);
            mobileAppTracker.setDebugMode(true);
        }

        if (!memAppData.isFirstTimeUse()) {
            mobileAppTracker.setExistingUser(true);
        }
    }

    /**
     * Only clears local state; the MobileAppTracker singleton is left as it is.
     */
    @Override
    public void destroyTracking() {
        enabled = false;
        context = null;
    }

    /**
     * Records referral sources from the launching activity, then measures a session. This is the
     * only method that checks getInstance for null.
     */
    @Override
    public void trackAppLaunchFromSplash(Activity activity, Intent intent) {
        if (enabled) {
            LogUtil.i(LOG_TAG, "tracking app launch from splash");
            MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();
            if (mobileAppTracker != null) {
                mobileAppTracker.setReferralSources(activity);
                mobileAppTracker.measureSession();
            }
        }
    }

    @Override
    public void trackMainEnrollment() {
        if (enabled) {
            LogUtil.i(LOG_TAG, "tracking registration");
            MobileAppTracker.getInstance().measureEvent(AppEvents.REGISTRATION);
        }
    }

    @Override
    public void trackChildEnrollment() {
        if (enabled) {
            LogUtil.i(LOG_TAG, "tracking child enrollment");
            MobileAppTracker.getInstance().measureEvent(AppEvents.CHILD_ENROLLMENT);
        }
    }

    /**
     * Sends ADULT_VISIT when the engagement has no dependent id and CHILD_VISIT otherwise. The
     * event carries one video_visit item holding the provider's specialty title, and its revenue
     * is the engagement cost in the installation's currency. The provider, its specialty and the
     * installation configuration must all be non-null, and the data argument is not read.
     */
    @Override
    public void trackVisit(EngagementInfo engagementInfo, AnalyticsData data) {
        if (enabled) {
            MemberAppData memAppData = MemberAppData.getInstance();
            InstallationConfiguration config = memAppData.getInstallationConfiguration();
            MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();

            List<MATEventItem> items = new ArrayList<MATEventItem>();
            Provider provider = engagementInfo.getProvider();
            items.add(new MATEventItem("video_visit").withAttribute1(provider.getSpecialty().getTitle()));

            String eventName;
            if (engagementInfo.getDependentId() == null) {
                eventName = AppEvents.ADULT_VISIT;
            }
            else {
                eventName = AppEvents.CHILD_VISIT;
            }
            LogUtil.i(LOG_TAG, "tracking " + eventName);
            mobileAppTracker.measureEvent(new MATEvent(eventName)
                    .withEventItems(items)
                    .withRevenue(engagementInfo.getEngagementCost())
                    .withCurrencyCode(config.getCurrencyCode()));
        }
    }

    /**
     * Sends VISIT_COMPLETE with the engagement cost as revenue in the installation's currency. The
     * wrapUp argument is not read.
     */
    @Override
    public void trackVisitDone(EngagementInfo engagementInfo, WrapUp wrapUp) {
        if (enabled) {
            LogUtil.i(LOG_TAG, "tracking telehealth invite");
            MemberAppData memAppData = MemberAppData.getInstance();
            InstallationConfiguration config = memAppData.getInstallationConfiguration();
            MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();

            mobileAppTracker.measureEvent(new MATEvent(AppEvents.VISIT_COMPLETE)
                    .withRevenue(engagementInfo.getEngagementCost())
                    .withCurrencyCode(config.getCurrencyCode()));
        }
    }

    @Override
    public void trackTelehealthInvite() {
        if (enabled) {
            LogUtil.i(LOG_TAG, "tracking telehealth invite");
            MobileAppTracker.getInstance().measureEvent(AppEvents.TELEHEALTH_INVITE);
        }
    }

    /**
     * Passes the member's marketing id, the same value GoogleAnalyticsTracker uses. Members
     * without an id are skipped.
     */
    @Override
    public void setUserId(Member member) {
        if (enabled && member.getId() != null) {
            LogUtil.i(LOG_TAG, "setting tracking user id");
            MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();
            mobileAppTracker.setUserId(member.getId().getMarketingId());
        }
    }

    /**
     * Sends MESSAGE_SENT with one secure_message item whose second attribute is the message's
     * topic type. The provider argument is not read.
     */
    @Override
    public void trackMessageSent(Provider provider, SecureMessage message) {
        if (enabled) {
            LogUtil.i(LOG_TAG, "tracking message sent");

            List<MATEventItem> items = new ArrayList<MATEventItem>();
            items.add(new MATEventItem("secure_message")
                    .withAttribute2(message.getTopicType()));

            MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();
            mobileAppTracker.measureEvent(new MATEvent(AppEvents.MESSAGE_SENT).withEventItems(items));
        }
    }
}
