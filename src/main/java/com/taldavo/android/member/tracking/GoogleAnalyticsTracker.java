/*
 * Sends screen views and events to Google Analytics through one Tracker that all instances share
 * as static state. initializeTracking reads the tracking id, app name and event category from
 * resources, and it builds the tracker only when the id is not blank. Until then, and after
 * destroyTracking, every tracking method does nothing because each one checks for a null tracker.
 * Screen tracking looks up the runtime class name of an activity or fragment in a fixed map and
 * sends a screen hit only for classes in that map. Event methods all go through one trackEvent,
 * which sends non-interaction events under the shared category and adds a label and value only
 * when they are present.
 */
package com.taldavo.android.member.tracking;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.LoginActivity;
import com.taldavo.android.member.activity.appointments.ShowAppointmentDetailActivity;
import com.taldavo.android.member.activity.appointments.ShowAppointmentsActivity;
import com.taldavo.android.member.activity.dependent.AddDependentFragment;
import com.taldavo.android.member.activity.dependent.MyDependentsActivity;
import com.taldavo.android.member.activity.engagement.ChoosePharmacyFragment;
import com.taldavo.android.member.activity.engagement.ChoosePharmacyMapFragment;
import com.taldavo.android.member.activity.engagement.CostCheckBeforeEngagementActivity;
import com.taldavo.android.member.activity.engagement.GetStartedFragment;
import com.taldavo.android.member.activity.engagement.MedicalHistoryFragment;
import com.taldavo.android.member.activity.engagement.MedicationsFragment;
import com.taldavo.android.member.activity.engagement.PaymentInfoActivity;
import com.taldavo.android.member.activity.engagement.ReviewInsuranceFragment;
import com.taldavo.android.member.activity.engagement.SecurityCodesActivity;
import com.taldavo.android.member.activity.engagement.ShowDisclaimerDialogFragment;
import com.taldavo.android.member.activity.engagement.ShowHealthSummaryActivity;
import com.taldavo.android.member.activity.engagement.VitalsFragment;
import com.taldavo.android.member.activity.engagement.WaitingRoomActivity;
import com.taldavo.android.member.activity.engagement.YourVisitFragment;
import com.taldavo.android.member.activity.healthplan.MyHealthPlanActivity;
import com.taldavo.android.member.activity.messages.InboxActivity;
import com.taldavo.android.member.activity.messages.MessageDetailInboxActivity;
import com.taldavo.android.member.activity.messages.MessageDetailSentActivity;
import com.taldavo.android.member.activity.messages.NewMessageActivity;
import com.taldavo.android.member.activity.messages.SentItemsActivity;
import com.taldavo.android.member.activity.providers.PracticeListFragment;
import com.taldavo.android.member.activity.providers.ProvidersAvailableListFragment;
import com.taldavo.android.member.activity.providers.ShowProviderDetailActivity;
import com.taldavo.android.member.activity.settings.AboutActivity;
import com.taldavo.android.member.activity.settings.ChangeLocationActivity;
import com.taldavo.android.member.activity.settings.FAQActivity;
import com.taldavo.android.member.activity.settings.GroupKeyActivity;
import com.taldavo.android.member.activity.settings.MyAccountActivity;
import com.taldavo.android.member.activity.settings.SettingsActivity;
import com.taldavo.android.member.activity.setup.EDICheckActivity;
import com.taldavo.android.member.activity.setup.ForgotEmailActivity;
import com.taldavo.android.member.activity.setup.ForgotPasswordActivity;
import com.taldavo.android.member.activity.setup.LoginAssistanceActivity;
import com.taldavo.android.member.activity.setup.TellUsAboutYourselfActivity;
import com.taldavo.android.member.activity.setup.TutorialActivity;
import com.taldavo.android.member.entities.AnalyticsData;
import com.taldavo.android.member.entities.AnalyticsEventData;
import com.taldavo.android.member.entities.engagement.WrapUp;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class GoogleAnalyticsTracker extends BaseEventTracker {
    private static final String LOG_TAG = GoogleAnalyticsTracker.class.getName();

    // GA Constants
    private static final String GA_USER_ID = "&uid";

    /**
     * Action names sent as the event action. Several actions are reused with different labels; for
     * example, Visit Start is sent once with Adult or Child and once with a timestamp.
     */
    private static final String GA_EVENT_ACTION_ENROLLMENT_COMPLETE = "Enrollment Complete";
    private static final String GA_EVENT_ACTION_FIRST_AVAILABLE = "First Available Button Click";
    private static final String GA_EVENT_ACTION_VISIT_START = "Visit Start";
    private static final String GA_EVENT_ACTION_PROVIDER_RATING = "Provider Rating";
    private static final String GA_EVENT_ACTION_GENERAL_RATING = "General Rating";
    private static final String GA_EVENT_ACTION_SHARE = "Share";
    private static final String GA_EVENT_ACTION_PLATFORM = "Platform";
    private static final String GA_EVENT_ACTION_AUTO_TRANSFER = "Auto Transfer";
    private static final String GA_EVENT_ACTION_DECLINE_AND_TRANSFER = "Decline and Transfer";
    private static final String GA_EVENT_ACTION_LOGIN_COMPLETE = "Login Complete";
    private static final String GA_EVENT_ACTION_LOGIN_SUCCESS = "Login Success";

    /**
     * Labels paired with the actions above. Accepted is shared by the auto-transfer and
     * decline-and-transfer events.
     */
    private static final String GA_EVENT_LABEL_ADULT = "Adult";
    private static final String GA_EVENT_LABEL_CHILD = "Child";
    private static final String GA_EVENT_LABEL_FACEBOOK = "Facebook";
    private static final String GA_EVENT_LABEL_TWITTER = "Twitter";
    private static final String GA_EVENT_LABEL_ANDROID = "Android";
    private static final String GA_EVENT_LABEL_ACCEPTED = "Accepted";
    private static final String GA_EVENT_LABEL_SUGGESTED = "Suggested";

    /**
     * These are static and filled by initializeTracking, so they hold whatever the last
     * initialized instance read and stay null before the first call. trackEvent uses eventCategory
     * as the category of every event, and appName labels the launch and login-success events.
     */
    private static String appName;
    private static String eventCategory;

    /**
     * Keys are fully qualified class names from Class.getName(), and values are string resource
     * ids for the screen name reported to analytics.
     */
    private static final Map<String, Integer> SCREEN_NAME_MAP;

    /**
     * Shared by all instances. A null value means tracking is off: initializeTracking has not run,
     * the tracking id was blank, or destroyTracking cleared it.
     */
    private static Tracker tracker;

    static {
        // this map contains ALL analytics screen names. The screen is tracked only if there is an entry here.
        SCREEN_NAME_MAP = createMap();
    }

    /**
     * Builds the lookup once in the static initializer. Lookups use getClass(), so a subclass of a
     * mapped screen is not tracked unless its own name is added. Both message detail fragments map
     * to the same resource, so they report as one screen. The returned map is unmodifiable, so any
     * later put throws.
     */
    private static Map<String, Integer> createMap() {
        Map<String, Integer> mapping = new HashMap<String, Integer>();

        // enrollment
        mapping.put(TutorialActivity.TutorialPage1Fragment.class.getName(), R.string.ga_splash1_screen_name);
        mapping.put(TutorialActivity.TutorialPage2Fragment.class.getName(), R.string.ga_splash2_screen_name);
        mapping.put(TellUsAboutYourselfActivity.class.getName(), R.string.ga_signup_screen_name);
        mapping.put(LoginActivity.class.getName(), R.string.ga_login_screen_name);
        mapping.put(LoginAssistanceActivity.class.getName(), R.string.ga_login_help_screen_name);
        mapping.put(ForgotPasswordActivity.class.getName(), R.string.ga_forgot_password_screen_name);
        mapping.put(ForgotEmailActivity.class.getName(), R.string.ga_forgot_email_screen_name);

        // secure messaging
        mapping.put(InboxActivity.class.getName(), R.string.ga_secure_messages_inbox_screen_name);
        mapping.put(MessageDetailInboxActivity.MessageDetailInboxFragment.class.getName(),
                R.string.ga_secure_messages_detail_screen_name);
        mapping.put(SentItemsActivity.class.getName(), R.string.ga_secure_messages_sent_screen_name);
        mapping.put(MessageDetailSentActivity.MessageDetailSentFragment.class.getName(), R.string.ga_secure_messages_detail_screen_name);
        mapping.put(NewMessageActivity.class.getName(), R.string.ga_compose_secure_message_screen_name);

        // appointments
        mapping.put(ShowAppointmentsActivity.class.getName(), R.string.ga_appointment_list_screen_name);
        mapping.put(ShowAppointmentDetailActivity.AppointmentFragment.class.getName(), R.string.ga_appointment_detail_screen_name);

        // providers
        mapping.put(PracticeListFragment.class.getName(), R.string.ga_practice_list_screen_name);
        mapping.put(ProvidersAvailableListFragment.class.getName(), R.string.ga_provider_list_screen_name);
        mapping.put(ShowProviderDetailActivity.ProviderInfoFragment.class.getName(), R.string.ga_provider_detail_screen_name);

        // engagement intake fragments
        mapping.put(GetStartedFragment.class.getName(), R.string.ga_intake_get_started_screen_name);
        mapping.put(YourVisitFragment.class.getName(), R.string.ga_intake_your_visit_screen_name);
        mapping.put(ChoosePharmacyFragment.class.getName(), R.string.ga_intake_pharmacy_location_screen_name);
        mapping.put(ChoosePharmacyMapFragment.class.getName(), R.string.ga_intake_pharmacy_map_screen_name);
        mapping.put(ShowDisclaimerDialogFragment.class.getName(), R.string.ga_intake_show_disclaimers_screen_name);
        mapping.put(ShowHealthSummaryActivity.class.getName(), R.string.ga_intake_health_summary_screen_name);
        mapping.put(MedicalHistoryFragment.class.getName(), R.string.ga_intake_medical_history_screen_name);
        mapping.put(MedicationsFragment.class.getName(), R.string.ga_intake_medications_screen_name);
        mapping.put(VitalsFragment.class.getName(), R.string.ga_intake_vitals_screen_name);
        mapping.put(ReviewInsuranceFragment.class.getName(), R.string.ga_intake_review_insurance_screen_name);
        mapping.put(CostCheckBeforeEngagementActivity.class.getName(), R.string.ga_intake_cost_check_screen_name);
        mapping.put(PaymentInfoActivity.class.getName(), R.string.ga_intake_payment_screen_name);
        mapping.put(SecurityCodesActivity.class.getName(), R.string.ga_intake_security_code_screen_name);

        // waiting room
        mapping.put(WaitingRoomActivity.class.getName(), R.string.ga_waiting_room_screen_name);

        // settings
        mapping.put(SettingsActivity.class.getName(), R.string.ga_settings_screen_name);
        mapping.put(MyAccountActivity.MyAccountFragment.class.getName(), R.string.ga_settings_my_account_screen_name);
        mapping.put(MyDependentsActivity.MyDependentsFragment.class.getName(), R.string.ga_settings_my_dependents_screen_name);
        mapping.put(AddDependentFragment.class.getName(), R.string.ga_add_child_screen_name);
        mapping.put(MyHealthPlanActivity.MyHealthPlanFragment.class.getName(), R.string.ga_settings_insurance_screen_name);
        mapping.put(EDICheckActivity.class.getName(), R.string.ga_edi_check_screen_name);
        mapping.put(ChangeLocationActivity.ChangeLocationFragment.class.getName(), R.string.ga_change_location_screen_name);
        mapping.put(GroupKeyActivity.GroupKeyFragment.class.getName(), R.string.ga_settings_service_key_screen_name);
        mapping.put(FAQActivity.FAQFragment.class.getName(), R.string.ga_settings_faq_screen_name);
        mapping.put(AboutActivity.AboutFragment.class.getName(), R.string.ga_settings_about_screen_name);

        return Collections.unmodifiableMap(mapping);
    }

    /**
     * All three resources are read before the blank check, so appName and eventCategory are set
     * even when tracking stays off.
     */
    @Override
    public void initializeTracking(Application application) {
        LogUtil.d(LOG_TAG, "initializeTracking called");

        String trackingId = application.getResources().getString(R.string.ga_tracking_id);
        appName = application.getResources().getString(R.string.app_name);
        eventCategory = application.getResources().getString(R.string.ga_event_category);

        if (!Utils.isBlank(trackingId)) {
            // Set up analytics tracking
            GoogleAnalytics ga = GoogleAnalytics.getInstance(application);
            tracker = ga.newTracker(trackingId);
            // Applies to every tracker created here, so each hit it sends asks Google Analytics to
            // anonymize the sender's IP address.
            tracker.setAnonymizeIp(true);
        }
    }

    /**
     * Only drops the tracker reference. appName and eventCategory keep their values, and a later
     * initializeTracking creates a fresh tracker.
     */
    @Override
    public void destroyTracking() {
        // Destroy the analytics tracking
        tracker = null;
    }

    /**
     * Sends an Application event labelled with the app name, then copies campaign parameters from
     * the launch intent's data URI. Because the event is sent first, the campaign parameters go
     * out on the next hit rather than on this event. The intent must not be null.
     */
    @Override
    public void trackAppLaunchFromSplash(Activity activity, Intent intent) {
        LogUtil.d(LOG_TAG, "tracking app launch from splash activity");
        if (tracker != null) {
            trackEvent("Application", appName);

            // If we have data intent add it to the campaign parameters by extracting the entire URI.
            Uri data = intent.getData();
            if (data != null) {
                tracker.setCampaignParamsOnNextHit(data);
            }
        }
    }

    /**
     * Reports a screen only for activities whose class name is in SCREEN_NAME_MAP. The name is
     * resolved from the activity's resources at call time, so it follows the current locale.
     */
    @Override
    public void trackAppLaunchFromBase(Activity activity) {
        String screenClass = activity.getClass().getName();
        LogUtil.d(LOG_TAG, "tracking app launch from base activity " + screenClass);
        if (tracker != null && SCREEN_NAME_MAP.containsKey(screenClass)) {
            int screenNameResId = SCREEN_NAME_MAP.get(screenClass);
            trackScreenHit(activity.getResources().getString(screenNameResId));
        }
    }

    /**
     * Uses the same lookup as for activities, keyed on the fragment's class.
     * fragment.getResources() needs the fragment to be attached, so callers invoke this while it
     * is added to an activity.
     */
    @Override
    public void trackScreen(Fragment fragment) {
        String screenClass = fragment.getClass().getName();
        LogUtil.d(LOG_TAG, "tracking screen in fragment " + screenClass);
        if (tracker != null && SCREEN_NAME_MAP.containsKey(screenClass)) {
            int screenNameResId = SCREEN_NAME_MAP.get(screenClass);
            trackScreenHit(fragment.getResources().getString(screenNameResId));
        }
    }

    /**
     * Adult and child enrollments share one action and differ only by label.
     */
    @Override
    public void trackMainEnrollment() {
        if (tracker != null) {
            trackEvent(GA_EVENT_ACTION_ENROLLMENT_COMPLETE, GA_EVENT_LABEL_ADULT);
        }
    }

    @Override
    public void trackChildEnrollment() {
        if (tracker != null) {
            trackEvent(GA_EVENT_ACTION_ENROLLMENT_COMPLETE, GA_EVENT_LABEL_CHILD);
        }
    }

    /**
     * The label is the practice's name, and a null name sends the event without a label. The
     * practice itself must not be null.
     */
    @Override
    public void trackFirstAvailable(Practice practice) {
        LogUtil.d(LOG_TAG, "tracking first available clicked");
        if (tracker != null) {
            trackEvent(GA_EVENT_ACTION_FIRST_AVAILABLE, practice.getName());
        }
    }

    /**
     * Ignores engagementInfo and sends each entry of data.getAnalyticsData() as its own event. A
     * null data object or a null array sends nothing.
     */
    @Override
    public void trackVisit(EngagementInfo engagementInfo, AnalyticsData data) {
        LogUtil.d(LOG_TAG, "tracking visit");
        if (tracker != null && data != null) {
            processAnalyticsData(data.getAnalyticsData());
        }
    }

    /**
     * Sends two Visit Start events. The first is labelled Child when the engagement has a
     * dependent and Adult otherwise; the second is labelled with the current time formatted by
     * Utils.formatRFCDateTime.
     */
    @Override
    public void trackVisitStarted(EngagementInfo engagementInfo) {
        LogUtil.d(LOG_TAG, "tracking visit started");
        if (tracker != null) {
            if (engagementInfo.getDependent() != null) {
                trackEvent(GA_EVENT_ACTION_VISIT_START, GA_EVENT_LABEL_CHILD);
            }
            else {
                trackEvent(GA_EVENT_ACTION_VISIT_START, GA_EVENT_LABEL_ADULT);
            }
            trackEvent(GA_EVENT_ACTION_VISIT_START, Utils.formatRFCDateTime(new Date()));
        }
    }

    /**
     * A rating of 0 counts as not given and is skipped. Each nonzero rating is sent with its
     * number both as the text label and as the value; for example, ratingProvider 4 and
     * ratingEngagement 0 send one Provider Rating event with label "4" and value 4.
     */
    @Override
    public void trackVisitRating(int ratingProvider, int ratingEngagement) {
        LogUtil.d(LOG_TAG, "tracking visit rating");
        if (tracker != null) {
            if (ratingProvider != 0) {
                String label = Integer.toString(ratingProvider);
                trackEvent(GA_EVENT_ACTION_PROVIDER_RATING, label, (long) ratingProvider);
            }
            if (ratingEngagement != 0) {
                String label = Integer.toString(ratingEngagement);
                trackEvent(GA_EVENT_ACTION_GENERAL_RATING, label, (long) ratingEngagement);
            }
        }
    }

    @Override
    public void trackShareFacebook() {
        LogUtil.d(LOG_TAG, "tracking share facebook");
        if (tracker != null) {
            trackEvent(GA_EVENT_ACTION_SHARE, GA_EVENT_LABEL_FACEBOOK);
        }
    }

    @Override
    public void trackShareTwitter() {
        LogUtil.d(LOG_TAG, "tracking share twitter");
        if (tracker != null) {
            trackEvent(GA_EVENT_ACTION_SHARE, GA_EVENT_LABEL_TWITTER);
        }
    }

    /**
     * Works like trackVisit but reads the events from the wrap-up. wrapup is dereferenced without
     * a null check, so it must be non-null.
     */
    @Override
    public void trackVisitDone(EngagementInfo engagementInfo, WrapUp wrapup) {
        if (tracker != null) {
            processAnalyticsData(wrapup.getAnalyticsData());
        }
    }

    @Override
    public void trackAutoTransferAccepted() {
        if (tracker != null) {
            trackEvent(GA_EVENT_ACTION_AUTO_TRANSFER, GA_EVENT_LABEL_ACCEPTED);
        }
    }

    @Override
    public void trackAutoTransferSuggested() {
        if (tracker != null) {
            trackEvent(GA_EVENT_ACTION_AUTO_TRANSFER, GA_EVENT_LABEL_SUGGESTED);
        }
    }

    /**
     * Uses its own action but the same Accepted label as the accepted auto transfer.
     */
    @Override
    public void trackDeclineAndTransfer() {
        if (tracker != null) {
            trackEvent(GA_EVENT_ACTION_DECLINE_AND_TRANSFER, GA_EVENT_LABEL_ACCEPTED);
        }
    }

    /**
     * Sends three events on each login: Login Complete with no label, Login Success labelled with
     * the app name, and Platform labelled Android.
     */
    @Override
    public void trackSuccessfulLogin() {
        if (tracker != null) {
            trackEvent(GA_EVENT_ACTION_LOGIN_COMPLETE);
            trackEvent(GA_EVENT_ACTION_LOGIN_SUCCESS, appName);
            trackEvent(GA_EVENT_ACTION_PLATFORM, GA_EVENT_LABEL_ANDROID);
        }
    }

    /**
     * The id is set on the tracker itself, so it travels with every later hit from this tracker,
     * not only the next one. Members without an id are skipped, but member itself must be
     * non-null.
     */
    @Override
    public void setUserId(Member member) {
        if (tracker != null && member.getId() != null) {
            LogUtil.d(LOG_TAG, "setting tracking user id");
            tracker.set(GA_USER_ID, member.getId().getMarketingId());
        }
    }

    // private methods

    private void trackScreenHit(String screenName) {
        // setScreenName stores the name on the tracker before the send, so it also stays on later
        // hits from this tracker until another screen replaces it.
        if (tracker != null) {
            LogUtil.d(LOG_TAG, "tracking screen hit for " + screenName);

            // Set screen name.
            tracker.setScreenName(screenName);

            // Send a screen view.
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * A null array sends nothing. Otherwise events are sent in array order, each with the action,
     * label and value it carries, and each element must be non-null.
     */
    private void processAnalyticsData(AnalyticsEventData[] data) {
        if (data != null) {
            for (AnalyticsEventData event : data) {
                trackEvent(event.getAction(), event.getLabel(), event.getValue());
            }
        }
    }

    /**
     * Delegates with no label and no value, so only the category and action are sent.
     */
    private void trackEvent(String action) {
        trackEvent(action, null, null);
    }

    private void trackEvent(String action, String label) {
        trackEvent(action, label, null);
    }

    /**
     * Track analytics for an event in an Activity
     *
     * @param action name of the action for the event (e.g., Login Complete)
     * @param label  optional label for the event
     * @param value  optional value for the event
     */
    private void trackEvent(String action, String label, Long value) {
        // This guard covers every overload and the processAnalyticsData path, so a call made after
        // destroyTracking sends nothing.
        if (tracker != null) {
            LogUtil.d(LOG_TAG, "tracking event for action=" + action + " label=" + label + " value=" + value);

            // Every event is marked non-interaction, so Google Analytics does not count it as user
            // engagement when computing bounces.
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory(eventCategory).setAction(action)
                    .setNonInteraction(true);

            // A null label or value is left unset rather than sent empty, so the hit carries only
            // what the caller gave.
            if (label != null) {
                builder.setLabel(label);
            }

            if (value != null) {
                builder.setValue(value);
            }

            tracker.send(builder.build());
        }
    }
}
